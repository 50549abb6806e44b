/*
 * Keeps software keys and certificates as Properties files and offers request, import, PIN change,
 * query, sign and envelope operations to callers that expect JSON strings, maps or null. A key
 * must first come from generateCertReq, which leaves a pending entry holding its public key.
 * importCertificate or importDoubleCertificate later moves that entry to one named by the
 * certificate's hex serial, and every later lookup goes through entryFile with that serial.
 * Signing and envelope decryption get keys from privateKey, which decrypts with the PIN and, for
 * an encryption certificate, first opens the sign key to unwrap the stored envelope. The
 * management methods report every exception as a failed CertResult through fail.
 */
package com.alvozo.cert.manage.flutter_certificate_manage;

import com.alibaba.fastjson.JSONObject;
import com.alvozo.cert.manage.flutter_certificate_manage.bean.CertResult;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encoding;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERNull;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.style.BCStyle;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.DigestInfo;
import cn.com.synonor.pki.core.bouncycastle.crypto.Digest;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.synonor.pki.core.bouncycastle.crypto.signers.SM2Signer;
import cn.com.synonor.pki.core.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.PBEUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.symmetric.BlockCipherUtil;
import cn.com.synonor.pki.core.rsa.RSAKeyFactory;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.CertRequestUtil;
import cn.com.synonor.pki.core.util.EnvelopeUtil;
import cn.com.synonor.pki.core.util.KeyUtil;
import cn.com.synonor.pki.core.util.SignatureUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * 软证书存储：密钥和证书都以文件保存在filePath之下。
 * 申请证书时生成的私钥存于pending目录，凭公钥等待其证书；证书导入后与私钥一起存于certs目录，以证书序列号命名。
 * 私钥的PKCS#8编码用PIN码和随机盐派生的密钥、IV做SM4-CBC加密后保存，从不明文落盘。
 * 双证书的加密证书只保存CA下发的私钥数字信封，使用时用签名证书的私钥（签名证书的PIN码）解开。
 */
public class ScapCertificateSource2 {
    /**
     * Every entry is a Properties file with this suffix; getCertificatesSn strips it off again to
     * recover the serial numbers.
     */
    private static final String SUFFIX = ".properties";
    private static final String CERT = "cert";
    private static final String PUBLIC_KEY = "publicKey";
    private static final String SALT = "salt";
    private static final String PRIVATE_KEY = "privateKey";
    /**
     * Present only in encryption-certificate entries, where it names the sign entry whose PIN and
     * key open ENVELOPE; privateKey and changePassword follow it.
     */
    private static final String SIGN_SN = "signSn";
    private static final String ENVELOPE = "envelope";

    private final File pendingDir;
    private final File certDir;

    /**
     * Creates both directories up front; mkdirs results are not checked, and if a directory is
     * still missing, list and listFiles return null, which getCertificatesSn and storeCertificate
     * treat as empty.
     */
    public ScapCertificateSource2(String filePath) {
        pendingDir = new File(filePath, "certificate/pending");
        certDir = new File(filePath, "certificate/certs");
        pendingDir.mkdirs();
        certDir.mkdirs();
    }

    /**
     * 生成密钥对和P10证书请求，私钥加密保存，等待证书导入
     */
    public String generateCertReq(String certType, String pinCode, String certSys) {
        // An empty PIN is refused before any key is generated, because protect derives the SM4 key
        // and IV from it.
        if (pinCode == null || pinCode.isEmpty()) {
            return fail("PIN码为空");
        }
        try {
            KeyPair keyPair;
            String signAlg;
            // Only the exact string SM2256 selects SM2. An RSA type carries its size after the
            // prefix, e.g. RSA2048 gives substring(3) = 2048; a size too large for int throws
            // NumberFormatException and ends in the generic failure below.
            if ("SM2256".equals(certType)) {
                keyPair = KeyUtil.generateKeyPair(KeyUtil.SM2, 0);
                signAlg = "SM3WITHSM2";
            } else if (certType != null && certType.matches("RSA\\d+")) {
                keyPair = KeyUtil.generateKeyPair(KeyUtil.RSA, Integer.parseInt(certType.substring(3)));
                signAlg = "SHA256WITHRSA";
            } else {
                return fail("不支持的证书类型：" + certType);
            }
            // The request is built before anything is written, so a failure here leaves no pending
            // file behind.
            String p10 = new String(CertRequestUtil.generateP10(signAlg, certSys, keyPair));
            Properties entry = protect(keyPair.getPrivate().getEncoded(), pinCode);
            // This X.509-encoded public key is the only link between the pending entry and the
            // certificate imported later; storeCertificate compares it with the certificate's
            // SubjectPublicKeyInfo.
            entry.setProperty(PUBLIC_KEY, base64(keyPair.getPublic().getEncoded()));
            // A random file name lets several outstanding requests coexist; they are told apart
            // only by their public keys.
            save(new File(pendingDir, UUID.randomUUID() + SUFFIX), entry);
            return ok(p10);
        } catch (Exception e) {
            return fail("生成证书请求失败");
        }
    }

    /**
     * 导入证书，与公钥匹配的待签发私钥一起保存，返回证书序列号
     */
    public String importCertificate(String cert) {
        try {
            // storeCertificate and parse report known problems as SYNONORException, whose message
            // is passed on; any other exception gets the fixed text.
            return ok(storeCertificate(cert));
        } catch (SYNONORException e) {
            return fail(e.getMsg());
        } catch (Exception e) {
            return fail("证书导入失败");
        }
    }

    /**
     * 导入双证书：签名证书同importCertificate，加密证书与其私钥数字信封（发给签名证书）一起保存
     */
    public String importDoubleCertificate(String signCert, String encryptCert, String pri) {
        try {
            // The encryption certificate and the envelope are checked before storeCertificate
            // runs. Storing consumes the sign key's pending file, so a failure after it could not
            // be retried with the same request.
            X509Certificate encrypt = parse(encryptCert);
            if (pri == null || pri.isEmpty()) {
                return fail("加密私钥为空");
            }
            String signSn = storeCertificate(signCert);
            Properties entry = new Properties();
            entry.setProperty(CERT, base64(encrypt.getEncoded()));
            entry.setProperty(SIGN_SN, signSn);
            // The envelope is stored exactly as received and is opened only in privateKey, with
            // the sign certificate's key.
            entry.setProperty(ENVELOPE, pri);
            save(entryFile(encrypt.getHexSerialNumber()), entry);
            // The data is a two-element list, sign serial first and encryption serial second.
            return ok(Arrays.asList(signSn, encrypt.getHexSerialNumber()));
        } catch (SYNONORException e) {
            return fail(e.getMsg());
        } catch (Exception e) {
            return fail("证书导入失败");
        }
    }

    /**
     * 修改证书私钥的PIN码；双证书的加密证书使用其签名证书的PIN码
     */
    public String changePassword(String oldPin, String newPin, String serialNo) {
        if (newPin == null || newPin.isEmpty()) {
            return fail("新PIN码为空");
        }
        try {
            // entryFile throws on a malformed serial and load throws on a missing file; both reach
            // the outer catch and are reported as certificate not found.
            File file = entryFile(serialNo);
            Properties entry = load(file);
            // For an encryption entry the PIN belongs to the sign entry, so the sign entry is the
            // one re-encrypted, which changes the PIN for both certificates at once.
            if (entry.getProperty(SIGN_SN) != null) {
                file = entryFile(entry.getProperty(SIGN_SN));
                entry = load(file);
            }
            byte[] pkcs8;
            try {
                // A wrong PIN derives another key and IV. Whether or not decryption throws, the
                // PIN is accepted only if the result also parses as a PKCS#8 private key.
                pkcs8 = unprotect(entry, oldPin);
                RSAKeyFactory.convertPKCS8ToPrivateKey(base64(pkcs8));
            } catch (Exception e) {
                return fail("PIN码错误");
            }
            // putAll replaces SALT and PRIVATE_KEY with a fresh salt and ciphertext, while CERT
            // and the other properties stay as they were.
            entry.putAll(protect(pkcs8, newPin));
            save(file, entry);
            CertResult<Object> result = new CertResult<>(true);
            result.setMsg("修改PIN码成功");
            return JSONObject.toJSONString(result);
        } catch (Exception e) {
            return fail("未找到证书");
        }
    }

    /**
     * 所有已导入证书的序列号
     */
    public String getCertificatesSn() {
        List<String> serialNumbers = new ArrayList<>();
        // list returns null when the directory cannot be read; sorting gives callers a stable
        // order of the hex names.
        String[] names = certDir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(SUFFIX)) {
                    // For example, 0A1B.properties yields 0A1B; other files in the directory are
                    // skipped.
                    serialNumbers.add(name.substring(0, name.length() - SUFFIX.length()));
                }
            }
        }
        return ok(serialNumbers);
    }

    /**
     * 解析base64(或PEM)编码的证书，不能解析时返回null
     */
    public Map<String, Object> parseCertificateBase64(String cert) {
        try {
            return certificateInfo(parse(cert));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按序列号查询已导入的证书，未找到时返回null
     */
    public Map<String, Object> getCertificateWithSn(String serialNo) {
        try {
            // This works only for imported entries: a malformed serial, a missing file or a
            // missing CERT property all return null.
            return certificateInfo(parse(load(entryFile(serialNo)).getProperty(CERT)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 用证书对应的私钥签名原文，PKCS7_A、PKCS7_D为P7带原文、不带原文签名，其余为P1签名；失败返回null
     */
    public String signMessage(String pinCode, byte[] data, String hashAlg, String signType, String certEncode) {
        try {
            X509Certificate cert = parse(certEncode);
            // The key is found by the certificate's serial, so the certificate must have been
            // imported here; for an encryption certificate this unwraps its envelope with the sign
            // key.
            PrivateKey key = privateKey(cert.getHexSerialNumber(), pinCode);
            // For example, HASH_SM3 with an SM2 certificate gives SM3WITHSM2, and HASH_SHA256 with
            // an RSA certificate gives SHA256WITHRSA; a null hashAlg throws and ends in null.
            String algorithm = hashAlg.replace("HASH_", "") + "WITH" + (cert.isRSACert() ? "RSA" : "SM2");
            byte[] signed;
            if ("PKCS7_A".equalsIgnoreCase(signType)) {
                signed = SignatureUtil.P7MessageSignAttach(algorithm, data, key, cert);
            } else if ("PKCS7_D".equalsIgnoreCase(signType)) {
                signed = SignatureUtil.P7MessageSignDetach(algorithm, data, key, cert);
            } else {
                signed = SignatureUtil.P1MessageSign(algorithm, data, key);
            }
            return new String(signed);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * P1签名调用方算好的摘要：RSA签名摘要的DigestInfo，SM2的hash为e = SM3(Z || 原文)，不再做摘要；失败返回null
     */
    public String signHash(String pinCode, byte[] hash, String hashAlg, String signType, String certEncode) {
        try {
            X509Certificate cert = parse(certEncode);
            PrivateKey key = privateKey(cert.getHexSerialNumber(), pinCode);
            // RSA signs the caller's hash without hashing it again: NONEWITHRSA only pads the DER
            // DigestInfo. hashAlg must be a name that getDigestAlgID maps, such as SHA256WITHRSA
            // in the tests; where it returns null, the exception ends in null.
            if (cert.isRSACert()) {
                // PKCS#1 v1.5的DigestInfo：摘要算法标识带NULL参数
                AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(SignatureUtil.getDigestAlgID(hashAlg).getAlgorithm(), DERNull.INSTANCE);
                byte[] digestInfo = new DigestInfo(digestAlgId, hash).getEncoded(ASN1Encoding.DER);
                return new String(SignatureUtil.P1MessageSign("NONEWITHRSA", digestInfo, key));
            }
            // SM2Signer feeds its Z value and the message into this digest and then asks for the
            // result. This digest ignores every update, and doFinal copies in the caller's hash,
            // so the signature is over e exactly as given.
            SM2Signer signer = new SM2Signer(new Digest() {
                public String getAlgorithmName() {
                    return "SM3";
                }

                // This reports the supplied hash's length, so the buffer the signer passes to
                // doFinal fits it.
                public int getDigestSize() {
                    return hash.length;
                }

                public void update(byte in) {
                }

                public void update(byte[] in, int inOff, int len) {
                }

                public int doFinal(byte[] out, int outOff) {
                    System.arraycopy(hash, 0, out, outOff, hash.length);
                    return hash.length;
                }

                public void reset() {
                }
            });
            // ParametersWithRandom supplies the SecureRandom from which the signer draws its
            // per-signature random value.
            signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(key), new SecureRandom()));
            return new String(Base64Util.encode(signer.generateSignature()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 以证书制作数字信封：ALG_3DES_CBC为DESede/CBC，ALG_RC4为RC4，其余为SM4/CBC；失败返回null
     */
    public String envelopeEncryptMessage(byte[] data, String certEncode, String algType) {
        // SM4/CBC is used for any other value, including null, because equalsIgnoreCase is called
        // on the constants.
        String algorithm = "SM4/CBC";
        if ("ALG_3DES_CBC".equalsIgnoreCase(algType)) {
            algorithm = "DESede/CBC";
        } else if ("ALG_RC4".equalsIgnoreCase(algType)) {
            algorithm = "RC4";
        }
        try {
            return new String(EnvelopeUtil.envelopeMessage(data, algorithm, new X509Certificate[]{parse(certEncode)}));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 用证书对应的私钥解开数字信封，PIN码错误或信封不是发给该证书时返回null
     */
    public byte[] envelopeDecryptMessage2(String pin, String base64Data, String certEncode) {
        try {
            X509Certificate cert = parse(certEncode);
            // The Base64 envelope text is passed as bytes, and the key is recovered under the same
            // PIN rules as for signing.
            return EnvelopeUtil.parseEnvelopedMessage(base64Data.getBytes(), privateKey(cert.getHexSerialNumber(), pin), cert);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the pending entry whose stored public key equals this certificate's
     * SubjectPublicKeyInfo in Base64, saves it under the certificate's serial and only then
     * deletes the pending file. If the save fails, the request stays pending. Importing the same
     * certificate a second time finds no pending key and throws.
     */
    private String storeCertificate(String cert) throws IOException {
        X509Certificate x509 = parse(cert);
        String publicKey = base64(x509.getCertStructure().getSubjectPublicKeyInfo().getEncoded());
        File[] pending = pendingDir.listFiles();
        for (File file : pending == null ? new File[0] : pending) {
            Properties entry = load(file);
            if (publicKey.equals(entry.getProperty(PUBLIC_KEY))) {
                entry.remove(PUBLIC_KEY);
                entry.setProperty(CERT, base64(x509.getEncoded()));
                save(entryFile(x509.getHexSerialNumber()), entry);
                file.delete();
                return x509.getHexSerialNumber();
            }
        }
        throw new SYNONORException("未找到与证书匹配的私钥");
    }

    /**
     * The recursion goes one level deep: the sign entry named by SIGN_SN never has a SIGN_SN of
     * its own, so the inner call decrypts it with the PIN, and that key opens the envelope holding
     * the encryption key's PKCS#8.
     */
    private PrivateKey privateKey(String serialNo, String pin) throws IOException {
        Properties entry = load(entryFile(serialNo));
        String signSn = entry.getProperty(SIGN_SN);
        if (signSn == null) {
            return RSAKeyFactory.convertPKCS8ToPrivateKey(base64(unprotect(entry, pin)));
        }
        X509Certificate signCert = parse(load(entryFile(signSn)).getProperty(CERT));
        byte[] pkcs8 = EnvelopeUtil.parseEnvelopedMessage(entry.getProperty(ENVELOPE).getBytes(), privateKey(signSn, pin), signCert);
        // RSAKeyFactory also accepts SM2 PKCS#8 keys, as the tests show, so both key types come
        // back through it.
        return RSAKeyFactory.convertPKCS8ToPrivateKey(base64(pkcs8));
    }

    /**
     * A new 16-byte random salt on every call means the same PIN yields a different key, IV and
     * ciphertext each time the entry is saved.
     */
    private static Properties protect(byte[] pkcs8, String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // getKeyAndIv returns 16 + 16 = 32 bytes. Bytes 16 to 31 and 0 to 15 go to sm4_cbc in that
        // order, and unprotect must split them the same way or stored keys become unreadable.
        byte[] keyAndIv = PBEUtil.getKeyAndIv(pin, salt, 16, 16);
        Properties entry = new Properties();
        entry.setProperty(SALT, base64(salt));
        entry.setProperty(PRIVATE_KEY, base64(BlockCipherUtil.sm4_cbc(true, Arrays.copyOfRange(keyAndIv, 16, 32), Arrays.copyOf(keyAndIv, 16), pkcs8)));
        return entry;
    }

    private static byte[] unprotect(Properties entry, String pin) {
        // Rebuilds the same 32 bytes from the PIN and the stored salt, then decrypts with the
        // halves in protect's order.
        byte[] keyAndIv = PBEUtil.getKeyAndIv(pin, Base64Util.decode(entry.getProperty(SALT)), 16, 16);
        return BlockCipherUtil.sm4_cbc(false, Arrays.copyOfRange(keyAndIv, 16, 32), Arrays.copyOf(keyAndIv, 16), Base64Util.decode(entry.getProperty(PRIVATE_KEY)));
    }

    /**
     * Any failure, including a null string, becomes a SYNONORException with a fixed message, which
     * importCertificate passes on to the caller.
     */
    private static X509Certificate parse(String cert) {
        try {
            return new X509Certificate(cert.getBytes());
        } catch (Exception e) {
            throw new SYNONORException("证书解析失败");
        }
    }

    private static Map<String, Object> certificateInfo(X509Certificate cert) throws IOException {
        // A new formatter is made on each call because SimpleDateFormat instances must not be
        // shared across threads. Locale.US keeps the digits ASCII, and the device's default time
        // zone applies.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Map<String, Object> map = new HashMap<>();
        map.put("serialNumber", cert.getHexSerialNumber());
        map.put("issuerDN", cert.getIssuer(BCStyle.INSTANCE));
        map.put("subjectDN", cert.getSubject(BCStyle.INSTANCE));
        map.put("notBefore", format.format(cert.getNotBefore()));
        map.put("notAfter", format.format(cert.getNotAfter()));
        // This is the same Base64 SubjectPublicKeyInfo form that storeCertificate matches against
        // pending entries.
        map.put("publicKey", base64(cert.getCertStructure().getSubjectPublicKeyInfo().getEncoded()));
        map.put("certType", cert.isRSACert() ? "RSA" : "SM2");
        map.put("certEncode", base64(cert.getEncoded()));
        return map;
    }

    private File entryFile(String serialNo) {
        // Only upper-case hex digits pass, so 0a1b or ../x throws before a File is built.
        if (serialNo == null || !serialNo.matches("[0-9A-F]+")) {
            throw new SYNONORException("证书序列号错误");
        }
        return new File(certDir, serialNo + SUFFIX);
    }

    private static Properties load(File file) throws IOException {
        Properties entry = new Properties();
        // FileUtil.read throws SYNONORException for a missing file, as the tests show.
        // Properties.load reads bytes as ISO-8859-1, which suits the ASCII Base64 values.
        entry.load(new ByteArrayInputStream(FileUtil.read(file.getPath())));
        return entry;
    }

    private static void save(File file, Properties entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry.store(out, null);
        FileUtil.write(file.getPath(), out.toByteArray());
    }

    private static String base64(byte[] data) {
        return new String(Base64Util.encode(data));
    }

    /**
     * Success results carry data but no message, and fail sets only the message; both are
     * serialized by fastjson.
     */
    private static String ok(Object data) {
        CertResult<Object> result = new CertResult<>(true);
        result.setData(data);
        return JSONObject.toJSONString(result);
    }

    private static String fail(String msg) {
        CertResult<Object> result = new CertResult<>(false);
        result.setMsg(msg);
        return JSONObject.toJSONString(result);
    }
}
