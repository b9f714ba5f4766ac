/*
 * Builds a throwaway web root whose securityConfig.xml lists an embedded properties task and a
 * standalone XML task, runs PatchListener startup against it, and checks that only the embedded
 * task's password was rewritten. The listener is reached while the thread's context class loader
 * points at WEB-INF/classes, and that loader is restored afterwards.
 */
package com.hikvision.security.patch.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.security.patch.util.HexConvertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchListenerTest {

	@TempDir
	Path webRoot;

	@Test
	void patchesEmbeddedTasksOnly() throws Exception {
		File classes = new File(webRoot.toFile(), "WEB-INF/classes");
		// The spring folder must exist before db.xml is written, since Files.write does not create
		// parent directories.
		new File(classes, "spring").mkdirs();
		write(new File(classes, "securityConfig.xml"), "<security-config>"
				+ "<properties file=\"WEB-INF/classes/jdbc.properties\" enable=\"embedded\"><key>jdbc.password</key></properties>"
				+ "<xml file=\"WEB-INF/classes/spring/db.xml\" enable=\"standalone\">"
				+ "<key>/beans/bean[@id='dataSource']/property[@name='password']/@value</key></xml>"
				+ "</security-config>");
		write(new File(classes, "jdbc.properties"), "jdbc.password=secret\n");
		String xml = "<beans><bean id=\"dataSource\"><property name=\"password\" value=\"secret\"/></bean></beans>";
		write(new File(classes, "spring/db.xml"), xml);

		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// A null parent keeps the test's own classpath out, so lookups through this loader see
		// only the temp classes directory.
		URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, null);
		try {
			thread.setContextClassLoader(loader);
			new PatchListener().contextInitialized(null);
		} finally {
			// Restoring in finally keeps the swapped loader from leaking into later tests even
			// when startup throws.
			thread.setContextClassLoader(previous);
			loader.close();
		}

		Properties props = new Properties();
		FileInputStream in = new FileInputStream(new File(classes, "jdbc.properties"));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		String password = props.getProperty("jdbc.password");
		// The stored value is passed as the failure message so a wrong password shows in the
		// report; it must also decrypt back to the original.
		assertTrue(HexConvertUtil.isEncrypted(password), password);
		assertEquals("secret", HexConvertUtil.getInstance().decryptValue(password));
		// The standalone task must be skipped, so the raw text still holds the plain value.
		assertTrue(new String(Files.readAllBytes(new File(classes, "spring/db.xml").toPath()), StandardCharsets.UTF_8)
				.contains("value=\"secret\""));
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
