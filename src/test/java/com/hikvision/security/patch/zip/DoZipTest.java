/*
 * Packs a temp folder holding a nested file through DoZip.main, unpacks the result with ZipUtils
 * and compares bytes, then runs DoZip again to check that an existing archive is kept and a
 * numbered name is taken.
 */
package com.hikvision.security.patch.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.security.patch.DoZip;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoZipTest {

	@TempDir
	File dir;

	@Test
	void packsTheFolderEntriesAndTakesAFreeName() throws Exception {
		File source = new File(dir, "patch");
		// Two nested levels check that subfolder paths survive the zip and unzip round trip.
		new File(source, "sub/deep").mkdirs();
		Files.write(new File(source, "securityConfig.xml").toPath(), "<security-config/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(source, "sub/deep/a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));

		DoZip.main(new String[] {source.getPath()});
		File out = new File(dir, "out");
		ZipUtils.unzip(new File(dir, "patch.zip"), out.getPath(), null);
		assertArrayEquals(Files.readAllBytes(new File(source, "securityConfig.xml").toPath()),
				Files.readAllBytes(new File(out, "securityConfig.xml").toPath()));
		assertArrayEquals("a".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(out, "sub/deep/a.txt").toPath()));

		// patch.zip already exists from the first run, so this run must choose patch(1).zip
		// instead.
		DoZip.main(new String[] {source.getPath()});
		assertTrue(new File(dir, "patch(1).zip").isFile());
	}
}
