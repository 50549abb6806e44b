/*
 * Holds the method-channel names as interface constants. The plugin implements this interface so
 * that it can compare call.method against them without qualification. Each value must equal the
 * exact string the Dart side sends.
 */
package com.alvozo.cert.manage.flutter_certificate_manage;

public interface FlutterFun {
     String GenerateCertReq="generateCertReq";
     String ImportCertificate="importCertificate";
     String ImportDoubleCertificate="importDoubleCertificate";
     String DeleteCertificate="deleteCertificate";
     String DeleteAllCertificate="deleteAllCertificate";

     String ChangePin="changePin";
     //解析base64编码的证书
     String ParseCertificateBase64="parseCertificateBase64";

     String ParseCertificateDercode="parseCertificateDercode";
     //获取所有证书序列号
     String GetAllCertSn="getAllCertSn";

     String SignMessage = "signMessage";
     String SignHashData = "signHashData";
     String  EnvelopeEncryptMessage="envelopeEncryptMessage";

     String  EnvelopeDecryptMessage="envelopeDecryptMessage";
     //通过证书Sn获取证书base64编码
     String  GetCertEncode="getCertEncode";
     //通过证书Sn查询证书信息
     String GetCertificateWithSn="getCertificateWithSn";
}
