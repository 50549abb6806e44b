/*
 * Runs round trips through the SYNONOR utility classes: keys, SM2 containers, PFX, P10 requests,
 * certificates, chain and CRL checks, signatures, symmetric and asymmetric ciphers, envelopes and
 * encoding helpers. Key pairs and certificates from TestPki are created once in static fields and
 * shared by every test, while files go into a TemporaryFolder that JUnit clears after each test.
 * Most checks rely on signs, which proves a private key matches a public key by signing and
 * verifying MESSAGE, and on lazy, which feeds readers a stream that reveals its content only
 * gradually.
 */
package cn.com.synonor.pki.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.CRLReason;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extension;
import cn.com.synonor.pki.core.bouncycastle.cert.X509CertificateHolder;
import cn.com.synonor.pki.core.bouncycastle.cert.X509v2CRLBuilder;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaCertStore;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSAbsentContent;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedData;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedDataGenerator;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformation;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformationStore;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.BigIntegers;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.PBEUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.asymmetric.RSACipherUtil;
import cn.com.synonor.pki.core.crypto.asymmetric.SM2CipherUtil;
import cn.com.synonor.pki.core.rsa.RSAKeyFactory;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.CertRequestUtil;
import cn.com.synonor.pki.core.util.CertUtil;
import cn.com.synonor.pki.core.util.CertVerifyUtil;
import cn.com.synonor.pki.core.util.EncryptUtil;
import cn.com.synonor.pki.core.util.EnvelopeUtil;
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.util.P12Util;
import cn.com.synonor.pki.core.util.SignatureUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Run in the same Robolectric sandbox as the Android tests, where the SYNONOR provider's classes are the sandbox's own. */
@RunWith(RobolectricTestRunner.class)
public class PkiCoreTest {
    /**
     * Mixes non-ASCII and ASCII text; its UTF-8 form is 3 + 3 + 1 + 7 = 14 bytes, which the old
     * SM2 ciphertext length check depends on.
     */
    private static final byte[] MESSAGE = "原文 message".getBytes(StandardCharsets.UTF_8);
    /**
     * These are static, so every test shares the keys and the certificates below; tests that need
     * a second, unrelated key generate their own.
     */
    private static final KeyPair SM2 = KeyUtil.generateKeyPair("SM2", 0);
    private static final KeyPair RSA = KeyUtil.generateKeyPair("RSA", 1024);
    private static final X509Certificate SM2_CERT = TestPki.issue("CN=Alice,O=Org", SM2.getPublic(), true, false);
    private static final X509Certificate RSA_CERT = TestPki.issue("CN=Bob,O=Org", RSA.getPublic(), false, false);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Signs MESSAGE and verifies the result with the given public key, so true means the two keys
     * belong together for that algorithm.
     */
    private static boolean signs(PrivateKey privateKey, PublicKey publicKey, String algorithm) {
        return SignatureUtil.P1MessageVerify(algorithm, MESSAGE, SignatureUtil.P1MessageSign(algorithm, MESSAGE, privateKey), publicKey);
    }

    private static String base64(byte[] data) {
        return new String(Base64Util.encode(data));
    }

    /**
     * The file lives in the Rule folder and is removed after the test; its path feeds the
     * overloads that take file paths.
     */
    private String file(byte[] data) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    /** A stream whose available() covers only its first part, as a network or pipe stream's does. */
    private static InputStream lazy(byte[] data) {
        // The first part holds one byte, so a reader that trusts available() would see only
        // data[0]; the stream readers under test must keep reading to the end.
        return new SequenceInputStream(new ByteArrayInputStream(data, 0, 1), new ByteArrayInputStream(data, 1, data.length - 1));
    }

    private static Certificate jdkCertificate(X509Certificate cert) {
        // Goes through Base64 to get a java.security certificate for the JDK KeyStore and X509CRL
        // checks.
        return RSAKeyFactory.buildJcaX509Certificate(base64(cert.getEncoded()));
    }

    private static String sm2PublicKeyHex() {
        ECPublicKey key = (ECPublicKey) SM2.getPublic();
        // Each coordinate is left-padded to 32 bytes, so the result is always 128 hex characters,
        // even when X or Y has leading zero bytes.
        return Hex.toHexString(BigIntegers.asUnsignedByteArray(32, key.getW().getAffineX()))
                + Hex.toHexString(BigIntegers.asUnsignedByteArray(32, key.getW().getAffineY()));
    }

    @Test
    public void generateKeyPair() {
        assertTrue(signs(SM2.getPrivate(), SM2.getPublic(), "SM3WITHSM2"));
        // The algorithm name matches regardless of case, and the requested size sets the modulus
        // length exactly; DSA is refused.
        KeyPair rsa = KeyUtil.generateKeyPair("rsa", 1024);
        assertEquals(1024, ((RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
        assertTrue(signs(rsa.getPrivate(), rsa.getPublic(), "SHA256WITHRSA"));
        assertThrows(SYNONORException.class, () -> KeyUtil.generateKeyPair("DSA", 1024));
    }

    @Test
    public void keysFromFilesAndStrings() throws Exception {
        byte[] container = P12Util.generateSM2P12Data(SM2.getPrivate(), SM2_CERT, "pass");
        // Five routes to the same SM2 key: a path, a lazy stream, raw bytes, and PKCS#8 through
        // both key factories, RSAKeyFactory included.
        for (PrivateKey key : new PrivateKey[]{KeyUtil.getPrivateKeyBySM2(file(container), "pass"),
                KeyUtil.getPrivateKeyBySM2(lazy(container), "pass"), KeyUtil.getPrivateKeyBySM2(container, "pass"),
                SM2KeyFactory.convertPKCS8ToPrivateKey(base64(SM2.getPrivate().getEncoded())),
                RSAKeyFactory.convertPKCS8ToPrivateKey(base64(SM2.getPrivate().getEncoded()))}) {
            assertTrue(signs(key, SM2.getPublic(), "SM3WITHSM2"));
        }
        BigInteger d = ((java.security.interfaces.ECPrivateKey) SM2.getPrivate()).getS();
        // The scalar is padded to 32 bytes before SM2KeyFactory rebuilds the key, and the rebuilt
        // key must equal the original.
        assertEquals(SM2.getPrivate(), SM2KeyFactory.getPrivateKey(BigIntegers.asUnsignedByteArray(32, d)));
        assertTrue(signs(SM2.getPrivate(), SM2KeyFactory.getPublicKey(sm2PublicKeyHex()), "SM3WITHSM2"));
        assertTrue(signs(SM2.getPrivate(), SM2KeyFactory.convertPublicKeyEncodingToPublicKey(SM2.getPublic().getEncoded()), "SM3WITHSM2"));

        PrivateKey rsa = RSAKeyFactory.convertPKCS8ToPrivateKey(base64(RSA.getPrivate().getEncoded()));
        assertTrue(signs(rsa, RSAKeyFactory.buildJcaX509Certificate(base64(RSA_CERT.getEncoded())).getPublicKey(), "SHA256WITHRSA"));

        KeyStore jks = KeyStore.getInstance("JKS");
        // load(null, null) initializes an empty keystore; setKeyEntry throws on one that was never
        // loaded.
        jks.load(null, null);
        jks.setKeyEntry("bob", RSA.getPrivate(), "pass".toCharArray(), new Certificate[]{jdkCertificate(RSA_CERT)});
        String jksPath = folder.newFile().getPath();
        try (FileOutputStream out = new FileOutputStream(jksPath)) {
            jks.store(out, "pass".toCharArray());
        }
        assertTrue(signs(KeyUtil.getPrivateKeyByJKS(jksPath, "pass", "bob"), RSA.getPublic(), "SHA256WITHRSA"));
        assertEquals(RSA_CERT, CertUtil.getX509CertificateByJKS(jksPath, "pass", "bob"));
        // A wrong store password must surface as SYNONORException rather than a JDK exception.
        assertThrows(SYNONORException.class, () -> KeyUtil.getPrivateKeyByJKS(jksPath, "wrong", "bob"));
    }

    @Test
    public void sm2KeyContainer() throws Exception {
        byte[] fromObjects = P12Util.generateSM2P12Data(SM2.getPrivate(), SM2_CERT, "pass");
        // The container built from objects and the one built from Base64 strings must load the
        // same way, give the same certificate and report the same public key hex.
        byte[] fromStrings = P12Util.generateSM2P12Data(base64(SM2.getPrivate().getEncoded()), base64(SM2_CERT.getEncoded()), "pass");
        for (byte[] container : Arrays.asList(fromObjects, fromStrings)) {
            assertTrue(signs(KeyUtil.getPrivateKeyBySM2(container, "pass"), SM2.getPublic(), "SM3WITHSM2"));
            assertEquals(SM2_CERT, CertUtil.getX509CertificateBySM2(container));
            assertEquals(sm2PublicKeyHex(), P12_SM2.getInstance(container).getPublicKeyHex());
        }
        assertEquals(SM2_CERT, CertUtil.getX509CertificateBySM2(file(fromObjects)));
        assertEquals(SM2_CERT, CertUtil.getX509CertificateBySM2(lazy(fromObjects)));
        // Either outcome of a wrong password passes: a key that fails to verify, or a
        // SYNONORException with exactly this message.
        try {
            assertFalse(signs(KeyUtil.getPrivateKeyBySM2(fromObjects, "wrong"), SM2.getPublic(), "SM3WITHSM2"));
        } catch (SYNONORException refused) {
            assertEquals("SM2私钥文件密码错误", refused.getMsg());
        }
        PrivateKey other = KeyUtil.generateKeyPair("SM2", 0).getPrivate();
        // A private key that does not match the certificate is refused, and so is an empty
        // password.
        assertThrows(SYNONORException.class, () -> P12Util.generateSM2P12Data(other, SM2_CERT, "pass"));
        assertThrows(SYNONORException.class, () -> P12Util.generateSM2P12Data(SM2.getPrivate(), SM2_CERT, ""));
    }

    @Test
    public void pfx() throws Exception {
        // This RSA key's certificate comes from TestPki.issue with its third argument true, unlike
        // RSA_CERT, which is used below; the PFX must work for both.
        X509Certificate sm2Signed = TestPki.issue("CN=Bob,O=Org", RSA.getPublic(), true, false);
        byte[] pfx = P12Util.generatePfx(base64(RSA.getPrivate().getEncoded()), base64(sm2Signed.getEncoded()), "pass");
        assertTrue(signs(KeyUtil.getPrivateKeyByPFX(pfx, "pass"), RSA.getPublic(), "SHA256WITHRSA"));
        assertTrue(signs(KeyUtil.getPrivateKeyByPFX(file(pfx), "pass"), RSA.getPublic(), "SHA256WITHRSA"));
        assertEquals(sm2Signed, CertUtil.getX509CertificateByPFX(pfx, "pass"));
        assertEquals(sm2Signed, CertUtil.getX509CertificateByPFX(file(pfx), "pass"));
        assertThrows(SYNONORException.class, () -> CertUtil.getX509CertificateByPFX(pfx, "wrong"));
        byte[] rsaSigned = P12Util.generatePfx(base64(RSA.getPrivate().getEncoded()), base64(RSA_CERT.getEncoded()), "pass");
        assertTrue(signs(KeyUtil.getPrivateKeyByPFX(rsaSigned, "pass"), RSA.getPublic(), "SHA256WITHRSA"));
        // For an SM2 key, generatePfx returns null instead of throwing.
        assertNull(P12Util.generatePfx(base64(SM2.getPrivate().getEncoded()), base64(TestPki.issue("CN=Alice", SM2.getPublic(), false, false).getEncoded()), "pass"));
    }

    @Test
    public void p10() {
        String p10 = new String(CertRequestUtil.generateP10("SM3WITHSM2", "CN=Alice,O=Org", SM2));
        assertTrue(CertRequestUtil.verifyP10(p10));
        assertTrue(CertRequestUtil.verifyP10(new String(CertRequestUtil.generateP10("SHA256WITHRSA", "CN=Bob", RSA))));
        // Replaces Alice with Alicf inside the DER. The length is unchanged, so the request still
        // parses and only its signature check fails.
        String altered = base64(Hex.decode(Hex.toHexString(Base64Util.decode(p10)).replace(Hex.toHexString("Alice".getBytes()), Hex.toHexString("Alicf".getBytes()))));
        assertFalse(CertRequestUtil.verifyP10(altered));
        // Empty input throws instead of returning false.
        assertThrows(SYNONORException.class, () -> CertRequestUtil.verifyP10(""));
    }

    @Test
    public void certificates() throws Exception {
        byte[] der = RSA_CERT.getEncoded();
        // The MIME encoder breaks lines at 76 characters with CRLF, so the PEM parser must step
        // over the line breaks.
        String pem = "-----BEGIN CERTIFICATE-----\r\n" + new String(java.util.Base64.getMimeEncoder().encode(der)) + "\r\n-----END CERTIFICATE-----";
        // DER, Base64, PEM, a stream and a path must each give a certificate equal to RSA_CERT.
        for (X509Certificate cert : new X509Certificate[]{new X509Certificate(der), new X509Certificate(base64(der).getBytes()),
                new X509Certificate(pem.getBytes()), new X509Certificate(new ByteArrayInputStream(der)), new X509Certificate(file(der))}) {
            assertEquals(RSA_CERT, cert);
        }
        // getSubject lists the attributes in reverse order with lower-case names: CN=Bob,O=Org
        // comes back as o=Org,cn=Bob.
        assertEquals("o=Org,cn=Bob", RSA_CERT.getSubject());
        assertEquals(new X500Name("CN=Test RSA CA,O=Org"), RSA_CERT.getIssuerX500Name());
        assertTrue(RSA_CERT.getNotBefore().before(new Date()) && RSA_CERT.getNotAfter().after(new Date()));
        assertEquals(RSA.getPublic(), RSA_CERT.getPublickey());
        assertEquals(RSA_CERT.getSerialNumber(), new BigInteger(RSA_CERT.getHexSerialNumber(), 16));
        byte[] keyId = RSA_CERT.getSubjectKeyIdentifier().getKeyIdentifier();
        // getExtensionData returns the content of extnValue, which here is the DER OCTET STRING
        // holding the key identifier; an absent extension such as keyUsage gives null.
        assertArrayEquals(new DEROctetString(keyId).getEncoded(), RSA_CERT.getExtensionData(Extension.subjectKeyIdentifier));
        assertArrayEquals(new DEROctetString(keyId).getEncoded(), CertUtil.getExtensionData(RSA_CERT, "2.5.29.14"));
        assertTrue(CertUtil.getExtensions(RSA_CERT).getExtension(Extension.subjectKeyIdentifier) != null);
        assertNull(RSA_CERT.getExtensionData(Extension.keyUsage));

        for (byte[] encoding : Arrays.asList(pem.getBytes(), base64(der).getBytes(), der)) {
            assertEquals(RSA_CERT.getSerialNumber(), CertUtil.getX509Certificate(new ByteArrayInputStream(encoding)).getSerialNumber());
        }
        byte[] p7 = SignatureUtil.P7MessageSignAttach("SHA256WITHRSA", MESSAGE, RSA.getPrivate(), RSA_CERT);
        // An attached P7 signature carries the signer certificate, and both helpers extract it.
        assertEquals(RSA_CERT, CertUtil.getX509CertificateByP7SignedData(new String(p7)));
        assertEquals(Collections.singletonList(RSA_CERT), Arrays.asList(CertUtil.parseP7B(p7)));
        // A certificates-only CMS with absent content and no signers, holding RSA_CERT and
        // SM2_CERT and passed as Base64, must yield two certificates.
        CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
        certsOnly.addCertificates(new JcaCertStore(Arrays.asList(new X509CertificateHolder(der), new X509CertificateHolder(SM2_CERT.getEncoded()))));
        assertEquals(2, CertUtil.parseP7B(Base64Util.encode(certsOnly.generate(new CMSAbsentContent()).getEncoded())).length);
        // Text that is neither a DER nor a Base64 certificate must throw.
        assertThrows(SYNONORException.class, () -> new X509Certificate("not a certificate, but long enough".getBytes()));
    }

    @Test
    public void verification() throws Exception {
        // The String overload takes the issuer first. Swapping the pair, or pairing the SM2 CA
        // with an RSA certificate, yields false.
        assertTrue(CertVerifyUtil.verifyByIssueCert(base64(TestPki.RSA_CA.getEncoded()), base64(RSA_CERT.getEncoded())));
        assertTrue(CertVerifyUtil.verifyByIssueCert(base64(TestPki.SM2_CA.getEncoded()), base64(SM2_CERT.getEncoded())));
        assertFalse(CertVerifyUtil.verifyByIssueCert(base64(RSA_CERT.getEncoded()), base64(TestPki.RSA_CA.getEncoded())));
        assertFalse(CertVerifyUtil.verifyByIssueCert(base64(TestPki.SM2_CA.getEncoded()), base64(RSA_CERT.getEncoded())));
        // The stream overload takes the certificate first and the issuer second, the reverse of
        // the String overload.
        assertTrue(CertVerifyUtil.verifyByIssueCert(new ByteArrayInputStream(SM2_CERT.getEncoded()), new ByteArrayInputStream(TestPki.SM2_CA.getEncoded())));
        assertFalse(CertVerifyUtil.verifyByIssueCert(new ByteArrayInputStream(TestPki.SM2_CA.getEncoded()), new ByteArrayInputStream(SM2_CERT.getEncoded())));
        // An empty issuer string throws instead of returning false.
        assertThrows(SYNONORException.class, () -> CertVerifyUtil.verifyByIssueCert("", base64(RSA_CERT.getEncoded())));

        // A CRL under the RSA CA's name revokes RSA_CERT's serial and 0xFF; verifyCertByCRL
        // returns false for a revoked serial and true for any other.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test RSA CA,O=Org"), new Date());
        builder.addCRLEntry(RSA_CERT.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        builder.addCRLEntry(BigInteger.valueOf(0xFF), new Date(), CRLReason.keyCompromise);
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256WITHRSA").setProvider("SYNONOR").build(TestPki.RSA_CA_KEY.getPrivate())).getEncoded();
        // The DER and PEM forms of the same CRL must behave alike once passed through generateCRL.
        String pem = "-----BEGIN X509 CRL-----\r\n" + new String(java.util.Base64.getMimeEncoder().encode(der)) + "\r\n-----END X509 CRL-----\r\n";
        X509Certificate other = TestPki.issue("CN=Carol", RSA.getPublic(), false, false);
        for (X509CRL crl : new X509CRL[]{CertUtil.generateCRL(new ByteArrayInputStream(der)), CertUtil.generateCRL(new ByteArrayInputStream(pem.getBytes()))}) {
            assertFalse(CertVerifyUtil.verifyCertByCRL(crl, RSA_CERT.getHexSerialNumber()));
            assertTrue(CertVerifyUtil.verifyCertByCRL(crl, other.getHexSerialNumber()));
            // The hex string FF denotes serial 255, the second revoked entry.
            assertFalse(CertVerifyUtil.verifyCertByCRL(crl, "FF"));
            assertFalse(CertVerifyUtil.verifyCertByCRL(crl, (java.security.cert.X509Certificate) jdkCertificate(RSA_CERT)));
            assertTrue(CertVerifyUtil.verifyCertByCRL(crl, (java.security.cert.X509Certificate) jdkCertificate(other)));
        }
        // An empty serial string throws.
        assertThrows(SYNONORException.class, () -> CertVerifyUtil.verifyCertByCRL(CertUtil.generateCRL(new ByteArrayInputStream(der)), ""));
    }

    @Test
    public void signatures() throws Exception {
        // A signature over MESSAGE must not verify for other bytes.
        assertFalse(SignatureUtil.P1MessageVerify("SM3WITHSM2", "other".getBytes(), SignatureUtil.P1MessageSign("SM3WITHSM2", MESSAGE, SM2.getPrivate()), SM2.getPublic()));
        String path = file(MESSAGE);
        // A file signature must verify against the same file and fail for a file with different
        // content.
        byte[] fileSignature = SignatureUtil.P1FileSign("SHA256WITHRSA", path, RSA.getPrivate());
        assertTrue(SignatureUtil.P1FileVerify("SHA256WITHRSA", path, fileSignature, RSA.getPublic()));
        assertFalse(SignatureUtil.P1FileVerify("SHA256WITHRSA", file("other".getBytes()), fileSignature, RSA.getPublic()));

        // Each row is an algorithm, a key and a certificate; every P7 variant, attached and
        // detached, for messages and for files, must verify for both SM2 and RSA.
        for (Object[] signer : new Object[][]{{"SM3WITHSM2", SM2.getPrivate(), SM2_CERT}, {"SHA256WITHRSA", RSA.getPrivate(), RSA_CERT}}) {
            String algorithm = (String) signer[0];
            PrivateKey key = (PrivateKey) signer[1];
            X509Certificate cert = (X509Certificate) signer[2];
            byte[] attached = SignatureUtil.P7MessageSignAttach(algorithm, MESSAGE, key, cert);
            assertTrue(SignatureUtil.P7MessageVerifyAttach(attached));
            // The attached content decodes back to the original text.
            assertEquals(new String(MESSAGE, StandardCharsets.UTF_8), SignatureUtil.getContentByP7SignedData(new String(attached)));
            assertTrue(SignatureUtil.P7MessageVerifyDetach(MESSAGE, SignatureUtil.P7MessageSignDetach(algorithm, MESSAGE, key, cert)));
            assertTrue(SignatureUtil.P7FileVerifyAttach(SignatureUtil.P7FileSignAttach(algorithm, path, key, cert)));
            assertTrue(SignatureUtil.P7FileVerifyDetach(path, SignatureUtil.P7FileSignDetach(algorithm, path, key, cert)));
        }
        byte[] detached = Base64Util.decode(SignatureUtil.P7MessageSignDetach("SHA256WITHRSA", MESSAGE, RSA.getPrivate(), RSA_CERT));
        // The same signer is listed twice, so after the byte flip one signer is valid and the
        // other is broken; detached verification must reject the whole structure rather than pass
        // because one signer does.
        List<SignerInformation> twice = new ArrayList<>(new CMSSignedData(detached).getSignerInfos().getSigners());
        twice.addAll(new CMSSignedData(detached).getSignerInfos().getSigners());
        byte[] oneBroken = CMSSignedData.replaceSigners(new CMSSignedData(detached), new SignerInformationStore(twice)).getEncoded("DER");
        oneBroken[oneBroken.length - 1] ^= 1; // the last signer's signature ends the encoding
        assertFalse(SignatureUtil.P7MessageVerifyDetach(MESSAGE, Base64Util.encode(oneBroken)));
        // Signing with this certificate, issued with the fourth argument true, must throw even
        // though the key matches, so P7 signing checks more than the key.
        X509Certificate expired = TestPki.issue("CN=Alice", SM2.getPublic(), true, true);
        assertThrows(SYNONORException.class, () -> SignatureUtil.P7MessageSignAttach("SM3WITHSM2", MESSAGE, SM2.getPrivate(), expired));

        Map<String, Object> params = new HashMap<>();
        // Each value is the length of its key: timestamp 9, nonce 5, appId 5, sign 4.
        for (String key : new String[]{"timestamp", "nonce", "appId", "sign"}) {
            params.put(key, key.length());
        }
        String signature = SignatureUtil.doSign(base64(SM2.getPrivate().getEncoded()), params);
        // Verifying against a TreeMap of the same entries shows that the signature does not depend
        // on map iteration order.
        assertTrue(SignatureUtil.verifySignByPublicKey(sm2PublicKeyHex(), new TreeMap<>(params), signature));
        params.put("nonce", 0);
        // Changing nonce from 5 to 0 breaks verification.
        assertFalse(SignatureUtil.verifySignByPublicKey(sm2PublicKeyHex(), params, signature));

        for (String algorithm : new String[]{"SHA1WITHRSA", "SHA256WITHRSA", "SHA384WITHRSA", "SHA512WITHRSA", "MD5WITHRSA"}) {
            // Each RSA algorithm name maps to a digest identifier and back to the same name.
            assertEquals(algorithm, SignatureUtil.getAlgorithm(SignatureUtil.getDigestAlgID(algorithm).getAlgorithm()));
        }
        // getDigestAlgID returns null for SM3WITHSM2.
        assertNull(SignatureUtil.getDigestAlgID("SM3WITHSM2"));
    }

    @Test
    public void symmetricEncryption() throws Exception {
        // Rows are algorithm, key length and IV length: SM4 16/16, DESede 24/8, and RC4 16/0
        // because a stream cipher takes no IV. Keys are the first bytes of the literal.
        for (Object[] cipher : new Object[][]{{"SM4/CBC", 16, 16}, {"DESede/CBC", 24, 8}, {"RC4", 16, 0}}) {
            String algorithm = (String) cipher[0];
            byte[] key = Arrays.copyOf("0123456789abcdefghijklmnop".getBytes(), (Integer) cipher[1]);
            byte[] iv = new byte[(Integer) cipher[2]];
            // encryptMessage returns Base64 in both directions, so the ciphertext is decoded
            // before decryption and the plaintext after it.
            byte[] encrypted = Base64Util.decode(EncryptUtil.encryptMessage(algorithm, true, key, iv, MESSAGE));
            assertFalse(Arrays.equals(MESSAGE, encrypted));
            assertArrayEquals(MESSAGE, Base64Util.decode(EncryptUtil.encryptMessage(algorithm, false, key, iv, encrypted)));
            String encryptedFile = folder.newFile().getPath();
            String decryptedFile = folder.newFile().getPath();
            EncryptUtil.encryptFile(algorithm, true, key, iv, file(MESSAGE), encryptedFile);
            EncryptUtil.encryptFile(algorithm, false, key, iv, encryptedFile, decryptedFile);
            // The 14-byte message is not a whole number of SM4 or DESede blocks, so this
            // byte-for-byte match also shows that the file path removes the padding.
            assertArrayEquals(MESSAGE, FileUtil.read(decryptedFile));
        }
        // Any algorithm outside the three names is refused.
        assertThrows(SYNONORException.class, () -> EncryptUtil.encryptMessage("AES/CBC", true, new byte[16], new byte[16], MESSAGE));

        byte[] salt = "saltsalt".getBytes();
        // This is the derivation that ScapCertificateSource2.protect relies on: 16 + 16 = 32
        // bytes, the same for the same PIN and salt, and different for another PIN.
        byte[] keyAndIv = PBEUtil.getKeyAndIv("pass", salt, 16, 16);
        assertEquals(32, keyAndIv.length);
        assertArrayEquals(keyAndIv, PBEUtil.getKeyAndIv("pass", salt, 16, 16));
        assertFalse(Arrays.equals(keyAndIv, PBEUtil.getKeyAndIv("pass2", salt, 16, 16)));
    }

    @Test
    public void asymmetricEncryption() throws Exception {
        assertArrayEquals(MESSAGE, SM2CipherUtil.decrypt(SM2CipherUtil.encrypt(MESSAGE, SM2.getPublic()), SM2.getPrivate()));
        byte[] old = SM2CipherUtil.encryptWithOld(MESSAGE, SM2.getPublic());
        // The old format adds exactly 96 bytes: 64 + 14 + 32 = 110 for this 14-byte message.
        assertEquals(64 + MESSAGE.length + 32, old.length);
        assertArrayEquals(MESSAGE, SM2CipherUtil.decryptWithOld(old, SM2.getPrivate()));
        assertArrayEquals(MESSAGE, RSACipherUtil.decrypt(RSACipherUtil.encrypt(MESSAGE, RSA.getPublic()), RSA.getPrivate()));
        // A public key rebuilt from the same encoding by the platform KeyFactory must work too.
        PublicKey platformKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(RSA.getPublic().getEncoded()));
        assertArrayEquals(MESSAGE, RSACipherUtil.decrypt(RSACipherUtil.encrypt(MESSAGE, platformKey), RSA.getPrivate()));

        KeyPair sm2 = KeyUtil.generateKeyPair("SM2", 0);
        KeyPair rsa = KeyUtil.generateKeyPair("RSA", 1024);
        // Decrypting with an unrelated key throws rather than returning wrong bytes.
        assertThrows(SYNONORException.class, () -> SM2CipherUtil.decrypt(SM2CipherUtil.encrypt(MESSAGE, SM2.getPublic()), sm2.getPrivate()));
        assertThrows(SYNONORException.class, () -> SM2CipherUtil.decryptWithOld(old, sm2.getPrivate()));
        assertThrows(SYNONORException.class, () -> RSACipherUtil.decrypt(RSACipherUtil.encrypt(MESSAGE, RSA.getPublic()), rsa.getPrivate()));
    }

    @Test
    public void envelopes() throws Exception {
        KeyPair sm2 = KeyUtil.generateKeyPair("SM2", 0);
        KeyPair rsa = KeyUtil.generateKeyPair("RSA", 1024);
        X509Certificate sm2Cert = TestPki.issue("CN=Carol", sm2.getPublic(), true, false);
        X509Certificate rsaCert = TestPki.issue("CN=Carol", rsa.getPublic(), false, false);
        for (String algorithm : new String[]{"SM4/CBC", "DESede/CBC", "RC4"}) {
            boolean gm = algorithm.startsWith("SM4");
            // SM4 envelopes go to SM2 recipients, and DESede or RC4 envelopes to RSA ones; each of
            // the two recipients must open the same envelope with its own key and certificate.
            X509Certificate[] recipients = gm ? new X509Certificate[]{SM2_CERT, sm2Cert} : new X509Certificate[]{RSA_CERT, rsaCert};
            byte[] envelope = EnvelopeUtil.envelopeMessage(MESSAGE, algorithm, recipients);
            assertArrayEquals(MESSAGE, EnvelopeUtil.parseEnvelopedMessage(envelope, (gm ? SM2 : RSA).getPrivate(), recipients[0]));
            assertArrayEquals(MESSAGE, EnvelopeUtil.parseEnvelopedMessage(envelope, (gm ? sm2 : rsa).getPrivate(), recipients[1]));
        }
        String enveloped = folder.newFile().getPath();
        String opened = folder.newFile().getPath();
        // The file variant reads from one path and writes to another.
        EnvelopeUtil.envelopeFile(file(MESSAGE), enveloped, "SM4/CBC", new X509Certificate[]{SM2_CERT});
        EnvelopeUtil.parseEnvelopedFile(enveloped, opened, SM2.getPrivate(), SM2_CERT);
        assertArrayEquals(MESSAGE, FileUtil.read(opened));
        // A null algorithm, an empty recipient array and a null recipient array all throw.
        assertThrows(SYNONORException.class, () -> EnvelopeUtil.envelopeMessage(MESSAGE, null, new X509Certificate[]{SM2_CERT}));
        assertThrows(SYNONORException.class, () -> EnvelopeUtil.envelopeMessage(MESSAGE, "SM4/CBC", new X509Certificate[0]));
        assertThrows(SYNONORException.class, () -> EnvelopeUtil.envelopeFile(file(MESSAGE), enveloped, "SM4/CBC", null));
    }

    @Test
    public void encodings() throws Exception {
        // Header 30 82 01 F4 announces a long-form length of 500, so 4 + 500 = 504 bytes is
        // complete and 503 is one short.
        byte[] longForm = new byte[504];
        longForm[0] = 0x30;
        longForm[1] = (byte) 0x82;
        longForm[2] = 0x01;
        longForm[3] = (byte) 0xF4;
        assertTrue(ASN1Util.isDEREncoding(longForm));
        assertFalse(ASN1Util.isDEREncoding(Arrays.copyOf(longForm, 503)));
        // Short form: length 5 followed by exactly 5 bytes.
        assertTrue(ASN1Util.isDEREncoding(new byte[]{0x30, 0x05, 1, 2, 3, 4, 5}));
        // An indefinite length of 0x80 is not DER; 0x31 0x00 is also rejected, and a lone tag byte
        // throws.
        assertFalse(ASN1Util.isDEREncoding(new byte[]{0x30, (byte) 0x80, 0, 0}));
        assertFalse(ASN1Util.isDEREncoding(new byte[]{0x31, 0x00}));
        assertThrows(SYNONORException.class, () -> ASN1Util.isDEREncoding(new byte[]{0x30}));

        byte[] der = SM2_CERT.getEncoded();
        ASN1Sequence sequence = ASN1Util.getDERSequence(der);
        // getDERSequence accepts raw DER or its Base64 text.
        assertEquals(sequence, ASN1Util.getDERSequence(Base64Util.encode(der)));
        assertArrayEquals(der, ASN1Util.DERObjToBytes(ASN1Util.bytesToDERObj(der)));
        assertEquals(new ASN1ObjectIdentifier("1.2.3"), ASN1Util.bytesToDERObj(new ASN1ObjectIdentifier("1.2.3").getEncoded()));
        // deleteEnter removes CR and LF only, so spaces stay.
        assertArrayEquals("ab c".getBytes(), ASN1Util.deleteEnter("a\r\nb c\n".getBytes()));

        assertTrue(Base64Util.isBase64("QUJD"));
        // This passes even with '=' in the middle, so the check does not enforce where padding
        // sits; length 3, '!', blanks and null are all rejected.
        assertTrue(Base64Util.isBase64("Q=JD"));
        assertFalse(Base64Util.isBase64("QUJ"));
        assertFalse(Base64Util.isBase64("QU!D"));
        assertFalse(Base64Util.isBase64("    "));
        assertFalse(Base64Util.isBase64(null));
        assertArrayEquals(MESSAGE, Base64Util.decode(new String(Base64Util.encode(MESSAGE))));

        String path = folder.newFile().getPath();
        FileUtil.write(path, MESSAGE);
        // Writing shorter data over a longer file must truncate it, so only the word short is read
        // back.
        FileUtil.write(path, "short".getBytes());
        assertArrayEquals("short".getBytes(), FileUtil.read(path));
        assertArrayEquals(MESSAGE, FileUtil.read(lazy(MESSAGE)));
        // A missing file throws SYNONORException.
        assertThrows(SYNONORException.class, () -> FileUtil.read(path + ".missing"));
        assertNotEquals(0, new File(path).length());
    }
}
