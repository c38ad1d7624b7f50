/*
 * Tests that a file-backed Sequence still writes its value when the JVM exits after persistence
 * was turned off and back on, using a child JVM that runs this class's main method. It also tests
 * that two in-memory sequences are equal and hash alike.
 */
package com.renletro.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Run in a child JVM: counts to 4, switches persistence off and on again, then exits. */
	public static void main(String[] args) throws Exception {
		// args[0] is the log file path that the parent test passes in.
		Sequence sequence = new Sequence(new File(args[0]));
		sequence.incrementAndGet();
		sequence.incrementAndGet();
		sequence.persistOnExit(false);
		sequence.persistOnExit(true);
		sequence.incrementAndGet();
	}

	@Test
	public void persistenceSwitchedBackOnStillWritesAtExit() throws Exception {
		File log = new File(tmp.getRoot(), "ids.log");
		// The child runs with the same java binary and classpath, so it loads this class and the
		// same Sequence. The value is written only when the child exits, which is why the test
		// waits for it before reading.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), SequenceTest.class.getName(), log.getPath()).inheritIO().start();
		assertEquals(0, child.waitFor());
		try (DataInputStream in = new DataInputStream(new FileInputStream(log))) {
			// The log is read as one 8-byte big-endian long.
			assertEquals(4L, in.readLong());
		}
	}

	@Test
	public void equalSequencesHashAlike() throws Exception {
		// A null file gives a sequence held only in memory. Two fresh ones must be equal and hash
		// alike for the HashSet lookup to succeed.
		Sequence memory = new Sequence(null);
		Sequence other = new Sequence(null);
		Set<Sequence> seen = new HashSet<Sequence>();
		seen.add(memory);
		assertEquals(memory, other);
		assertTrue(seen.contains(other));
	}
}
