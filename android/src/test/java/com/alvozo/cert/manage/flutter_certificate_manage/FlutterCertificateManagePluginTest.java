/*
 * Robolectric tests that drive the certificate plugin only through its method channel, as Dart
 * would. Each test attaches a fresh plugin, sends named calls through PluginHostExample, and
 * parses each reply string as JSON with success, data and msg fields. Helpers chain the usual
 * flow: a PKCS#10 request under a PIN, issuance by TestPki, import, then signing or envelope calls
 * keyed by the hex serial that import returns. Results are checked independently with the core
 * signature and certificate utilities, and failures are checked against the plugin's exact Chinese
 * messages.
 */
package com.alvozo.cert.manage.flutter_certificate_manage;

import static com.alvozo.cert.manage.flutter_certificate_manage.PluginHostExample.attach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import cn.com.synonor.pki.core.TestPki;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Integer;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.crypto.digests.SM3Digest;
import cn.com.synonor.pki.core.bouncycastle.crypto.signers.SM2Signer;
import cn.com.synonor.pki.core.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS10CertificationRequest;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.CertRequestUtil;
import cn.com.synonor.pki.core.util.EnvelopeUtil;
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.util.SignatureUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

/**
 * The Robolectric runner supplies the application context that the plugin receives through its
 * binding.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterCertificateManagePluginTest {
    /**
     * The message is encoded in the platform default charset. DATA is its Base64 text, which is
     * the form the channel expects for srcData and base64Data.
     */
    private static final byte[] MESSAGE = "待签名的原文".getBytes();
    private static final String DATA = new String(Base64Util.encode(MESSAGE));
    private final Context context = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private FlutterCertificateManagePlugin plugin;

    @Before
    public void attachPlugin() {
        // Attaches before every test, so each test starts with the channel handler registered on
        // this test's messenger.
        plugin = attach(context, messenger);
    }

    private JSONObject json(String method, Object... arguments) {
        // Every reply the helpers read must be a JSON string, because the cast fails on any other
        // value type. getPlatformVersion returns a plain string, which is why its test uses call
        // directly.
        return JSON.parseObject((String) PluginHostExample.call(messenger, method, arguments).value);
    }

    private JSONObject request(String certType, String pin) {
        // certSys is the subject DN for the request. On success, data holds the request as Base64
        // PKCS#10.
        return json("generateCertReq", "certType", certType, "pinCode", pin, "certSys", "CN=Alice,O=Org");
    }

    private static String issue(String p10, boolean sm2) throws Exception {
        // Only the public key is taken from the request. Subject and validity come from TestPki,
        // and sm2 picks which root signs.
        X509Certificate cert = TestPki.issue("CN=Alice,O=Org",
                new PKCS10CertificationRequest(Base64Util.decode(p10)).getSubjectPublicKeyInfo(), sm2, false);
        return new String(Base64Util.encode(cert.getEncoded()));
    }

    /** Requests a certificate under the PIN, has the test CA issue it and imports it: its serial. */
    private String enroll(String certType, String pin) throws Exception {
        // Only "SM2" goes to the SM2 root, so "RSA1024" is issued by the RSA root. The asserted
        // success means the data that follows is the hex serial of the imported certificate.
        JSONObject imported = json("importCertificate", "cert", issue(request(certType, pin).getString("data"), certType.equals("SM2")));
        assertTrue(imported.getBooleanValue("success"));
        return imported.getString("data");
    }

    private X509Certificate certificate(String serialNo) {
        // The Base64 text's bytes are passed straight to the constructor, as elsewhere in these
        // tests.
        return new X509Certificate(json("getCertEncode", "serialNo", serialNo).getString("data").getBytes());
    }

    private JSONObject sign(String method, String serialNo, String pin, String data, String hashType, String signType) {
        // signMessage and signHashData take the same argument names, so one helper serves both;
        // null values are passed through unchanged.
        return json(method, "serialNo", serialNo, "pinCode", pin, "srcData", data, "hashType", hashType, "signType", signType);
    }

    /** The encryption key pair's PKCS#8 key goes to the signing certificate in an envelope, as a CA sends it. */
    private JSONArray importDouble(String pin) throws Exception {
        // The signing certificate comes from a plugin-generated request, so its private key is
        // held under the PIN. The encryption key pair is made here, so the plugin only sees its
        // private key inside the envelope.
        String signCert = issue(request("SM2", pin).getString("data"), true);
        KeyPair encryption = KeyUtil.generateKeyPair("SM2", 0);
        X509Certificate encryptCert = TestPki.issue("CN=Alice,O=Org", encryption.getPublic(), true, false);
        // The envelope is addressed to the signing certificate, so the plugin can only unwrap the
        // encryption key with the signing key it generated.
        String pri = new String(EnvelopeUtil.envelopeMessage(encryption.getPrivate().getEncoded(), "SM4/CBC",
                new X509Certificate[]{new X509Certificate(signCert.getBytes())}));
        JSONObject imported = json("importDoubleCertificate", "signCert", signCert,
                "encryptCert", new String(Base64Util.encode(encryptCert.getEncoded())), "pri", pri);
        assertTrue(imported.getBooleanValue("success"));
        // The tests treat index 1 of this array as the encryption certificate and index 0 as the
        // signing certificate.
        return imported.getJSONArray("data");
    }

    private String roundTrip(String serialNo, String pin, String algType) {
        // Encryption takes no PIN, only the certificate; decryption takes the PIN and returns null
        // data when it fails.
        String envelope = json("envelopeEncryptMessage", "serialNo", serialNo, "base64Data", DATA, "algType", algType).getString("data");
        return json("envelopeDecryptMessage", "serialNo", serialNo, "pin", pin, "base64Data", envelope).getString("data");
    }

    @Test
    public void generateCertReqThenImportCertificate() throws Exception {
        JSONObject sm2 = request("SM2", "123456");
        assertTrue(CertRequestUtil.verifyP10(sm2.getString("data")));
        String sm2Cert = issue(sm2.getString("data"), true);
        // The returned serial must match the certificate's own hex serial number.
        assertEquals(new X509Certificate(sm2Cert.getBytes()).getHexSerialNumber(), json("importCertificate", "cert", sm2Cert).getString("data"));
        String rsa = enroll("RSA1024", "123456");
        // A request of type RSA1024 is reported back with certType "RSA".
        assertEquals("RSA", json("getCertificateWithSn", "serialNo", rsa).getJSONObject("data").getString("certType"));
        // The test expects importing the already-imported SM2 certificate to fail with the
        // no-matching-private-key message.
        assertEquals("未找到与证书匹配的私钥", json("importCertificate", "cert", sm2Cert).getString("msg"));

        // An empty PIN is refused, DSA is named as an unsupported type, and text that is not a
        // certificate fails parsing.
        assertFalse(request("SM2", "").getBooleanValue("success"));
        assertEquals("不支持的证书类型：DSA", request("DSA", "123456").getString("msg"));
        assertEquals("证书解析失败", json("importCertificate", "cert", "not a certificate").getString("msg"));
    }

    @Test
    public void getAllCertSnListsWhatAnotherAttachStored() throws Exception {
        // No certificate is stored at the start of a test.
        assertEquals("[]", json("getAllCertSn").getString("data"));
        String serialNo = enroll("SM2", "123456");
        request("SM2", "123456");
        plugin.onDetachedFromEngine(new FlutterPluginBinding(context, messenger));
        // Detaching unregisters the handler, so the next call would fail until attach runs again.
        assertNull(messenger.getMethodCallHandler("flutter_certificate_manage"));

        // A new plugin instance on the same context lists the serial stored before, so storage
        // outlives the plugin object.
        attach(context, messenger);
        JSONObject all = json("getAllCertSn");
        assertTrue(all.getBooleanValue("success"));
        assertEquals(Arrays.asList(serialNo), all.getJSONArray("data").toJavaList(String.class));
    }

    @Test
    public void signMessageInEachFormat() throws Exception {
        String sm2 = enroll("SM2", "123456");
        PublicKey sm2Key = certificate(sm2).getPublickey();
        // With hashType null, an SM2 PKCS1 signature still verifies as SM3WITHSM2.
        byte[] p1 = sign("signMessage", sm2, "123456", DATA, null, "PKCS1").getString("data").getBytes();
        assertTrue(SignatureUtil.P1MessageVerify("SM3WITHSM2", MESSAGE, p1, sm2Key));
        byte[] attached = sign("signMessage", sm2, "123456", DATA, "SM3", "PKCS7_A").getString("data").getBytes();
        assertTrue(SignatureUtil.P7MessageVerifyAttach(attached));
        // The attached form PKCS7_A carries the original text, while PKCS7_D below verifies only
        // when the message is supplied.
        assertEquals(new String(MESSAGE), SignatureUtil.getContentByP7SignedData(new String(attached)));
        byte[] detached = sign("signMessage", sm2, "123456", DATA, "SM3", "PKCS7_D").getString("data").getBytes();
        assertTrue(SignatureUtil.P7MessageVerifyDetach(MESSAGE, detached));

        String rsa = enroll("RSA1024", "123456");
        // A lowercase "sha512" is accepted and yields a signature that verifies as SHA512WITHRSA.
        byte[] rsaP1 = sign("signMessage", rsa, "123456", DATA, "sha512", "PKCS1").getString("data").getBytes();
        assertTrue(SignatureUtil.P1MessageVerify("SHA512WITHRSA", MESSAGE, rsaP1, certificate(rsa).getPublickey()));
        byte[] rsaP7 = sign("signMessage", rsa, "123456", DATA, "SHA256", "PKCS7_D").getString("data").getBytes();
        assertTrue(SignatureUtil.P7MessageVerifyDetach(MESSAGE, rsaP7));

        // A wrong PIN gives the signing-failed message. An unknown serial and a null srcData both
        // give the certificate-not-found message.
        assertEquals("签名失败", sign("signMessage", sm2, "654321", DATA, null, "PKCS1").getString("msg"));
        assertEquals("未查找到对应证书", sign("signMessage", "ABCD", "123456", DATA, null, "PKCS1").getString("msg"));
        assertEquals("未查找到对应证书", sign("signMessage", sm2, "123456", null, null, "PKCS1").getString("msg"));
    }

    /** e = SM3(Z || message) with the default user ID, read off BouncyCastle's own SM2 verifier. */
    private static byte[] sm2Hash(PublicKey key) throws Exception {
        // A one-element array, because the anonymous digest can only write to an effectively final
        // local.
        byte[][] digest = new byte[1][];
        SM2Signer verifier = new SM2Signer(new SM3Digest() {
            @Override
            public int doFinal(byte[] out, int outOff) {
                // Keeps the output of the latest doFinal. init also runs this digest to compute Z,
                // so the value left after verifySignature is e, not Z.
                int length = super.doFinal(out, outOff);
                digest[0] = Arrays.copyOfRange(out, outOff, outOff + length);
                return length;
            }
        });
        verifier.init(false, ECUtil.generatePublicKeyParameter(key));
        verifier.update(MESSAGE, 0, MESSAGE.length);
        // The (1, 1) signature is a dummy and the verify result is ignored. The call only makes
        // the signer finish hashing.
        verifier.verifySignature(new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new ASN1Integer(1)}).getEncoded());
        return digest[0];
    }

    @Test
    public void signHashDataVerifiesOverTheMessage() throws Exception {
        String sm2 = enroll("SM2", "123456");
        PublicKey sm2Key = certificate(sm2).getPublickey();
        String e = new String(Base64Util.encode(sm2Hash(sm2Key)));
        // The plugin is given e rather than the message, yet the result verifies as an ordinary
        // SM3WITHSM2 message signature.
        byte[] sm2Signature = sign("signHashData", sm2, "123456", e, "SM3", "PKCS1").getString("data").getBytes();
        assertTrue(SignatureUtil.P1MessageVerify("SM3WITHSM2", MESSAGE, sm2Signature, sm2Key));

        String rsa = enroll("RSA1024", "123456");
        String hash = new String(Base64Util.encode(MessageDigest.getInstance("SHA-256").digest(MESSAGE)));
        byte[] rsaSignature = sign("signHashData", rsa, "123456", hash, "SHA256", "PKCS1").getString("data").getBytes();
        // Byte equality with signMessage holds because RSA PKCS#1 signing is deterministic. SM2
        // signatures use a random k, which is why the SM2 half verifies instead of comparing.
        assertEquals(sign("signMessage", rsa, "123456", DATA, "SHA256", "PKCS1").getString("data"), new String(rsaSignature));
        assertEquals("签名失败", sign("signHashData", rsa, "000000", hash, "SHA256", "PKCS1").getString("msg"));
    }

    @Test
    public void envelopeEncryptThenDecryptMessage() throws Exception {
        String sm2 = enroll("SM2", "123456");
        // SM4 is used with the SM2 certificate, 3DES-CBC and RC4 with the RSA one. The lowercase
        // "alg_rc4" shows algType is matched regardless of case.
        assertEquals(DATA, roundTrip(sm2, "123456", "ALG_SM4"));
        String rsa = enroll("RSA1024", "123456");
        assertEquals(DATA, roundTrip(rsa, "123456", "ALG_3DES_CBC"));
        assertEquals(DATA, roundTrip(rsa, "123456", "alg_rc4"));

        String envelope = json("envelopeEncryptMessage", "serialNo", rsa, "base64Data", DATA, "algType", "ALG_RC4").getString("data");
        // A wrong PIN and an envelope addressed to a different certificate both give the
        // decryption-failed message.
        assertEquals("解密失败", json("envelopeDecryptMessage", "serialNo", rsa, "pin", "000000", "base64Data", envelope).getString("msg"));
        assertEquals("解密失败", json("envelopeDecryptMessage", "serialNo", sm2, "pin", "123456", "base64Data", envelope).getString("msg"));
        // Empty data, a null algType, SM4 with an RSA certificate, and an unknown serial each
        // produce their own message.
        assertEquals("解密失败，加密文件为空", json("envelopeDecryptMessage", "serialNo", rsa, "pin", "123456", "base64Data", "").getString("msg"));
        assertEquals("加密失败，加密文件为空", json("envelopeEncryptMessage", "serialNo", rsa, "base64Data", "", "algType", "ALG_RC4").getString("msg"));
        assertEquals("加密失败，加密方式为空", json("envelopeEncryptMessage", "serialNo", rsa, "base64Data", DATA, "algType", null).getString("msg"));
        assertEquals("加密失败", json("envelopeEncryptMessage", "serialNo", rsa, "base64Data", DATA, "algType", "ALG_SM4").getString("msg"));
        assertEquals("加密失败，未找到证书", json("envelopeEncryptMessage", "serialNo", "ABCD", "base64Data", DATA, "algType", "ALG_SM4").getString("msg"));
    }

    @Test
    public void importDoubleCertificateThenDecryptWithTheEncryptionCertificate() throws Exception {
        JSONArray serials = importDouble("123456");
        List<String> all = json("getAllCertSn").getJSONArray("data").toJavaList(String.class);
        // Both certificates of the pair are stored, and nothing else.
        assertTrue(all.size() == 2 && all.containsAll(serials.toJavaList(String.class)));
        assertEquals(DATA, roundTrip(serials.getString(1), "123456", "ALG_SM4"));
        // With the wrong PIN the round trip returns null data rather than the text.
        assertNull(roundTrip(serials.getString(1), "654321", "ALG_SM4"));

        // Both certificates are invalid here, and the expected message is the parse failure.
        assertEquals("证书解析失败", json("importDoubleCertificate", "signCert", "x", "encryptCert", "not a certificate", "pri", "x").getString("msg"));
        // With a valid encryptCert and an empty pri, the empty-key message comes back even though
        // signCert is still "x".
        assertEquals("加密私钥为空", json("importDoubleCertificate", "signCert", "x",
                "encryptCert", json("getCertEncode", "serialNo", serials.getString(1)).getString("data"), "pri", "").getString("msg"));
    }

    @Test
    public void changePinMovesTheKeyToTheNewPin() throws Exception {
        String serialNo = enroll("SM2", "111111");
        // The wrong old PIN and an unknown serial each have their own message.
        assertEquals("PIN码错误", json("changePin", "oldPinCode", "999999", "newPinCode", "222222", "serialNo", serialNo).getString("msg"));
        assertEquals("未找到证书", json("changePin", "oldPinCode", "111111", "newPinCode", "222222", "serialNo", "ABCD").getString("msg"));
        assertTrue(json("changePin", "oldPinCode", "111111", "newPinCode", "222222", "serialNo", serialNo).getBooleanValue("success"));
        assertTrue(sign("signMessage", serialNo, "222222", DATA, null, "PKCS1").getBooleanValue("success"));
        // After the change the old PIN must no longer sign, so the key is held under the new PIN
        // only.
        assertFalse(sign("signMessage", serialNo, "111111", DATA, null, "PKCS1").getBooleanValue("success"));

        JSONArray serials = importDouble("333333");
        assertTrue(json("changePin", "oldPinCode", "333333", "newPinCode", "444444", "serialNo", serials.getString(1)).getBooleanValue("success"));
        assertEquals(DATA, roundTrip(serials.getString(1), "444444", "ALG_SM4"));
        assertTrue(sign("signMessage", serials.getString(0), "444444", DATA, null, "PKCS1").getBooleanValue("success"));
    }

    @Test
    public void parseCertificateBase64GetCertEncodeAndGetCertificateWithSn() throws Exception {
        String serialNo = enroll("SM2", "123456");
        String encoded = json("getCertEncode", "serialNo", serialNo).getString("data");
        JSONObject parsed = json("parseCertificateBase64", "certBase64", encoded).getJSONObject("data");
        // Parsing the Base64 and looking up by serial must give identical JSON objects.
        assertEquals(parsed, json("getCertificateWithSn", "serialNo", serialNo).getJSONObject("data"));
        assertEquals(serialNo, parsed.getString("serialNumber"));
        // issuerDN carries only the CN value, while subjectCN carries the full subject DN.
        assertEquals("Test SM2 CA", parsed.getString("issuerDN"));
        assertEquals("CN=Alice,O=Org", parsed.getString("subjectCN"));
        assertEquals("SM2", parsed.getString("certType"));
        assertTrue(parsed.getString("beforeTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // publicKey is the Base64 of the DER SubjectPublicKeyInfo, not of the bare key bits.
        assertEquals(new String(Base64Util.encode(certificate(serialNo).getCertStructure().getSubjectPublicKeyInfo().getEncoded()))
                , parsed.getString("publicKey"));
        String pem = "-----BEGIN CERTIFICATE-----\n" + encoded + "\n-----END CERTIFICATE-----\n";
        // PEM armour around the same Base64 parses to the same serial.
        assertEquals(serialNo, json("parseCertificateBase64", "certBase64", pem).getJSONObject("data").getString("serialNumber"));

        assertEquals("未查询到证书", json("parseCertificateBase64", "certBase64", "not a certificate").getString("msg"));
        assertEquals("未查询到证书", json("getCertificateWithSn", "serialNo", "ABCD").getString("msg"));
        // A serial containing path characters is answered with the plain not-found message.
        assertEquals("未找到证书", json("getCertEncode", "serialNo", "../ABCD").getString("msg"));
    }

    @Test
    public void platformVersionUnknownMethodsAndDeletes() throws Exception {
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, PluginHostExample.call(messenger, "getPlatformVersion").value);
        // parseCertificateDercode is answered as not implemented.
        assertTrue(PluginHostExample.call(messenger, "parseCertificateDercode").notImplemented);
        // The delete calls never call the Result, so replied stays false.
        assertFalse(PluginHostExample.call(messenger, "deleteCertificate", "serialNo", "ABCD").replied);
        assertFalse(PluginHostExample.call(messenger, "deleteAllCertificate").replied);
    }
}
