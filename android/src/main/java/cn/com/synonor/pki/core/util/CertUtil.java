/*
 * Turns certificate, CRL and PKCS#7 encodings from files, streams, byte arrays and keystores into
 * certificate objects, mostly the package's own X509Certificate, and reads extensions from them.
 * Path-based overloads read the file and pass the bytes to byte-array overloads, which do the
 * parsing. The stream parsers sniff the format first: getX509Certificate tries PEM, then one line
 * of Base64, then raw bytes, and generateCRL picks PEM or DER from the first byte. Lookups of the
 * provider named SYNONOR rely on the registration in BasePKICore, which this class extends. Most
 * failures are rethrown as SYNONORException.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1ObjectIdentifier;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Set;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.ContentInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignedData;
import cn.com.synonor.pki.core.bouncycastle.asn1.pkcs.SignerInfo;
import cn.com.synonor.pki.core.bouncycastle.asn1.x500.X500Name;
import cn.com.synonor.pki.core.bouncycastle.asn1.x509.Extensions;
import cn.com.synonor.pki.core.bouncycastle.cert.X509CertificateHolder;
import cn.com.synonor.pki.core.bouncycastle.cms.CMSSignedData;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformation;
import cn.com.synonor.pki.core.bouncycastle.cms.SignerInformationStore;
import cn.com.synonor.pki.core.bouncycastle.openssl.PEMParser;
import cn.com.synonor.pki.core.bouncycastle.util.Store;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.bouncycastle.util.io.pem.PemObject;
import cn.com.synonor.pki.core.common.ASN1Util;
import cn.com.synonor.pki.core.common.FileUtil;
import cn.com.synonor.pki.core.common.SYNONORException;
import cn.com.synonor.pki.core.sm2.asn1.P12_SM2;
import cn.com.synonor.pki.core.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * 证书相关的工具方法
 * 
 */
public class CertUtil extends BasePKICore{
	
	public static byte[] getExtensionData(X509Certificate certificate, String oid) {
		if(null == oid){
			throw new SYNONORException("[oid]为空");
		}
		if(null == certificate){
			throw new SYNONORException("[x509Certificate]为空");
		}
		
		// A malformed dotted OID string such as "2.5.x" makes the ASN1ObjectIdentifier constructor
		// throw, and that is wrapped here like any lookup failure.
		try {
			return certificate.getExtensionData(new ASN1ObjectIdentifier(oid));
		} catch (Exception e) {
			throw new SYNONORException("获取扩展数据发生异常", e);
		}
	}
	
	/**
	 * 获取证书的扩展信息
	 * 
	 * @param x509Certificate
	 * @return
	 */
	public static Extensions getExtensions(X509Certificate x509Certificate) {
		if(null == x509Certificate){
			throw new SYNONORException("[x509Certificate]为空");
		}
		
		return x509Certificate.getExtensions();
	}
	
	/**
	 * 根据sm2文件路径获取证书对象
	 * 
	 * @param filePath
	 * @return
	 */
	public static X509Certificate getX509CertificateBySM2(String filePath) {
		if(null == filePath){
			throw new SYNONORException("filePath为空");
		}
		
		// The whole file is read into memory, and the byte-array overload does the SM2 parsing.
		return getX509CertificateBySM2(FileUtil.read(filePath));
	}

	/**
	 * 根据sm2文件输入流获取证书对象
	 * 
	 * @param inputStream
	 * @return
	 */
	public static X509Certificate getX509CertificateBySM2(InputStream inputStream) {
		byte[] certBuf = null;
		try {
			// The whole input is read, to the stream's end. The stream is left open.
			certBuf = FileUtil.read(inputStream);
		} catch (Exception e) {
			throw new SYNONORException("从输入流获取证书编码数据异常", e);
		}
		return getX509CertificateBySM2(certBuf);
	}

	/**
	 * The stream must support reset, because it is rewound after the PEM attempt and again before
	 * raw parsing; ByteArrayInputStream rewinds to its start. A stream without mark support fails
	 * with IOException, which becomes SYNONORException. The caller's stream is closed in every
	 * case.
	 */
	public static java.security.cert.X509Certificate getX509Certificate(InputStream inStream) {
		java.security.cert.X509Certificate cert = null;
		CertificateFactory factory = null;
		PEMParser pemParser = null;
		InputStreamReader isReader = null;
		ByteArrayInputStream bInput = null;
		try {
			factory = CertificateFactory.getInstance("X.509", "SYNONOR");
			StringBuffer str = new StringBuffer();
			BufferedReader br = null;
			isReader = new InputStreamReader(inStream);
			pemParser = new PEMParser(isReader); // pem格式
			PemObject pemObject = pemParser.readPemObject();
			// No PEM block was found, so the stream is rewound and its first line is read as plain
			// text.
			if (null == pemObject) { // der格式
				inStream.reset();
				br = new BufferedReader(new InputStreamReader(inStream));
			} else {
				// For PEM, the first line is taken from the block's decoded content, not from the
				// Base64 body.
				br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(pemObject.getContent())));
			}
			// Only the first line is tested. If it passes isBase64, that line alone is decoded and
			// parsed.
			str.append(br.readLine());
			if(Base64Util.isBase64(str.toString())) {
				bInput = new ByteArrayInputStream(Base64.decode(str.toString()));
			}
			// The first line was not Base64, so the whole original stream is rewound and given to
			// the factory as it is.
			if (bInput == null) {
				inStream.reset();
				cert = (java.security.cert.X509Certificate) factory.generateCertificate(inStream);
			} else {
				cert = (java.security.cert.X509Certificate) factory.generateCertificate(bInput);
			}
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new SYNONORException("解析证书时报错", e);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new SYNONORException("解析证书时报错", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SYNONORException("解析证书时报错", e);
		} finally {
			if (pemParser != null) {
				try {
					pemParser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (isReader != null) {
				try {
					isReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bInput != null) {
				try {
					bInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cert;
	}

	/**
	 * Parsing errors from P12_SM2 propagate unwrapped. The certificate is built from whatever the
	 * cert info's getPublicKey returns.
	 */
	public static X509Certificate getX509CertificateBySM2(byte[] p12Cert_SM2) {
		return new X509Certificate(P12_SM2.getInstance(p12Cert_SM2).getCertInfo().getPublicKey());
	}

	/**
	 * 根据pfx文件路径及证书密码获取证书对象
	 * 
	 * @param pfxFilePath
	 * @param pfxCertificatePwd
	 * @return
	 */
	public static X509Certificate getX509CertificateByPFX(String pfxFilePath, String pfxCertificatePwd) {
		if(null == pfxFilePath){
			throw new SYNONORException("pfx文件路径为空");
		}
		if(null == pfxCertificatePwd){
			throw new SYNONORException("pfx文件密码为空");
		}
		
		return getX509CertificateByPFX(FileUtil.read(pfxFilePath), pfxCertificatePwd);
	}

	/**
	 * 根据pfx证书及证书密码获取证书对象
	 * 
	 * @param pfxCertBuf
	 * @param pfxCertificatePwd
	 * @return
	 */
	public static X509Certificate getX509CertificateByPFX(byte[] pfxCertBuf, String pfxCertificatePwd) {
		byte[] encoded = null;
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream is = new ByteArrayInputStream(pfxCertBuf);
			// A wrong password or corrupt data makes load throw, and that is wrapped below as a
			// PFX parsing error.
			keyStore.load(is, pfxCertificatePwd.toCharArray());
			is.close();

			// Only the first alias is used. An empty store, or one whose first entry has no
			// certificate, ends in SYNONORException.
			Enumeration<?> enums = keyStore.aliases();
			String keyAlias = null;
			if (enums.hasMoreElements()) {
				keyAlias = (String) enums.nextElement();
			}
			encoded = keyStore.getCertificate(keyAlias).getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("PFX解析异常", e);
		}
		// The certificate is re-parsed from its DER encoding into the package's own
		// X509Certificate type.
		return new X509Certificate(encoded);
	}
	
	public static X509Certificate getX509CertificateByJKS(String keyStorePath, String keyStorePwd, String alias) {
		if(null == keyStorePath){
			throw new SYNONORException("filePath为空");
		}
		if(null == keyStorePwd){
			throw new SYNONORException("password为空");
		}
		if(null == alias){
			throw new SYNONORException("alias为空");
		}

		KeyStore keyStore = null;
		Certificate cert = null;
		byte[] encoded = null;
		
		// Each checked exception is rethrown with only its message, so the original cause is not
		// attached.
		try {
			keyStore = KeyStore.getInstance("JKS");
			keyStore.load(new FileInputStream(keyStorePath), keyStorePwd.toCharArray());

			// KeyStore.getCertificate returns null for an alias that is absent or holds no
			// certificate. That null surfaces from getEncoded below as a NullPointerException, not
			// as SYNONORException.
			cert = keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new SYNONORException(e.getMessage());
		} catch (FileNotFoundException e) {
			throw new SYNONORException(e.getMessage());
		} catch (IOException e) {
			throw new SYNONORException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new SYNONORException(e.getMessage());
		} catch (CertificateException e) {
			throw new SYNONORException(e.getMessage());
		}

		try {
			encoded = cert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new SYNONORException(e.getMessage());
		}

		return new X509Certificate(encoded);
	}
	
	/**
	 * 获取P7的签名人证书
	 * 
	 * 注意：P7无签名原文、多个证书，
	 * 只存在一个签名人证书的情况才使用该方法，否则方法不能正确解析
	 * 
	 * @param pkcs7SignedDataBase64
	 * @return
	 */
	public static X509Certificate getX509CertificateByP7SignedData(String pkcs7SignedDataBase64) {
		// Base64 text is decoded to DER, read as a ContentInfo, and its content is taken as PKCS#7
		// SignedData.
		SignedData pkcs7SignedData = SignedData.getInstance(ContentInfo.getInstance(ASN1Util.bytesToDERObj(Base64Util.decode(pkcs7SignedDataBase64))).getContent());
		
		// Only the first SignerInfo is looked at; any other signers are ignored.
		IssuerAndSerialNumber issuerAndSno = SignerInfo.getInstance(pkcs7SignedData.getSignerInfos().getObjectAt(0)).getIssuerAndSerialNumber();
		ASN1Set certSet = pkcs7SignedData.getCertificates();
		
		BigInteger issuerAndSno_sNo = issuerAndSno.getCertificateSerialNumber().getValue();
		X500Name issuerAndSno_Issuer = issuerAndSno.getName();
		
		cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate certificate = null;
		Enumeration<?> certs = certSet.getObjects();
		while (certs.hasMoreElements()) {
			cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate cert = cn.com.synonor.pki.core.bouncycastle.asn1.x509.Certificate.getInstance(certs.nextElement());
			BigInteger cert_sNo = cert.getSerialNumber().getValue();
			X500Name cert_Issuer = cert.getIssuer();
			
			// Issuers are compared by their string forms and serials by numeric value, so serial
			// 0x0A matches 10. The loop does not stop at a match, so if two certificates match,
			// the last one wins.
			if (issuerAndSno_Issuer.toString().equals(cert_Issuer.toString()) && (issuerAndSno_sNo.compareTo(cert_sNo) == 0)) {
				certificate = cert;
			}
		}
		if (null == certificate) {
			throw new SYNONORException("签名人证书序列号对应的签名证书不存在");
		}

		byte[] encoded = null;
		try {
			encoded = certificate.getEncoded();
		} catch (Exception e) {
			throw new SYNONORException("构建X509Certificate对象发生异常", e);
		}
		return new X509Certificate(encoded);
	}
	
	/**
	 * Non-markable streams are wrapped so the one-byte peek can be undone. Every failure,
	 * including a bad format, is turned into CRLException carrying e.toString() as its message. A
	 * PEM input with no body lines returns null.
	 */
	public static X509CRL generateCRL(InputStream in) throws CRLException {
		if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }

        try {
            // A read limit of 10 is enough because only one byte is read before the reset.
            in.mark(10);
            int tag = in.read();
            // 0x30 is the DER SEQUENCE tag that starts a DER CRL. A PEM file starts with '-'
            // (0x2D), so it takes the PEM branch.
            if (tag != 0x30) {
            	// not ASN.1 encoding, assume PEM
                in.reset();
                return readPEMCRL(in);
            } else {
            	// DER CRL
                in.reset();
                return readDERCRL(in);
            }
        } catch (Exception e) {
            throw new CRLException(e.toString());
        }
	}
	
	/**
	 * The stream passed in is closed after parsing: the caller's stream or its buffered wrapper on
	 * the DER path, and the decoded buffer on the PEM path.
	 */
	private static X509CRL readDERCRL(InputStream input) throws IOException, CRLException, CertificateException, NoSuchProviderException {
    	CertificateFactory factory =  CertificateFactory.getInstance("X.509", "SYNONOR");
    	X509CRL crl = (X509CRL) factory.generateCRL(input);
    	input.close();
    	return crl;
    }
    
    /**
     * Reads every remaining line to end of stream, drops exact header and footer lines, and joins
     * the rest into one Base64 string. Header lines are matched exactly, so one with trailing
     * spaces is kept as data.
     */
    private static X509CRL readPEMCRL(InputStream input) throws IOException, CRLException, CertificateException, NoSuchProviderException {
    	StringBuffer line = new StringBuffer();
    	String pemHdr = "-----BEGIN CRL-----";
    	String pemHdr2 = "-----BEGIN X509 CRL-----";
    	String pemFtr = "-----END CRL-----";
    	String pemFtr2 = "-----END X509 CRL-----";
    	
    	for (;;) {
    		String l = readLine(input);
    		if (null == l) {
                break;
            }
    		
    		// header and footer lines are skipped, everything else is collected
    		if (l.equals(pemHdr) || l.equals(pemHdr2) || l.equals(pemFtr) || l.equals(pemFtr2)) {
                continue;
            }
    		
    		line.append(l);
    	}
    	
    	// Nothing was collected, as with an empty stream or one holding only headers, so null is
    	// returned instead of an exception.
    	if (line.length() != 0) {
    		return readDERCRL(new ByteArrayInputStream(Base64.decode(line.toString())));
    	}

    	return null;
    }
    
    /**
     * Reads one byte at a time and casts each to char, so only single-byte text comes back intact.
     * Carriage returns are dropped and a newline ends the line.
     */
    private static String readLine(InputStream in) throws IOException {
    	int c;
    	StringBuffer l = new StringBuffer();
    	do {
            c = in.read();
            // Inside a do-while, continue jumps to the loop condition, which keeps reading because
            // '\r' is neither a newline nor end of stream.
            if (c == '\r'){
                continue;
            }

            if ((c != '\n') && (c >= 0)) {
                l.append((char)c);
            }
        } while ((c >= 0) && (c != '\n'));
        // Null means end of stream with nothing read. For input "abc" then EOF, the first call
        // returns "abc" and the next returns null; a bare "\n" returns an empty string.
        if ((l.length() == 0) && (c < 0)) {
            return null;
        }
        
        return l.toString();
    }
    
    /**
     * 解析P7b证书
     * 
     * 确保P7b为签名，且签名证书与附带证书存在匹配关系
     * 
     * @param pkcs7CertsBase64
     * @return
     */
    public static X509Certificate[] parseP7B(byte[] pkcs7CertsBase64) {
    	try {
    		X509Certificate[] x509Certificate;
    		// The argument is Base64 text as bytes, and it is decoded before CMS parsing.
    		CMSSignedData cmsSignedData = new CMSSignedData(Base64Util.decode(pkcs7CertsBase64));
    		
    		Store store = cmsSignedData.getCertificates();
    		// With a null selector, the store returns every embedded certificate.
    		Collection verCertColl = store.getMatches(null);
    		SignerInformationStore signers = cmsSignedData.getSignerInfos();
    		Collection<SignerInformation> signerInfos = signers.getSigners();
    		// 只有附带证书的P7
    		if (signerInfos.isEmpty() && (!verCertColl.isEmpty())) {
    			// Certificates-only P7: one output entry per embedded certificate, in the store's
    			// iteration order.
    			x509Certificate = new X509Certificate[verCertColl.size()];
    			Iterator itCerts = verCertColl.iterator();
    			int index = 0;
    			while (itCerts.hasNext()) {
    				X509CertificateHolder certHolder = (X509CertificateHolder) itCerts.next();
    				x509Certificate[(index++)] = new X509Certificate(certHolder.getEncoded());
    			}
    		} else {
    			// One output entry per signer. With no signers and no certificates this branch
    			// still runs, and an empty array is returned.
    			x509Certificate = new X509Certificate[signerInfos.size()];
    			// A signer with no matching embedded certificate makes iterator().next() throw
    			// NoSuchElementException, which is wrapped below.
    			Iterator<SignerInformation> it = signerInfos.iterator();
    			int index = 0;
    			while (it.hasNext()) {
    				// 取与签名人标识匹配的第一张证书
    				X509CertificateHolder certHolder = (X509CertificateHolder) store.getMatches(it.next().getSID()).iterator().next();
    				x509Certificate[(index++)] = new X509Certificate(certHolder.getEncoded());
    			}
    		}
    		
    		return x509Certificate;
    	} catch (Exception e) {
    		// Decoding, CMS parsing and certificate construction failures all end here as one
    		// SYNONORException.
    		throw new SYNONORException("解析P7b对象发生异常", e);
    	}
    }
}
