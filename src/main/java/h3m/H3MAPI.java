/*
 * Wraps one PKCS#11 session, opened through the JDK's native wrapper on the first slot with a
 * token present. connect must run before anything else, then login; logout and disconnect come
 * last, and every other call uses the shared session handle. Objects are created and searched with
 * templates built from alternating attribute-type and value arguments, and an RSA public key is
 * paired with its private key by matching modulus. getPrivateKey records a private key that the
 * two-argument cipherInPlace and deCipherInPlace then use. Public-key encryption runs in software
 * through JCE on a DER public key, while private-key work runs on the token.
 */
package h3m;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

// One session on the token, over the JDK's PKCS#11 wrapper.
public class H3MAPI {

    private final PKCS11 p11;
    /**
     * Handle from C_OpenSession; it stays zero until connect runs, and every token call passes it.
     */
    private long session;
    // for the two-argument cipherInPlace and deCipherInPlace
    private long privateKey;

    public H3MAPI(String module) throws IOException, PKCS11Exception {
        // Loads the named native module and binds its function list; no session exists until
        // connect.
        p11 = PKCS11.getInstance(module, "C_GetFunctionList", null, false);
    }

    public void connect() throws PKCS11Exception {
        // The true argument lists only slots holding a token, and the first of them is taken; a
        // read-write session is needed by the methods that create and destroy objects.
        session = p11.C_OpenSession(p11.C_GetSlotList(true)[0], CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
    }

    public void login(char[] pin) throws PKCS11Exception {
        p11.C_Login(session, CKU_USER, pin);
    }

    public void logout() throws PKCS11Exception {
        p11.C_Logout(session);
    }

    public void disconnect() throws PKCS11Exception {
        p11.C_CloseSession(session);
    }

    public long getPrivateKey() throws PKCS11Exception {
        // Records the first private key the search returns, so the two-argument cipher methods
        // work only after this call; with no private key on the token the [0] index throws.
        return privateKey = readKeys(CKO_PRIVATE_KEY)[0];
    }

    public long getRelativePublic(long hPrivate) throws PKCS11Exception {
        // Both halves of an RSA pair share the modulus, so the first public key with an equal
        // modulus is taken as the partner.
        return find(CKA_CLASS, CKO_PUBLIC_KEY, CKA_MODULUS, getAttribute(hPrivate, CKA_MODULUS))[0];
    }

    public void exportRSAPKI(long hPublic, OutputStream out) throws Exception {
        out.write(publicKeyInfo(hPublic));
    }

    public void cipherInPlace(InputStream in, OutputStream out, byte[] pki) throws Exception {
        out.write(encrypt(in.readAllBytes(), publicKey(pki)));
    }

    public void deCipherInPlace(InputStream in, OutputStream out, byte[] pki) throws Exception {
        // The caller names the key pair by its DER public half, and the private key with the same
        // modulus does the decryption.
        decipher(in, out, find(CKA_CLASS, CKO_PRIVATE_KEY, CKA_MODULUS, publicKey(pki).getModulus())[0]);
    }

    private void decipher(InputStream in, OutputStream out, long hPrivate) throws Exception {
        byte[] data = in.readAllBytes();
        // The ciphertext length bounds the PKCS#1 plaintext, and C_Decrypt returns how many bytes
        // it wrote, so only that prefix reaches out; the whole input is one RSA block, e.g. 256
        // bytes for a 2048-bit key.
        byte[] plain = new byte[data.length];
        p11.C_DecryptInit(session, new CK_MECHANISM(CKM_RSA_PKCS), hPrivate);
        out.write(plain, 0, p11.C_Decrypt(session, 0, data, 0, data.length, 0, plain, 0, plain.length));
    }

    public void cipherInPlace(InputStream in, OutputStream out) throws Exception {
        // Rebuilds the stored private key's public half as DER and encrypts with it in software.
        cipherInPlace(in, out, publicKeyInfo(getRelativePublic(privateKey)));
    }

    public void deCipherInPlace(InputStream in, OutputStream out) throws Exception {
        decipher(in, out, privateKey);
    }

    public long[] readKeys(long objectClass) throws PKCS11Exception {
        return find(CKA_CLASS, objectClass);
    }

    public long[] getEntry(String label) throws PKCS11Exception {
        return find(CKA_LABEL, label);
    }

    public Object getAttribute(long handle, long type) throws PKCS11Exception {
        // Requests one attribute; the wrapper fills pValue with a type that depends on the
        // attribute, such as byte[] for CKA_MODULUS, so callers cast to what they expect.
        CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(type)};
        p11.C_GetAttributeValue(session, handle, template);
        return template[0].pValue;
    }

    public X509Certificate loadCert(long handle) throws PKCS11Exception, CertificateException {
        byte[] value = (byte[]) getAttribute(handle, CKA_VALUE);
        // A certificate object's CKA_VALUE holds its DER encoding, which the X.509 factory parses.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
    }

    public X509Certificate loadCert(String label) throws PKCS11Exception, CertificateException {
        // Restricting the search to certificates keeps a key that shares the label from being
        // chosen.
        return loadCert(find(CKA_CLASS, CKO_CERTIFICATE, CKA_LABEL, label)[0]);
    }

    public byte[] encrypt(byte[] data, PublicKey key) throws GeneralSecurityException {
        // Runs in the JCE provider, not on the token; doFinal rejects input longer than the
        // modulus size minus 11 bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    // the block type 1 private-key operation: tokens do it as a signature, not as encryption
    public byte[] encrypt(byte[] data, long hPrivate) throws PKCS11Exception {
        p11.C_SignInit(session, new CK_MECHANISM(CKM_RSA_PKCS), hPrivate);
        return p11.C_Sign(session, data);
    }

    // the raw public-key operation, then the padding 00 01 FF .. FF 00 dropped
    public byte[] decrypt(byte[] data, long hPublic) throws PKCS11Exception {
        byte[] block = new byte[data.length];
        // CKM_RSA_X_509 applies the bare exponent without handling padding, so the padding is
        // removed below.
        p11.C_EncryptInit(session, new CK_MECHANISM(CKM_RSA_X_509), hPublic);
        int length = p11.C_Encrypt(session, 0, data, 0, data.length, 0, block, 0, block.length);
        // Bytes 0 and 1 are the 00 01 header, so the search for the zero separator starts at 2;
        // e.g. 00 01 FF FF 00 41 42 stops at index 4 and returns 41 42.
        int start = 2;
        while (block[start] != 0) {
            start++;
        }
        return Arrays.copyOfRange(block, start + 1, length);
    }

    public long[] generateKeyPair256(String label) throws PKCS11Exception {
        // Both templates carry the same label, so getEntry(label) finds both objects; CKA_TOKEN
        // true keeps them after the session closes, and the public half gets a 2048-bit modulus.
        return p11.C_GenerateKeyPair(session, new CK_MECHANISM(CKM_RSA_PKCS_KEY_PAIR_GEN),
                template(CKA_TOKEN, true, CKA_LABEL, label, CKA_MODULUS_BITS, 2048L, CKA_ENCRYPT, true, CKA_VERIFY, true),
                template(CKA_TOKEN, true, CKA_LABEL, label, CKA_DECRYPT, true, CKA_SIGN, true));
    }

    public void storeDataEntry(String label, String value) throws PKCS11Exception {
        // getBytes uses the platform default charset, so reading the value back needs the same
        // one.
        create(CKA_CLASS, CKO_DATA, CKA_TOKEN, true, CKA_LABEL, label, CKA_VALUE, value.getBytes());
    }

    public void generateAES(String label) throws PKCS11Exception {
        // CKA_VALUE_LEN counts bytes, so 32 gives a 256-bit AES key.
        generate(CKM_AES_KEY_GEN, label, CKA_VALUE_LEN, 32L);
    }

    public void generateDES(String label) throws PKCS11Exception {
        // The DES mechanism fixes the key length, so only the key type is added.
        generate(CKM_DES_KEY_GEN, label, CKA_KEY_TYPE, CKK_DES);
    }

    public void createAES(String label, byte[] value) throws PKCS11Exception {
        create(CKA_CLASS, CKO_SECRET_KEY, CKA_KEY_TYPE, CKK_AES, CKA_TOKEN, true, CKA_LABEL, label, CKA_VALUE, value);
    }

    public void createDES(String label, byte[] value) throws PKCS11Exception {
        create(CKA_CLASS, CKO_SECRET_KEY, CKA_KEY_TYPE, CKK_DES, CKA_TOKEN, true, CKA_LABEL, label, CKA_VALUE, value);
    }

    public void deleteObject(long handle) throws PKCS11Exception {
        p11.C_DestroyObject(session, handle);
    }

    public long importPrivateKey(String label, PrivateKey key) throws PKCS11Exception {
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
        // The cast requires a key with CRT fields; each BigInteger goes through the BigInteger
        // branch of template.
        return create(CKA_CLASS, CKO_PRIVATE_KEY, CKA_KEY_TYPE, CKK_RSA, CKA_TOKEN, true, CKA_LABEL, label, CKA_DECRYPT, true,
                CKA_SIGN, true, CKA_MODULUS, rsa.getModulus(),
                CKA_PUBLIC_EXPONENT, rsa.getPublicExponent(), CKA_PRIVATE_EXPONENT, rsa.getPrivateExponent(),
                CKA_PRIME_1, rsa.getPrimeP(), CKA_PRIME_2, rsa.getPrimeQ(), CKA_EXPONENT_1, rsa.getPrimeExponentP(),
                CKA_EXPONENT_2, rsa.getPrimeExponentQ(), CKA_COEFFICIENT, rsa.getCrtCoefficient());
    }

    public void importPKCS12Certificate(InputStream p12, String password, String label) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(p12, password.toCharArray());
        // Only the first alias is read, and the store password also unlocks its key.
        String alias = store.aliases().nextElement();
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        // Certificate and private key get the same label, so getEntry(label) returns both objects.
        create(CKA_CLASS, CKO_CERTIFICATE, CKA_CERTIFICATE_TYPE, CKC_X_509, CKA_TOKEN, true, CKA_LABEL, label,
                CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded(), CKA_VALUE, cert.getEncoded());
        importPrivateKey(label, (PrivateKey) store.getKey(alias, password.toCharArray()));
    }

    private static RSAPublicKey publicKey(byte[] pki) throws GeneralSecurityException {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pki));
    }

    private byte[] publicKeyInfo(long hPublic) throws Exception {
        // Signum 1 reads the token's big-endian bytes as unsigned, so a leading byte with its high
        // bit set does not give a negative modulus.
        BigInteger modulus = new BigInteger(1, (byte[]) getAttribute(hPublic, CKA_MODULUS));
        BigInteger exponent = new BigInteger(1, (byte[]) getAttribute(hPublic, CKA_PUBLIC_EXPONENT));
        // getEncoded yields the X.509 SubjectPublicKeyInfo DER that publicKey parses back.
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)).getEncoded();
    }

    private void generate(long mechanism, String label, long type, Object value) throws PKCS11Exception {
        // Not sensitive and extractable, so attributes such as CKA_VALUE and CKA_CHECK_VALUE can
        // be read back; type and value are appended as the last attribute.
        p11.C_GenerateKey(session, new CK_MECHANISM(mechanism), template(CKA_TOKEN, true, CKA_LABEL, label,
                CKA_SENSITIVE, false, CKA_EXTRACTABLE, true, type, value));
    }

    private long create(Object... pairs) throws PKCS11Exception {
        return p11.C_CreateObject(session, template(pairs));
    }

    private long[] find(Object... pairs) throws PKCS11Exception {
        // A session allows one active search, so C_FindObjectsFinal must close it before the next
        // find; at most 1000 handles come back, and an empty array when nothing matches.
        p11.C_FindObjectsInit(session, template(pairs));
        long[] found = p11.C_FindObjects(session, 1000);
        p11.C_FindObjectsFinal(session);
        return found;
    }

    private static CK_ATTRIBUTE[] template(Object... pairs) {
        // An odd trailing argument is dropped: five arguments give two attributes.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[pairs.length / 2];
        for (int i = 0; i < template.length; i++) {
            // Attribute types must arrive as boxed Long, which the long constants give; an int
            // would fail this cast.
            long type = (Long) pairs[2 * i];
            Object value = pairs[2 * i + 1];
            // BigInteger values use the wrapper's BigInteger constructor, strings become char
            // arrays, and booleans, byte arrays and longs pass through unchanged.
            template[i] = value instanceof BigInteger ? new CK_ATTRIBUTE(type, (BigInteger) value)
                    : new CK_ATTRIBUTE(type, value instanceof String ? ((String) value).toCharArray() : value);
        }
        return template;
    }
}
