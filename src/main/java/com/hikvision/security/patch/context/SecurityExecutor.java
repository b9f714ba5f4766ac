/*
 * Applies the parsed tasks to the target web root in a fixed order: database updates, then
 * properties files, then XML files, then deletions. Each task passes through PropertyUtil.isEnable
 * with its own enable value, the listener flag and the root enable as the default; deletions are
 * gated by the root enable alone. For an xml task, PropertyUtil handles its keys first, and if
 * replace entries exist the file is loaded again from disk, changed by XPath and saved. The source
 * argument is used only in the log line.
 */
package com.hikvision.security.patch.context;

import com.hikvision.security.patch.io.IOUtils;
import com.hikvision.security.patch.io.XMLUtils;
import com.hikvision.security.patch.util.HexConvertUtil;
import com.hikvision.security.patch.util.PropertyUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 按securityConfig.xml执行补丁任务：先update-db，再properties、xml，最后delete。
 */
public class SecurityExecutor {
	private static final Logger log = LoggerFactory.getLogger(SecurityExecutor.class);

	public static void executeSecurity(SecurityContext context, File source, File target) {
		log.info("Patch {} -> {}", source, target);
		String def = context.getEnable();
		boolean inListener = context.isInListener();
		for (UpdateDB updateDB : context.getUpdateDBs()) {
			if (PropertyUtil.isEnable(updateDB.getEnable(), inListener, def)) {
				new DbTaskExecutor(updateDB, target).run();
			}
		}
		for (SecurityProperty property : context.getProperties()) {
			if (PropertyUtil.isEnable(property.getEnable(), inListener, def)) {
				PropertyUtil.replaceSecurityProperties(property, target);
			}
		}
		for (SecurityProperty xml : context.getXmls()) {
			if (PropertyUtil.isEnable(xml.getEnable(), inListener, def)) {
				try {
					PropertyUtil.replaceSecurityXml(xml, target);
					// replaceXPath loads the file afresh after replaceSecurityXml, so it works on
					// whatever that call left on disk.
					if (!xml.getReplaces().isEmpty()) {
						replaceXPath(new File(target, xml.getFilePath()), xml);
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				} catch (SAXException e) {
					throw new IllegalStateException("Invalid XML file:" + xml.getFilePath(), e);
				}
			}
		}
		// def is passed as both the task value and the default, so only the root enable decides
		// whether any deletions run.
		if (PropertyUtil.isEnable(def, inListener, def)) {
			for (DeleteFile deleteFile : context.getDeleteFiles()) {
				File file = new File(target, deleteFile.getFilePath());
				if (file.exists()) {
					// Paths are relative to target. For a plain file listFiles returns null, so
					// deleteTree just removes the file itself.
					IOUtils.deleteTree(file, true);
					log.info("Deleted {}", file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * 对每个path选中的节点：没有while或while等于当前值时，值改为replace（ENCRYPT时为加密后的值，已加密的不变），
	 * 并在节点下追加addContent中尚未存在的节点。
	 */
	private static void replaceXPath(File file, SecurityProperty xml) throws SAXException, IOException {
		Document doc = XMLUtils.loadDocument(file, true);
		if (doc == null) {
			// A missing file is only logged; nothing is created or saved.
			log.warn("The xml file {} is not exist!", file.getAbsolutePath());
			return;
		}
		for (ReplaceXPath replace : xml.getReplaces()) {
			NodeList nodes;
			try {
				nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(replace.getPath(), doc,
						XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				throw new IllegalArgumentException("Invalid xpath: " + replace.getPath(), e);
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String value = node.getTextContent();
				// A null while matches every node. Otherwise getTextContent must equal it exactly;
				// for an element that is the joined text of all descendants, e.g. while="false"
				// skips a node whose text is "true".
				if (replace.getWhileIs() != null && !replace.getWhileIs().equals(value)) {
					continue;
				}
				if (ReplaceXPath.ENCRYPT.equals(replace.getReplace())) {
					// Already-encrypted values are left as they are, so running the patch again
					// does not encrypt twice.
					if (!PropertyUtil.isEncrypted(value)) {
						node.setTextContent(HexConvertUtil.getInstance().encryptValue(value));
					}
				} else if (replace.getReplace() != null) {
					node.setTextContent(replace.getReplace());
				}
				if (replace.getAddContent() != null) {
					append(doc, node, replace.getAddContent().getDocumentElement().getChildNodes());
				}
			}
		}
		// The file is rewritten even when no node matched.
		XMLUtils.saveDocument(doc, file);
	}

	private static void append(Document doc, Node parent, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			// The node is imported as a deep copy first because isEqualNode compares it with the
			// target's children. Only direct children are checked, so a rerun adds nothing a first
			// run already appended.
			Node node = doc.importNode(nodes.item(i), true);
			boolean exists = false;
			for (Node child = parent.getFirstChild(); child != null && !exists; child = child.getNextSibling()) {
				exists = child.isEqualNode(node);
			}
			if (!exists) {
				parent.appendChild(node);
			}
		}
	}
}
