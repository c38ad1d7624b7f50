/*
 * Tests StringList's splitting of values given directly, inserted, or read from a file, and the
 * single-entry and array-backed list and iterator helpers.
 */
package com.renletro.utils.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stringListSplitsValuesAndReadsFiles() throws Exception {
		// Each argument is split on "," or "|" and trimmed. A quoted value keeps its comma and
		// loses its quotes, and the empty string and null add nothing.
		StringList list = new StringList("a, b", "c|d", "\"e,f\"", "", null);
		assertEquals(Arrays.asList("a", "b", "c", "d", "e,f"), list);
		// Values added or set later are split and unquoted in the same way, so "x,y" at index 1
		// becomes two entries.
		list.add(1, "x,y");
		list.set(0, "\"z\"");
		assertEquals(Arrays.asList("z", "x", "y", "b", "c", "d", "e,f"), list);
		// addAll inserts the split pieces of each value at the given index, in order.
		list.addAll(1, Arrays.asList("p|q", "r"));
		assertEquals(Arrays.asList("z", "p", "q", "r", "x", "y", "b", "c", "d", "e,f"), list);

		File file = tmp.newFile("hosts.txt");
		// Lines starting with "#", even after leading spaces, and blank lines are skipped.
		// Remaining lines are split like constructor values.
		Files.write(file.toPath(), Arrays.asList("# hosts", "alpha", "", "  # indented comment", "beta,gamma"));
		assertEquals(Arrays.asList("alpha", "beta", "gamma"), new StringList(file));
	}

	@Test
	public void singleEntryAndArrayViews() {
		// A fixed list of one element that supports lookup, copying and toArray, but refuses add.
		List<String> one = new SingleEntryList<String>("only");
		assertEquals(1, one.size());
		assertEquals(0, one.indexOf("only"));
		assertEquals(Arrays.asList("only"), new ArrayList<String>(one));
		assertArrayEquals(new String[] { "only" }, one.toArray(new String[0]));
		try {
			one.add("more");
			fail();
		} catch (UnsupportedOperationException expected) {
		}

		List<Integer> ints = new ArrayList<Integer>();
		// A primitive int array is iterated as boxed Integers, in array order.
		for (Integer i : new IterableArray<Integer>(new int[] { 3, 1, 2 })) ints.add(i);
		assertEquals(Arrays.asList(3, 1, 2), ints);
		// An object that is not an array is iterated as one element.
		Iterator<Object> single = new ArrayIterator<Object>("not an array");
		assertEquals("not an array", single.next());
		assertFalse(single.hasNext());
	}
}
