package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509ContentVerifierProviderBuilder;
import cn.com.synonor.pki.core.bouncycastle.operator.ContentSigner;
import cn.com.synonor.pki.core.bouncycastle.operator.ContentVerifierProvider;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS10CertificationRequest;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.security.KeyPair;

public class CertRequestUtil extends BasePKICore {

	/**
	 * Returns the DER request Base64-encoded, not raw DER. signAlgorithm is a JCA signature name
	 * such as SHA256withRSA and must suit the key pair. Any failure becomes SYNONORException.
	 */
	public static byte[] generateP10(String signAlgorithm, String subject, KeyPair keyPair) {
		try {
			X500Name dnName = new X500Name(subject);
			PKCS10CertificationRequestBuilder pkcs10CertBuilder = new JcaPKCS10CertificationRequestBuilder(dnName, keyPair.getPublic());
			ContentSigner signer = new JcaContentSignerBuilder(signAlgorithm).build(keyPair.getPrivate());
			PKCS10CertificationRequest request = pkcs10CertBuilder.build(signer);
			return Base64Util.encode(request.getEncoded());
		} catch (Exception e) {
			throw new SYNONORException("产生P10申请数据发生异常", e);
		}
	}

	/**
	 * Checks only the request's self-signature against its own public key. A bad signature gives
	 * false; undecodable or malformed data throws SYNONORException.
	 */
	public static boolean verifyP10(String pkcs10DataBase64) {
		if (pkcs10DataBase64 == null || "".equals(pkcs10DataBase64)) {
			throw new SYNONORException("PKCS10数据为空");
		}

		try {
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(pkcs10DataBase64));
			ContentVerifierProvider provider = new JcaX509ContentVerifierProviderBuilder().setProvider("SYNONOR").build(request.getSubjectPublicKeyInfo());
			return request.isSignatureValid(provider);
		} catch (Exception e) {
			throw new SYNONORException("PKCS10数据验证失败", e);
		}
	}
}
