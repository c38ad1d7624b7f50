/*
 * Checks how SystemContext and Configuration load properties. SystemContext loads a group's
 * properties file found through a priority resource folder, and a dotted command-line option
 * reaches the group named by its prefix. Configuration takes arguments, parameter strings, maps
 * and properties text, and can check which names are missing. A configuration survives a
 * properties-file round trip, LookupTables are read from one, and filtered or case-insensitive
 * copies still fall back to system properties.
 */
package com.renletro.utils.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.io.ResourceFinder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsGroupFileWithSystemFallback() throws Exception {
		File dir = tmp.newFolder();
		// The file is named after the group, so loadConfiguration("sysctxjob") can find it once
		// the folder is registered.
		Files.write(new File(dir, "sysctxjob.properties").toPath(), "sysctxjob.size=12\nsysctxjob.name=demo\n".getBytes("UTF-8"));
		ResourceFinder.addPriorityResourceDir(dir);
		try {
			Configuration group = SystemContext.get().loadConfiguration("sysctxjob");
			assertEquals(12, group.getIntProperty("sysctxjob.size", 0));
			assertEquals("demo", group.getProperty("sysctxjob.name"));
			// java.version is not in the file; it comes from the system properties the group falls
			// back to.
			assertEquals(System.getProperty("java.version"), group.getProperty("java.version"));
		} finally {
			// The folder is unregistered in finally, even when an assertion fails.
			ResourceFinder.removePriorityResourceDir(dir);
		}
	}

	@Test
	public void commandLineDottedNameReachesItsGroup() {
		// The text before the first dot, "cli", names the group the option goes to.
		SystemContext.get().loadCommandLine(new String[] { "--cli.flag=on" });
		assertEquals("on", SystemContext.get().getConfiguration("cli").getProperty("cli.flag"));
	}

	@Test
	public void configurationSourcesAndChecks() throws Exception {
		// Both the "-" and "--" prefixes are accepted. Later loads add to the same configuration:
		// a parameter string with a leading '?', a map with a non-string value, and
		// properties-file text.
		Configuration config = new Configuration(new String[] { "-a=1", "--b=two" });
		config.loadParameterString("?c=3,d=4");
		config.loadMap(Collections.singletonMap("e", 5));
		config.loadPropertiesFile("f=6\n");
		assertTrue(config.isValid("a", "b", "c", "d", "e", "f"));
		assertFalse(config.isValid("a", "z"));
		// Only the names that are absent are listed.
		assertEquals(Arrays.asList("z"), config.listMissingProperties("a", "z"));

		Configuration read = new Configuration().loadPropertiesFile(config.toPropertiesFile());
		assertEquals(config.toMap(), read.toMap());

		// The entries are split on ';'. The table is written as name={key:value|key:value}, and
		// looking it up by "COLOUR" and "G" shows that table names and keys match without regard
		// to case.
		LookupTables tables = new LookupTables().load(new Configuration("colour={r:Red|g:Green}", ";"));
		assertEquals("Green", tables.get("COLOUR", "G"));
	}

	@Test
	public void filteredCopyKeepsFallbacks() {
		Configuration config = new Configuration("a=1,b=2");
		config.useSystemProperties(true);
		// The copy holds only "a", yet it still resolves java.version, so the system-property
		// fallback is carried into the copy.
		Configuration copy = config.filter("a*");
		assertEquals(1, copy.size());
		assertEquals(System.getProperty("java.version"), copy.getProperty("java.version"));
		assertNotNull(config.toCaseInsensitive().getProperty("JAVA.VERSION"));
	}
}
