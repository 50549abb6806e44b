/*
 * Picks a symmetric cipher by looking for substrings in the upper-cased algorithm name, runs it in
 * the requested direction through BlockCipherUtil or StreamCipherUtil, and returns the result
 * Base64-encoded. The file variant reads the whole source into memory, removes that Base64 layer
 * again and writes raw bytes to the destination.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.crypto.symmetric.BlockCipherUtil;
import cn.com.synonor.pki.core.crypto.symmetric.StreamCipherUtil;

/**
 * 消息对称加解密工具类
 */
public class EncryptUtil {

    /**
     * 消息加解密
     *
     * @param alg     对称算法
     * @param forward 是否为加密
     * @param key     对称密钥
     * @param iv      初始化向量
     * @param input   输入数据内容
     * @return 处理结果的base64编码
     */
    public static byte[] encryptMessage(String alg, boolean forward, byte[] key, byte[] iv, byte[] input) {
        // Matching is case-insensitive and by substring. For example, "sm4/cbc/pkcs5" selects
        // SM4-CBC, while "SM4/ECB" fails every branch and throws.
        alg = alg.toUpperCase();
        byte[] result = null;

        if(alg.contains("SM4") && alg.contains("CBC")){
            //SM4/CBC
            result = BlockCipherUtil.sm4_cbc(forward, iv, key, input);
        }else if(alg.contains("DESEDE") && alg.contains("CBC")){
            //DESede/CBC
            result = BlockCipherUtil.desede_cbc(forward, iv, key, input);
        }else if(alg.contains("RC4")){
            // RC4 is a stream cipher, so iv is ignored on this branch and may be null.
            result = StreamCipherUtil.encrypt_rc4(forward, key, input);
        }else{
            throw new SYNONORException("不能识别的算法标识符->" + alg);
        }

        result = Base64Util.encode(result);

        return result;
    }
    public static void encryptFile(String alg, boolean forward, byte[] key, byte[] iv, String src, String dest){
        byte[] data = FileUtil.read(src);
        // encryptMessage always Base64-encodes its output, so decoding it here gives the raw
        // cipher bytes written to dest.
        data = Base64Util.decode(encryptMessage(alg, forward, key, iv , data));
        FileUtil.write(dest, data);
    }

}
