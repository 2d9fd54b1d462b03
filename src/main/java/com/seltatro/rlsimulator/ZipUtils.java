/*
 * Extracts every entry of a zip file into a destination folder, creating that folder if needed. An
 * entry whose canonical path falls outside the folder stops extraction with an IOException. The
 * archive can optionally be deleted afterwards.
 */
package com.seltatro.rlsimulator;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	
	private static final String LOG_TAG = "ZipUtils";
	
	public static void unzip(String zipPath, String destPath, boolean deleteFlag) throws IOException {
		File zipFile = new File(zipPath);
		extractEntries(zipFile, destPath);
		// Reached only when extraction completed, because any exception skips the delete.
		if (deleteFlag) {
			if (zipFile.exists()) {
				zipFile.delete();
			}
		}
		Log.v(LOG_TAG, "unzip finished");
	}

	private static void extractEntries(File zipFile, String destPath)
			throws IOException {
		File dest = new File(destPath);
		if (!dest.exists()) {
			dest.mkdirs();
		}
		// The trailing separator keeps a sibling such as "dest2" from passing the prefix check for
		// "dest".
		String destDir = dest.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String entryName = entry.getName();
			InputStream in = zip.getInputStream(entry);
			String outputPath = destPath + File.separator + entryName;
			// The regex replaces every '*' in the path with '/'.
			outputPath = outputPath.replaceAll("\\*", "/");
			if (!new File(outputPath).getCanonicalPath().startsWith(destDir)) {
				in.close();
				zip.close();
				throw new IOException("zip entry outside target directory: " + entryName);
			}
			// 判断路径是否存在,不存在则创建文件路径
			File parentDir = new File(outputPath.substring(0, outputPath.lastIndexOf('/')));
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			if (entry.isDirectory()) {
				in.close();
				continue;
			}
			Log.v(LOG_TAG, "outputPath : " + outputPath);
			OutputStream out = new FileOutputStream(outputPath);
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at the end of the entry.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		}
		zip.close();
	}
}
