package cn.com.synonor.pki.core.sm2;

import cn.com.synonor.pki.core.bouncycastle.crypto.params.ECDomainParameters;
import cn.com.synonor.pki.core.bouncycastle.jce.ECNamedCurveTable;
import cn.com.synonor.pki.core.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECNamedCurveSpec;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECParameterSpec;
import cn.com.synonor.pki.core.bouncycastle.jce.spec.ECPublicKeySpec;
import cn.com.synonor.pki.core.bouncycastle.math.ec.ECCurve;
import cn.com.synonor.pki.core.bouncycastle.math.ec.ECPoint;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.util.Base64Util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * @description: sm2算法工厂
 */
public class SM2KeyFactory {

    /**
     * The named curve used to rebuild parameters in getPublicKey and getPrivateKey.
     */
    private static final String CURVE_NAME = "sm2p256v1";

    private static final String EC = "EC";

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 根据sm2私钥串得到私钥对象
     *
     * @param privateKeyBase64
     * @return
     */
    public static PrivateKey convertPKCS8ToPrivateKey(String privateKeyBase64) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        //base64 to byte
        byte[] bytes = Base64Util.decode(privateKeyBase64);

        //生成密钥对象
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
        // Decoding is left to the provider, so the PKCS#8 data itself must name the curve.
        KeyFactory keyFactory = KeyFactory.getInstance(EC, "SYNONOR");
        return keyFactory.generatePrivate(spec);
    }

    /**
     * <p>获取sm2公钥</p>
     *
     * @param hexPublicKey 16进制公钥
     * @return java.security.PublicKey
     */
    public static PublicKey getPublicKey(String hexPublicKey) throws Exception {

        // 截取出x坐标
        BigInteger xCoordinate = new BigInteger(hexPublicKey.substring(0, 64), 16);

        // 截取出y坐标
        BigInteger yCoordinate = new BigInteger(hexPublicKey.substring(64, 128), 16);

        // The input carries only the point coordinates, so the curve, generator and order come
        // from this table entry.
        ECNamedCurveParameterSpec sm2Spec = ECNamedCurveTable.getParameterSpec(CURVE_NAME);

        // Only the curve, G and N are carried over; the cofactor is dropped here and does not
        // reach the key spec below.
        ECDomainParameters sm2Parameter = new ECDomainParameters(sm2Spec.getCurve(), sm2Spec.getG(), sm2Spec.getN());

        // 获取并初始化密钥工厂
        KeyFactory keyFactory = KeyFactory.getInstance(EC, "SYNONOR");

        //生成ECpoint对象
        ECCurve curve = sm2Parameter.getCurve();
        // Expects bare x||y with no point-format byte. Characters 0–63 are x and 64–127 are y, so
        // the 128-character string from P12_SM2.getPublicKeyHex fits. Characters beyond 128 are
        // ignored, and fewer than 128 throw StringIndexOutOfBoundsException.
        ECPoint ecPoint = curve.createPoint(xCoordinate, yCoordinate);

        //生成公钥参数对象
        ECParameterSpec sm2ParameterSpec = new ECParameterSpec(curve, sm2Parameter.getG(), sm2Parameter.getN());
        // This is the BouncyCastle ECPublicKeySpec, not the java.security one, so the provider
        // must accept BC-specific specs.
        ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(ecPoint, sm2ParameterSpec);

        return keyFactory.generatePublic(ecPublicKeySpec);
    }

    /**
     * x509der格式的公钥证书转换成jca PublicKey实例
     *
     * @param x509CertPublicKeyEncoding
     * @return
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static PublicKey convertPublicKeyEncodingToPublicKey(byte[] x509CertPublicKeyEncoding) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        //生成密钥对象
        X509EncodedKeySpec spec = new X509EncodedKeySpec(x509CertPublicKeyEncoding);
        // Expects DER SubjectPublicKeyInfo, as from PublicKey.getEncoded(), rather than a whole
        // certificate.
        KeyFactory keyFactory = KeyFactory.getInstance(EC, "SYNONOR");
        return keyFactory.generatePublic(spec);
    }

    /**
     * @param d 私钥d分量
     * @return
     */
    public static PrivateKey getPrivateKey(byte[] d) {
        PrivateKey key = null;

        try {
            ECNamedCurveParameterSpec sm2Spec = ECNamedCurveTable.getParameterSpec(CURVE_NAME);

            // ECNamedCurveSpec is a java.security.spec.ECParameterSpec, which is the type the JCA
            // ECPrivateKeySpec below requires. It keeps the curve name along with G, N and the
            // cofactor.
            ECNamedCurveSpec spec = new ECNamedCurveSpec(sm2Spec.getName(), sm2Spec.getCurve(), sm2Spec.getG(), sm2Spec.getN(), sm2Spec.getH());
            // Signum 1 reads d as unsigned big-endian, so a leading byte of 0x80 or more does not
            // yield a negative scalar. For example, {0x80} becomes 128, not -128.
            ECPrivateKeySpec priSpec = new ECPrivateKeySpec(new BigInteger(1, d), spec);

            KeyFactory kf = KeyFactory.getInstance(EC, "SYNONOR");
            key = kf.generatePrivate(priSpec);
        } catch (Exception e) {
            throw new SYNONORException("SM2私钥D分量转JCA PrivateKey对象异常", e);
        }

        return key;
    }
}
