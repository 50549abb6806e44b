/*
 * Encrypts and decrypts with SM2 public-key encryption in two wire formats. The default pair gets
 * C1C3C2 ciphertext from the engine and re-encodes it as a DER SEQUENCE: X and Y as INTEGERs, then
 * C3 and C2 as OCTET STRINGs. Decryption reverses that encoding before calling the engine. The Old
 * pair uses C1C2C3 order and carries the ciphertext without its leading point-format byte, adding
 * it back before decryption. All four public methods funnel into encryptWithRaw and
 * decryptWithRaw, which build a fresh engine on every call.
 */
package cn.com.synonor.pki.core.crypto.asymmetric;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Integer;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.asn1.DEROctetString;
import cn.com.synonor.pki.core.bouncycastle.asn1.DERSequence;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.SM2Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.synonor.pki.core.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.synonor.pki.core.bouncycastle.util.Arrays;
import cn.com.synonor.pki.core.bouncycastle.util.BigIntegers;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

public class SM2CipherUtil {
	
	/**
	 * 使用SM2公钥加密数据
	 * @param input
	 * @param sm2PubKey
	 * @return
	 */
	public static byte[] encrypt(byte[] input, PublicKey sm2PubKey) {

		//原始格式的密文数据
		byte[] cipherText = encryptWithRaw(input, sm2PubKey, SM2Engine.Mode.C1C3C2);	
		//默认输出ASN.1格式数据
		cipherText = getASN1FromEncryptedData(cipherText);
		
		return cipherText;
	}
	
	/**
	 * 使用SM2私钥解密数据
	 * @param input
	 * @param sm2PriKey
	 * @return
	 */
	public static byte[] decrypt(byte[] input, PrivateKey sm2PriKey) {
		//默认数据输入是ASN.1格式
		input = getEncrytedDataFromASN1(input);
		
		return decryptWithRaw(input, sm2PriKey, SM2Engine.Mode.C1C3C2);
	}
	
	
	/**
	 * 使用SM2公钥加密数据 C1C2C3格式
	 * @param input
	 * @param sm2PubKey
	 * @return
	 */
	public static byte[] encryptWithOld(byte[] input, PublicKey sm2PubKey) {

		//原始格式的密文数据
		byte[] cipherText = encryptWithRaw(input, sm2PubKey, SM2Engine.Mode.C1C2C3);	
		//去掉"加密数据字节前"的04标识
		byte[] raw = new byte[cipherText.length - 1];
		// Skips the first byte of the encoded C1 point, so the caller receives X, Y, C2 then C3;
		// decryptWithOld puts that byte back.
		System.arraycopy(cipherText, 1, raw, 0, raw.length);
		
		return raw;
	}
	
	/**
	 * 使用SM2私钥解密数据 C1C2C3格式
	 * @param input
	 * @param sm2PriKey
	 * @return
	 */
	public static byte[] decryptWithOld(byte[] input, PrivateKey sm2PriKey) {
		//加密数据字节首部增加一个字节 04 
		byte[] compress = new byte[input.length + 1];
		// 0x04 is the uncompressed-point prefix the engine expects at the start of C1.
		compress[0] = 0x04;
		System.arraycopy(input, 0, compress, 1, input.length);
		input = compress;
		
		return decryptWithRaw(input, sm2PriKey, SM2Engine.Mode.C1C2C3);
	}
	
	
	/**
	 * Converts the JCA key to library parameters and runs one engine pass; cipherFormat only
	 * decides whether C2 or C3 follows C1 in the output.
	 */
	private static byte[] encryptWithRaw(byte[] input, PublicKey sm2PubKey, SM2Engine.Mode cipherFormat){
		//加密后的原始格式数据
		byte[] cipherText = null;
		
		ECPublicKeyParameters ecPublicKeyParameters = null;
		try {
			ecPublicKeyParameters = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(sm2PubKey);
			SM2Engine sm2Engine = new SM2Engine(cipherFormat);
			// A fresh SecureRandom supplies the ephemeral value, so encrypting the same input
			// twice gives different ciphertext.
			ParametersWithRandom pwr = new ParametersWithRandom(ecPublicKeyParameters, new SecureRandom());
			sm2Engine.init(true, pwr);
			cipherText = sm2Engine.processBlock(input, 0, input.length);
		} catch (Exception e) {
			// The caught exception is joined into the message text only, not attached as a cause.
			throw new SYNONORException("SM2加密发生异常: " + e);
		}
		
		return cipherText;
	}

	private static byte[] decryptWithRaw(byte[] input, PrivateKey sm2PriKey, SM2Engine.Mode cipherFormat){
		//解密后的原始格式数据
		byte[] plainText = null;
		
		ECPrivateKeyParameters ecPrivateKeyParameters = null;
		try {
			ecPrivateKeyParameters = (ECPrivateKeyParameters)ECUtil.generatePrivateKeyParameter(sm2PriKey);
			
			SM2Engine sm2Engine = new SM2Engine(cipherFormat);
			sm2Engine.init(false, ecPrivateKeyParameters);
			// The engine compares C3 with a digest of the recovered plaintext and throws on a
			// mismatch, which becomes SYNONORException here.
			plainText = sm2Engine.processBlock(input, 0, input.length);
		} catch (Exception e) {
			throw new SYNONORException("SM2解密发生异常: " + e);
		}
		
		return plainText;
	}
	
	/**
	 * 将SM2加密算法返回的编码数据进行ASN.1数据格式编码
	 * @param cipherText
	 * @return
	 */
	private static byte[] getASN1FromEncryptedData(byte[] cipherText){
    	//cipherText的第一个字节为04标识，应去除
    	//其余数据按C1(X,Y) C3 C2拆分后重新编码
    	//C1中的X坐标（32字节）
    	byte[] mCipherX = new byte[32];
    	//C1中的Y坐标（32字节）
    	byte[] mCipherY = new byte[32];
    	//C3为cipherText中“摘要”段的字节数据
    	byte[] mCipherC3 = new byte[32];
    	//C2 为cipherText中“密文”段的字节数据
    	int aRawCipherSize = cipherText.length - 1 - 32*3;
    	// The split expects a 256-bit curve: one prefix byte, 32-byte X, 32-byte Y and a 32-byte
    	// C3. For example, a 10-byte plaintext gives 107 bytes of ciphertext and a C2 of 107 - 1 -
    	// 96 = 10 bytes.
    	byte[] mCipherC2 = new byte[aRawCipherSize];
    	
    	//构建要生成的新的内容
    	ASN1EncodableVector structOfSM2Cipher = new ASN1EncodableVector();

    	System.arraycopy(cipherText, 1, mCipherX, 0, 32);
    	System.arraycopy(cipherText, 1+32, mCipherY, 0, 32);
		// Signum 1 keeps each coordinate a non-negative INTEGER even when its top bit is set.
		structOfSM2Cipher.add(new ASN1Integer(new BigInteger(1, mCipherX)));
		structOfSM2Cipher.add(new ASN1Integer(new BigInteger(1, mCipherY)));
    	
    	//注意下符合编码的C3 C2次序
    	System.arraycopy(cipherText, 1+32*2, mCipherC3, 0, 32);
    	System.arraycopy(cipherText, 1+32*3, mCipherC2, 0, aRawCipherSize);
    	// C3 is added before C2, matching the C1C3C2 order the engine produced.
    	structOfSM2Cipher.add(new DEROctetString(mCipherC3));
    	structOfSM2Cipher.add(new DEROctetString(mCipherC2));
    	DERSequence dereSequence = new DERSequence(structOfSM2Cipher);
    	
    	//输出为ASN.1格式
    	try {
			return dereSequence.getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("国密SM2加密数据格式编码异常", e);
		} 
	}
	
	/**
	 * 将ASN.1格式的密文还原为原始格式密文数据用作解密
	 * @param encryptedData
	 * @return
	 */
	private static byte[] getEncrytedDataFromASN1(byte[] encryptedData){
		//使用DERSequence来解码ASN.1编码数据
		//得到ASN1的结构 Structure of SM2Cipher 
		ASN1Sequence asn1Sequence = DERSequence.getInstance(encryptedData);
		
		// Anything other than exactly four elements is rejected before any element is read.
		if (asn1Sequence.size() != 4) {
			throw new SYNONORException("SM2加密数据格式不正确");
		}
		//得到ASN1序列中的元素
		ASN1Integer mCipherX = ASN1Integer.getInstance(asn1Sequence.getObjectAt(0));
		ASN1Integer mCipherY = ASN1Integer.getInstance(asn1Sequence.getObjectAt(1));
		BigInteger mCipherXValue = mCipherX.getValue();
		BigInteger mCipherYValue = mCipherY.getValue();
		//坐标补齐为32字节，保留高位的0
		byte[] mCipherXBytes = BigIntegers.asUnsignedByteArray(32, mCipherXValue);
		byte[] mCipherYBytes = BigIntegers.asUnsignedByteArray(32, mCipherYValue);
		//得到密文产生的C1数据
		byte[] aC1 = new byte[65];
		aC1[0] = 0x04;//前置0x04编码 表示C1点为非压缩格式
		System.arraycopy(mCipherXBytes, 0, aC1, 1, mCipherXBytes.length);
		System.arraycopy(mCipherYBytes, 0, aC1, 1+mCipherXBytes.length, mCipherYBytes.length);

		//注意下符合编码的C3 C2次序
		byte[] aC3 = DEROctetString.getInstance(asn1Sequence.getObjectAt(2)).getOctets();
		// C2 takes whatever length its OCTET STRING holds. Joined after C1 and C3 below, it
		// rebuilds the exact layout encryptWithRaw returned before encoding.
		byte[] aC2 = DEROctetString.getInstance(asn1Sequence.getObjectAt(3)).getOctets();

		//将c1,c3,c2组合成正规的加密数据 作为输入进行解密
		return Arrays.concatenate(aC1, aC3, aC2);
	}
	
}
