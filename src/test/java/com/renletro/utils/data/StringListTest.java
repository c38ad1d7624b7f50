/*
 * Tests that StringList.contains matches "*" wildcard patterns against whole entries, including
 * entries split from a comma-separated value.
 */
package com.renletro.utils.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringListTest {

	@Test
	public void containsMatchesWildcardsOnWholeEntries() {
		StringList list = new StringList("report.xls,notes.txt", "a.b");
		for (String found : new String[] { "*.xls", "report*", "n*s.t*", "a.*", "notes.txt", "*" })
			assertTrue(found, list.contains(found));
		// Each pattern must match an entire entry: "*otes" fails because "notes.txt" goes on past
		// "otes", and "?" is not a wildcard.
		for (String missing : new String[] { "*.csv", "*otes", "r*.txt", "a?b", "axb", "notes" })
			assertFalse(missing, list.contains(missing));
	}
}
