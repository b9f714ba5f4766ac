/*
 * Tests the processor for known layouts and the decrypting configurer. One test builds a
 * db-beans.xml layout under WEB-INF/classes and runs ProcessWithoutConfigFile twice in a separate
 * class loader whose class path starts with that folder. The other encrypts a properties file,
 * rewrites a Spring XML file to use CustomPropertyPlaceholderConfigurer, and lets Spring resolve
 * the placeholder.
 */
package com.hikvision.security.patch.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.hikvision.security.patch.util.HexConvertUtil;
import com.hikvision.security.patch.util.PropertyUtil;
import com.hikvision.security.patch.util.XmlUtil;
import com.hikvision.security.patch.web.CustomPropertyPlaceholderConfigurer;

import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

class ProcessWithoutConfigFileTest {

	/**
	 * Opening beans tag with a schema location so that XmlBeanDefinitionReader can validate the
	 * file; each test closes it with </beans>.
	 */
	private static final String BEANS = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
			+ " http://www.springframework.org/schema/beans/spring-beans.xsd\">";

	private static final String URL = "jdbc:mysql://db:3306/cms";

	/** The 8700 v1.0 layout in WEB-INF/classes, run twice on the class path Main gets from the command line. */
	@Test
	void patchesLayoutFoundOnClassPathOnce(@TempDir Path root) throws Exception {
		Path classes = root.resolve("WEB-INF/classes");
		// Both the comment ("old8700") and the password ("pw8700") contain "8700", so the later
		// assertFalse on "8700" shows that the comment was removed and the password replaced.
		Path xml = write(classes.resolve("resources/spring/db-beans.xml"), BEANS + "<!-- password=old8700 -->"
				+ "<bean id=\"ds\" class=\"java.lang.Object\"><property name=\"url\" value=\"" + URL + "\"/>"
				+ "<property name=\"password\" value=\"pw8700\"/></bean></beans>");
		Path backup = write(classes.resolve("db/backupDB.bat"), "x");
		Path props = classes.resolve(PropertyUtil.FILE_NAME_8700_5250);

		// The bytes are read between the two runs, so any change made by the repeat run fails the
		// comparison below.
		runOnWebClassPath(classes);
		byte[] xmlBytes = Files.readAllBytes(xml);
		runOnWebClassPath(classes);

		assertArrayEquals(xmlBytes, Files.readAllBytes(xml));
		Properties p = new Properties();
		// Hex ciphertext is ASCII, so reading as UTF-8 does not change the values.
		try (Reader reader = Files.newBufferedReader(props, UTF_8)) {
			p.load(reader);
		}
		assertEquals(URL, HexConvertUtil.getInstance().decryptValue(p.getProperty(PropertyUtil.KEY_URL)));
		assertEquals("pw8700", HexConvertUtil.getInstance().decryptValue(p.getProperty(PropertyUtil.KEY_PASSWD)));
		String text = new String(xmlBytes, UTF_8);
		// The password attribute must now hold the placeholder, and the file must name the
		// configurer class.
		assertTrue(text.contains("value=\"${" + PropertyUtil.KEY_PASSWD + "}\""), text);
		assertTrue(text.contains(XmlUtil.CUSTOM_CONFIGURER), text);
		assertFalse(text.contains("8700"), text);
		assertFalse(Files.exists(backup));
	}

	/** Spring reads the patched XML with the configurer it names and gets the plain value back. */
	@Test
	void configurerDecryptsPatchedValue(@TempDir Path dir) throws Exception {
		Path props = write(dir.resolve("jdbc.properties"), "jdbc.password=s3cret\n");
		// The location is a file: URI so Spring loads the properties from the temporary folder,
		// not from the class path.
		Path xml = write(dir.resolve("beans.xml"), BEANS + "<bean class=\"" + XmlUtil.SPRING_CONFIGURER + "\">"
				+ "<property name=\"location\" value=\"" + props.toUri() + "\"/></bean>"
				+ "<bean id=\"ds\" class=\"java.lang.Object\"><property name=\"password\" value=\"${jdbc.password}\"/></bean></beans>");
		PropertyUtil.replaceProperties(props.toString());
		// After this call the bean's class is CUSTOM_CONFIGURER, which the getBeansOfType lookup
		// below relies on.
		new XmlUtil().replaceSpringPropertyPlaceholderConfigurer(xml.toString());
		assertFalse(new String(Files.readAllBytes(props), UTF_8).contains("s3cret"));

		// A plain bean factory with no application context, so the configurer has to be applied by
		// hand.
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new FileSystemResource(xml.toFile()));
		// getBeansOfType creates the configurer, and postProcessBeanFactory resolves
		// ${jdbc.password} in the other definitions, calling convertPropertyValue for each loaded
		// value.
		for (CustomPropertyPlaceholderConfigurer c : factory.getBeansOfType(CustomPropertyPlaceholderConfigurer.class).values()) {
			c.postProcessBeanFactory(factory);
		}
		Object value = factory.getBeanDefinition("ds").getPropertyValues().get("password");
		// The resolved value is held as a TypedStringValue; getting the plain text back shows that
		// decryption happened.
		assertEquals("s3cret", ((TypedStringValue) value).getValue());
	}

	/**
	 * Like "java -cp WEB-INF/classes:do-patch.jar": the classes folder first, then the tool and its
	 * libraries, and no servlet API.
	 */
	private static void runOnWebClassPath(Path classes) throws Exception {
		URL[] path = {classes.toUri().toURL(), location(ProcessWithoutConfigFile.class), location(LogFactory.class),
				location(LoggerFactory.class)};
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// The parent is the parent of the system loader, so classes on the test class path, such
		// as the servlet API, are hidden and ProcessWithoutConfigFile is loaded again from the
		// listed locations.
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent())) {
			// getClassPath reads the context loader, so the classes folder becomes the class-path
			// root the tool sees.
			thread.setContextClassLoader(loader);
			Class<?> type = loader.loadClass(ProcessWithoutConfigFile.class.getName());
			// Reflection is needed because the class from the new loader is a different type from
			// the one this test was compiled against.
			type.getMethod("run").invoke(type.getDeclaredConstructor().newInstance());
		} finally {
			// Restored even on failure so later tests run with the original loader.
			thread.setContextClassLoader(old);
		}
	}

	private static URL location(Class<?> type) {
		// Returns the jar or folder that holds the class, which puts the tool and its logging
		// libraries on the new path.
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	private static Path write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.write(file, text.getBytes(UTF_8));
	}
}
