/*
 * Builds PKCS#12 (PFX) key stores from a private key, a certificate and a password. The SM2
 * methods check their arguments and hand off to P12_SM2. The generatePfx path decodes a PKCS#8 key
 * and a certificate, checks that the key algorithm fits the certificate's signature algorithm, and
 * then builds a key bag and a certificate bag with the Bouncy Castle PKCS#12 builders. Both bags
 * are sealed with the password: by password-based encryption and by a MAC over the whole store.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.DERBMPString;
import cn.com.synonor.pki.core.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.synonor.pki.core.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.DESedeEngine;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.RC2Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.modes.CBCBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12PfxPdu;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12SafeBag;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.PKCSException;
import cn.com.synonor.pki.core.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import cn.com.synonor.pki.core.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Hex;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.rsa.RSAKeyFactory;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class P12Util extends BasePKICore {
	
	/**
	 * Rejects a null key, a null certificate, and a null or empty password before building
	 * anything.
	 */
	public static byte[] generateSM2P12Data(PrivateKey pkcs8PrivateKey, X509Certificate x509Certificate, String password) {
		if (pkcs8PrivateKey == null) {
			throw new SYNONORException("私钥对象为空");
		}
		if (x509Certificate == null) {
			throw new SYNONORException("公钥证书对象为空");
		}
		if (password == null || password.length() == 0) {
			throw new SYNONORException("密码为空");
		}
		return P12_SM2.generatP12Data(pkcs8PrivateKey, x509Certificate, password);
	}
	
	/**
	 * Decodes the certificate and converts the key first, so the null and empty checks in the
	 * overload it calls run only after that work. A failed key conversion is rethrown wrapped in
	 * SYNONORException.
	 */
	public static byte[] generateSM2P12Data(String pkcs8Base64, String base64Cert, String password) {
		X509Certificate x509Certificate = new X509Certificate(Base64Util.decode(base64Cert));
		PrivateKey pkcs8PrivateKey = null;
		try {
			pkcs8PrivateKey = SM2KeyFactory.convertPKCS8ToPrivateKey(pkcs8Base64);
		} catch (Exception e) {
			throw new SYNONORException("pkcs8转私钥对象发生异常",e);
		}
		return generateSM2P12Data(pkcs8PrivateKey, x509Certificate, password);
	}
	
	public static byte[] generatePfx(String pkcs8, String certData, String password) {
		
		if (pkcs8 == null){
			throw new SYNONORException("P8数据为空");
		}
		if (certData == null){
			throw new SYNONORException("证书数据为空");
		}
		// Only a null password is rejected here; an empty one goes on to the builder.
		if (password == null){
			throw new SYNONORException("密码为空");
		}
		byte[] pfxData=null;
		
		PrivateKey key = RSAKeyFactory.convertPKCS8ToPrivateKey(pkcs8);
			
		String algorithm = key.getAlgorithm();
		java.security.cert.X509Certificate cert=RSAKeyFactory.buildJcaX509Certificate(certData);
		
		String sigAlgOID = cert.getSigAlgOID();
		// An EC key is accepted only with an SM2-with-SM3 certificate signature. An RSA key is
		// accepted with that OID or any OID under pkcs-1; for example, 1.2.840.113549.1.1.11
		// matches the prefix 1.2.840.113549.1.1. Any other pairing skips the build, and the method
		// returns null.
		if ((GMObjectIdentifiers.sm2sign_with_sm3.getId().equals(sigAlgOID) && "EC".equals(algorithm)) || ((GMObjectIdentifiers.sm2sign_with_sm3.getId().equals(sigAlgOID) || sigAlgOID.startsWith(PKCSObjectIdentifiers.pkcs_1.getId() + ".")) && "RSA".equals(algorithm))) {
			try {
				pfxData=generatePfx(key,cert.getPublicKey(),cert,password);
			} catch (Exception e) {
				throw new SYNONORException("生成pfx数据发生异常",e);
			}
		}
		return pfxData;
	}
	
	public static byte[]  generatePfx(PrivateKey key,PublicKey pub,java.security.cert.X509Certificate certificate,String password) throws NoSuchAlgorithmException, IOException, PKCSException{
		
		BigInteger serialNumber = certificate.getSerialNumber();
		byte[] serialBytes = serialNumber.toByteArray();
		// The friendly name is the hex of the serial's two's-complement bytes. For example, serial
		// 255 gives bytes 00 FF and the name "00ff".
		String friendlyName = Hex.toHexString(serialBytes);
		
		JcaX509ExtensionUtils jcaX509ExtensionUtils = new JcaX509ExtensionUtils();
        PKCS12SafeBagBuilder certBagBuilder = new JcaPKCS12SafeBagBuilder(certificate);
        certBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
        // The local key ID is the subject key identifier of the public key. Because the key bag
        // gets the same value, readers can pair the key with its certificate.
        certBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, jcaX509ExtensionUtils.createSubjectKeyIdentifier(pub));
        
        char[] passwd = password.toCharArray();
        // The private key is shrouded with SHA-1 and three-key Triple-DES CBC password-based
        // encryption, derived from the same password.
        PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(key,
        new BcPKCS12PBEOutputEncryptorBuilder(
	          PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, 
	                new CBCBlockCipher(new DESedeEngine())).build(passwd));      
        keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
        keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, jcaX509ExtensionUtils.createSubjectKeyIdentifier(pub));

        PKCS12PfxPduBuilder keystoreBuilder = new PKCS12PfxPduBuilder();
        PKCS12SafeBag[] caCerts = new PKCS12SafeBag[1];
        caCerts[0] = certBagBuilder.build();
		// The already encrypted key bag goes in as plain data. The certificate bag goes into an
		// encrypted-data block under an RC2 CBC password-based encryption.
		keystoreBuilder.addData(keyBagBuilder.build());
		keystoreBuilder.addEncryptedData(new BcPKCS12PBEOutputEncryptorBuilder( 
		PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC,
		new CBCBlockCipher(new RC2Engine())).build(passwd), caCerts);

		BcPKCS12MacCalculatorBuilder calculatorBuilder = new BcPKCS12MacCalculatorBuilder();
		// Computes the integrity MAC over the content using the password, so a reader needs the
		// same password to verify the file.
		PKCS12PfxPdu pfx = keystoreBuilder.build(calculatorBuilder, passwd);
		return pfx.getEncoded("DER");
	}
}
