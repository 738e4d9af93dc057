/*
 * Unpacks a zip file or stream into a folder, making directories as needed and writing each
 * entry's bytes. extract reports the result as a boolean, while unzip throws.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 解压 zip：条目按其目录放在 dir 之下
public final class ZipExtractor {

	public static boolean extract(String zipPath, String dir) {
		try {
			InputStream in = new FileInputStream(zipPath);
			try {
				unzip(in, dir);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void unzip(InputStream in, String dir) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		File base = new File(dir);
		// The trailing separator keeps a sibling such as "dir2" from passing the prefix check for
		// "dir".
		String basePath = base.getCanonicalPath() + File.separator;
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			File target = new File(base, entry.getName());
			// An entry name such as "../x" resolves outside base and aborts the rest of the
			// extraction. Entries already written stay on disk.
			if (!target.getCanonicalPath().startsWith(basePath))
				throw new IOException("entry outside the folder: " + entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
				continue;
			}
			// Parent folders are made even when the zip has no entry for the folder itself.
			target.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(target)) {
				// copy stops at the end of the current entry, because ZipInputStream returns -1
				// there.
				BinaryIo.copy(zin, out);
			}
		}
	}
}
