/*
 * Turns Base64 text into JCA objects: a PKCS#8 private key and an X.509 certificate, both built
 * through the provider registered as "SYNONOR". The key converter first tries an RSA key factory
 * and, if anything in that attempt throws, decodes the same bytes again with an EC key factory.
 * Either method wraps a final failure in SYNONORException.
 */
package cn.com.synonor.pki.core.rsa;

import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.Base64Util;
import cn.com.synonor.pki.core.util.BasePKICore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * @description: rsa算法工廠
 */
public class RSAKeyFactory extends BasePKICore {

    /**
     * pkcs8格式rsa私钥串转java对象，rsa失败时按EC解析
     *
     * @param privateKeyStr base64格式
     * @return
     */
    public static PrivateKey convertPKCS8ToPrivateKey(String privateKeyStr) {

        // base64格式的私钥串转成byte[]
        byte[] p8Bytes = Base64Util.decode(privateKeyStr);
        // Stays null only if both attempts fail, and in that case the inner catch throws, so a
        // null is never returned.
        PrivateKey privateKey = null;
        try {
            // 生成pkcs8编码的ASN.1格式的私钥对象
            PKCS8EncodedKeySpec p8KeySpec = new PKCS8EncodedKeySpec(p8Bytes);

            //获取rsa算法工厂，构建私钥实例</br>
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "SYNONOR");

            //以pkcs8格式私钥数据规范构建PrivateKey对象
            privateKey = keyFactory.generatePrivate(p8KeySpec);
        } catch (Exception e) {
            // Runs for any exception from the RSA attempt, including a missing provider, so an EC
            // key in PKCS#8 form is still accepted.
            try {
                //RSA失败后改用EC，重新生成一个实例
                PKCS8EncodedKeySpec p8KeySpec = new PKCS8EncodedKeySpec(p8Bytes);
                //获取EC算法工厂，构建私钥实例</br>
                KeyFactory keyFactory = KeyFactory.getInstance("EC", "SYNONOR");
                //以pkcs8格式私钥数据规范构建PrivateKey对象
                privateKey = keyFactory.generatePrivate(p8KeySpec);
            } catch (Exception ex) {
                // Only the EC failure is kept as the cause, so the error from the RSA attempt is
                // discarded.
                throw new SYNONORException("PKCS8转jca私钥对象发生异常", ex);
            }

        }

        return privateKey;
    }

    /**
     * 获取公钥证书的jca X509Certificate对象
     *
     * @param certStr  base64格式的公钥证书串
     * @return
     */
    public static X509Certificate buildJcaX509Certificate(String certStr) {

        // Base64 decoding sits inside the try, so malformed Base64, a missing provider and
        // unparseable certificate bytes all end up as the same SYNONORException.
        try {
            InputStream ins = new ByteArrayInputStream(Base64.decode(certStr));
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SYNONOR");

            //构建公钥证书数据</br>
            return (X509Certificate) cf.generateCertificate(ins);

        } catch (Exception e) {
            throw new SYNONORException("公钥证书数据构建jca X509证书对象发生异常", e);
        }
    }


}
