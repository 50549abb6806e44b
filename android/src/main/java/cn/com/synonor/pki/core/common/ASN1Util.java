/*
 * Converts between ASN.1 objects and bytes, and tells raw DER certificate data from Base64 text.
 * The two conversion methods wrap the library's streams and rethrow any failure as
 * SYNONORException. getDERSequence asks isDEREncoding first; on false it Base64-decodes the input
 * before parsing it as a sequence. deleteEnter stands apart and drops CR and LF bytes.
 */
package cn.com.synonor.pki.core.common;

import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Encodable;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1InputStream;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Object;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1OutputStream;
import cn.com.synonor.pki.core.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>ASN1对象序列化成字节数组或由字节数组解析为ASN1对象、DER编码判断</p>
 * 
 * */
public class ASN1Util {
	
	/**
	 * ASN1编码对象序列化成字节数组
	 * 
	 * @throws SYNONORException
	 */
	public static byte[] DERObjToBytes(ASN1Encodable obj) throws SYNONORException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Requests DER, the single canonical encoding, rather than BER.
		ASN1OutputStream asn1Out = ASN1OutputStream.create(out, "DER");
		try {
			asn1Out.writeObject(obj);
			return out.toByteArray();
		} catch (Exception e) {
			throw new SYNONORException("ASN1编码对象解析到字节数组发生异常", e);
		} finally {
			if (asn1Out != null) {
				try {
					asn1Out.close();
				} catch (IOException e) {
					throw new SYNONORException("输出流关闭异常", e);
				}
			}
		}
	}

	/**
	 * 字节数组解析为ASN1编码对象
	 * 
	 * @throws SYNONORException
	 */
	public static ASN1Object bytesToDERObj(byte[] bytes) throws SYNONORException {
		ByteArrayInputStream bis = null;
		ASN1InputStream asn1Is = null;
		try {
			bis = new ByteArrayInputStream(bytes);
			asn1Is = new ASN1InputStream(bis);
			return asn1Is.readObject();
		} catch (Exception e) {
			throw new SYNONORException("字节数组解析到ASN1编码对象发生异常", e);
		} finally {
			if (asn1Is != null) {
				try {
					asn1Is.close();
				} catch (IOException e) {
		            throw new SYNONORException("输入流关闭异常", e);
				}
			}
		}
	}
	
    /**
     * 删除回车和换行符
     */
    public static byte[] deleteEnter(byte[] bytes) {
        int next = 0;
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = null;
        bis = new ByteArrayInputStream(bytes);
        bos = new ByteArrayOutputStream();
        while (true) {
            next = bis.read();
            if (next == -1) {
                break;
            }
            // Bytes 10 (LF) and 13 (CR) are dropped wherever they occur and every other byte is
            // copied in order, so empty input gives an empty array.
            if (next != 10 && next != 13) {
                bos.write(next);
            }
        }
        return bos.toByteArray();
    }
    
	/**
	 * 将base64编码(或base64编码之后的DER编码数据)的DER格式证书数据转换成标准DER格式数据
	 * 
	 * @param asn1Content
	 * @return ASN1序列
	 */
	public static final ASN1Sequence getDERSequence(byte[] asn1Content) throws SYNONORException {
		ASN1Sequence asn1Seq = null;
		if (null == asn1Content) {
			throw new SYNONORException("[encoding]为空");
		}
		if (isDEREncoding(asn1Content)) {
			asn1Seq = ASN1Sequence.getInstance(asn1Content);
		} else {
			byte[] derContent = null;
			try {
				// Any input that is not one whole DER SEQUENCE is treated as Base64 text, and only
				// a decode failure is wrapped here.
				derContent = Base64.decode(asn1Content);
			} catch (Exception e) {
				throw new SYNONORException("base64解码异常", e);
			}
			asn1Seq = ASN1Sequence.getInstance(derContent);
		}
		return asn1Seq;
	}
    
	/**
	 * 判断证书内容是否是DER编码格式
	 * 
	 * @param encoding
	 * @return true或者false
	 */
	public static final boolean isDEREncoding(byte[] encoding) throws SYNONORException {
		// Fewer than two bytes cannot hold a tag and a length, so this throws instead of returning
		// false.
		if (encoding.length < 2) {
			throw new SYNONORException("[encoding]长度错误");
		}

		int index = 0;
		// The first byte must be the SEQUENCE tag 0x30.
		if (encoding[index++] != 0x30) {
			return false;
		}
		int dataLength = 0;
		// 0x80 marks the indefinite-length form, which DER forbids.
		if ((encoding[index] & 0xff) == 0x80) {
			return false;
		} else if ((encoding[index] & 0xff) > 0x7f) {
			// In the long form the low seven bits count the length bytes that follow, so 30 82 01
			// 0A reads two bytes, giving dataLength 0x010A = 266 and index 4.
			int length = encoding[index] & 0x7f;
			if (length > 4) {
				return false;
			}
			++index;
			for (int i = 0; i < length; i++) {
				dataLength = (dataLength << 8) | (encoding[index++] & 0xff);
				// A fourth length byte with its top bit set overflows int to a negative value,
				// which counts as not DER.
				if (dataLength < 0) {
					return false;
				}
			}
		} else {
			dataLength = encoding[index] & 0xff;
			++index;
		}
		// True only when the declared content exactly fills the rest of the array, so the header
		// above needs 270 bytes in all. Trailing or missing bytes give false.
		if (encoding.length == (index + dataLength)) {
			return true;
		} else {
			return false;
		}
	}
}
