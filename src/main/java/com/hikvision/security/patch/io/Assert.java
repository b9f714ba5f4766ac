/*
 * Checks that a path names an existing regular file; a null, a directory or a missing path raises
 * IllegalArgumentException.
 */
package com.hikvision.security.patch.io;

import java.io.File;

public class Assert {

	public static void fileExist(File file) {
		if (file == null || !file.isFile()) {
			throw new IllegalArgumentException("The file " + (file == null ? null : file.getAbsolutePath()) + " does not exist!");
		}
	}
}
