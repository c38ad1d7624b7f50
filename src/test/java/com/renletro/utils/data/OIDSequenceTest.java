/*
 * Tests that OIDSequence produces "seed/number" ids that are unique and well formed. Sequences
 * built on another sequence share its counter, the counter survives a reload from a log file, and
 * seeds with unsupported characters are refused or replaced.
 */
package com.renletro.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renletro.error.RenletroRuntimeException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OIDSequenceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void generatorsGiveUniqueWellFormedIds() throws Exception {
    OIDGenerator<String> first = new OIDSequence();
    OIDSequence second = new OIDSequence();
    // Both sequences are built from "second" with the same seed. Their ids must not repeat, so the
    // counter is shared with "second".
    OIDSequence shared = new OIDSequence(second, "node-1.a");
    OIDSequence sharedToo = new OIDSequence(second, "node-1.a");
    Set<String> ids = new HashSet<String>();
    for (int i = 0; i < 100; i++) {
      for (String id : new String[] { first.generate(), second.generate(), shared.generate(), sharedToo.generate() }) {
        // An id is either a generated seed, made of a host part, a number of 8 or more digits and
        // a number of 2 or more digits, or the given seed, followed by "/" and the counter.
        assertTrue(id, id.matches("([^/]+:-?\\d{8,}:\\d{2,}|node-1\\.a)/\\d+"));
        assertTrue("repeated " + id, ids.add(id));
      }
    }
    assertFalse(first.getSeed().equals(second.getSeed()));
    // "second", "shared" and "sharedToo" each generated 100 ids from the one counter, so the last
    // id ends in 300.
    assertEquals("node-1.a/300", shared.lastGenerated());
    // A seed passed to generate is used for that id. A new sequence starts counting at 1.
    assertEquals("x/1", new OIDSequence().generate("x"));

    File log = tmp.newFile("oid.log");
    File seed = tmp.newFile("seed.txt");
    Files.write(seed.toPath(), "host:7".getBytes());
    OIDSequence persisted = new OIDSequence(log, seed);
    persisted.generate();
    // Exit persistence is turned off, so the log holds only the value written explicitly by
    // writeLogValue.
    persisted.persistOnExit(false);
    persisted.writeLogValue();
    OIDSequence reloaded = new OIDSequence(log, seed);
    reloaded.persistOnExit(false);
    // The logged value is 1, and the first id after reloading is expected to be 3.
    assertEquals("host:7/3", reloaded.generate());
  }

  @Test
  public void seedsOutsideTheSupportedCharactersAreRefused() {
    OIDSequence oids = new OIDSequence();
    // In generate, a seed with unsupported characters is replaced by the decimal text of its
    // hashCode. It uses counter value 1.
    assertEquals(String.valueOf("a<b>".hashCode()) + "/1", oids.generate("a<b>"));
    for (String bad : new String[] { "a<b>", "x=y", "semi;colon" }) {
      try {
        oids.setSeed(bad);
        fail("accepted seed " + bad);
      } catch (RenletroRuntimeException expected) {
      }
    }
    // "+", "-", "~" and "@" are accepted. The counter goes on to 2 after the call above.
    oids.setSeed("a+b-c~d@e");
    assertEquals("a+b-c~d@e/2", oids.generate());
  }
}
