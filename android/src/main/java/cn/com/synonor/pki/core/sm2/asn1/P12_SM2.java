/*
 * SM2 key container: a DER SEQUENCE { version INTEGER, PrivateInfo, CertInfo }. generatP12Data
 * first signs a fixed message with the private key and verifies it with the certificate's public
 * key to prove that they match. It then SM4-CBC encrypts the 32-byte private scalar and wraps
 * everything, returning Base64. The key and IV for that encryption come from an SM3-based KDF of
 * the password. Reading goes the other way: getInstance parses the sequence, getPrivateKeyBytes
 * decrypts with the same KDF split and getPublicKeyHex digs the public point out of the stored
 * certificate.
 */
package cn.com.synonor.pki.core.sm2.asn1;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Integer;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Object;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Primitive;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.X509CertificateStructure;
import cn.com.synonor.pki.core.bouncycastle.crypto.digests.SM3Digest;
import cn.com.synonor.pki.core.bouncycastle.util.BigIntegers;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.symmetric.BlockCipherUtil;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.SignatureUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;

public class P12_SM2 extends ASN1Object {

    private ASN1Integer version;

    private PrivateInfo privateInfo;

    private CertInfo certInfo;

    public P12_SM2(PrivateInfo privateInfo, CertInfo certInfo) {
        this.version = new ASN1Integer(1L);
        this.privateInfo = privateInfo;
        this.certInfo = certInfo;
    }


    private P12_SM2(ASN1Sequence seq) {

        // The sequence must have exactly three items, so an extra or missing element is rejected
        // before any sub-parsing.
        if (seq == null || seq.size() != 3) {
            throw new SYNONORException("sm2私钥文件格式不正确");
        }

        this.version = ASN1Integer.getInstance(seq.getObjectAt(0));
        this.privateInfo = PrivateInfo.getInstance(seq.getObjectAt(1));
        this.certInfo = CertInfo.getInstance(seq.getObjectAt(2));
    }

    public static P12_SM2 getInstance(Object o) {

        if (o instanceof P12_SM2) {
            return (P12_SM2) o;
        } else if (o != null) {
            return new P12_SM2(ASN1Sequence.getInstance(o));
        } else {
            return null;
        }
    }

    public static P12_SM2 getInstance(byte[] data) {
        return getInstance(ASN1Util.getDERSequence(data));
    }

    /**
     * Returns the stored certificate bytes as Base64, or "" when there is no CertInfo.
     */
    public String getCertBase64() {
        return this.certInfo != null ? new String(Base64.encode(this.certInfo.getPublicKey())) : "";
    }

    /**
     * 获得证书的16进制公钥串，包含x Y坐标
     */
    public String getPublicKeyHex() {

        if (this.certInfo == null) {
            return "";
        }

        byte[] certBytes = this.certInfo.getPublicKey();
        X509CertificateStructure x509Cert = X509CertificateStructure.getInstance(certBytes);
        // These are the contents of the certificate's subjectPublicKey BIT STRING. For an
        // uncompressed SM2 point that is 65 bytes: the point-format flag followed by 32 bytes each
        // of x and y.
        byte[] rawKey = x509Cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();

        // 去掉首字节的点格式标记，只保留x、y坐标
        byte[] pubKey = new byte[64];
        // For 65 bytes, bytes 1–64 are copied, giving 128 hex characters that match what
        // SM2KeyFactory.getPublicKey expects. Any key of 64 bytes or less is returned whole as
        // hex.
        if (rawKey.length > 64) {
            System.arraycopy(rawKey, 1, pubKey, 0, 64);
        } else {
            return Hex.toHexString(rawKey);
        }

        return Hex.toHexString(pubKey);
    }


    public String getEncryPrivateKey() {
        return this.privateInfo != null ? new String(Base64.encode(this.privateInfo.getEncryPrivateKey())) : "";
    }

    /**
     * 对签名数据进行的解密得到私钥原文 <br/>
     * 解密步骤<br/>
     * 1、根据密码用KDF算法得到32字节的密钥，取出前16字节作为pk，后sv 16字节作为16字节的iv矩阵 <br/>
     * 2、用SMS4算法对私钥密文进行解密 <br/>
     *
     * @param password
     * @return
     */
    public byte[] getPrivateKeyBytes(String password) {

        // This line sits outside the try, so a null PrivateInfo surfaces as a NullPointerException
        // rather than SYNONORException.
        byte[] cipherBytes = this.privateInfo.getEncryPrivateKey();
        try {
            // The password is turned to bytes with the platform default charset, as in
            // generatP12Data, so non-ASCII passwords only match where both sides use the same
            // charset.
            byte[] key = KDF(password.getBytes());
            byte[] pk = new byte[16];
            System.arraycopy(key, 0, pk, 0, 16); // 前半截为pk

            byte[] sv = new byte[16];
            // The split must match generatP12Data: the first 16 bytes are the SM4 key and the last
            // 16 the CBC IV.
            System.arraycopy(key, 16, sv, 0, 16); // 后半截为sv

            // 解密私钥
            return BlockCipherUtil.sm4_cbc(false, pk, sv, cipherBytes); // 解密得到私钥


        } catch (Exception e) {
            // Every decryption exception is reported as a wrong password, and the original cause
            // is not attached.
            throw new SYNONORException("SM2私钥文件密码错误");
        }

    }

    /**
     * KDF算法（密钥派生算法）<br/>
     * 使用SM3算法将密码派生为32字节<br/>
     *
     * @param key
     * @return
     */
    private static byte[] KDF(byte[] key) {

        // Appends the 4-byte big-endian counter 1, so the output is SM3(password || 00 00 00 01).
        // One SM3 block gives exactly the 32 bytes that the callers split into key and IV.
        byte[] ct = new byte[4];
        ct[3] = 1;
        SM3Digest digest = new SM3Digest();
        digest.update(key, 0, key.length);
        digest.update(ct, 0, 4);

        byte[] tt = new byte[32];
        digest.doFinal(tt, 0);

        return tt;
    }

    /**
     * 生成sm2私钥证书数据
     *
     * @param privateKey
     * @param certificate
     * @param password
     * @return
     */
    public static byte[] generatP12Data(PrivateKey privateKey, X509Certificate certificate, String password) {

        // 1、用公钥证书中的公钥做一次p1签名验证，验证通过，说明公钥证书和私钥是匹配的
        // 2、用password口令作为一次秘钥，将私钥D分量进行对称加密，得到私钥密文
        // 3、组装sm2 p12证书
        PublicKey publicKey = certificate.getPublickey();

        // A fixed message serves as the probe, and its content does not matter as long as the sign
        // and verify calls use the same bytes.
        byte[] signSrc = "synonor".getBytes();
        byte[] sign = SignatureUtil.P1MessageSign("SM3WITHSM2", signSrc, privateKey);
        System.out.println("签名值: " + new String(sign));

        if (!SignatureUtil.P1MessageVerify("SM3WITHSM2", signSrc, sign, publicKey)) {
            throw new SYNONORException("公钥证书和私钥不匹配");
        }

        //加密私钥D分量
        byte[] encPriKey = null;
        try {
            // A private key that is not an ECPrivateKey throws ClassCastException here, which is
            // wrapped below.
            ECPrivateKey ecPriKey = (ECPrivateKey) privateKey;

            // Fixes the scalar at exactly 32 bytes with leading zeros, so a small S still encrypts
            // to a block-aligned, fixed-length input.
            byte[] src = BigIntegers.asUnsignedByteArray(32, ecPriKey.getS());

            //由密码派生密钥
            byte[] key = KDF(password.getBytes());

            byte[] pk = new byte[16];
            System.arraycopy(key, 0, pk, 0, 16); // 前半截为pk

            byte[] sv = new byte[16];
            System.arraycopy(key, 16, sv, 0, 16); // 后半截为sv

            //加密
            encPriKey = BlockCipherUtil.sm4_cbc(true, pk, sv, src);

        } catch (Exception e) {
            throw new SYNONORException("私钥SM4加密发生异常", e);
        }

        try {
            PrivateInfo privateInfo = new PrivateInfo(encPriKey);

            // The whole DER-encoded certificate goes into CertInfo, which is what getPublicKeyHex
            // and getCertBase64 later read back.
            CertInfo certInfo = new CertInfo(certificate.getCertStructure().getEncoded());

            //定义sm2私钥证书数据结构
            P12_SM2 p12_sm2 = new P12_SM2(privateInfo, certInfo);

            // The result is Base64 text as bytes, not raw DER.
            return Base64Util.encode(p12_sm2.getEncoded());
        } catch (Exception e) {
            // Encoding failures are reported without their cause.
            throw new SYNONORException("生成SM2私钥证书数据发生异常");
        }
    }


    public ASN1Integer getVersion() {
        return version;
    }

    public PrivateInfo getPrivateInfo() {
        return privateInfo;
    }

    public CertInfo getCertInfo() {
        return certInfo;
    }

    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Always writes version 1, regardless of the parsed version field.
        v.add(new ASN1Integer(1));
        v.add(privateInfo);
        v.add(certInfo);
        return new DERSequence(v);
    }
}
