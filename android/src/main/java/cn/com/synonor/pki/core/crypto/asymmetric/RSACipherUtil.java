/*
 * Performs single-block RSA encryption with a public key and decryption with a CRT private key,
 * both using PKCS#1 v1.5 padding. Each call copies the numbers out of the JCA key into a
 * lightweight key parameter object. It then builds a fresh RSAEngine wrapped in PKCS1Encoding and
 * processes the whole input as one block, so nothing is shared between calls. Failures during
 * processing are rethrown as SYNONORException.
 */
package cn.com.synonor.pki.core.crypto.asymmetric;

import cn.com.synonor.pki.core.bouncycastle.crypto.AsymmetricBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.encodings.PKCS1Encoding;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.RSAEngine;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.RSAKeyParameters;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

public class RSACipherUtil {
	
	/**
	 * 加密数据
	 * @param input
	 * @param key
	 * @return
	 */
	public static byte[] encrypt(byte[] input, PublicKey key) {
		byte[] cipherText = null;
		
		// A key that is not an RSAPublicKey fails this cast before the try block, so the error
		// surfaces as ClassCastException, not SYNONORException.
		RSAPublicKey pubKey = (RSAPublicKey) key;
		BigInteger modulus = pubKey.getModulus();
		BigInteger publicExponent = pubKey.getPublicExponent();
		// The false flag marks these as public-key parameters.
		RSAKeyParameters pubKeyPara = new RSAKeyParameters(false, modulus, publicExponent);
		
		RSAEngine eng = new RSAEngine();
		AsymmetricBlockCipher pkcs1 = new PKCS1Encoding(eng);
		pkcs1.init(true, pubKeyPara);
		try {
			// The whole input is one block. With a 2048-bit modulus the padded block is 256 bytes,
			// so at most 245 input bytes fit and the result is 256 bytes; longer input makes
			// processBlock throw.
			cipherText = pkcs1.processBlock(input, 0, input.length);
		} catch (Exception e) {
			throw new SYNONORException("PKCS1 RSA公钥加密发生异常", e);
		}
		
		return cipherText;
	}
	
	/**
	 * 解密数据
	 * @param input
	 * @param key
	 * @return
	 */
	public static byte[] decrypt(byte[] input, PrivateKey key) {
		byte[] plainText = null;
		
		// Only CRT-form private keys are accepted; any other private key fails this cast outside
		// the try block.
		RSAPrivateCrtKey priKey = (RSAPrivateCrtKey)key;
		BigInteger modulus = priKey.getModulus();
		BigInteger publicExponent = priKey.getPublicExponent();
		BigInteger privateExponent = priKey.getPrivateExponent();
		BigInteger primeP = priKey.getPrimeP();
		BigInteger primeQ = priKey.getPrimeQ();
		BigInteger primeExponentP = priKey.getPrimeExponentP();
		BigInteger primeExponentQ = priKey.getPrimeExponentQ();
		BigInteger crtCoefficient = priKey.getCrtCoefficient();
		
		RSAPrivateCrtKeyParameters prikKeyPara = new RSAPrivateCrtKeyParameters(modulus,publicExponent,privateExponent,
				primeP,primeQ,primeExponentP,primeExponentQ,crtCoefficient);
		
		RSAEngine eng = new RSAEngine();
		AsymmetricBlockCipher pkcs1 = new PKCS1Encoding(eng);
		pkcs1.init(false, prikKeyPara);
		try {
			// Padding is checked and stripped here, so a wrong key or damaged ciphertext ends up
			// in the catch.
			plainText = pkcs1.processBlock(input, 0, input.length);
		} catch (Exception e) {
			throw new SYNONORException("PKCS1 RSA私钥解密发生异常", e);
		}
		
		return plainText;
	}

}
