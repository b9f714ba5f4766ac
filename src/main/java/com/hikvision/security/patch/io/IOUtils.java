/*
 * File helpers for creating temp directories, choosing non-clashing names, reading file
 * extensions, opening readers and deleting directory trees recursively.
 */
package com.hikvision.security.patch.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;

public class IOUtils {

	/**
	 * 在java.io.tmpdir下创建一个新的临时文件夹。
	 */
	public static File createTempDirectory(String prefix) {
		try {
			return Files.createTempDirectory(prefix).toFile();
		} catch (IOException e) {
			throw new IllegalStateException("Can not create a temp directory.", e);
		}
	}

	/**
	 * x.zip存在时依次尝试x(1).zip、x(2).zip…，返回第一个不存在的文件。
	 */
	public static File escapeExistFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name whole, so .env gives .env(1) while x.zip gives
		// x(1).zip.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File result = file;
		// Probes until a free name is found, with no upper bound.
		for (int i = 1; result.exists(); i++) {
			result = new File(file.getParentFile(), base + "(" + i + ")" + ext);
		}
		return result;
	}

	/**
	 * "a/b.properties"的扩展名为"properties"，没有扩展名时为空串。
	 */
	public static String getExtName(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: a/b.tar.gz gives gz, and .env gives env.
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static Reader getReader(File file, String charset) throws IOException {
		// A null charset means UTF-8; closing the Reader also closes the stream.
		return new InputStreamReader(new FileInputStream(file), charset == null ? "UTF-8" : charset);
	}

	/**
	 * 删除文件夹下的全部内容；deleteSelf为true时连同文件夹本身一起删除。
	 */
	public static void deleteTree(File dir, boolean deleteSelf) {
		// listFiles returns null for a plain file or an unreadable directory, so such a path is
		// only deleted itself. Results of each delete are ignored.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteTree(file, true);
			}
		}
		if (deleteSelf) {
			dir.delete();
		}
	}
}
