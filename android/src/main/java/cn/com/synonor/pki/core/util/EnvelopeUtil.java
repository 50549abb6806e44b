/*
 * Builds and opens CMS-style enveloped data. The content is encrypted once with a fresh random
 * symmetric key and IV through EncryptUtil, and that key is encrypted separately with each
 * recipient certificate's public key. packEnvelopedData produces the DER structure;
 * envelopeMessage returns it Base64-encoded, while envelopeFile writes it raw.
 * parseEnvelopedMessage takes Base64 input and finds the recipient entry whose subject key
 * identifier matches the given certificate. It recovers the symmetric key with the private key,
 * then decrypts the content using the algorithm and IV stored in the envelope. The object
 * identifiers chosen at pack time are the only thing the opening side dispatches on.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1OctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Set;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERNull;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSet;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.ContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.EncryptedContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.EnvelopedData;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.RecipientIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.cms.RecipientInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.asymmetric.RSACipherUtil;
import cn.com.synonor.pki.core.crypto.asymmetric.SM2CipherUtil;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Enumeration;

/**
 * 数字信封工具类
 */
public class EnvelopeUtil {

    /**
     * 消息数字信封
     *
     * @param plainData    待加密的数据内容
     * @param algorithm    对称算法
     * @param certificates 信封中需要解开的证书（可以是多个）
     * @return 返回信封的base64编码
     */
    public static byte[] envelopeMessage(byte[] plainData, String algorithm, X509Certificate[] certificates)  {

        //基本校验
        if (algorithm == null) {
            throw new SYNONORException("对称算法为空");
        }

        // With no certificate there would be no recipient entry, and nobody could recover the
        // symmetric key.
        if (certificates == null || certificates.length < 1) {
            throw new SYNONORException("证书为空");
        }

        // packEnvelopedData returns raw DER. Only this method adds Base64, which is the form
        // parseEnvelopedMessage expects.
        byte[] packed = packEnvelopedData(plainData, algorithm, certificates);

        return Base64Util.encode(packed);
    }

    /**
     * 文件信封
     *
     * @param toBeEncryptedFilePath
     * @param envelopedFilePath
     * @param algorithm
     * @param certificates
     */
    public static void envelopeFile(String toBeEncryptedFilePath, String envelopedFilePath, String algorithm, X509Certificate[] certificates) {

        //基本校验
        if (toBeEncryptedFilePath == null) {
            throw new SYNONORException("待加密文件路径为空");
        }

        if (envelopedFilePath == null) {
            throw new SYNONORException("输出路径为空");
        }

        if (certificates == null || certificates.length < 1) {
            throw new SYNONORException("证书为空");
        }

        //信封数字信封之后的文件
        byte[] fileBytes = FileUtil.read(toBeEncryptedFilePath);
        // The output file holds raw DER, not Base64, unlike the value returned by envelopeMessage.
        byte[] envelopedData = packEnvelopedData(fileBytes, algorithm, certificates);

        //写入到新文件中
        FileUtil.write(envelopedFilePath, envelopedData);

    }

    //************* 打包，加密，打包 *****************
    private static byte[] packEnvelopedData(byte[] plainData, String algorithm, X509Certificate[] certificates) {

        //数字信封所需要的默认参数（如果是国密可以进行替换）
        ASN1ObjectIdentifier ASYM_ALG = PKCSObjectIdentifiers.rsaEncryption;
        // The defaults are RSA key transport with the PKCS#7 data and envelopedData types. Only
        // the SM4 branch replaces all three with the GM identifiers, so SM4 envelopes are labelled
        // differently throughout.
        ASN1ObjectIdentifier data_oid = PKCSObjectIdentifiers.data;
        ASN1ObjectIdentifier enveloped_data_oid = PKCSObjectIdentifiers.envelopedData;
        ASN1ObjectIdentifier SYM_ALG = null;
        // Key and IV lengths are in bytes, and each branch sets its own. DESede uses a 24-byte key
        // (three 8-byte DES keys) and an 8-byte IV for its 64-bit block. SM4 uses 16 and 16 for
        // its 128-bit block and key.
        int SYM_KEY_LEN = 16;
        int SYM_IV_LEN = 16;

        // Upper-casing here also changes the string later passed to encryptSymmetricKey and
        // EncryptUtil, so every substring check sees one form. For example, "sm4/cbc/old" becomes
        // "SM4/CBC/OLD": SM4-CBC content with the older SM2 key encryption.
        algorithm = algorithm.toUpperCase();
        if (algorithm.contains("SM4") && algorithm.contains("CBC")) {
            //国密算法标识符
            ASYM_ALG = GMObjectIdentifiers.sm2encrypt;
            data_oid = GMObjectIdentifiers.sm2_data;
            SYM_ALG = GMObjectIdentifiers.sms4_cbc;
            enveloped_data_oid = GMObjectIdentifiers.sm2_envelopedData;
            SYM_KEY_LEN = 16;
            SYM_IV_LEN = 16;
        } else if (algorithm.contains("DESEDE") && algorithm.contains("CBC")) {
            SYM_ALG = PKCSObjectIdentifiers.des_EDE3_CBC;
            SYM_KEY_LEN = 24;
            SYM_IV_LEN = 8;
        } else if (algorithm.contains("RC4")) {
            SYM_ALG = PKCSObjectIdentifiers.rc4;
            SYM_KEY_LEN = 16;
            // RC4 needs no IV. This zero length later switches the content algorithm parameters
            // from an octet string to NULL.
            SYM_IV_LEN = 0;
        } else {
            // Unknown names are rejected here, before any key material is generated.
            throw new SYNONORException("不支持的算法标识->" + algorithm);
        }

        //生成对称密钥和初始化向量
        SecureRandom secureRandom = new SecureRandom();
        // One key and one IV serve every recipient; only the wrapping of the key differs per
        // certificate.
        byte[] symKey = new byte[SYM_KEY_LEN];
        secureRandom.nextBytes(symKey);

        // For RC4 this is an empty array, and nextBytes leaves it untouched.
        byte[] iv = new byte[SYM_IV_LEN];
        secureRandom.nextBytes(iv);

        //步骤1： 使用证书对对称密钥进行加密 （或者封装）

        //证书可以是多个，因此使用向量进行存储
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        // Recipients are addressed only by subject key identifier. parseEnvelopedMessage searches
        // by the same value, so the certificate used to open must carry the identifier used here.
        // Duplicate certificates produce duplicate entries, each wrapping the same key.
        for (X509Certificate certificate : certificates) {

            //使用证书的主题密钥标识作为接收者标识
            ASN1OctetString certLocation = new DEROctetString(certificate.getSubjectKeyIdentifier().getKeyIdentifier());
            // Building RecipientIdentifier from an octet string selects the subjectKeyIdentifier
            // choice, not issuer and serial number.
            RecipientIdentifier RILocation = new RecipientIdentifier(certLocation);

            //step1: 使用证书中的公钥加密对称密钥
            byte[] encryptSymKey = encryptSymmetricKey(symKey, algorithm, certificate.getPublickey());
            //将对称密钥封装成OctetString
            ASN1OctetString encryptedKey = new DEROctetString(encryptSymKey);
            //定义密钥算法标识符
            AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(ASYM_ALG, DERNull.INSTANCE);
            //生成密钥传输记录
            KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(RILocation, keyEncAlg, encryptedKey);

            //添加到集合中
            recipientInfos.add(new RecipientInfo(keyTransRecipientInfo));
        }

        //步骤2： 对称加密原文以及封装, 采用base64编码方式对加密结果进行编码
        byte[] encryptedData = EncryptUtil.encryptMessage(algorithm, true, symKey, iv, plainData);
        //将加密后的数据封装为OctetString
        ASN1OctetString encryptedContent = new DEROctetString(Base64Util.decode(encryptedData));
        //定义数字信封的内容加密算法标识符
        AlgorithmIdentifier contentEncAlg = new AlgorithmIdentifier(SYM_ALG, new DEROctetString(iv));
        //如果是RC4的话由于该流密码算法不需要初始化向量，因此需要置为NULL
        if (SYM_IV_LEN == 0) {
            // RC4 gets a NULL parameter instead of an empty octet string. decryptContent maps NULL
            // to a null IV, which the RC4 path never reads.
            contentEncAlg = new AlgorithmIdentifier(SYM_ALG, DERNull.INSTANCE);
        }
        //创建加密内容信息
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(data_oid, contentEncAlg, encryptedContent);

        //创建数字信封
        //转换为接收者信息集合
        ASN1Set recipientSet = new DERSet(recipientInfos);
        //创建unprotectedAttrs属性信息, 目前为null
        ASN1Set unprotectedAttrs = ASN1Set.getInstance(null);
        //数字信封数据
        EnvelopedData envelopedData = new EnvelopedData(null, recipientSet, encryptedContentInfo, unprotectedAttrs);
        //最终内容信息
        ContentInfo contentInfo = new ContentInfo(enveloped_data_oid, envelopedData);

        //转换为二进制流
        return ASN1Util.DERObjToBytes(contentInfo);

    }

    //***********  解包，解密，解包 ******************

    /**
     * 解开信封的数字信封文件
     *
     * @param envelopedMessage 信封文件路径
     * @param toFilePath       需要输出的解密之后的文件路径
     * @param priKey           证书对应的解密私钥
     * @param certificate      证书
     */
    public static void parseEnvelopedFile(String envelopedMessage, String toFilePath, PrivateKey priKey, X509Certificate certificate) {

        //基本校验
        if (envelopedMessage == null) {
            throw new SYNONORException("信封输入路径为空");
        }
        if (toFilePath == null) {
            throw new SYNONORException("解密文件输出路径为空");
        }

        byte[] envelopedBytes = FileUtil.read(envelopedMessage);
        // The file holds the raw DER written by envelopeFile. Encoding it here lets it pass
        // through parseEnvelopedMessage, which decodes it again straight away.
        envelopedBytes = Base64Util.encode(envelopedBytes);//parseEnvelopedMessage需要base64编码的输入

        // The decrypted plaintext goes to toFilePath as raw bytes.
        byte[] fileBytes = parseEnvelopedMessage(envelopedBytes, priKey, certificate);

        //写文件
        FileUtil.write(toFilePath, fileBytes);
    }

    /**
     * 解开信封的二进制数据
     *
     * @param enveloped   需要解开的信封的数据（base64编码）
     * @param priKey      证书对应的解密私钥
     * @param certificate 证书
     * @return
     */
    public static byte[] parseEnvelopedMessage(byte[] enveloped, PrivateKey priKey, X509Certificate certificate) {

        //基本校验
        if (enveloped == null) {
            throw new SYNONORException("信封base64编码数据为空");
        }

        //解析信封数据到EnvelopedData
        ContentInfo contentInfo = ContentInfo.getInstance(Base64Util.decode(enveloped));
        // The content is read as EnvelopedData without checking the content-type identifier, so
        // both the PKCS#7 and the GM envelope types parse the same way.
        EnvelopedData data = EnvelopedData.getInstance(contentInfo.getContent());

        //使用证书的主题密钥标识查找接收者
        ASN1OctetString certLocation = new DEROctetString(certificate.getSubjectKeyIdentifier().getKeyIdentifier());
        // The identifier is rebuilt exactly as packEnvelopedData built it, so equality holds only
        // when the subject key identifier bytes match.
        RecipientIdentifier lookingFor = new RecipientIdentifier(certLocation);

        //遍历收件人列表，找到自己
        ASN1Set recipientInfos = data.getRecipientInfos();
        //step 0 获取自己的接收者信息
        KeyTransRecipientInfo deInfo = null;
        // Every entry is cast to KeyTransRecipientInfo, the only kind packEnvelopedData writes.
        // The loop stops at the first match, so with duplicates the first entry is used.
        Enumeration e = recipientInfos.getObjects();
        while (e.hasMoreElements()) {
            RecipientInfo info = RecipientInfo.getInstance(e.nextElement());
            KeyTransRecipientInfo ktrent = (KeyTransRecipientInfo) info.getInfo();
            if (lookingFor.equals(ktrent.getRecipientIdentifier())) {
                deInfo = ktrent;
                break;
            }
        }

        //step 1 从自己的接收者信息对象中获取解开对称密钥所需的信息
        //获取密钥加密算法标识------>将对称密钥加密后参数
        AlgorithmIdentifier keyAlg = deInfo.getKeyEncryptionAlgorithm();
        //获取对称密钥加密后的密文数据
        byte[] encryptSymKey = deInfo.getEncryptedKey().getOctets();
        // The key encryption identifier recorded at pack time, RSA or SM2, decides how the key is
        // decrypted, so priKey must be of the matching type.
        byte[] symmetricKey = decryptSymmetricKey(encryptSymKey, keyAlg, priKey);

        //step 2 解析数字信封，从内容信息对象中获取解开数据所需的信息
        //获取内容加密算法标识符----->对原始消息加密时使用的参数
        AlgorithmIdentifier encryptedAlg = data.getEncryptedContentInfo().getContentEncryptionAlgorithm();
        //获取密文数据
        byte[] encryptedData = data.getEncryptedContentInfo().getEncryptedContent().getOctets();
        // The algorithm and IV both come from the envelope itself, so the caller never states
        // which symmetric cipher was used.
        return decryptContent(encryptedAlg, symmetricKey, encryptedData);
    }

    /**
     * 使用证书公钥对对称密钥进行加密
     *
     * @param symmetricKey 需要保护的对称密钥
     * @param algorithm    对称秘钥所属的算法
     * @param publicKey    证书对应的公钥
     * @return
     */
    private static byte[] encryptSymmetricKey(byte[] symmetricKey, String algorithm, PublicKey publicKey) {

        byte[] encrypt = null;
        //根据算法使用公钥对对称密钥进行加密
        if(algorithm.contains("SM4")) {
            // "OLD" affects only the SM2 key encryption. The content side still selects SM4-CBC,
            // because EncryptUtil tests only for SM4 and CBC.
            if(algorithm.contains("OLD")){
                encrypt = SM2CipherUtil.encryptWithOld(symmetricKey, publicKey);
            }else{
                encrypt = SM2CipherUtil.encrypt(symmetricKey, publicKey);
            }
        }else if(algorithm.contains("DESEDE")){
            // DESede and RC4 both wrap the key with RSA, matching the rsaEncryption identifier
            // that packEnvelopedData records for non-SM4 envelopes.
            encrypt = RSACipherUtil.encrypt(symmetricKey, publicKey);
        }else if(algorithm.contains("RC4")){
            encrypt = RSACipherUtil.encrypt(symmetricKey, publicKey);
        }else{
            throw new SYNONORException("不支持的算法标识");
        }
        return encrypt;
    }

    /**
     * 解密并提取对称密钥
     *
     * @param encrypted 加密后的密钥
     * @param alg       该对称密钥所属的算法标识
     * @return 返回原始对称密钥
     */
    private static byte[] decryptSymmetricKey(byte[] encrypted, AlgorithmIdentifier alg, PrivateKey priKey) {
        byte[] symmetricKey = null;
        ASN1ObjectIdentifier oid = alg.getAlgorithm();

        // Only the two key transport identifiers that packEnvelopedData writes are accepted. Both
        // SM2 variants record sm2encrypt, so this branch receives both.
        if (oid.equals(PKCSObjectIdentifiers.rsaEncryption)) {
            symmetricKey = RSACipherUtil.decrypt(encrypted, priKey);
        } else if (oid.equals(GMObjectIdentifiers.sm2encrypt)) {
            symmetricKey = SM2CipherUtil.decrypt(encrypted, priKey);
        } else {
            throw new SYNONORException("不能识别的算法标识符->" + oid.getId());
        }
        return symmetricKey;
    }

    /**
     * 解密对称密钥加密过的数据
     *
     * @param alg           该加密的数据所使用的算法标识
     * @param symmetricKey  对称密钥
     * @param encryptedData 加密的数据
     * @return
     */
    private static byte[] decryptContent(AlgorithmIdentifier alg, byte[] symmetricKey, byte[] encryptedData) {
        byte[] iv = null;
        String algflag = null;

        //获取算法标识中的参数（初始化向量）
        ASN1Encodable enciv = alg.getParameters();
        // A NULL parameter, as written for RC4, gives a null IV. Any other parameter is cast to an
        // octet string holding the IV bytes.
        if (DERNull.INSTANCE.equals(enciv)) {
            iv = null;
        } else {
            iv = ((DEROctetString) enciv).getOctets();
        }

        //根据算法标识确定对称算法名称
        ASN1ObjectIdentifier oid = alg.getAlgorithm();
        // A second identifier, given as a literal string, is also accepted as SM4-CBC, so
        // envelopes labelled with it open through the same path.
        if (oid.equals(GMObjectIdentifiers.sms4_cbc) || oid.getId().equals("1.2.156.10197.1.104")) {
            algflag = "SM4/CBC";
        } else if (oid.equals(PKCSObjectIdentifiers.des_EDE3_CBC)) {
            algflag = "DESede/CBC";
        } else if (oid.equals(PKCSObjectIdentifiers.rc4)) {
            algflag = "RC4";
        } else {
            throw new SYNONORException("不能识别的算法标识符->" + oid.getId());
        }
        //返回解密后的数据
        return Base64Util.decode(EncryptUtil.encryptMessage(algflag, false, symmetricKey, iv, encryptedData));
    }

}
