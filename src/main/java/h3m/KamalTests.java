/*
 * Exports a public key from the token and then round-trips a short string through it. exportPublic
 * opens its own connection and login, writes the key that getRelativePublic returns for the
 * private key into the supplied stream, and closes the session again. main turns that export into
 * a byte array. It then opens a second session, ciphers "Alex" with those bytes, prints the signed
 * byte values, and deciphers them with the same bytes.
 */
package h3m;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class KamalTests 
{

    public static void main(String[] args)
            throws IOException, PKCS11Exception, Exception
    {

        // exportPublic connects, logs in, logs out and disconnects on its own H3MAPI before main
        // opens its session, so the two sessions never overlap.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        (new KamalTests()).exportPublic(output);
        byte[] PKIValue = output.toByteArray();

        H3MAPI api = new H3MAPI("SLSTSDK.dll");
        api.connect();
        api.login("12345678".toCharArray());

        String plain = "Alex";
        System.out.println("Plain data : " + plain);

        ByteArrayInputStream plainData = new ByteArrayInputStream(plain.getBytes());

        ByteArrayOutputStream cipherData = new ByteArrayOutputStream();
        api.cipherInPlace(plainData, cipherData, PKIValue);
        System.out.println("Cipher data : ");
        byte[] cipher = cipherData.toByteArray();
        for (int i = 0; i < cipher.length; i++) {
            System.out.print(cipher[i] + " ");
        }

        System.out.println("\nPlain again......");
        ByteArrayOutputStream plainAgain = new ByteArrayOutputStream();
        api.deCipherInPlace(new ByteArrayInputStream(cipher), plainAgain, PKIValue);        
        System.out.print(plainAgain.toString() + "\n");

        api.logout();
        api.disconnect();
    }

    public void exportPublic(OutputStream output)
            throws IOException, PKCS11Exception, Exception
    {


        H3MAPI api = new H3MAPI("SLSTSDK.dll");
        api.connect();
        api.login("12345678".toCharArray());
        api.exportRSAPKI(api.getRelativePublic(api.getPrivateKey()), output);
        api.logout();
        api.disconnect();
    }
}
