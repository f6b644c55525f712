/*
 * Extracts every entry of a zip archive into a target directory and rejects any entry whose
 * canonical path falls outside that directory. Any exception, including that rejection, ends the
 * loop and makes unzip return false. Files already written stay in place, and the archive is not
 * deleted. The archive is deleted only after a full extraction.
 */
package com.nornelin.math.four.android.custom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	public static boolean unzip(File file, File dir) {
		ZipFile zipFile = null;

		try {
			dir.mkdirs();

			zipFile = new ZipFile(file);

			// Canonical paths resolve ".." segments, so for dir "/data/x" an entry named
			// "../y.txt" becomes "/data/y.txt" and fails the check below.
			final String dirPath = dir.getCanonicalPath();

			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry zipEntry = entries.nextElement();
				final String filename = zipEntry.getName();
				final File content = new File(dir, filename);
				final String contentPath = content.getCanonicalPath();
				// The separator is appended so that a sibling path such as "/data/xy/a" does not
				// pass as a prefix match of "/data/x".
				if (!contentPath.equals(dirPath)
						&& !contentPath.startsWith(dirPath + File.separator)) {
					throw new IOException("Entry is outside of the target dir: " + filename);
				}
				final File container = content.getParentFile();
				// Parents are created for each entry, so a file still lands where it belongs when
				// the archive lists no directory entry for it.
				if (container != null && !container.exists()) {
					container.mkdirs();
				}

				if (!zipEntry.isDirectory()) {
					final InputStream in = new BufferedInputStream(
							zipFile.getInputStream(zipEntry));

					int len = 0;
					final byte[] buffer = new byte[2048];

					final FileOutputStream fw = new FileOutputStream(content);
					final BufferedOutputStream bw = new BufferedOutputStream(fw,
							buffer.length);

					try {
						while ((len = in.read(buffer, 0, buffer.length)) != -1) {
							bw.write(buffer, 0, len);
						}
						bw.flush();
					} finally {
						bw.close();
						in.close();
					}
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ee) {
				}
			}
		}

		// delete the archive once it has been extracted
		if (file.exists())
			file.delete();

		return true;
	}
}
