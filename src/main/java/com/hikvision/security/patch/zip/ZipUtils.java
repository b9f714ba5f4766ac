/*
 * Packs files and folder trees into a zip archive and extracts an archive into a folder; both
 * stream data through the shared 8 KB copy loop. zip walks folders recursively through add and
 * writes a directory entry before each folder's contents. unzip recreates the entries under
 * destDir and creates parent folders as needed.
 */
package com.hikvision.security.patch.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * 把文件和文件夹（含其下全部内容）压缩到target，条目路径相对于它们所在的文件夹。
	 *
	 * @return target
	 */
	public static File zip(File target, File[] entries) throws IOException {
		// Entry names are written as UTF-8, the same charset unzip uses when none is given.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target), StandardCharsets.UTF_8);
		try {
			for (File entry : entries) {
				// Each top-level entry is named after its own file name, so its parent path is not
				// stored, e.g. folder/a.xml becomes a.xml and folder sub becomes sub/ plus
				// sub/....
				add(out, entry, entry.getName());
			}
		} finally {
			// Closing writes the archive's central directory; the stream is closed even when
			// adding an entry fails.
			out.close();
		}
		return target;
	}

	private static void add(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			// A trailing slash marks a directory entry, and writing it keeps empty folders in the
			// archive.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			// listFiles returns null when the folder cannot be listed; such a folder is stored as
			// empty.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(out, child, name + "/" + child.getName());
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}

	/**
	 * 解压到destDir。
	 *
	 * @param charset 条目名的字符集，为null时为UTF-8
	 */
	public static void unzip(File zip, String destDir, String charset) {
		try {
			ZipFile zipFile = new ZipFile(zip, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
			try {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(destDir, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Parent folders are created for each file because an archive need not list a
					// directory entry before the files inside it.
					file.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						copy(in, out);
					} finally {
						out.close();
						in.close();
					}
				}
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {
			// I/O failures become unchecked, so callers need no throws clause.
			throw new IllegalStateException("Can not unzip " + zip.getAbsolutePath(), e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// With a non-empty buffer, read blocks until at least one byte arrives or returns -1 at
		// end of stream, so the loop ends only at end of stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
