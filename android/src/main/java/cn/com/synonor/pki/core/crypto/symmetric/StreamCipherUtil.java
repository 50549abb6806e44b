/*
 * Applies RC4, or any StreamCipher passed to encrypt, to a whole byte array in one call. Because
 * RC4 XORs the data with a keystream, both directions give the same result for the same key.
 */
package cn.com.synonor.pki.core.crypto.symmetric;

import cn.com.synonor.pki.core.bouncycastle.crypto.StreamCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.RC4Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.KeyParameter;
import cn.com.synonor.pki.core.common.SYNONORException;

/**
 * 流对称加解密
 *
 */
public class StreamCipherUtil {
	
	/**
	 * rc4加解密
	 * @param forEncryption true/加密  false/解密
	 * @param key  密钥
	 * @param input 输入数据
	 * @return
	 */
	public static byte[] encrypt_rc4(boolean forEncryption,
										byte[] key,
										byte[] input){
		StreamCipher cipher = new RC4Engine();
		return encrypt(cipher, forEncryption, key, input);
		
	}
	
	public static byte[] encrypt(StreamCipher cipher,
										boolean forEncryption,
										byte[] key, 
										byte[] input){
		try {
			// Initialising with the key restarts the keystream, so a cipher object passed in more
			// than once starts fresh on each call.
			cipher.init(forEncryption, new KeyParameter(key));
			// The output is always the same length as the input, and an empty input yields an
			// empty array.
			byte[] output = new byte[input.length];
			cipher.processBytes(input, 0, input.length, output, 0);
			
			return output;
		} catch (Exception e) {
			throw new SYNONORException(e.getMessage());
		}
	}

}
