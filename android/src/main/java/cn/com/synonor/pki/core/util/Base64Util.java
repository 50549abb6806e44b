/*
 * Thin static pass-throughs to the bundled Base64 codec for arrays, strings and streams, plus a
 * character-level test for Base64 text.
 */
package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.util.encoders.Base64;
import cn.com.synonor.pki.core.common.SYNONORException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wrappers over the bundled Base64 codec; only the single-array encode and decode reject null with
 * SYNONORException.
 */
public class Base64Util {

	// encode...
	public static byte[] encode(byte[] data) {
		if (null == data) {
			throw new SYNONORException("Base64编码数据为空");
		}
		return Base64.encode(data);
	}

	public static int encode(byte[] data, OutputStream out) throws IOException {
		// A null array fails here with NullPointerException from data.length, not with
		// SYNONORException.
		return Base64.encode(data, 0, data.length, out);
	}

	public static int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
		return Base64.encode(data, off, length, out);
	}

	// decode...
	public static byte[] decode(byte[] data) {
		if (null == data) {
			throw new SYNONORException("Base64解码数据为空");
		}
		return Base64.decode(data);
	}

	public static byte[] decode(String data) {
		return Base64.decode(data);
	}

	public static int decode(String data, OutputStream out) throws IOException {
		return Base64.decode(data, out);
	}
	
	public static boolean isBase64(String str) {
	    if (str == null || str.trim().length() == 0) {
            return false;
        }
	    // The untrimmed length is tested, so "QUJD " (five characters) fails here even though its
	    // trimmed form is valid.
	    if (str.length() % 4 != 0) {
            return false;
        }
		for (char ch : str.toCharArray()) {
			// The padding character '=' is accepted at any position, so "a=bc" passes this test.
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '+' || ch == '/' || ch == '=') {
                continue;
            }
			return false;
		}
		
		return true;
	}
}
