/*
 * Runs 3DES or SM4 in CBC mode with PKCS#7 padding, in either direction, over a whole byte array
 * in one call. The two public entry points only pick the block engine and pass everything to
 * encrypt_cbc. That method wraps the engine in CBC and padding, sizes the output, and returns
 * exactly the bytes produced. Any library error, including bad padding on decryption, is rethrown
 * as SYNONORException carrying only the original message.
 */
package cn.com.synonor.pki.core.crypto.symmetric;

import cn.com.synonor.pki.core.bouncycastle.crypto.BlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.BufferedBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.DESedeEngine;
import cn.com.synonor.pki.core.bouncycastle.crypto.engines.SM4Engine;
import cn.com.synonor.pki.core.bouncycastle.crypto.modes.CBCBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.paddings.PKCS7Padding;
import cn.com.synonor.pki.core.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.KeyParameter;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ParametersWithIV;
import cn.com.synonor.pki.core.bouncycastle.util.Arrays;
import cn.com.synonor.pki.core.common.SYNONORException;

public class BlockCipherUtil {
	
	/**
	 * 3DES加解密
	 * @param forEncryption true/加密  false/解密
	 * @param iv 初始向量
	 * @param key  密钥
	 * @param input 输入数据
	 * @return
	 */
	public static byte[] desede_cbc(boolean forEncryption, 
									byte[] iv,
									byte[] key, 
									byte[] input){
		// DESede takes a 16- or 24-byte key and an 8-byte IV.
		BlockCipher baseEngine = new DESedeEngine();
		return encrypt_cbc(baseEngine, forEncryption, iv, key, input);
	}
	
	/**
	 * SM4加解密
	 * @param forEncryption true/加密  false/解密
	 * @param iv 初始向量
	 * @param key  密钥
	 * @param input 输入数据
	 * @return
	 */
	public static byte[] sm4_cbc(boolean forEncryption, 
									byte[] iv,
									byte[] key, 
									byte[] input){
		// SM4 takes a 16-byte key and a 16-byte IV.
		BlockCipher baseEngine = new SM4Engine();
		return encrypt_cbc(baseEngine, forEncryption, iv, key, input);
	}
	
	private static byte[] encrypt_cbc(BlockCipher baseEngine, 
										boolean forEncryption, 
										byte[] iv,
										byte[] key, 
										byte[] input){
		BufferedBlockCipher engine = null;
		try {
			KeyParameter key2Engine = new KeyParameter(key);
			ParametersWithIV input2Engine = new ParametersWithIV(key2Engine, iv);
			
			PKCS7Padding padding = new PKCS7Padding();
	        engine = new PaddedBufferedBlockCipher(new CBCBlockCipher(baseEngine), padding);
	        engine.reset();
	        engine.init(forEncryption, input2Engine);
	        // getOutputSize is an upper bound. Encrypting 20 bytes gives 32 with SM4's 16-byte
	        // blocks and 24 with 3DES's 8-byte blocks.
	        byte[] output = new byte[engine.getOutputSize(input.length)];
	        
	        int outLen = engine.processBytes(input, 0, input.length, output, 0);
            // doFinal writes the last block and adds or strips padding, so on decryption outLen
            // can be smaller than the buffer, and the copy below trims the unused tail.
            outLen += engine.doFinal(output, outLen);
			return Arrays.copyOfRange(output, 0, outLen);
			
		} catch (Exception e) {
			throw new SYNONORException(e.getMessage());
		}
	}
	
}
