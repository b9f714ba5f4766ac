/*
 * Holds one file path string, fixed at construction with no setter.
 */
package com.hikvision.security.patch.context;

public class DeleteFile {
	private String filePath;

	public DeleteFile(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
	
}
