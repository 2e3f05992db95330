/*
 * Logs in to a token and takes a public key from a stored certificate. It then encrypts the ten
 * bytes 0 to 9 with that key and prints each cipher byte before closing the session.
 */
package h3m;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class SNSCertificate {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
            throws IOException, PKCS11Exception, Exception {
        H3MAPI myToken = new H3MAPI("DCcrypto.dll");
        myToken.connect();
        myToken.login("12345678".toCharArray());
        myToken.getPrivateKey();
        PublicKey pK= null;
        // Each certificate handle's label is read as a char array and passed to loadCert by name.
        // pK keeps only the last certificate's key, and it stays null if the token returns no
        // handles.
        long handler[] = myToken.readKeys(CKO_CERTIFICATE);
        for (int i = 0; i < handler.length; i++) {
            X509Certificate cert = myToken.loadCert(new String ((char[])myToken.getAttribute(handler[i], CKA_LABEL)));
            pK=cert.getPublicKey();
        }
        byte[] plain=new byte[10];
        for(int i=0;i < plain.length;i++){
            plain[i]=(byte)i;
        }
        byte[] cipher = myToken.encrypt(plain, pK);
        for(int i=0;i < cipher.length;i++){
            System.out.println(cipher[i]);
        }
        myToken.logout();
        myToken.disconnect();
    }
}
