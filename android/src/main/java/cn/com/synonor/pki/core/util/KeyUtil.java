/*
 * Generates RSA or SM2 key pairs and loads private keys from SM2 key containers, PKCS#12 files and
 * JKS keystores. Path-based and stream-based loaders check their arguments, read the whole input
 * into memory and hand the bytes to the byte-array overload, which does the parsing. Most failures
 * from the JCA or from reading are wrapped in SYNONORException. The static initializer registers
 * the BouncyCastle provider when the class loads, before any method runs.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.sm2.SM2KeyFactory;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Enumeration;

/**
 * 通用密钥工具类，用于生成密钥对和读取私钥
 */
public class KeyUtil extends BasePKICore {
    /**
     * The named curve passed to the EC generator whenever an SM2 key pair is requested.
     */
    private static final String CURVE_NAME = "sm2p256v1";
    public static final String RSA = "RSA";
    public static final String SM2 = "SM2";

    static {
        // Runs once when the class loads. Security.addProvider does nothing when a provider of the
        // same name is already installed, so loading the class again never adds a duplicate.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 生成对应的密钥对
     *
     * @param keyType
     * @param rsaKeySize
     * @return
     */
    public static KeyPair generateKeyPair(String keyType, int rsaKeySize) {

        // Case is ignored, so "rsa" and "Sm2" pass. Anything else is rejected before a generator
        // is created, which keeps keyPairGenerator non-null by the final call.
        if (!SM2.equalsIgnoreCase(keyType) && !RSA.equalsIgnoreCase(keyType)) {
            throw new SYNONORException("密钥类型只能是[SM2]或者[RSA]");
        }

        KeyPairGenerator keyPairGenerator = null;

        if (RSA.equalsIgnoreCase(keyType)) {
            try {
                keyPairGenerator = KeyPairGenerator.getInstance(RSA, "SYNONOR");
                // F4 is the public exponent 65537. rsaKeySize is used only on this branch and
                // ignored for SM2. A size the provider rejects surfaces from initialize and is
                // wrapped below.
                RSAKeyGenParameterSpec rsaKeyGenSKS = new RSAKeyGenParameterSpec(rsaKeySize, RSAKeyGenParameterSpec.F4);
                keyPairGenerator.initialize(rsaKeyGenSKS, new SecureRandom());
            } catch (Exception e) {
                throw new SYNONORException("RSA密钥对生成发生异常", e);
            }
        }

        if (SM2.equalsIgnoreCase(keyType)) {
            try {
                // SM2 keys come from the generic EC algorithm initialized with the named curve,
                // not from an SM2-specific algorithm name. No SecureRandom is passed, so the
                // default source is used.
                keyPairGenerator = KeyPairGenerator.getInstance("EC", "SYNONOR");
                ECGenParameterSpec curveSpec = new ECGenParameterSpec(CURVE_NAME);
                keyPairGenerator.initialize(curveSpec);
            } catch (Exception e) {
                throw new SYNONORException("SM2密钥对生成发生异常", e);
            }
        }

        return keyPairGenerator.generateKeyPair();
    }

    /**
     * 读取软件加密模式下的sm2证书的私钥
     *
     * @param key_cert_path 证书路径
     * @param password      密码
     * @return
     */
    public static PrivateKey getPrivateKeyBySM2(String key_cert_path, String password) {

        //基本校验
        if (key_cert_path == null) {
            throw new SYNONORException("SM2私钥证书文件路径为空");
        }
        if (password == null) {
            throw new SYNONORException("密码为空");
        }

        //按照字节方式读取字节流
        byte[] key_cert_bytes = FileUtil.read(key_cert_path);

        // Both the path overload and the stream overload funnel into the byte-array overload, so
        // the container parsing lives in one place.
        return getPrivateKeyBySM2(key_cert_bytes, password);

    }

    /**
     * 获取软件加密模式下的sm2证书的私钥
     *
     * @param fileInputStream 文件输入流
     * @param password        密码
     * @return
     */
    public static PrivateKey getPrivateKeyBySM2(InputStream fileInputStream, String password) {
        //基本校验
        if (fileInputStream == null) {
            throw new SYNONORException("sm2私钥输入流对象[inputStream]为空");
        }
        if (password == null) {
            throw new SYNONORException("密码为空");
        }
        //读取字节流
        byte[] key_cert_bytes;

        // Any read failure is wrapped, with the original exception kept as the cause.
        try {
            //读取全部字节数据，直到流结束
            key_cert_bytes = FileUtil.read(fileInputStream);
        } catch (Exception e) {
            throw new SYNONORException("sm2私钥输入流读取异常", e);
        }


        return getPrivateKeyBySM2(key_cert_bytes, password);

    }

    /**
     * 获取软件加密模式下的sm2证书的私钥
     *
     * @param key_cert_bytes 字节数据
     * @param password       密码
     * @return
     */
    public static PrivateKey getPrivateKeyBySM2(byte[] key_cert_bytes, String password) {
        // This overload checks neither argument itself. getPrivateKeyBytes takes the password and
        // yields raw key bytes, which SM2KeyFactory turns into a PrivateKey.
        byte[] privateKey = P12_SM2.getInstance(key_cert_bytes).getPrivateKeyBytes(password);

        return SM2KeyFactory.getPrivateKey(privateKey);
    }

    /**
     * 解密pfx文件(RSA)
     *
     * @param path     pfx路径
     * @param password 密码
     * @return
     */
    public static PrivateKey getPrivateKeyByPFX(String path, String password) {

        //基本校验
        if (path == null) {
            throw new SYNONORException("PFX文件路径为空");
        }
        if (password == null) {
            throw new SYNONORException("密码为空");
        }

        //读取字节流
        byte[] keycertBytes = FileUtil.read(path);

        return getPrivateKeyByPFX(keycertBytes, password);

    }

    /**
     * 解密pfx字节流数据(RSA)
     *
     * @param keycertBytes pfx字节流数据
     * @param password     密码
     * @return
     */
    public static PrivateKey getPrivateKeyByPFX(byte[] keycertBytes, String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream keyStoreInputStream = new ByteArrayInputStream(keycertBytes);
            // The same password is used to load the store and to recover the key entry. A PFX
            // whose key password differs from its store password fails at getKey and is wrapped
            // below.
            keyStore.load(keyStoreInputStream, password.toCharArray());

            keyStoreInputStream.close();
            Enumeration<String> aliasEnum = keyStore.aliases();
            String keyAlias = null;

            // Only the first alias the keystore lists is used, so a PFX with several entries gives
            // the key of whichever comes first.
            if (aliasEnum.hasMoreElements()) {
                keyAlias = aliasEnum.nextElement();
            }

            return (PrivateKey) keyStore.getKey(keyAlias, password.toCharArray());
        } catch (Exception e) {
            throw new SYNONORException("PFX解析异常", e);
        }


    }

    /**
     * 提取JKS文件中的私钥
     *
     * @param filePath
     * @param password
     * @param alias
     * @return
     */
    public static PrivateKey getPrivateKeyByJKS(String filePath, String password, String alias) {
        if (filePath == null) {
            throw new SYNONORException("filePath为空");
        }
        if (password == null) {
            throw new SYNONORException("password为空");
        }
        if (alias == null) {
            throw new SYNONORException("alias为空");
        }

        PrivateKey key = null;

        try {
            KeyStore kstore = KeyStore.getInstance("JKS");
            // Unlike the PFX loader, the caller names the alias here, and the store and the key
            // entry share the given password.
            kstore.load(new FileInputStream(filePath), password.toCharArray());
            key = (PrivateKey) kstore.getKey(alias, password.toCharArray());
        } catch (KeyStoreException e) {
            // Each handler keeps only the message. Unlike the other loaders, the original
            // exception is not attached as the cause.
            throw new SYNONORException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new SYNONORException(e.getMessage());
        } catch (IOException e) {
            throw new SYNONORException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new SYNONORException(e.getMessage());
        } catch (CertificateException e) {
            throw new SYNONORException(e.getMessage());
        } catch (UnrecoverableKeyException e) {
            throw new SYNONORException(e.getMessage());
        }
        // KeyStore.getKey returns null when the alias is absent or names no key entry, so this
        // method can return null.
        return key;

    }


}
