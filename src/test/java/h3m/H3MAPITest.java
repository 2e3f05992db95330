/*
 * Runs JUnit tests against a real token through H3MAPI and a Tests helper whose standard output is
 * captured by printed and checked line by line. Most tests call open for a logged-in session, and
 * close logs out and disconnects after each test when api was set. Tests that create token objects
 * delete them by label at the end, so a later run finds no leftovers.
 */
package h3m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class H3MAPITest {

    /**
     * Plaintext for the round-trip tests; ten bytes fit one RSA block.
     */
    private static final byte[] TEN = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private Tests tests;
    private H3MAPI api;

    interface Job {
        void run() throws Exception;
    }

    private static String printed(Job job) throws Exception {
        // System.out is swapped for a buffer while the job runs, then the old stream is put back,
        // so the job's prints come back as text.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        job.run();
        System.setOut(out);
        return bytes.toString();
    }

    /**
     * Uses the two-argument deCipherInPlace, so getPrivateKey must already have run on api.
     */
    private static byte[] decipher(H3MAPI api, ByteArrayOutputStream cipher) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        api.deCipherInPlace(new ByteArrayInputStream(cipher.toByteArray()), plain);
        return plain.toByteArray();
    }

    private void open() throws Exception {
        tests = new Tests();
        api = tests.h3mapi;
        api.connect();
        // Sets tests and api together, and only after this does close act.
        api.login("12345678".toCharArray());
    }

    private void delete(String... labels) throws Exception {
        for (String label : labels) {
            // getEntry matches by label alone, so every object with the label is destroyed, e.g.
            // both halves of a key pair.
            for (long handle : api.getEntry(label)) {
                api.deleteObject(handle);
            }
        }
    }

    @After
    public void close() throws Exception {
        // api is still null in tests that never call open, such as wrongPinIsRefused, which uses
        // its own instance.
        if (api != null) {
            api.logout();
            api.disconnect();
        }
    }

    @Test
    public void kamalTestsDeciphersAlexBack() throws Exception {
        String[] lines = printed(() -> KamalTests.main(null)).split("\n");
        // The third printed line must hold 256 space-separated values, one per byte of a 2048-bit
        // block.
        assertEquals(256, lines[2].trim().split(" ").length);
        assertEquals("Alex", lines[4]);
    }

    @Test
    public void snsCertificateCiphersForTheTokensKey() throws Exception {
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        for (String line : printed(() -> SNSCertificate.main(null)).split("\n")) {
            // Each printed line must be one signed byte value, -128 to 127, or parseByte throws.
            cipher.write(Byte.parseByte(line));
        }
        open();
        api.getPrivateKey();
        assertArrayEquals(TEN, decipher(api, cipher));
    }

    @Test
    public void keptKeyPairCiphersAndDeciphers() throws Exception {
        open();
        api.getPrivateKey();
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        api.cipherInPlace(new ByteArrayInputStream(TEN), cipher);
        assertArrayEquals(TEN, decipher(api, cipher));
    }

    @Test(expected = PKCS11Exception.class)
    public void wrongPinIsRefused() throws Exception {
        H3MAPI token = new H3MAPI("SLSTSDK");
        token.connect();
        token.login("00000000".toCharArray());
    }

    @Test
    public void certificateAndPrivateKeyEncryption() throws Exception {
        open();
        // printed runs each job with this test's open session, and the second job must print
        // exactly 128 identical lines.
        assertEquals(true, printed(tests::testingCertificate).contains("CN=h3m"));
        assertEquals("65\n".repeat(128), printed(tests::encryptSimpleData));
    }

    @Test
    public void keyPairDataAndPrivateKeyAreStored() throws Exception {
        open();
        tests.testKeyPairCreation();
        tests.testStoreDataEntry();
        tests.testImportingPVT();
        long data = api.getEntry("testData")[0];
        // The second object labelled test must carry a modulus; 256 bytes is 2048 bits, the size
        // generateKeyPair256 requests.
        assertEquals(256, ((byte[]) api.getAttribute(api.getEntry("test")[1], CKA_MODULUS)).length);
        assertEquals("this is just testin for the process", new String((byte[]) api.getAttribute(data, CKA_VALUE)));
        assertEquals(true, api.getAttribute(data, CKA_TOKEN));
        assertEquals(CKO_PRIVATE_KEY, api.getAttribute(api.getEntry("testKey")[0], CKA_CLASS));
        delete("test", "testData", "testKey");
    }

    @Test
    public void secretKeysAreCopiedByValue() throws Exception {
        open();
        Object[] deleted = new Object[1];
        // The override records each deleted object's check value before destroying it, so the copy
        // can be compared with its deleted source while api keeps its own session.
        tests.h3mapi = new H3MAPI("st3csp11.DLL") {
            @Override
            public void deleteObject(long handle) throws PKCS11Exception {
                deleted[0] = getAttribute(handle, CKA_CHECK_VALUE);
                super.deleteObject(handle);
            }
        };
        tests.h3mapi.connect();
        tests.testGenAES();
        assertArrayEquals((byte[]) deleted[0], (byte[]) api.getAttribute(api.getEntry("copyAES")[0], CKA_CHECK_VALUE));
        tests.testGenDES();
        // The sum is zero only if none of the three labels is left on the token.
        assertEquals(0, api.getEntry("AESKey").length + api.getEntry("DESKey").length + api.getEntry("copyDES").length);
        delete("copyAES");
    }

    @Test
    public void pkcs12CertificateAndKeyAreImported() throws Exception {
        open();
        File p12 = new File("D:\\employee.p12");
        new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "e",
                "-dname", "CN=e", "-keystore", p12.getName(), "-storepass", "<p12-password>").start().waitFor();
        tests.testImportPKCS12Certificate();
        assertEquals(KeyStore.getInstance(p12, "<p12-password>".toCharArray()).getCertificate("e"), api.loadCert("p12cert"));
        // Two objects share the label: the certificate and its private key.
        assertEquals(2, api.getEntry("p12cert").length);
        p12.delete();
        delete("p12cert");
    }
}
