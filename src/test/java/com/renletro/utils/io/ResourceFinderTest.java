/*
 * Checks how ResourceFinder resolves a name. It searches registered priority and extra
 * directories, finds a bare file name in a nested subfolder of an extra directory, resolves
 * class-path entries to jar URLs, and accepts file: URLs whether or not the spaces are
 * percent-encoded. The directory lists are static, so each test removes what it adds in a finally
 * block. LocaleFileResolver is checked for falling back to the default locale folder and for
 * returning null for names outside its root.
 */
package com.renletro.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 and creates any missing parent folders, so names such as a/b/x.txt
	 * work.
	 */
	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void findsInPriorityAndExtraDirs() throws Exception {
		File priority = tmp.newFolder("priority");
		File extra = tmp.newFolder("extra");
		// The é checks that readAsString decodes the file's UTF-8 bytes back to the same text.
		File first = write(priority, "conf/rf-job.txt", "caf\u00e9");
		File deep = write(extra, "a/b/rf-deep.txt", "deep");
		ResourceFinder.addPriorityResourceDir(priority);
		ResourceFinder.addResourceDir(extra);
		try {
			ResourceFinder finder = new ResourceFinder("conf/rf-job.txt");
			assertFalse(finder.isMissing());
			assertEquals(first.toURI().toURL(), finder.getURL());
			assertEquals(first, finder.getFile());
			assertEquals("caf\u00e9", finder.readAsString());
			// rf-deep.txt sits two folders down under extra, so the lookup searches below the top
			// level of an extra directory.
			assertEquals(deep, new ResourceFinder("rf-deep.txt").getFile());
			assertTrue(new ResourceFinder("rf-none.txt").isMissing());
			// JUnit's Test.class is found on the class path inside a jar, so its URL uses the jar:
			// scheme.
			assertTrue(new ResourceFinder("org/junit/Test.class").getURL().toString().startsWith("jar:"));
		} finally {
			ResourceFinder.removePriorityResourceDir(priority);
			ResourceFinder.removeResourceDir(extra);
		}
	}

	@Test
	public void fileUrlToFolderWithSpaceFindsTheFile() throws Exception {
		File file = write(tmp.newFolder("a b"), "rf-url.txt", "url");
		// toURI encodes the space in "a b" as %20, so the finder must decode the URL to reach the
		// file.
		ResourceFinder encoded = new ResourceFinder(file.toURI().toURL().toString());
		assertFalse(encoded.isMissing());
		assertEquals(file, encoded.getFile());
		// the same URL written unencoded
		assertEquals(file, new ResourceFinder("file:" + file.getPath()).getFile());
	}

	@Test
	public void vanishedExtraDirIsSkipped() throws Exception {
		File gone = tmp.newFolder("gone");
		ResourceFinder.addResourceDir(gone);
		// The folder is deleted after it is registered, so the search must skip a directory that
		// no longer exists instead of failing.
		gone.delete();
		try {
			assertTrue(new ResourceFinder("rf-absent.txt").isMissing());
		} finally {
			ResourceFinder.removeResourceDir(gone);
		}
	}

	@Test
	public void localeFileFallsBackToDefault() throws Exception {
		File root = tmp.newFolder("mail");
		File page = write(root, LocaleFileResolver.DEFAULT_LOCALE + "/a.html", "<p/>");
		write(root, "xx_YY/b.html", "<b/>");
		LocaleFileResolver resolver = new LocaleFileResolver(root);
		assertEquals(page, resolver.get("a.html", "xx_YY"));
		assertEquals(new File(root, "xx_YY/b.html"), resolver.get("b.html", "xx_YY"));
		// A name that climbs out of the root with .. gives null instead of a file outside it.
		assertNull(resolver.get("../../etc/passwd", "xx_YY"));
		// c.html exists in no locale folder, so the lookup with a name alone also returns null.
		assertNull(resolver.get("c.html"));
	}
}
