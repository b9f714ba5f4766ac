/*
 * Zips each directory argument into a sibling "<name>.zip", which first passes through
 * IOUtils.escapeExistFile. The first argument that is not a directory, or whose zipping fails,
 * prints an error and ends the whole run.
 */
package com.hikvision.security.patch;

import com.hikvision.security.patch.io.IOUtils;
import com.hikvision.security.patch.zip.ZipUtils;

import java.io.File;
import java.io.IOException;

public class DoZip {

	public static void main(String[] args) {
		for (String arg : args) {
			File sourceFile = new File(arg);
			if (sourceFile.isDirectory()) {
				// For e:\patch\v1, the target starts as e:\patch\v1.zip.
				File target = new File(sourceFile.getParentFile(),sourceFile.getName()+".zip");
				target=IOUtils.escapeExistFile(target);
				File result = null;
				try {
					result=ZipUtils.zip(target, sourceFile.listFiles());
				} catch (IOException e) {
					System.err.println("压缩:"+arg+"出错！");
					return;
				}
				System.out.println("压缩文件"+result);
			}else{
				System.err.println("get:"+arg+"出错！");
				return;
			}
		}
	}

}
