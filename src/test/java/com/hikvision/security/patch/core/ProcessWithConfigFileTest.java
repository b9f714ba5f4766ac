/*
 * Tests the config-file processor against a small web root in a temporary folder. webRoot writes a
 * properties file, a Spring XML file and a file to delete, and patchFolder writes the config whose
 * tasks target them. One test applies a zipped patch end to end and then again, one runs the
 * processor in listener mode, one uses an unreadable properties file, and one checks that a plain
 * patch folder is refused outside debug mode.
 */
package com.hikvision.security.patch.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.security.patch.context.ConfigContextLoader;
import com.hikvision.security.patch.context.SecurityContext;
import com.hikvision.security.patch.io.XMLUtils;
import com.hikvision.security.patch.util.HexConvertUtil;
import com.hikvision.security.patch.zip.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ProcessWithConfigFileTest {

	/**
	 * Four beans: dataSource holds a plain password, cfg uses the stock Spring configurer, other
	 * is the target of the embedded-only task, and mail holds a value that a replace rule
	 * encrypts.
	 */
	private static final String SPRING_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<beans xmlns=\"http://www.springframework.org/schema/beans\">\n"
			+ "  <bean id=\"dataSource\" class=\"X\"><property name=\"password\" value=\"dbpass\"/></bean>\n"
			+ "  <bean id=\"cfg\" class=\"org.springframework.beans.factory.config.PropertyPlaceholderConfigurer\"/>\n"
			+ "  <bean id=\"other\" class=\"other.Class\"/>\n"
			+ "  <bean id=\"mail\" class=\"M\"><property name=\"secret\" value=\"mailpass\"/></bean>\n"
			+ "</beans>\n";

	/**
	 * One properties task, two xml tasks on the same db.xml (enable all and enable embedded), and
	 * one delete task. The xml key is an XPath to a value to encrypt. The replace rules change an
	 * attribute only while it holds the given value, encrypt a value through $encrpty$, or append
	 * child XML to the target element.
	 */
	private static final String CONFIG = "<security-config>\n"
			+ "  <properties file=\"WEB-INF/classes/jdbc.properties\"><key>jdbc.password</key></properties>\n"
			+ "  <xml file=\"WEB-INF/classes/db.xml\" enable=\"all\">\n"
			+ "    <key>/beans/bean[@id='dataSource']/property[@name='password']/@value</key>\n"
			+ "    <replace path=\"/beans/bean/@class\" while=\"org.springframework.beans.factory.config.PropertyPlaceholderConfigurer\""
			+ " replace=\"com.example.OtherConfigurer\"/>\n"
			+ "    <replace path=\"/beans/bean[@id='mail']/property[@name='secret']/@value\" replace=\"$encrpty$\"/>\n"
			+ "    <replace path=\"/beans\"><bean id=\"added\" class=\"java.lang.Object\"/></replace>\n"
			+ "  </xml>\n"
			+ "  <xml file=\"WEB-INF/classes/db.xml\" enable=\"embedded\">\n"
			+ "    <replace path=\"/beans/bean[@id='other']/@class\" replace=\"Embedded\"/>\n"
			+ "  </xml>\n"
			+ "  <delete file=\"WEB-INF/classes/backupDB.bat\"/>\n"
			+ "</security-config>\n";

	@TempDir
	File dir;

	/**
	 * Builds a fresh web root inside the per-test temporary folder, so tests share no files.
	 */
	private File webRoot() throws IOException {
		File web = new File(dir, "web");
		write(new File(web, "WEB-INF/web.xml"), "<web-app/>");
		write(new File(web, "WEB-INF/classes/jdbc.properties"), "jdbc.password=secret\n");
		write(new File(web, "WEB-INF/classes/db.xml"), SPRING_XML);
		write(new File(web, "WEB-INF/classes/backupDB.bat"), "x");
		return web;
	}

	private File patchFolder() throws IOException {
		File patch = new File(dir, "patch");
		// The config file is the only file in the patch folder, so zipping its listFiles puts that
		// file at the archive root.
		write(new File(patch, ConfigContextLoader.CONFIG_FILE), CONFIG);
		return patch;
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reloads the file on each call so assertions see what is on disk, not an in-memory DOM.
	 */
	private static String eval(File xml, String xpath) throws Exception {
		Document doc = XMLUtils.loadDocument(xml);
		return XMLUtils.evalXpath(doc, xpath);
	}

	private static String decrypt(String value) {
		// The shape is checked first, so a plain value fails with its own text as the message
		// instead of a decryption error.
		assertTrue(HexConvertUtil.isEncrypted(value), value);
		return HexConvertUtil.getInstance().decryptValue(value);
	}

	@Test
	void zipPatchIsAppliedOnceAndItsTempFolderRemoved() throws Exception {
		File web = webRoot();
		File zip = ZipUtils.zip(new File(dir, "patch.zip"), patchFolder().listFiles());
		File xml = new File(web, "WEB-INF/classes/db.xml");

		// Loads the context from the zip, not from a folder; after the run the folder returned by
		// getSource must be gone.
		SecurityContext context = ConfigContextLoader.load(zip, web);
		new ProcessWithConfigFile(context).run();

		Properties props = new Properties();
		FileInputStream in = new FileInputStream(new File(web, "WEB-INF/classes/jdbc.properties"));
		props.load(in);
		in.close();
		// Properties.load reads ISO-8859-1, which is enough for hex ciphertext.
		assertEquals("secret", decrypt(props.getProperty("jdbc.password")));
		// Covers both the key XPath (dataSource) and the $encrpty$ replace (mail); each value must
		// decrypt to its original.
		assertEquals("dbpass", decrypt(eval(xml, "/beans/bean[@id='dataSource']/property/@value")));
		assertEquals("mailpass", decrypt(eval(xml, "/beans/bean[@id='mail']/property/@value")));
		// The while condition limits the class replacement: only cfg held the Spring class, so
		// dataSource keeps X.
		assertEquals("com.example.OtherConfigurer", eval(xml, "/beans/bean[@id='cfg']/@class"));
		assertEquals("X", eval(xml, "/beans/bean[@id='dataSource']/@class"));
		// Outside listener mode the embedded-only task must not run.
		assertEquals("other.Class", eval(xml, "/beans/bean[@id='other']/@class"), "an embedded task ran");
		// The child XML of the replace that has only a path is appended under /beans.
		assertEquals("java.lang.Object", eval(xml, "/beans/bean[@id='added']/@class"));
		assertFalse(new File(web, "WEB-INF/classes/backupDB.bat").exists());
		assertFalse(context.getSource().exists());

		// The second run loads the zip again into a new context; byte-identical output shows no
		// rule applies twice, e.g. encrypted values are not encrypted again.
		byte[] once = Files.readAllBytes(xml.toPath());
		new ProcessWithConfigFile(ConfigContextLoader.load(zip, web)).run();
		assertArrayEquals(once, Files.readAllBytes(xml.toPath()), "a second run changed the XML");
	}

	@Test
	void inListenerOnlyEmbeddedAndAllTasksRun() throws Exception {
		File web = webRoot();
		// Builds the context straight from the patch folder, so ConfigContextLoader.load and its
		// debug-mode check are not involved.
		SecurityContext context = new SecurityContext(new File(patchFolder(), ConfigContextLoader.CONFIG_FILE));
		context.init(new File(dir, "patch"), web);
		// In listener mode both the embedded and the all xml tasks must run, while the properties
		// task and the delete task must not and the patch folder must stay.
		context.setInListener(true);
		new ProcessWithConfigFile(context).run();

		File xml = new File(web, "WEB-INF/classes/db.xml");
		assertEquals("Embedded", eval(xml, "/beans/bean[@id='other']/@class"));
		assertTrue(HexConvertUtil.isEncrypted(eval(xml, "/beans/bean[@id='dataSource']/property/@value")));
		// The properties file is read as ISO-8859-1, the encoding Properties uses, and must still
		// hold the plain line.
		assertTrue(new String(Files.readAllBytes(new File(web, "WEB-INF/classes/jdbc.properties").toPath()),
				StandardCharsets.ISO_8859_1).contains("jdbc.password=secret"));
		assertTrue(new File(web, "WEB-INF/classes/backupDB.bat").exists());
		assertTrue(new File(dir, "patch").exists());
	}

	@Test
	void unreadablePropertiesFileIsLeftAsItWas() throws Exception {
		File web = webRoot();
		File props = new File(web, "WEB-INF/classes/jdbc.properties");
		write(props, "a=\\uZZZZ\njdbc.password=secret\n");
		byte[] before = Files.readAllBytes(props.toPath());
		SecurityContext context = new SecurityContext(new File(patchFolder(), ConfigContextLoader.CONFIG_FILE));
		context.init(new File(dir, "patch"), web);
		new ProcessWithConfigFile(context).run();
		assertArrayEquals(before, Files.readAllBytes(props.toPath()));
	}

	@Test
	void patchFolderIsRefusedOutsideDebugMode() throws Exception {
		File web = webRoot();
		File patch = patchFolder();
		// Clears the property so that a value left by another test or by the JVM arguments cannot
		// turn debug mode on.
		System.clearProperty("patch.debug");
		// A plain folder instead of a zip must make load throw when debug mode is off.
		assertThrows(IllegalStateException.class, () -> ConfigContextLoader.load(patch, web));
	}
}
