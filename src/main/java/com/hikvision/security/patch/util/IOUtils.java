/*
 * Small file helpers: the class-path root folder as a decoded path with a trailing slash,
 * URL-decoding of paths, and closing a stream while ignoring failures.
 */
package com.hikvision.security.patch.util;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class IOUtils {

	/**
	 * 当前类路径根所在的文件夹，在Web应用中即为WEB-INF/classes/，以'/'结尾。
	 */
	public static String getClassPath() {
		// The context loader is used, so the result follows whatever loader the caller has set on
		// the current thread.
		URL root = Thread.currentThread().getContextClassLoader().getResource("");
		if (root == null) {
			throw new IllegalStateException("There is no class folder on the class path.");
		}
		String path = decodePath(root.getPath());
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * URL解码路径；'+'在路径中就是'+'，不解码为空格。
	 */
	public static String decodePath(String path) {
		try {
			// URL paths escape spaces as %20, e.g. "my%20apps" becomes "my apps"; '+' is escaped
			// first because URLDecoder would otherwise turn it into a space.
			return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void closeQuiet(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
