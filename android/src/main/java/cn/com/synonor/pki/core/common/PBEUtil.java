/*
 * Derives a key and an IV from a password and salt with the PKCS#12 generator over SHA-1 at 1024
 * iterations, and returns the two joined in one array.
 */
package cn.com.synonor.pki.core.common;

import cn.com.synonor.pki.core.bouncycastle.crypto.CipherParameters;
import cn.com.synonor.pki.core.bouncycastle.crypto.PBEParametersGenerator;
import cn.com.synonor.pki.core.bouncycastle.crypto.digests.SHA1Digest;
import cn.com.synonor.pki.core.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.KeyParameter;
import cn.com.synonor.pki.core.bouncycastle.crypto.params.ParametersWithIV;

public class PBEUtil {
	public static byte[] getKeyAndIv(String secretKey, byte[] salt, int keyBytesLen, int ivByteLen){
		PBEParametersGenerator keyGen = new PKCS12ParametersGenerator(new SHA1Digest());
		keyGen.init(PBEParametersGenerator.PKCS12PasswordToBytes(secretKey.toCharArray()), salt, 1024);
		// The generator takes lengths in bits, so each byte count is shifted left by three: 16
		// bytes become 128 bits.
		CipherParameters params = keyGen.generateDerivedParameters(keyBytesLen << 3, ivByteLen << 3);
		
		byte[] k = new byte[keyBytesLen];
		byte[] v = new byte[ivByteLen];
		byte[] data = new byte[keyBytesLen + ivByteLen];
		
		ParametersWithIV withIV = (ParametersWithIV)params;
		v = withIV.getIV();
		k = ((KeyParameter)withIV.getParameters()).getKey();
		
		// The key comes first and the IV follows it, so 24 key bytes and 8 IV bytes give a 32-byte
		// result with the IV at offset 24.
		System.arraycopy(k, 0, data, 0, k.length);
		System.arraycopy(v, 0, data, k.length, v.length);
		
		return data;
	}
	
}
