/*
 * Connects a Flutter method channel to a certificate store kept under the app's private files
 * directory. onAttachedToEngine must run first, because it creates both the channel and the
 * ScapCertificateSource2 instance that every handler branch uses. onMethodCall matches the
 * incoming method name against the FlutterFun constants, reads the call arguments and passes the
 * work to the store. Signing, envelope and lookup calls wrap their outcome in a CertResult and
 * send it back as a fastjson string. Other calls return the store's value directly. Certificates
 * are found by serial number through getCertificateWithSn, and the "certEncode" entry of that map
 * is passed into the sign, encrypt and decrypt operations.
 */
package com.alvozo.cert.manage.flutter_certificate_manage;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import cfca.mobile.constant.CFCAPublicConstant;

import com.alibaba.fastjson.JSONObject;
import com.alvozo.cert.manage.flutter_certificate_manage.bean.CertResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * FlutterCertificateManagePlugin
 */
public class FlutterCertificateManagePlugin implements FlutterPlugin, MethodCallHandler , FlutterFun{
    /**
     * Shared by every branch of onMethodCall and assigned only in onAttachedToEngine.
     */
    ScapCertificateSource2 scapCertificateSource2;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The Dart side must open a channel with exactly this name, or its calls never reach this
        // handler.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_certificate_manage");
        channel.setMethodCallHandler(this);
        // The store is rooted at the absolute path of the app-private files directory.
        String filePath = flutterPluginBinding.getApplicationContext().getFilesDir().getAbsolutePath();
        System.out.println(String.format("%-16s", "filePath>> ") + filePath);
        scapCertificateSource2 = new ScapCertificateSource2(filePath);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("getPlatformVersion")) {
            // This result is a plain string, not a JSON-wrapped CertResult.
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (GenerateCertReq.equals(call.method)) {
            String certType = call.argument("certType");
            String pinCode = call.argument("pinCode");
            String certSys = call.argument("certSys");
            // The short name "SM2" is widened to "SM2256" before it goes to the store; any other
            // value, such as "RSA2048", passes through unchanged.
            certType = certType.equals("SM2") ? "SM2256" : certType;
            // The request value from the store goes back to Dart as is, without a CertResult
            // wrapper.
            result.success(scapCertificateSource2.generateCertReq(certType, pinCode, certSys));
        } else if (ImportCertificate.equals(call.method)) {
            String cert = call.argument("cert");
            result.success(scapCertificateSource2.importCertificate(cert));
        } else if (ImportDoubleCertificate.equals(call.method)) {
            String signCert = call.argument("signCert");
            String encryptCert = call.argument("encryptCert");
            String pri = call.argument("pri");
            String pinCode = call.argument("pin");
            // The store receives only the two certificates and the private key string, and its
            // return value is sent back directly.
            result.success(scapCertificateSource2.importDoubleCertificate(signCert, encryptCert, pri));
        } else if (DeleteCertificate.equals(call.method) || DeleteAllCertificate.equals(call.method)) {
            //删除操作在此不处理，也不返回结果
        } else if (ChangePin.equals(call.method)) {
            String oldPinCode = call.argument("oldPinCode");
            String newPinCode = call.argument("newPinCode");
            String serialNo = call.argument("serialNo");
            // The store locates the certificate by serialNo and re-protects its key under
            // newPinCode.
            result.success(scapCertificateSource2.changePassword(oldPinCode, newPinCode, serialNo));
        } else if (GetAllCertSn.equals(call.method)) {
            result.success(scapCertificateSource2.getCertificatesSn());
        } else if (SignMessage.equals(call.method)) {
            // With false, srcData is treated as the raw message; with true (next branch), it is
            // treated as an already computed hash.
            result.success(JSONObject.toJSONString(sign(call, false)));
        } else if (SignHashData.equals(call.method)) {
            result.success(JSONObject.toJSONString(sign(call, true)));
        } else if (EnvelopeEncryptMessage.equals(call.method)) {
            String serialNo = call.argument("serialNo");
            System.out.println("serialNo-------->>>>>>>" + serialNo);
            String base64Data = call.argument("base64Data");
            String algType = call.argument("algType");
            result.success(JSONObject.toJSONString(envelopeEncrypt(serialNo,base64Data, algType)));
        } else if (EnvelopeDecryptMessage.equals(call.method)) {
            String serialNo = call.argument("serialNo");
            String pin = call.argument("pin");
            String base64Data = call.argument("base64Data");
            result.success(JSONObject.toJSONString(envelopeDecrypt(serialNo,pin,base64Data)));
        } else if (ParseCertificateBase64.equals(call.method)) {
            String cert = call.argument("certBase64");
            // The parsed map is reshaped by getCertCallback; a null map yields success=false with
            // a message instead of an error.
            result.success(JSONObject.toJSONString(getCertCallback(scapCertificateSource2.parseCertificateBase64(cert), null)));
        }else if (GetCertEncode.equals(call.method)) {
            String serialNo = call.argument("serialNo");
            Map<String, Object> map = scapCertificateSource2.getCertificateWithSn(serialNo);
            CertResult<String> callback = new CertResult<>(false);
            if(map != null){
                callback.setSuccess(true);
                // Only the encoded certificate string is returned, taken from the "certEncode"
                // entry of the store's map.
                callback.setData(map.get("certEncode").toString());
            }else {
                callback.setMsg("未找到证书");
            }
            result.success(JSONObject.toJSONString(callback));
        }
        else if (GetCertificateWithSn.equals(call.method)) {
            String serialNo = call.argument("serialNo");
            System.out.println("serialNo-------->>>>>>>" + serialNo);
            // Same reshaping as parseCertificateBase64, but the map comes from the local store
            // looked up by serial number.
            result.success(JSONObject.toJSONString(getCertCallback(scapCertificateSource2.getCertificateWithSn(serialNo), null)));
        } else {
            // Any name without a branch here, including parseCertificateDercode, tells Dart the
            // method is not implemented.
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Detaching only stops dispatch to this instance; the store object is left as it is.
        channel.setMethodCallHandler(null);
    }


    //获取证书信息回调
    private CertResult<Map<String, Object>> getCertCallback(Map<String, Object> map, CertResult<Map<String, Object>> callback) {
        // Callers may pass an existing result to reuse; when null, a new result starts with
        // success=false.
        if (callback == null) {
            callback = new CertResult<>(false);
        }
        if (map == null) {
            callback.setMsg("未查询到证书");
            return callback;
        }
        String issuerCN = null;
        String issuerDN = map.get("issuerDN").toString();
        // Example: "C=CN,O=Org,CN=Test CA" splits into three parts, and the part starting with
        // "CN=" yields "Test CA". Parts are not trimmed, so " CN=Test CA" after a comma-space does
        // not match and issuerCN stays null.
        String[] split = issuerDN.split(",");
        //从签发者DN中取出CN
        for (String s : split) {
            if (s.startsWith("CN=")) {
                String[] keyValue = s.split("=");
                issuerCN = keyValue[1];
                break;
            }
        }
        String base64Encode = map.get("publicKey").toString();
        // Output keys differ from the store's keys: notBefore becomes beforeTime, notAfter becomes
        // afterTime, and the full subjectDN is stored under subjectCN.
        Map<String, Object> certInfo = new HashMap<>();
        certInfo.put("publicKey", base64Encode);
        certInfo.put("serialNumber", map.get("serialNumber"));
        certInfo.put("beforeTime", map.get("notBefore"));
        certInfo.put("afterTime", map.get("notAfter"));
        certInfo.put("subjectCN", map.get("subjectDN"));
        certInfo.put("certType", map.get("certType"));
        // Holds only the issuer's CN value, or null when no CN part was found, even though the key
        // is named issuerDN.
        certInfo.put("issuerDN", issuerCN);

        callback.setSuccess(true);
        callback.setData(certInfo);
        return callback;
    }

    private CertResult<String> sign(MethodCall call, boolean isHashData) {
        // Starts as a failure and becomes a success only when a non-empty signature is produced.
        CertResult callback = new CertResult<>(false);
        String serialNo = call.argument("serialNo");
        String pinCode = call.argument("pinCode");
        String srcData = call.argument("srcData"); //需要提前转成base64编码
        String hashType = call.argument("hashType");
        String signType = call.argument("signType");

        Map<String, Object> map = scapCertificateSource2.getCertificateWithSn(serialNo);
        System.out.println("map-------->>>>>>" + map);
        System.out.println("serialNo-------->>>>>>" + serialNo);
        System.out.println("mapget-------->>>>>>" + (map != null ? map.get("certEncode") : null));
        String signData = null;
        if (map != null && srcData != null) {
            // hashType is compared without regard to case: "sha256" gives HASH_SHA256, "SHA512"
            // gives HASH_SHA512, and anything else, including null, falls back to HASH_SM3.
            String hashAlg = "HASH_SM3";
            if ("SHA256".equalsIgnoreCase(hashType)) {
                hashAlg = "HASH_SHA256";
            } else if ("SHA512".equalsIgnoreCase(hashType)) {
                hashAlg = "HASH_SHA512";
            } else {
                hashAlg = "HASH_SM3";
            }
            // srcData arrives as base64 text and is decoded to raw bytes before signing.
            byte[] base64Byte = Base64.decode(srcData, Base64.DEFAULT);
            if (isHashData) {
                // signType goes to the store as the caller's string, and the certificate encoding
                // identifies which stored key to use.
                signData = scapCertificateSource2.signHash(pinCode, base64Byte, hashAlg, signType, map.get("certEncode").toString());
            } else {
                System.out.println("pinCode-------->>>>>>" + map);
                System.out.println("base64Byte-------->>>>>>" + base64Byte);
                System.out.println("base64Byte-------->>>>>>" + signType);
                System.out.println("base64Byte-------->>>>>>" + hashAlg);

                signData = scapCertificateSource2.signMessage(pinCode, base64Byte, hashAlg, signType, map.get("certEncode").toString());
            }
            // A null or empty signature counts as failure.
            if (!TextUtils.isEmpty(signData)) {
                callback.setData(signData);
                callback.setSuccess(true);
            } else {
                callback.setMsg("签名失败");
            }
        } else {
            // Reached when the serial number matches no certificate or when srcData is null.
            callback.setMsg("未查找到对应证书");
        }
        return callback;
    }

    /**
     * Case-insensitive mapping: "PKCS7_A" gives attached PKCS#7, "PKCS7_D" gives detached PKCS#7,
     * and any other value, including null, gives PKCS#1.
     */
    private CFCAPublicConstant.SIGN_FORMAT getCFCASignFormat(String signType) {
        CFCAPublicConstant.SIGN_FORMAT signFormat = CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS1;
        if ("PKCS7_A".equalsIgnoreCase(signType)) {
            signFormat = CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_A;
        } else if ("PKCS7_D".equalsIgnoreCase(signType)) {
            signFormat = CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_D;
        }
        return signFormat;
    }

    private CertResult<String> envelopeEncrypt(String serialNo,String base64Data, String algType) {
        CertResult callback = new CertResult<>(false);
        // Empty input is rejected before the certificate lookup, so no store access happens in
        // that case.
        if(TextUtils.isEmpty(base64Data)){
            callback.setMsg("加密失败，加密文件为空");
            return callback;
        }
        if(TextUtils.isEmpty(algType)){
            callback.setMsg("加密失败，加密方式为空");
            return callback;
        }
        // Case-insensitive: "ALG_3DES_CBC" selects 3DES-CBC, "ALG_RC4" selects RC4, and any other
        // value selects SM4.
        CFCAPublicConstant.SYMMETRIC_ALGORITHM symmetricAlgorithm = CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_SM4;
        if ("ALG_3DES_CBC".equalsIgnoreCase(algType)) {
            symmetricAlgorithm = CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_DES3CBC;
        } else if ("ALG_RC4".equalsIgnoreCase(algType)) {
            symmetricAlgorithm = CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_RC4;
        } else {
            symmetricAlgorithm = CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_SM4;
        }
        Map<String, Object> map = scapCertificateSource2.getCertificateWithSn(serialNo);
        if(map != null){
            // The plaintext is decoded from base64 to bytes first, and the encryption certificate
            // is the stored encoding for serialNo.
            String encryptionData = scapCertificateSource2.envelopeEncryptMessage(Base64.decode(base64Data, Base64.DEFAULT), map.get("certEncode").toString(),algType);
            if (!TextUtils.isEmpty(encryptionData)) {
                callback.setSuccess(true);
                callback.setData(encryptionData);
            } else {
                callback.setMsg("加密失败");
            }
        }else{
            callback.setMsg("加密失败，未找到证书");
        }
        return callback;
    }

    private CertResult<String> envelopeDecrypt(String serialNo,String pin, String base64Data) {
        CertResult callback = new CertResult<>(false);
        // Only the ciphertext is checked here; serialNo and pin go to the store unchecked.
        if(TextUtils.isEmpty(base64Data)){
            callback.setMsg("解密失败，加密文件为空");
            return callback;
        }
        Map<String, Object> map = scapCertificateSource2.getCertificateWithSn(serialNo);
        if(map != null) {
            // Unlike encryption, the ciphertext is passed on still base64-encoded, together with
            // the pin and the certificate encoding.
            byte[] encryptResult = scapCertificateSource2.envelopeDecryptMessage2(pin, base64Data, map.get("certEncode").toString());
            // A null or zero-length plaintext counts as failure.
            if (encryptResult != null && encryptResult.length > 0) {
                callback.setSuccess(true);
                // NO_WRAP produces single-line base64 with no line breaks, so the JSON string
                // value carries no embedded newlines.
                callback.setData(Base64. encodeToString(encryptResult, Base64.NO_WRAP));
            } else {
                callback.setMsg("解密失败");
            }
        }else {
            callback.setMsg("解密失败，未找到证书");
        }
        return callback;
    }
}
