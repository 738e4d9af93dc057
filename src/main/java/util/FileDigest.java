/*
 * Computes a file's MD5 by reading it to the end through a DigestInputStream. The 16 digest bytes
 * become a 32-character hex string.
 */
package util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// 文件的 MD5 摘要
public final class FileDigest {

	// the file's MD5 as lower-case hex; "" when it can't be read
	public static String hashOf(String path) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new DigestInputStream(new FileInputStream(path), md5);
			byte[] buf = new byte[4096];
			// The loop only drains the stream; each read feeds the digest.
			while (in.read(buf) != -1) {
			}
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : md5.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
