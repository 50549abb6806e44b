package cn.com.synonor.pki.core.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>文件基本操作类</p>
 * 
 * */
public final class FileUtil {
	/**
	 * Only static helpers, so no instances.
	 */
	private FileUtil(){}
	
	/**
	 * 写入文件
	 * 
	 * @param filePath 文件路径
	 * @param buffer 字节数组
	 */
	public static final void write(String filePath, byte[] buffer) {	
		if(null == filePath){
			throw new SYNONORException("文件路径[filePath]为空");
		}
		if(null == buffer){
			throw new SYNONORException("字节数组[data]为空");
		}
		
		BufferedOutputStream bos = null;
		try {
			File fout = new File(filePath);
			if (!fout.exists()) {
				fout.createNewFile();
			}
			// FileOutputStream without append replaces any existing content of the file.
			bos = new BufferedOutputStream(new FileOutputStream(fout));
			bos.write(buffer, 0, buffer.length);
			bos.flush();
		} catch (IOException e) {
			throw new SYNONORException("IO异常", e);
		} finally {
			if (null != bos) {
				try {
					// A failed close is only printed, so the method still returns normally.
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取文件
	 * 
	 * @param filePath 文件路径
	 * @return 文件内容
	 */
	public static final byte[] read(String filePath) throws SYNONORException {
		if (null == filePath) {
			throw new SYNONORException("文件路径[filePath]为空");
		}
		final int BUF_SIZE = 10 * 1024;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(filePath));
			// Read until the end, whatever available() says at open (a pipe's may be 0).
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] tempData = new byte[BUF_SIZE];
			int nRead = 0;
			while ((nRead = bis.read(tempData, 0, BUF_SIZE)) != -1) {
				data.write(tempData, 0, nRead);
			}
			return data.toByteArray();
		} catch (Exception e) {
			throw new SYNONORException("读取文件流发生异常", e);
		} finally {
			if (null != bis) {
				try {
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 读取文件
	 * 
	 * @param fis 文件输入流
	 * @return 文件内容
	 */
	public static final byte[] read(InputStream fis) throws SYNONORException {
		if(null == fis) {
			throw new SYNONORException("文件输入流[inputStream]为空");
		}
		try {
			final int BUF_SIZE = 10 * 1024;
			
			BufferedInputStream bis = null;
			bis = new BufferedInputStream(fis);
			
			// Here too the stream is read until its end, not to available(). The caller's stream
			// is not closed by this method.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] tempData = new byte[BUF_SIZE];
			
			int nRead = 0;
			
			while ((nRead = bis.read(tempData, 0, BUF_SIZE)) != -1) {
				data.write(tempData, 0, nRead);
			}
			return data.toByteArray();
		} catch (Exception e) {
			throw new SYNONORException("读取文件流发生异常", e);
		} 
	}
}
