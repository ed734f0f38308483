/*
 * Encrypts or decrypts a file in place with DES/ECB/PKCS5Padding; both directions go through
 * doFile. The output is streamed in 8 KB chunks into a sibling file named path + ".tmp". Only
 * after the whole cipher run succeeds is the source deleted and the temp file renamed over it.
 */
package com.mivizo.android.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 本地电子书文件的DES加密与解密，结果写回原文件
 */
public class DESUtil {

	private static final String KEY = "zalvanor";

	public void encryptionFile(String path) throws Exception {
		doFile(path, Cipher.ENCRYPT_MODE);
	}

	public void decryptionFile(String path) throws Exception {
		doFile(path, Cipher.DECRYPT_MODE);
	}

	private void doFile(String path, int mode) throws Exception {
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		File source = new File(path);
		File temp = new File(path + ".tmp");
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				byte[] part = cipher.update(buffer, 0, n);
				if (part != null) {
					out.write(part);
				}
			}
			// doFinal emits the last padded block when encrypting, or checks and strips the
			// padding when decrypting; a wrong key or truncated input throws here.
			out.write(cipher.doFinal());
		} catch (Exception e) {
			// The source has not been touched yet, so dropping the partial temp file leaves the
			// file as it was.
			temp.delete();
			throw e;
		} finally {
			in.close();
			out.close();
		}
		if (!source.delete() || !temp.renameTo(source)) {
			throw new Exception("文件替换失败 " + path);
		}
	}
}
