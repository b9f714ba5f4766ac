/*
 * DOM load, save and XPath helpers sharing one parser setup. Each call builds its own
 * DocumentBuilder with namespace awareness and validation off and external DTD loading disabled.
 * loadDocument can return null for a missing file, and saveDocument overwrites the file in UTF-8,
 * carrying the DOCTYPE's public and system ids. evalXpath returns the string value of an
 * expression.
 */
package com.hikvision.security.patch.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.SAXException;

/**
 * XML读写：不识别命名空间（XPath无需前缀即可匹配带默认命名空间的Spring文件），不加载外部DTD。
 */
public class XMLUtils {

	/**
	 * A fresh builder per call means no builder is shared between callers.
	 */
	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			// This is a parser-specific feature; if the parser rejects it, newDocumentBuilder is
			// never reached and the ParserConfigurationException becomes IllegalStateException.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	public static Document loadDocument(File file) throws SAXException, IOException {
		return loadDocument(file, false);
	}

	/**
	 * @param nullIfMissing 为true时文件不存在返回null，否则抛出FileNotFoundException
	 */
	public static Document loadDocument(File file, boolean nullIfMissing) throws SAXException, IOException {
		// isFile is false for directories as well, so a directory is treated like a missing file.
		if (!file.isFile()) {
			if (nullIfMissing) {
				return null;
			}
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return newBuilder().parse(file);
	}

	/**
	 * 以UTF-8保存，保留DOCTYPE。
	 */
	public static void saveDocument(Document doc, File file) throws IOException {
		// Opening the stream truncates the file before the transform runs, so a failed transform
		// leaves it partly written.
		OutputStream out = new FileOutputStream(file);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Without these properties the transformer would write no DOCTYPE; each id is copied
			// only when present.
			DocumentType doctype = doc.getDoctype();
			if (doctype != null) {
				if (doctype.getPublicId() != null) {
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				}
				if (doctype.getSystemId() != null) {
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
				}
			}
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Can not save " + file.getAbsolutePath(), e);
		} finally {
			// Runs on success and failure, so the stream is closed either way.
			out.close();
		}
	}

	/**
	 * xpath为null时为null，同properties中读取不存在的key。
	 */
	public static String evalXpath(Document doc, String xpath) throws XPathExpressionException {
		if (xpath == null) {
			return null;
		}
		// Returns the XPath string value, which is an empty string when nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}
}
