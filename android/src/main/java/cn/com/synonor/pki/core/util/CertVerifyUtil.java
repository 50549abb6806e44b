package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * 证书验证相关的工具方法
 * 
 */
public class CertVerifyUtil extends BasePKICore {

	/**
	 * 根据签发证书验证用户证书看是否为signCert签发
	 * 
	 * @param signCert
	 * @param userCert
	 * 
	 * @return
	 */
	public static boolean verifyByIssueCert(String signCert, String userCert) {
		// signCert is the issuer and userCert the certificate checked, both Base64 text. The
		// InputStream overload takes them in the opposite order.
		if (signCert == null || "".equals(signCert)) {
		    throw new SYNONORException("根证书base64编码数据为空");
		}
		if (userCert == null || "".equals(userCert)) {
		    throw new SYNONORException("签发证书base64编码数据为空");
		}
		return verifyByIssueCert(CertUtil.getX509Certificate(new ByteArrayInputStream(Base64Util.decode(signCert))), CertUtil.getX509Certificate(new ByteArrayInputStream(Base64Util.decode(userCert))));
	}

	/**
	 * 根据签发证书验证用户证书看是否为signCert签发
	 * 
	 * @param userCert
	 * @param signCert
	 * 
	 * @return
	 */
	public static boolean verifyByIssueCert(InputStream userCert, InputStream signCert) {
		if (userCert == null) {
            throw new SYNONORException("终端实体证书base64编码数据为空");
        }
		if (signCert == null) {
            throw new SYNONORException("签发证书base64编码数据为空");
        }
		X509Certificate cert = CertUtil.getX509Certificate(userCert);
		X509Certificate sigCert = CertUtil.getX509Certificate(signCert);
		if (cert == null || sigCert == null) {
            throw new SYNONORException("解析证书失败");
        }
		try {
			return verifyByIssueCert(sigCert, cert);
		} finally {
			try {
				userCert.close();
				signCert.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when both keys use the same algorithm, issuerCert's key verifies cert's signature
	 * under provider SYNONOR, and cert is valid now. Any exception gives false.
	 */
	private static boolean verifyByIssueCert(X509Certificate issuerCert, X509Certificate cert) {
		try {
			String issuerKeyAlg = issuerCert.getPublicKey().getAlgorithm();
			String keyAlg = cert.getPublicKey().getAlgorithm();
			if (keyAlg.equals(issuerKeyAlg)) {
				cert.verify(issuerCert.getPublicKey(), "SYNONOR");
				cert.checkValidity();
				return true;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}
	
	public static boolean verifyCertByCRL(X509CRL crl, String certSn) {
		if ((certSn == null) || ("".equals(certSn)) || (crl == null)) {
            throw new SYNONORException("证书序列号或CRL对象不能为空");
        }
		// certSn is hex read as an unsigned big-endian number: "FF" and "00FF" are both 255. True
		// means not listed.
		return crl.getRevokedCertificate(new BigInteger(1, Hex.decode(certSn))) == null;
	}
	
	public static boolean verifyCertByCRL(X509CRL crl, X509Certificate x509Certificate) {
		if ((x509Certificate == null) || (crl == null)){
			throw new SYNONORException("证书或CRL对象不能为空");
        }
		return !crl.isRevoked(x509Certificate);
	}
}
