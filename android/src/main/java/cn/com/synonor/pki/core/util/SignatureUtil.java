/*
 * Produces and checks SM2 and RSA signatures in two forms: raw signatures (the P1 methods), passed
 * around as Base64 bytes, and PKCS#7/CMS SignedData structures (the P7 methods), which carry the
 * signer certificate and may embed the signed content. The string helpers first turn any object
 * into sorted JSON and then sign or verify its bytes with SM3WITHSM2 through P1MessageSign and
 * P1MessageVerify. All P7 signing goes through getP7SignedByteData and all P7 checking through
 * verifyPKCS7. Every algorithm lookup names the provider in BC, so that provider must be
 * registered before any call. Most failures come back as SYNONORException, not as a false result.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Integer;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1OctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Set;
import cn.com.synonor.pki.core.bouncycastle.asn1.BERSet;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERNull;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSet;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.ContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignedData;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignerInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.cert.X509CertificateHolder;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaCertStore;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSProcessableByteArray;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedData;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedDataGenerator;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInfoGenerator;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformation;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformationStore;
import cn.com.synonor.pki.core.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import cn.com.synonor.pki.core.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import cn.com.synonor.pki.core.bouncycastle.operator.ContentSigner;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cn.com.synonor.pki.core.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.Store;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.fastjson.JSONObject;
import cn.com.synonor.pki.core.fastjson.serializer.SerializerFeature;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class SignatureUtil extends BasePKICore {
	/**
	 * Provider name passed to Signature.getInstance and to the JCA builders. If no provider with
	 * this name is registered, every sign and verify call fails with a wrapped exception.
	 */
	public static final String BC = "SYNONOR";

	/**
	 * Strings pass through unchanged, so the caller owns their exact form. Other objects are
	 * serialized with sorted fields and sorted map keys, so the same content always gives the same
	 * text. For example, a map with b=1 and a=2 becomes {"a":2,"b":1}. This lets a signer and a
	 * verifier rebuild matching bytes on their own.
	 */
	public static String getSortJsonStr(Object params) {
		if (params instanceof String) {
			return (String) params;
		} else {
			return JSONObject.toJSONString(params, SerializerFeature.SortField, SerializerFeature.MapSortField);
		}
	}

	/**
	 * doSign
	 */
	public static String doSign(String privateKey, Object params) {
		// Canonicalizes first, so the verifier must canonicalize the same object in the same way,
		// for example through verifySignByPublicKey(String, Object, String).
		return doSign(privateKey, getSortJsonStr(params));
	}

	/**
	 * @param paramStr
	 *            转换后的json字符串
	 */
	public static String doSign(String privateKey, String paramStr) {
		// Always signs with SM3WITHSM2, so the key string must hold a PKCS#8 SM2 private key. A
		// decoding failure is rethrown before any signing is tried.
		PrivateKey mPrivateKey;
		try {
			mPrivateKey = SM2KeyFactory.convertPKCS8ToPrivateKey(privateKey);
		} catch (Exception e) {
			throw new SYNONORException("p8字符串解码成私钥对象发生异常", e);
		}
		// getBytes uses the platform default charset, so signer and verifier need the same default
		// charset to get identical message bytes.
		final byte[] resultData = P1MessageSign("SM3WITHSM2", paramStr.getBytes(), mPrivateKey);
		// The result bytes are Base64 text, so turning them into a String keeps the value.
		// verifySignByPublicKey takes exactly this form back.
		return new String(resultData);
	}

	/**
	 * verifySign
	 */
	public static boolean verifySignByPublicKey(String publicKeyPem, Object params, String signData) throws Exception {
		return verifySignByPublicKey(publicKeyPem, getSortJsonStr(params), signData);
	}

	public static boolean verifySignByPublicKey(String publicKeyPem, String paramStr, String signValue)
			throws Exception {
		// The PEM public key is parsed before any verification. A parse failure propagates as is,
		// because this method declares throws Exception.
		PublicKey publicKey = SM2KeyFactory.getPublicKey(publicKeyPem);
		// signValue is passed as its Base64 text bytes, and P1MessageVerify decodes it. The
		// charset rule is the same as in doSign.
		return P1MessageVerify("SM3WITHSM2", paramStr.getBytes(), signValue.getBytes(), publicKey);
	}

	/************************************************************************************************
	 * P1消息签名函数，返回Base64编码结果
	 * 
	 * @param algorithm
	 *            签名算法名称
	 * @param message
	 *            消息原文
	 * @param privateKey
	 *            私钥对象
	 * @return Base64格式的签名值字节数据
	 */
	public static byte[] P1MessageSign(String algorithm, byte[] message, PrivateKey privateKey) {
		byte[] messageSign;
		try {
			// A new Signature instance is made on each call, so nothing is shared between threads
			// or calls.
			Signature sgr = Signature.getInstance(algorithm, BC);
			sgr.initSign(privateKey);
			sgr.update(message);
			messageSign = sgr.sign();
		} catch (Exception e) {
			throw new SYNONORException("P1消息签名发生异常", e);
		}
		// The raw signature is returned as Base64 bytes, the form P1MessageVerify and the string
		// helpers expect back.
		return Base64Util.encode(messageSign);
	}

	/************************************************************************************************
	 * P1消息验签函数，返回布尔型验签结果
	 * 
	 * @param algorithm
	 *            签名算法名称
	 * @param message
	 *            签名消息原文
	 * @param signature
	 *            签名值
	 * @param publicKey
	 *            验签公钥
	 * @return 是否验签成功
	 */
	public static boolean P1MessageVerify(String algorithm, byte[] message, byte[] signature, PublicKey publicKey) {
		boolean isValid;
		try {
			Signature sgr = Signature.getInstance(algorithm, BC);
			sgr.initVerify(publicKey);
			sgr.update(message);
			// Expects the signature as Base64 bytes and decodes it here. Malformed Base64 or a bad
			// key throws a SYNONORException instead of returning false, so false only means the
			// signature did not match.
			isValid = sgr.verify(Base64.decode(signature));
		} catch (Exception e) {
			throw new SYNONORException("P1消息签名验证发生异常", e);

		}
		return isValid;
	}

	/************************************************************************************************
	 * P1文件签名函数，返回Base64编码结果
	 * 
	 * @param algorithm
	 *            签名算法名称
	 * @param path
	 *            文件所在路径
	 * @param privateKey
	 *            私钥对象
	 * @return Base64格式的签名值字节数据
	 */
	public static byte[] P1FileSign(String algorithm, String path, PrivateKey privateKey) {
		InputStream fis = null;
		byte[] fileSign;
		try {
			// Opened before the Signature is set up so the finally block can always close it, even
			// when provider lookup or key init fails.
			fis = new FileInputStream(path);
			Signature sgr = Signature.getInstance(algorithm, BC);
			sgr.initSign(privateKey);
			// The file is fed in 64 KiB chunks, so memory use stays flat however large the file
			// is. A 150 KiB file takes three updates of 64, 64 and 22 KiB.
			byte[] buffer = new byte[64 * 1024];
			int length;
			while ((length = fis.read(buffer, 0, buffer.length)) != -1) {
				sgr.update(buffer, 0, length);
			}
			fileSign = sgr.sign();
		} catch (Exception e) {
			throw new SYNONORException("P1文件签名发生异常", e);
		} finally {
			if (fis != null) {
				try {
					// A close failure is printed and swallowed, so it never replaces the signature
					// result or the original exception.
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return Base64Util.encode(fileSign);

	}

	/************************************************************************************************
	 * P1文件验签函数，返回布尔型验签结果
	 * 
	 * @param algorithm
	 *            签名算法名称
	 * @param path
	 *            文件所在路径
	 * @param signature
	 *            签名值
	 * @param publicKey
	 *            验签公钥
	 * @return 是否验签成功
	 */
	public static boolean P1FileVerify(String algorithm, String path, byte[] signature, PublicKey publicKey) {
		// Same streaming and closing pattern as P1FileSign. The signature must be the Base64 bytes
		// P1FileSign returned.
		InputStream fis = null;
		boolean isValid;
		try {
			fis = new FileInputStream(path);
			Signature sgr = Signature.getInstance(algorithm, BC);
			sgr.initVerify(publicKey);
			byte[] buffer = new byte[64 * 1024];
			int length;
			while ((length = fis.read(buffer, 0, buffer.length)) != -1) {
				sgr.update(buffer, 0, length);
			}
			// Base64 decoding happens inside the try, so bad signature text surfaces as a
			// SYNONORException, not as false.
			isValid = sgr.verify(Base64.decode(signature));
		} catch (Exception e) {
			throw new SYNONORException("P1文件签名验证发生异常", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isValid;

	}

	/************************************************************************************************
	 * P7消息签名Attach函数，返回Base64编码结果
	 * 
	 * @param algorithm
	 *            签名算法名称
	 * @param message
	 *            消息原文
	 * @param privateKey
	 *            私钥对象
	 * @param x509Certificate
	 *            签名证书对象
	 * @return Base64格式的签名值字节数据
	 */
	public static byte[] P7MessageSignAttach(String algorithm, byte[] message, PrivateKey privateKey,
			X509Certificate x509Certificate) {
		// true asks the generator to embed the message inside the SignedData.
		return getP7SignedByteData(algorithm, message, privateKey, x509Certificate, true);

	}

	/**
	 * Shared builder for every P7 signing method. isAttached decides whether the content itself is
	 * encapsulated. The result is the Base64 of the encoded CMS SignedData, which always includes
	 * the signing certificate.
	 */
	private static byte[] getP7SignedByteData(String algorithm, byte[] message, PrivateKey privateKey,
			X509Certificate x509Certificate, boolean isAttached) {
		if (algorithm == null || "".equals(algorithm))
			throw new SYNONORException("签名算法[algorithm]为空");

		if (privateKey == null)
			throw new SYNONORException("签名私钥对象[privateKey]为空");

		if (x509Certificate == null)
			throw new SYNONORException("证书对象[x509Certificate]为空");

		byte[] signedData = null;
		try {
			List<X509CertificateHolder> certificateList = new ArrayList<X509CertificateHolder>();
			CMSProcessableByteArray msg;
			JcaCertStore certs;
			// The algorithm name is matched case-insensitively. For SM3WITHSM2 the content is
			// typed with the SM2 data OID; any other algorithm gets the default PKCS data type.
			// verifyPKCS7 picks the matching type again from the outer content type.
			if ("SM3WITHSM2".equalsIgnoreCase(algorithm)) {
				msg = new CMSProcessableByteArray(GMObjectIdentifiers.sm2_data, message);
			} else {
				msg = new CMSProcessableByteArray(message);
			}
			// The JCA-style certificate is re-parsed from its encoding into a holder, which the
			// CMS builders need.
			X509CertificateHolder x509CertHolder = new X509CertificateHolder(x509Certificate.getEncoded());
			Date date = new Date();
			// Signing is refused when the certificate is not valid at the current time, whether it
			// has expired or is not yet valid.
			if (!x509CertHolder.isValidOn(date)) {
				throw new SYNONORException("证书对象[x509Certificate]已经过期");
			}
			certificateList.add(x509CertHolder);
			certs = new JcaCertStore(certificateList);
			CMSSignedDataGenerator sgnGen = new CMSSignedDataGenerator();

			// content signer
			ContentSigner cs = new JcaContentSignerBuilder(algorithm).setProvider(BC)
					.build(privateKey);

			// The digest provider and the signer share the BC provider. The certificate holder
			// supplies the issuer and serial that identify this signer in the SignerInfo.
			SignerInfoGenerator sigGen = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
							.build(cs, x509CertHolder);
			sgnGen.addSignerInfoGenerator(sigGen);
			// Adding the certificate store embeds the signer certificate, so verifyPKCS7 can find
			// it by signer id without outside input.
			sgnGen.addCertificates(certs);

			CMSSignedData s = sgnGen.generate(msg, isAttached);
			signedData = s.getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("PKCS7签名异常", e);
		}
		// signedData is only encoded when it was set; every failure in the try has already thrown.
		if (signedData != null) {
			signedData = Base64.encode(signedData);
		}
		return signedData;
	}

	/**
	 * 获取P7格式签名数据中的签名原文
	 * 
	 * @param pkcs7
	 *            签名数据
	 * @return 签名原文
	 */
	public static String getContentByP7SignedData(String pkcs7) {
		// The input is Base64 text of a ContentInfo wrapping SignedData. A different structure
		// fails on the cast or in getInstance.
		ASN1Sequence asn1Sequence = (ASN1Sequence) ASN1Util.bytesToDERObj(Base64Util.decode(pkcs7));
		ContentInfo contentInfo = ContentInfo.getInstance(asn1Sequence);
		SignedData signedData = SignedData.getInstance(contentInfo.getContent());
		ContentInfo encapContentInfo = signedData.getContentInfo();
		ASN1ObjectIdentifier contentType = encapContentInfo.getContentType();
		ASN1Encodable contentAsn1 = encapContentInfo.getContent();
		byte[] contentData = null;
		// Only plain data content, SM2 or PKCS, is accepted. A detached signature carries no
		// content, so it reaches the null check and throws.
		if (GMObjectIdentifiers.sm2_data.equals(contentType) || PKCSObjectIdentifiers.data.equals(contentType)) {
			if (contentAsn1 == null)
				throw new SYNONORException("签名原文为空");
			ASN1OctetString octetString = (ASN1OctetString) contentAsn1;
			contentData = octetString.getOctets();
		} else {
			throw new SYNONORException("不支持的签名原文类型");
		}
		// The content bytes are decoded with the platform default charset, so binary or
		// differently encoded content may not round-trip.
		return new String(contentData);
	}

	/************************************************************************************************
	 * P7消息验签Attach函数，返回验签结果
	 * 
	 * @param pkcs7
	 *            签名数据
	 * @return 是否验签成功
	 */
	public static boolean P7MessageVerifyAttach(byte[] pkcs7) {
		if (pkcs7 == null)
			throw new SYNONORException("请传base64签名结果");
		try {
			// A null message tells verifyPKCS7 to read the content embedded in the structure.
			return verifyPKCS7(null, Base64Util.decode(pkcs7));
		} catch (Exception e) {
			throw new SYNONORException("P7签名验证失败", e);
		}
	}

	/************************************************************************************************
	 * P7消息签名Detach函数，返回Base64编码签名结果
	 * 
	 * @param algorithm
	 *            签名算法
	 * @param message
	 *            消息原文
	 * @param privateKey
	 *            私钥对象
	 * @param x509Certificate
	 *            签名证书对象
	 * @return Base64格式的签名值字节数据
	 */
	public static byte[] P7MessageSignDetach(String algorithm, byte[] message, PrivateKey privateKey,
			X509Certificate x509Certificate) {
		// false leaves the content out, so the caller must keep the original message for
		// P7MessageVerifyDetach.
		return getP7SignedByteData(algorithm, message, privateKey, x509Certificate, false);
	}

	/************************************************************************************************
	 * P7消息验签Detach函数，返回验签结果
	 * 
	 * @param message
	 *            消息原文
	 * @param pkcs7
	 *            签名结果
	 * @return 是否验签成功
	 */
	public static boolean P7MessageVerifyDetach(byte[] message, byte[] pkcs7) {
		if (pkcs7 == null)
			throw new SYNONORException("请传base64签名结果");
		if (message == null)
			throw new SYNONORException("请传原文");

		try {
			// The caller's message is the content that is checked, so it must be byte-identical to
			// what was signed.
			return verifyPKCS7(message, Base64Util.decode(pkcs7));
		} catch (Exception e) {
			throw new SYNONORException("P7签名验证失败", e);
		}
	}

	/**
	 * Returns true only when there is at least one signer and every signer verifies. With two
	 * signers of which one fails, index is 1 against a size of 2, so the result is false. With no
	 * signers the result is also false. Each signer is checked only against the certificate
	 * embedded in the structure, so the certificate itself is not checked against any trust chain
	 * here.
	 */
	private static boolean verifyPKCS7(byte[] message, byte[] pkcs7) {
		try {
			CMSSignedData cmsSignedData;
			// A null message means attached mode: the content is read from the structure.
			if (message == null) {
				cmsSignedData = new CMSSignedData(pkcs7);
			} else {
				ASN1Sequence asn1Sequence = (ASN1Sequence) ASN1Util.bytesToDERObj(pkcs7);
				ContentInfo contentInfo = ContentInfo.getInstance(asn1Sequence);

				CMSProcessableByteArray msg;
				// For detached data the outer content type is read first. An SM2 SignedData needs
				// the message typed as SM2 data so it lines up with what was signed.
				if (GMObjectIdentifiers.sm2_signedData.equals(contentInfo.getContentType())) {
					msg = new CMSProcessableByteArray(GMObjectIdentifiers.sm2_data, message);
				} else {
					msg = new CMSProcessableByteArray(message);
				}
				cmsSignedData = new CMSSignedData(msg, pkcs7);
			}

			Store certs = cmsSignedData.getCertificates();
			SignerInformationStore signers = cmsSignedData.getSignerInfos();

			Collection<SignerInformation> c = signers.getSigners();
			int index = 0;
			for (SignerInformation signer : c) {
				// Only the first certificate matching the signer id is used. When none matches,
				// next() throws, and the failure comes back as a SYNONORException rather than
				// false.
				Collection certCollection = certs.getMatches(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
				if (signer.verify(
						new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certHolder))) {
					index++;
				}
			}
			// Requiring index to equal the signer count turns any single failed signer into an
			// overall false.
			return index != 0 && index == c.size();

		} catch (Exception e) {
			throw new SYNONORException("验证异常", e);
		}
	}

	/************************************************************************************************
	 * P7文件签名Attach函数，返回Base64编码签名结果
	 * 
	 * @param algorithm
	 *            签名算法
	 * @param path
	 *            文件所在路径
	 * @param privateKey
	 *            私钥对象
	 * @param x509Certificate
	 *            签名证书对象
	 * @return Base64格式的签名值字节数据
	 */
	public static byte[] P7FileSignAttach(String algorithm, String path, PrivateKey privateKey,
			X509Certificate x509Certificate) {
		// These checks run before the file is read, so a missing key or certificate fails without
		// touching the disk.
		if (privateKey == null)
			throw new SYNONORException("签名私钥对象[privateKey]为空");

		if (x509Certificate == null)
			throw new SYNONORException("证书对象[x509Certificate]为空");
		// The whole file is read into memory, unlike the P1 file methods, which stream it. The
		// algorithm check happens later in getP7SignedByteData.
		byte[] data = FileUtil.read(path);
		return getP7SignedByteData(algorithm, data, privateKey, x509Certificate, true);
	}

	/************************************************************************************************
	 * P7文件验签Attach函数，返回验签结果
	 * 
	 * @param pkcs7
	 *            签名结果
	 * @return 是否验签成功
	 */
	public static boolean P7FileVerifyAttach(byte[] pkcs7) {
		// An attached structure carries its own content, so file and message verification are the
		// same operation.
		return P7MessageVerifyAttach(pkcs7);
	}

	/************************************************************************************************
	 * P7文件签名Detach函数，返回Base64编码签名结果
	 * 
	 * @param algorithm
	 *            签名算法
	 * @param path
	 *            文件所在路径
	 * @param privateKey
	 *            私钥对象
	 * @param x509Certificate
	 *            签名证书对象
	 * @return Base64格式的签名值字节数据
	 */
	public static byte[] P7FileSignDetach(String algorithm, String path, PrivateKey privateKey,
			X509Certificate x509Certificate) {
		if (privateKey == null)
			throw new SYNONORException("签名私钥对象[privateKey]为空");

		if (x509Certificate == null)
			throw new SYNONORException("证书对象[x509Certificate]为空");

		// The whole file is read into memory. The signature leaves the content out, so the same
		// file must be supplied again at verification.
		return getP7SignedByteData(algorithm, FileUtil.read(path), privateKey, x509Certificate, false);
	}

	/************************************************************************************************
	 * P7文件验签Detach函数，返回验签结果
	 * 
	 * @param path
	 *            文件所在路径
	 * @param pkcs7
	 *            签名结果
	 * @return 是否验签成功
	 */
	public static boolean P7FileVerifyDetach(String path, byte[] pkcs7) {
		if (path == null)
			throw new SYNONORException("文件路径为空");
		// The file is read again and must be byte-identical to the one signed with
		// P7FileSignDetach.
		byte[] message = FileUtil.read(path);
		try {
			return verifyPKCS7(message, Base64Util.decode(pkcs7));
		} catch (Exception e) {
			throw new SYNONORException("P7签名验证失败", e);
		}
	}

	/**
	 * 验证P7的签名值
	 *
	 * @param pData
	 *            签名原文
	 * @param signedData
	 *            P7格式数据
	 * @return 是否验签成功
	 */

	private static boolean P7SignVerify(byte[] pData, SignedData signedData) {
		// Only the first SignerInfo is checked. Further signers in the set are ignored here.
		SignerInfo si = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		IssuerAndSerialNumber issuerAndSerialNumber = si.getIssuerAndSerialNumber();
		ASN1Set certificates = signedData.getCertificates();
		BigInteger iSerialnumberI = issuerAndSerialNumber.getCertificateSerialNumber().getValue();
		X500Name x500NameI = issuerAndSerialNumber.getName();
		Enumeration<?> objects = certificates.getObjects();
		Certificate x509Certificate = null;
		// Certificates are matched by comparing the issuer name strings and the serial numbers. If
		// several match, the last one wins.
		while (objects.hasMoreElements()) {
			Certificate certificate = Certificate.getInstance(objects.nextElement());
			BigInteger certificateSerialNumber = certificate.getSerialNumber().getValue();
			X500Name issuer = certificate.getIssuer();
			if (x500NameI.toString().equals(issuer.toString()) && iSerialnumberI.compareTo(certificateSerialNumber) == 0) {
				x509Certificate = certificate;
			}
		}
		if (x509Certificate == null)
			throw new SYNONORException("签名人证书序列号对应的签名证书不存在");

		byte[] encoded;
		try {
			encoded = x509Certificate.getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("构建X509Certificate对象发生异常", e);
		}
		X509Certificate x509Certificate1 = new X509Certificate(encoded);
		String algorithm;
		// RSA certificates take their algorithm from the signer's digest OID through getAlgorithm.
		// Any other certificate is assumed to be SM2 with SM3. An unknown digest gives a null
		// name, which makes P1MessageVerify throw.
		boolean rsacert = x509Certificate1.isRSACert();
		if (rsacert) {
			AlgorithmIdentifier algID = si.getDigestAlgorithm();
			algorithm = getAlgorithm(algID.getAlgorithm());
		} else {
			algorithm = "SM3WITHSM2";
		}
		PublicKey publicKey = x509Certificate1.getPublickey();
		// The encrypted digest holds raw signature bytes, but P1MessageVerify expects Base64, so
		// they are encoded here only to be decoded again inside it.
		return P1MessageVerify(algorithm, pData, Base64Util.encode(si.getEncryptedDigest().getOctets()), publicKey);
	}

	/**
	 * 拼装P7格式的签名值
	 *
	 * @param isAttached
	 *            是否带原文
	 * @param algorithm
	 *            签名算法
	 * @param pData
	 *            签名原文
	 * @param signValue
	 *            Base64编码后签名值字节数组
	 * @param x509Certificate
	 *            证书对象
	 * @return 符合P7标准格式的数据
	 */

	private static byte[] buildP7SignedData(boolean isAttached, String algorithm, byte[] pData, byte[] signValue,
			X509Certificate x509Certificate) {
		// signValue arrives as Base64, the form P1MessageSign returns, and is decoded to raw
		// signature bytes before it is placed into the structure.
		signValue = Base64Util.decode(signValue);
		AlgorithmIdentifier digestAlgorithmIdentifier;
		AlgorithmIdentifier digestEncryptedAlgorithmIdentifier;
		ASN1ObjectIdentifier oldSignedDataOID;
		ASN1ObjectIdentifier newSignedDataOID;
		DEROctetString signatureValue;
		// Non-RSA certificates get SM3 and SM2 identifiers and SM2 content types. The decoded
		// signature must parse as a DER SEQUENCE, or the cast fails.
		if (!x509Certificate.isRSACert()) {
			digestAlgorithmIdentifier = new AlgorithmIdentifier(GMObjectIdentifiers.sm3, DERNull.INSTANCE);
			digestEncryptedAlgorithmIdentifier = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign, DERNull.INSTANCE);
			oldSignedDataOID = GMObjectIdentifiers.sm2_data;
			newSignedDataOID = GMObjectIdentifiers.sm2_signedData;
			ASN1Sequence asn1Sequence = (ASN1Sequence) ASN1Util.bytesToDERObj(signValue);
			try {
				signatureValue = new DEROctetString(asn1Sequence);
			} catch (Exception e) {
				throw new SYNONORException("SM2签名值字节数据解析到ASN1OctetString发生异常", e);
			}
		} else {
			// RSA uses getDigestAlgID, which returns null when the name holds no known digest. The
			// raw RSA signature bytes are wrapped in an octet string without parsing.
			digestAlgorithmIdentifier = getDigestAlgID(algorithm);
			digestEncryptedAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
					DERNull.INSTANCE);
			oldSignedDataOID = PKCSObjectIdentifiers.data;
			newSignedDataOID = PKCSObjectIdentifiers.signedData;
			signatureValue = new DEROctetString(signValue);
		}
		ASN1Integer version = new ASN1Integer(1);
		X509Certificate[] x509Certificates = new X509Certificate[] { x509Certificate };
		BigInteger iSerialnumber = x509Certificates[0].getSerialNumber();
		X500Name x500Name = x509Certificates[0].getIssuerX500Name();
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(x500Name, iSerialnumber);
		// Version 1 with issuer and serial as the signer id. There are no authenticated
		// attributes, so the signature value must cover the content directly rather than a signed
		// attribute set.
		SignerInfo signerInfo = new SignerInfo(version, issuerAndSerialNumber, digestAlgorithmIdentifier, null,
				digestEncryptedAlgorithmIdentifier, signatureValue, null);
		ContentInfo contentInfo;
		// Attached mode embeds the content as an octet string. Detached mode leaves the content
		// absent, and the verifier must supply it.
		if (isAttached) {
			DEROctetString octets = new DEROctetString(pData);
			contentInfo = new ContentInfo(oldSignedDataOID, octets);
		} else {
			contentInfo = new ContentInfo(oldSignedDataOID, null);
		}
		ASN1EncodableVector v1 = new ASN1EncodableVector();
		// 将新算法OID添加到算法集合
		v1.add(digestAlgorithmIdentifier);
		DERSet algs = new DERSet(v1);

		ASN1EncodableVector v2 = new ASN1EncodableVector();
		v2.add(signerInfo);
		DERSet signerInfos = new DERSet(v2);

		ASN1EncodableVector v3 = new ASN1EncodableVector();
		// Runs exactly once, for the single certificate in the array.
		for (int i = 0; i < 1; i++) {
			v3.add(ASN1Util.bytesToDERObj(x509Certificates[i].getEncoded()));
		}
		ASN1Set bseCerts = new BERSet(v3);
		ASN1Set crls = null;
		// Carries no CRLs and exactly one digest algorithm, one signer and one certificate.
		SignedData signedData = new SignedData(new ASN1Integer(1), algs, contentInfo, bseCerts, crls, signerInfos);

		ContentInfo encodable = new ContentInfo(newSignedDataOID, signedData);
		// The outer ContentInfo is typed as SM2 or PKCS SignedData to match the branch above.
		// verifyPKCS7 reads this type to pick the content type in detached mode.
		return Base64Util.encode(ASN1Util.DERObjToBytes(encodable));
	}

	/**
	 * 根据算法名称获取算法OID
	 */
	public static AlgorithmIdentifier getDigestAlgID(String algorithm) {
		// Upper-cases the name and tests substrings in order. For example, "sha256withRSA" becomes
		// "SHA256WITHRSA", skips SHA1 and matches SHA256, giving the SHA-256 identifier without
		// parameters. A name like SM3WITHSM2 matches none and gives null.
		algorithm = algorithm.toUpperCase();
		if (algorithm.contains("SHA1"))
			return new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1);
		if (algorithm.contains("SHA256"))
			return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		if (algorithm.contains("SHA384"))
			return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384);
		if (algorithm.contains("SHA512"))
			return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512);
		if (algorithm.contains("MD5"))
			return new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);
		return null;
	}

	/**
	 * 根据算法OID获取算法名称
	 */
	public static String getAlgorithm(ASN1ObjectIdentifier oid) {
		// Reverse of getDigestAlgID, but always pairs the digest with RSA. An OID not listed here,
		// such as SM3, gives null.
		if (X509ObjectIdentifiers.id_SHA1.equals(oid))
			return "SHA1WITHRSA";
		if (NISTObjectIdentifiers.id_sha256.equals(oid))
			return "SHA256WITHRSA";
		if (NISTObjectIdentifiers.id_sha384.equals(oid))
			return "SHA384WITHRSA";
		if (NISTObjectIdentifiers.id_sha512.equals(oid))
			return "SHA512WITHRSA";
		if (PKCSObjectIdentifiers.md5.equals(oid))
			return "MD5WITHRSA";
		return null;
	}
}
