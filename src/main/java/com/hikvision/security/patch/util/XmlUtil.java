/*
 * Rewrites Spring bean XML files in place so that connection values come from property files
 * through CUSTOM_CONFIGURER, which decrypts them when Spring loads them. Each public method loads
 * the DOM, edits it and saves it. The child and find helpers reuse an element that already exists
 * before they create one, and addConfigurer checks for an existing configurer, so a repeat run
 * does not add duplicates. addCustomPropertyPlaceholderConfigurer also hands literal values to
 * PropertyUtil before it replaces them with ${key} placeholders.
 */
package com.hikvision.security.patch.util;

import com.hikvision.security.patch.io.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 改写已知产品的Spring配置文件，使其通过CUSTOM_CONFIGURER读取加密后的连接信息。
 * 每个方法都是读入、修改、保存，重复执行不会再改动文件。
 */
public class XmlUtil {
	private static final Logger log = LoggerFactory.getLogger(XmlUtil.class);

	/**
	 * Matched by exact class name, unlike the SessionFactoryBean suffix match used for session
	 * factories.
	 */
	public static final String SPRING_CONFIGURER = "org.springframework.beans.factory.config.PropertyPlaceholderConfigurer";

	public static final String CUSTOM_CONFIGURER = "com.hikvision.security.patch.web.CustomPropertyPlaceholderConfigurer";

	private static final String[] HIBERNATE_KEYS = {"hibernate.connection.url", "hibernate.connection.username",
			"hibernate.connection.password"};

	/**
	 * ivms8200 v1.0：连接信息在hibernate.properties中，SessionFactory的hibernateProperties引用这些key。
	 */
	public void addCustomConfigurationForSessionFactory(String path) {
		Document doc = load(path);
		// getElementsByTagName compares qualified names, so only unprefixed "bean" elements are
		// visited.
		for (Element bean : elements(doc, "bean")) {
			// The suffix match accepts any class whose name ends in SessionFactoryBean, whatever
			// its package.
			if (!bean.getAttribute("class").endsWith("SessionFactoryBean")) {
				continue;
			}
			// child creates the hibernateProperties property and its props element when they are
			// missing, so a bean without them still gets the three placeholders.
			Element props = child(child(bean, "property", "hibernateProperties"), "props", null);
			for (String key : HIBERNATE_KEYS) {
				// An existing prop with the same key is overwritten, not duplicated, so a second
				// run writes the same text.
				child(props, "prop", key).setTextContent("${" + key + "}");
			}
		}
		// Called after the loop so a configurer is added even when no session factory bean
		// matched; addConfigurer adds nothing if a configurer with this location already exists.
		addConfigurer(doc, "classpath:hibernate.properties");
		save(doc, path);
	}

	/**
	 * ivms8200 v2.0、ivms8600 v3.2：把PropertyPlaceholderConfigurer换成CUSTOM_CONFIGURER。
	 */
	public void replaceSpringPropertyPlaceholderConfigurer(String path) {
		Document doc = load(path);
		for (Element bean : elements(doc, "bean")) {
			// Exact match only: after the first run the class is CUSTOM_CONFIGURER, nothing
			// matches, and the saved content is unchanged.
			if (SPRING_CONFIGURER.equals(bean.getAttribute("class"))) {
				bean.setAttribute("class", CUSTOM_CONFIGURER);
			}
		}
		save(doc, path);
	}

	/**
	 * ivms8700 v1.0：db-beans.xml中直接写的url、用户名和密码保存到jdbc5250.properties（加密），原处改为${key}。
	 */
	public void addCustomPropertyPlaceholderConfigurer(String path) {
		Document doc = load(path);
		for (Element property : elements(doc, "property")) {
			String name = property.getAttribute("name");
			String value = property.getAttribute("value");
			String key = null;
			// Data source pools name these properties differently, so three names map to the URL
			// key and two to the user key; any other name leaves key null and the property
			// untouched.
			if ("url".equals(name) || "jdbcUrl".equals(name) || "driverUrl".equals(name)) {
				key = PropertyUtil.KEY_URL;
			} else if ("username".equals(name) || "user".equals(name)) {
				key = PropertyUtil.KEY_USER;
			} else if ("password".equals(name)) {
				key = PropertyUtil.KEY_PASSWD;
			}
			// hasAttribute is needed because getAttribute returns an empty string for a missing
			// value; a value that already starts with ${ is a placeholder from an earlier run and
			// is skipped. E.g. property password with value "pw" is saved and becomes
			// ${KEY_PASSWD}.
			if (key != null && property.hasAttribute("value") && !value.startsWith("${")) {
				// The properties file is placed at the class-path root taken from the context
				// loader, not next to the XML file.
				PropertyUtil.saveProperties(IOUtils.getClassPath() + PropertyUtil.FILE_NAME_8700_5250, key, value);
				property.setAttribute("value", "${" + key + "}");
			}
		}
		// Registered even when no property matched; the location must name the same file that
		// saveProperties wrote above.
		addConfigurer(doc, "classpath:" + PropertyUtil.FILE_NAME_8700_5250);
		save(doc, path);
	}

	/**
	 * 删除含有密码或JDBC URL的注释（注释掉的旧数据源）。
	 */
	public void cleanUnuseSensitiveInfo(String path) {
		Document doc = load(path);
		// Comments are collected first and removed afterwards, because removing a node during the
		// sibling walk would end the walk at that node.
		List<Node> comments = new ArrayList<Node>();
		collectSensitiveComments(doc, comments);
		for (Node comment : comments) {
			comment.getParentNode().removeChild(comment);
		}
		save(doc, path);
	}

	/**
	 * ivms6 vmcc：location含fileName的&lt;context:property-placeholder&gt;换成同一location的CUSTOM_CONFIGURER。
	 */
	public void replaceSpringContextPropertyPlaceholder(String path, String fileName) {
		Document doc = load(path);
		// Only elements written with the literal "context:" prefix are found.
		for (Element placeholder : elements(doc, "context:property-placeholder")) {
			String location = placeholder.getAttribute("location");
			// Substring match, so fileName "jdbc.properties" also matches
			// "classpath:conf/jdbc.properties"; the new bean keeps the full location string.
			if (location.contains(fileName)) {
				placeholder.getParentNode().replaceChild(newConfigurer(doc, location), placeholder);
			}
		}
		save(doc, path);
	}

	private static void collectSensitiveComments(Node node, List<Node> result) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Comment) {
				String text = child.getNodeValue().toLowerCase();
				if (text.contains("password") || text.contains("jdbc:")) {
					result.add(child);
				}
			} else {
				collectSensitiveComments(child, result);
			}
		}
	}

	/**
	 * 没有同一location的CUSTOM_CONFIGURER时，在根元素下添加一个。
	 */
	private static void addConfigurer(Document doc, String location) {
		// Only a bean whose class is CUSTOM_CONFIGURER and whose location property has the same
		// value counts, e.g. "classpath:hibernate.properties"; a configurer with another location
		// does not prevent adding a new one.
		for (Element bean : elements(doc, "bean")) {
			Element property = find(bean, "property", "location");
			if (CUSTOM_CONFIGURER.equals(bean.getAttribute("class")) && property != null
					&& location.equals(property.getAttribute("value"))) {
				return;
			}
		}
		// Appended as the root's last child, after all existing beans.
		doc.getDocumentElement().appendChild(newConfigurer(doc, location));
	}

	private static Element newConfigurer(Document doc, String location) {
		Element bean = doc.createElement("bean");
		bean.setAttribute("class", CUSTOM_CONFIGURER);
		// child keys the new property by name="location" because the tag is not "prop".
		child(bean, "property", "location").setAttribute("value", location);
		return bean;
	}

	/**
	 * parent下标签为tagName（且name或key属性为name）的子元素，没有时新建。
	 */
	private static Element child(Element parent, String tagName, String name) {
		Element element = find(parent, tagName, name);
		if (element == null) {
			element = parent.getOwnerDocument().createElement(tagName);
			if (name != null) {
				// Only prop elements are keyed by "key" and every other tag by "name", the same
				// rule find uses.
				element.setAttribute("prop".equals(tagName) ? "key" : "name", name);
			}
			parent.appendChild(element);
		}
		return element;
	}

	private static Element find(Element parent, String tagName, String name) {
		// With a null name the first child with that tag is returned, e.g. the first props element
		// under the property.
		String attr = "prop".equals(tagName) ? "key" : "name";
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tagName.equals(node.getNodeName())
					&& (name == null || name.equals(((Element) node).getAttribute(attr)))) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Copies the live NodeList into a list so callers can replace or append elements while they
	 * iterate.
	 */
	private static List<Element> elements(Document doc, String tagName) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = doc.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	private static Document load(String path) {
		try {
			return XMLUtils.loadDocument(new File(path));
		} catch (SAXException e) {
			// Parse errors keep the path in the message; I/O errors are wrapped as they are.
			throw new IllegalStateException("Invalid XML file:" + path, e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void save(Document doc, String path) {
		try {
			XMLUtils.saveDocument(doc, new File(path));
			// Logged only after the write succeeded.
			log.info("Saved {}", path);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
