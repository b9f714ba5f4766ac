/*
 * Loads a patch configuration XML into in-memory task lists and keeps the source and target
 * directories the executor works against. The constructor only stores the config file, so init
 * must run before the task lists, source or target hold anything. init reads the root enable
 * attribute, then walks the root's element children in document order. Each update-db becomes an
 * UpdateDB with one UpdateTable per column child. Each properties or xml becomes a
 * SecurityProperty with its keys and replace entries, and each delete becomes a DeleteFile; other
 * tag names are ignored. The inListener and tempFile flags are set from outside and only carried
 * here.
 */
package com.hikvision.security.patch.context;

import com.hikvision.security.patch.io.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * securityConfig.xml的内容：补丁来源、目标Web根目录和各项任务。
 */
public class SecurityContext {
	private File configFile;
	private File source;
	private File target;
	/**
	 * Set by the caller; SecurityExecutor passes it to PropertyUtil.isEnable for every task.
	 */
	private boolean inListener;
	private boolean tempFile;
	/** 根元素的enable，任务没有写enable时使用 */
	private String enable;
	/**
	 * These lists are appended to and never cleared, so a second init call adds every task again
	 * after the first set.
	 */
	private List<UpdateDB> updateDBs = new ArrayList<UpdateDB>();
	private List<SecurityProperty> properties = new ArrayList<SecurityProperty>();
	private List<SecurityProperty> xmls = new ArrayList<SecurityProperty>();
	private List<DeleteFile> deleteFiles = new ArrayList<DeleteFile>();

	public SecurityContext(File configFile) {
		this.configFile = configFile;
	}

	/**
	 * 读取配置文件中的&lt;update-db&gt;、&lt;properties&gt;、&lt;xml&gt;和&lt;delete&gt;任务。
	 */
	public void init(File source, File targetWebRoot) {
		this.source = source;
		this.target = targetWebRoot;
		Document doc;
		try {
			// With the one-argument overload a missing file throws FileNotFoundException, which
			// the IOException branch below wraps.
			doc = XMLUtils.loadDocument(configFile);
		} catch (SAXException e) {
			throw new IllegalStateException("Invalid XML file:" + configFile.getAbsolutePath(), e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Element root = doc.getDocumentElement();
		enable = attr(root, "enable");
		// Only element children are visited, so text, comments and whitespace between tasks are
		// skipped. An unrecognised tag falls through every branch and is dropped silently.
		for (Element task : children(root, null)) {
			String name = task.getTagName();
			if ("update-db".equals(name)) {
				UpdateDB updateDB = new UpdateDB(task);
				for (Element column : children(task, "column")) {
					updateDB.getUpdateTables().add(new UpdateTable(column));
				}
				updateDBs.add(updateDB);
			} else if ("properties".equals(name) || "xml".equals(name)) {
				SecurityProperty property = new SecurityProperty(attr(task, "file"), attr(task, "enable"));
				for (Element key : children(task, "key")) {
					// Key text is trimmed, and encryptKeys is a LinkedHashSet, so a key listed
					// twice is kept once at its first position.
					property.getEncryptKeys().add(key.getTextContent().trim());
				}
				for (Element replace : children(task, "replace")) {
					ReplaceXPath replaceXPath = new ReplaceXPath(attr(replace, "path"), attr(replace, "while"),
							attr(replace, "replace"));
					// Content is attached only when the replace element has at least one element
					// child, so whitespace-only or text-only content leaves addContent unset.
					if (!children(replace, null).isEmpty()) {
						replaceXPath.setAddContent(replace.getChildNodes());
					}
					property.getReplaces().add(replaceXPath);
				}
				("xml".equals(name) ? xmls : properties).add(property);
			} else if ("delete".equals(name)) {
				deleteFiles.add(new DeleteFile(attr(task, "file")));
			}
		}
	}

	/**
	 * 属性值，没有该属性时为null。
	 */
	static String attr(Element element, String name) {
		// DOM getAttribute returns an empty string for an absent attribute, so hasAttribute is
		// what tells absent (null) apart from enable="" (empty string).
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * 子元素，tagName为null时为全部子元素。
	 */
	private static List<Element> children(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// getNodeName is compared as written; with the non-namespace-aware parser in XMLUtils
			// it includes any prefix, so p:key does not match "key".
			if (node instanceof Element && (tagName == null || tagName.equals(node.getNodeName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	public File getSource() {
		return source;
	}

	public File getTarget() {
		return target;
	}

	public boolean isInListener() {
		return inListener;
	}

	public void setInListener(boolean inListener) {
		this.inListener = inListener;
	}

	public boolean isTempFile() {
		return tempFile;
	}

	public void setTempFile(boolean tempFile) {
		this.tempFile = tempFile;
	}

	public String getEnable() {
		return enable;
	}

	public List<UpdateDB> getUpdateDBs() {
		return updateDBs;
	}

	public List<SecurityProperty> getProperties() {
		return properties;
	}

	public List<SecurityProperty> getXmls() {
		return xmls;
	}

	public List<DeleteFile> getDeleteFiles() {
		return deleteFiles;
	}
}
