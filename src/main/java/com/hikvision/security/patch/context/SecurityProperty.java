/*
 * Holds one properties or xml task: the file path relative to the web root, its enable value, the
 * keys to encrypt and the XPath replacements. SecurityContext.init fills the collections and
 * SecurityExecutor reads them.
 */
package com.hikvision.security.patch.context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 一个&lt;properties&gt;或&lt;xml&gt;任务：相对Web根目录的文件、需要加密的key（properties的key或xml的XPath），
 * 以及xml的&lt;replace&gt;替换。
 */
public class SecurityProperty {
	private String filePath;
	private String enable;
	/**
	 * Insertion-ordered set: keys are processed in config order, and duplicates collapse.
	 */
	private Set<String> encryptKeys = new LinkedHashSet<String>();
	private List<ReplaceXPath> replaces = new ArrayList<ReplaceXPath>();

	public SecurityProperty(String filePath, String enable) {
		this.filePath = filePath;
		this.enable = enable;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getEnable() {
		return enable;
	}

	public Set<String> getEncryptKeys() {
		return encryptKeys;
	}

	public List<ReplaceXPath> getReplaces() {
		return replaces;
	}
}
