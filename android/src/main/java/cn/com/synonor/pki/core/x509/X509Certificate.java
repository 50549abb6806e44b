/*
 * Wraps one decoded X.509 certificate structure and exposes its fields, encodings, extensions and
 * public key. The byte-array, stream and file-path constructors all feed into the byte-array
 * generateCert. That method strips PEM BEGIN/END markers, parses the remaining bytes and keeps the
 * resulting Certificate in a final field. Every accessor reads from that one structure, so
 * accessors can be called in any order. Parse errors raised as SYNONORException are rewrapped with
 * a message.
 */
package cn.com.synonor.pki.core.x509;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Object;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500NameStyle;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.style.RFC4519Style;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extension;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extensions;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.synonor.pki.core.bouncycastle.operator.DefaultAlgorithmNameFinder;
import cn.com.synonor.pki.core.bouncycastle.util.Strings;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.BasePKICore;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

/**
 * X509 PKI证书核心类
 */
public class X509Certificate extends BasePKICore {
    /**
     * Set once by the constructor. generateCert either returns a non-null structure or throws, so
     * a constructed object always holds one.
     */
    private final Certificate cert;

    public X509Certificate(byte[] certBytes){
        this.cert=this.generateCert(certBytes);
    }

    public X509Certificate(InputStream certInputStream){
        this.cert=this.generateCert(certInputStream);
    }

    public X509Certificate(String certFilePath){
        this.cert=this.generateCert(certFilePath);
    }

    /**
     * 生成一个证书对象
     */
    private Certificate generateCert(InputStream certInputStream){
        if (certInputStream==null){
            throw new SYNONORException("[certInputStream]为空");
        }
        // The whole stream is read by FileUtil.read and handed to the byte-array overload.
        return this.generateCert(FileUtil.read(certInputStream));
    }

    /**
     * 生成一个证书对象
     */
    private Certificate generateCert(String certFilePath){
        if (certFilePath==null){
            throw new SYNONORException("[certFilePath]为空");
        }
        return this.generateCert(FileUtil.read(certFilePath));
    }

    /**
     * 生成一个证书对象
     */
    private Certificate generateCert(byte[] certBytes){
        Certificate instance;
        // Only SYNONORException from marker stripping or the ASN.1 helpers is caught and
        // rewrapped. Other runtime exceptions, such as the array-copy failure on very short input,
        // pass through unchanged.
        try{
            //BEGIN END需要去掉
            instance = Certificate.getInstance(ASN1Util.getDERSequence(this.deleteHeadAndEnd(certBytes)));
        }catch(SYNONORException e){
            throw new SYNONORException("构建证书对象发生异常",e);
        }
        // Certificate.getInstance returns null for a null argument, so that case is turned into an
        // explicit error here.
        if (instance == null) {
            throw new SYNONORException("证书对象为空");
        }
        return instance;
    }

    /**
     * Removes a leading 27-byte "-----BEGIN CERTIFICATE-----" and a trailing 25-byte "-----END
     * CERTIFICATE-----" when present. It returns only the bytes between them, or the input itself
     * when neither marker is found.
     */
    private byte[] deleteHeadAndEnd(byte[] certBytes){
        byte[] retBytes = null;
        byte[] BEGIN_CERTIFICATE_BYTES = Strings.toByteArray("-----BEGIN CERTIFICATE-----");
        byte[] END_CERTIFICATE_BYTES = Strings.toByteArray("-----END CERTIFICATE-----");
        byte[] head = new byte[BEGIN_CERTIFICATE_BYTES.length];
        boolean hasHeader = false;
        byte[] tail = new byte[END_CERTIFICATE_BYTES.length];
        boolean hasFooter = false;
        boolean unchanged = false;
        int offset = 0;
        int length = 0;
        // Input shorter than the 27-byte header makes this copy throw IndexOutOfBoundsException.
        System.arraycopy(certBytes, 0, head, 0, BEGIN_CERTIFICATE_BYTES.length);
        hasHeader = Arrays.equals(head, BEGIN_CERTIFICATE_BYTES);
        if (hasHeader) {
            // The footer check below runs on the output of deleteEnter when a header was found,
            // and on the raw input otherwise.
            certBytes = ASN1Util.deleteEnter(certBytes);
        }
        System.arraycopy(certBytes,certBytes.length - END_CERTIFICATE_BYTES.length,tail,0,END_CERTIFICATE_BYTES.length);
        hasFooter = Arrays.equals(tail, END_CERTIFICATE_BYTES);
        // Example: 1000 bytes with both markers gives offset 27 and length 1000 - 27 - 25 = 948.
        if (hasHeader && hasFooter) {
            offset = BEGIN_CERTIFICATE_BYTES.length;
            length = certBytes.length - BEGIN_CERTIFICATE_BYTES.length - END_CERTIFICATE_BYTES.length;
        }else if (!hasHeader && hasFooter) {
            offset = 0;
            length = certBytes.length - END_CERTIFICATE_BYTES.length;
        }else if (hasHeader && !hasFooter) {
            offset = BEGIN_CERTIFICATE_BYTES.length;
            length = certBytes.length - BEGIN_CERTIFICATE_BYTES.length;
        }else {
            // With neither marker, the bytes are returned as they are and no copy is made.
            retBytes = certBytes;
            unchanged = true;
        }

        if (!unchanged) {
            retBytes = new byte[length];
            System.arraycopy(certBytes, offset, retBytes, 0, length);
        }
        return retBytes;
    }

    /**
     * 解码后的证书结构
     */
    public final Certificate getCertStructure(){
        return this.cert;
    }

    /**
     * 获取证书DER编码
     * @return DER bytes
     */
    public final byte[] getEncoded(){
        try{
            return  this.cert.getEncoded("DER");
        }catch (Exception e){
            throw new SYNONORException("获取证书DER编码异常",e);
        }
    }

    /**
     * 获取证书版本号
     * @return 证书版本号
     */
    public final BigInteger getVersion(){
        // This is the raw version field, which X.509 stores zero-based, so a v3 certificate yields
        // 2.
        return this.cert.getVersion().getValue();
    }

    /**
     * 获取证书发布者
     * @return 证书发布者(String)
     */
    public String getIssuer(){
        // Defaults to RFC4519Style, which decides the attribute labels in the rendered string.
        return this.getIssuer(RFC4519Style.INSTANCE);
    }

    /**
     * 按指定X500格式获取证书发布者
     */
    public String getIssuer(X500NameStyle x500){
        // Rewraps the stored name under the given style. Only the string rendering depends on the
        // style.
        return X500Name.getInstance(x500, this.cert.getIssuer()).toString();
    }

    /**
     * 获取证书发布者
     * @return 证书发布者(X500Name)
     */
    public X500Name getIssuerX500Name(){
        return this.cert.getIssuer();
    }

    /**
     * 获取证书主题
     * @return 证书主题
     */
    public String getSubject(){
        return this.getSubject(RFC4519Style.INSTANCE);
    }

    /**
     * 按指定X500格式获取证书主体
     */
    public String getSubject(X500NameStyle x500){
        return X500Name.getInstance(x500, this.cert.getSubject()).toString();
    }

    /**
     * 获取证书主题
     * @return 证书主题(X500Name)
     */
    public X500Name getSubjectX500Name(){
        return this.cert.getSubject();
    }

    /**
     * 获取证书有效期开始时间
     * @return 证书有效期开始时间
     */
    public final Date getNotBefore(){
        return this.cert.getStartDate().getDate();
    }

    /**
     * 获取证书有效期结束时间
     * @return 证书有效期结束时间
     */
    public final Date getNotAfter(){
        return this.cert.getEndDate().getDate();
    }

    /**
     * 获取证书序列号
     * @return 证书序列号
     */
    public final BigInteger getSerialNumber(){
        // getPositiveValue reads the integer bytes as unsigned, so an encoded single byte 0x80
        // gives 128 rather than -128.
        return this.cert.getSerialNumber().getPositiveValue();
    }

    /**
     * 获取证书序列号16进制表示
     * @return 证书序列号16进制表示
     */
    public final String getHexSerialNumber(){
        // Converts the value's two's-complement bytes, so serial 128 gives "0080" with a leading
        // zero byte. toString, which uses BigInteger.toString(16), prints "80".
        return Hex.toHexString(this.cert.getSerialNumber().getValue().toByteArray()).toUpperCase();
    }

    /**
     * 获取签名算法的名称
     * @return 签名算法的名称
     */
    public final String getSignatureAlgorithmName(){
        // Maps the signature AlgorithmIdentifier to a readable name through
        // DefaultAlgorithmNameFinder.
        return new DefaultAlgorithmNameFinder().getAlgorithmName(this.cert.getSignatureAlgorithm());
    }

    /**
     * 获取证书公钥数据
     * @return 证书公钥数据
     */
    public final byte[] getSubjectPublicKeyData(){
        return this.cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    /**
     * 获取证书证书主体
     * @return 证书证书主体
     */
    public final byte[] getTBSCertificate(){
        try {
            // Returns the DER re-encoding of the to-be-signed part, which is the data that
            // getSignature's bytes sign.
            return this.cert.getTBSCertificate().getEncoded("DER");
        } catch (Exception e) {
            throw new SYNONORException("获取TBSCertificate异常", e);
        }
    }

    /**
     * 获取证书签名
     * @return 证书签名
     */
    public final byte[] getSignature(){
        return this.cert.getSignature().getBytes();
    }

    /**
     * 获取证书主题密钥标识
     * @return 证书主题密钥标识
     */
    public final SubjectKeyIdentifier getSubjectKeyIdentifier(){
        try{
            // Looks up the subject key identifier in the TBS extensions. Any exception while
            // parsing is rewrapped.
            return SubjectKeyIdentifier.fromExtensions(this.cert.getTBSCertificate().getExtensions());
        }catch (Exception e){
            throw new SYNONORException("获取证书主题密钥标识对象发生异常",e);
        }
    }

    /**
     * 获取证书颁发者密钥标识
     * @return 证书颁发者密钥标识
     */
    public final AuthorityKeyIdentifier getAuthorityKeyIdentifier(){
        try{
            return AuthorityKeyIdentifier.fromExtensions(this.cert.getTBSCertificate().getExtensions());
        }catch (Exception e){
            throw new SYNONORException("获取证书颁发者密钥标识对象发生异常",e);
        }
    }

    /**
     * 获取证书扩展项的ASN1Obj
     */
    public final ASN1Object getExtensionASN1Obj(ASN1ObjectIdentifier s){
        // Returns null when the extension is absent. Otherwise the extension's octets are parsed
        // by ASN1Util.bytesToDERObj.
        byte[] bs=this.getExtensionData(s);
        if (bs==null){
            return null;
        }
        return ASN1Util.bytesToDERObj(bs);
    }

    /**
     * 获取证书扩展项的数据
     * @param s 指定的扩展项
     * @return 获取的扩展项数据内容
     */
    public final byte[] getExtensionData(ASN1ObjectIdentifier s){
        // Returns the contents of the extnValue OCTET STRING, which is the DER encoding of the
        // extension's inner value. Returns null when there are no extensions or the OID is absent.
        Extensions exs=this.cert.getTBSCertificate().getExtensions();
        if (exs!=null) {
            Extension ex = exs.getExtension(s);
            if (ex != null) {
                return ex.getExtnValue().getOctets();
            }
        }
        return null;
    }

    /**
     * 获取扩展项
     */
    public final Extensions getExtensions(){
        return this.cert.getTBSCertificate().getExtensions();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // The hash follows the wrapped structure, so it agrees with equals.
        result = prime * result + ((cert == null) ? 0 : this.cert.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        X509Certificate other = (X509Certificate) obj;
        // Two wrappers are equal when their Certificate structures are equal, whichever
        // constructor built them.
        if (this.cert == null) {
            if (other.cert != null)
                return false;
        }else if (!this.cert.equals(other.cert)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuffer sBuilder= new StringBuffer();
        if (this.cert != null) {
            try {
                sBuilder.append("证书序列号: ");
                // The serial is printed with toString(16), so it has no leading zero byte, unlike
                // getHexSerialNumber.
                sBuilder.append(this.cert.getSerialNumber().getValue().toString( 16 ).toUpperCase());
                sBuilder.append("\n证书base64编码: ");
                // Any exception appends a fixed marker after the text written so far instead of
                // propagating.
                sBuilder.append(new String(Base64.encode(this.cert.getEncoded())));
            } catch (Exception e) {
                sBuilder.append("toString异常");
            }
        } else {
            sBuilder.append("证书内容为空");
        }
        return sBuilder.toString();
    }

    /**
     * 获取公钥对象
     * @throws SYNONORException
     */
    public PublicKey getPublickey() {
        SubjectPublicKeyInfo subjectPublicKeyInfo = this.cert.getSubjectPublicKeyInfo();
        // Any key algorithm OID other than rsaEncryption is sent to KeyFactory as "EC".
        String keyAlgorithm = subjectPublicKeyInfo.getAlgorithm().getAlgorithm().getId()
                .equals(PKCSObjectIdentifiers.rsaEncryption.getId()) ? "RSA" : "EC";
        try {
            // Needs a provider registered under the name "SYNONOR"; if it is missing, the lookup
            // failure is wrapped in SYNONORException.
            KeyFactory keyFact = KeyFactory.getInstance(keyAlgorithm, "SYNONOR");
            // X509EncodedKeySpec takes the full SubjectPublicKeyInfo DER, so the encoded structure
            // is passed unchanged.
            return keyFact.generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo.getEncoded()));
        } catch (Exception e) {
            throw new SYNONORException("从公钥证书中获取公钥对象发生异常", e);
        }
    }

    @Deprecated
    public boolean isRSACert(){
        // Uses the same rsaEncryption OID test that getPublickey uses to choose "RSA".
        if(this.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId().equals(
                PKCSObjectIdentifiers.rsaEncryption.getId())) {
            return true;
        }
        return false;
    }
}
