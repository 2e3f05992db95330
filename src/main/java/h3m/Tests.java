/*
 * Calls H3MAPI operations one by one to check them on the token. Every instance test works on the
 * h3mapi field. Each test either creates, copies, imports or deletes an object and prints the
 * handles it gets, or encrypts and decrypts and prints the bytes. main does not call any of these
 * tests. It builds its own H3MAPI, connects and logs in, then ciphers and deciphers the bytes 0 to
 * 9 and prints the result.
 */
package h3m;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Tests {

    /**
     * The constructor sets this once, and every instance test method shares it.
     */
    H3MAPI h3mapi = null;
    public Tests() throws  IOException, PKCS11Exception {
        h3mapi  = new H3MAPI("st3csp11.DLL");
    }

    void testKeyPairCreation() throws PKCS11Exception
    {
             
        long lst[] = h3mapi.generateKeyPair256("test");

        for(long elm : lst)
        {
            System.out.println(elm);
        }
    }

    void testStoreDataEntry() throws PKCS11Exception
    {
       h3mapi.storeDataEntry("testData", "this is just testin for the process");
    }

    void testGenAES() throws  PKCS11Exception {
       h3mapi.generateAES("AESKey");
       // getEntry returns an array, and [0] takes the first matching handle, so an empty result
       // throws ArrayIndexOutOfBoundsException. The CKA_VALUE bytes read next become the key
       // material for the copy.
       long hObj = h3mapi.getEntry("AESKey")[0];
       System.out.println(hObj);
       byte[] keyValue  = (byte[])h3mapi.getAttribute(hObj, CKA_VALUE);
       h3mapi.createAES("copyAES", keyValue);
       // The original is deleted before the copy is looked up, so the second printed handle is the
       // copy's. Unlike testGenDES, this test leaves copyAES on the token.
       h3mapi.deleteObject(hObj);
       hObj = h3mapi.getEntry("copyAES")[0];
       System.out.println(hObj);
    }
    
    void testGenDES() throws  PKCS11Exception {
       h3mapi.generateDES("DESKey");
       long hObj = h3mapi.getEntry("DESKey")[0];
       System.out.println(hObj);
       byte[] keyValue  = (byte[])h3mapi.getAttribute(hObj, CKA_VALUE);
       h3mapi.createDES("copyDES", keyValue);
       h3mapi.deleteObject(hObj);
       hObj = h3mapi.getEntry("copyDES")[0];
       System.out.println(hObj);        
       h3mapi.deleteObject(hObj);
    }

    void testImportPKCS12Certificate() throws  FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, Exception {
        // try-with-resources closes the file even if the import throws.
        try (FileInputStream in = new FileInputStream("D:\\employee.p12")) {
            h3mapi.importPKCS12Certificate(in, "<p12-password>", "p12cert");
        }
       long hObj = h3mapi.getEntry("p12cert")[0];
       System.out.println(hObj);       
    }

     void testingCertificate() throws  PKCS11Exception, CertificateException {
         long certHandle =  h3mapi.readKeys(CKO_CERTIFICATE)[0];
         X509Certificate cert = h3mapi.loadCert(certHandle);
         System.out.println(cert.toString());
     }

     void testImportingPVT() throws NoSuchAlgorithmException, Exception {
         KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
	    // A 1024-bit RSA pair is made in software, and only its private half is imported. The
	    // printed h is the handle that importPrivateKey returns.
	    keyGen.initialize(1024);
	    KeyPair keypair = keyGen.genKeyPair();
        PrivateKey  prv = keypair.getPrivate();
        long h = h3mapi.importPrivateKey("testKey", prv);
        System.out.println("h is " + h);
     }

    void encryptSimpleData() throws PKCS11Exception {
        // The 128 bytes are each 65. They are encrypted with the private key handle and decrypted
        // with the public handle paired with it, so a working round trip prints 65 for every byte.
        byte[] pt =new byte[128];
        for(int i=0;i < pt.length;i++)
        {
            pt[i] = 65;
        }
        long pvt=h3mapi.getPrivateKey();
        byte[] ct = h3mapi.encrypt(pt, pvt);
        long pub= h3mapi.getRelativePublic(pvt);
        byte[] dt = h3mapi.decrypt(ct, pub);

        for(int i=0;i < dt.length;i++)
        {
            System.out.println(dt[i]);
        }

        
    }

    public static void main(String[] args)
            throws IOException, PKCS11Exception, Exception {



        H3MAPI api = new H3MAPI("SLSTSDK");
        api.connect();        
        api.login("12345678".toCharArray());
        api.getPrivateKey();
        // The input is the bytes 0 to 9. The two-argument cipherInPlace and deCipherInPlace calls
        // pass no exported key bytes, unlike KamalTests.
        byte b[] = new byte[10];
        for(int i=0;i<b.length;i++)
        {
            b[i]=(byte)i;
        }
         ByteArrayInputStream input = new ByteArrayInputStream(b);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         api.cipherInPlace(input, out);
         ByteArrayOutputStream plain = new ByteArrayOutputStream();
         api.deCipherInPlace(new ByteArrayInputStream(out.toByteArray()), plain);
         for(byte x : plain.toByteArray())
         {
             System.out.println(x);
         }

        api.logout();

        api.disconnect();

        // System.exit ends the JVM once the session is closed.
        System.exit(0);
    }


        
}
