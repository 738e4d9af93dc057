/*
 * Small static helpers used by the download and cache code. Log calls print only while
 * DebugFlags.DEBUG is on. The file helpers make folders for a path, delete trees, copy streams and
 * files, and read a file's first bytes. readInt decodes big-endian integers, and fetchFile maps a
 * page's "#name" to the file server.
 */
package util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.webbridge.DebugFlags;
import qisi.cache.CacheFileServer;

// 文件、字节与日志的小工具
public final class BinaryIo {

	public static void logDebug(String tag, String text) {
		if (DebugFlags.DEBUG)
			Log.d(tag, text);
	}

	public static void logInfo(String tag, String text) {
		if (DebugFlags.DEBUG)
			Log.i(tag, text);
	}

	public static void logWarn(String tag, String text) {
		if (DebugFlags.DEBUG)
			Log.w(tag, text);
	}

	public static void logError(String tag, String text) {
		if (DebugFlags.DEBUG)
			Log.e(tag, text);
	}

	// creates the folders up to the path's last '/'
	public static boolean ensureDir(String path) {
		// For "a/b/c.txt" this makes the folders "a/b/"; the part after the last '/' is never
		// created.
		File dir = new File(path.substring(0, path.lastIndexOf('/') + 1));
		// True when the folder already existed or was just made.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean ensureParentDir(String path) {
		return ensureDir(path);
	}

	public static boolean delete(File file) {
		return file.delete();
	}

	/**
	 * Depth first, because File.delete only removes empty folders. For a plain file listFiles
	 * returns null, so the file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDir(child);
		}
		return dir.delete();
	}

	/**
	 * Any IOException, including a missing source, returns false, and a partly written dst stays.
	 */
	public static boolean copyFile(String src, String dst) {
		try {
			try (InputStream in = new FileInputStream(src);
					OutputStream out = new FileOutputStream(dst)) {
				copy(in, out);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int count;
		while ((count = in.read(buf)) != -1)
			out.write(buf, 0, count);
	}

	/**
	 * The array always has exactly length bytes. If the file is shorter or can't be read, the rest
	 * stays zero, so the caller can't tell a short read.
	 */
	public static byte[] readFile(File file, int length) {
		byte[] data = new byte[length];
		try {
			FileInputStream in = new FileInputStream(file);
			int n = 0;
			while (n < length) {
				int count = in.read(data, n, length - n);
				if (count < 0)
					break;
				n += count;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	// big-endian, as RandomAccessFile.readInt
	public static int readInt(byte[] data, int offset) {
		// Bytes 00 00 11 15 give 0x1115. The & 0xff keeps bytes above 0x7f from extending their
		// sign into the higher bits.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	// path is the page's "#name": the file server's name is what follows the '#'
	public static boolean fetchFile(String path, String localPath) {
		// "#snd/a.mp3" becomes FILE_URL + "snd/a.mp3". Each call makes a new CacheFileServer.
		return new CacheFileServer().downloadFile(
				CacheFileServer.FILE_URL + path.substring(1), localPath, null);
	}
}
