/*
 * Checks TimeInterval reading and writing through ToString and its type map, including hours past
 * 24, milliseconds and the "interval" class alias. It also covers null handling, and rejection of
 * a minute field of 60 under both the default format and an mm:ss format.
 */
package com.renletro.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.data.TimeInterval;

import org.junit.Test;

public class TimeIntervalSerialiserTest {

  @Test
  public void intervalsWriteAndReadBackThroughTypeMap() {
    ToString strings = new ToString();
    // 26 hours shows intervals are not limited to one day, and the text is written back unchanged.
    Object read = strings.fromString("26:03:04.005", TimeInterval.class);
    assertEquals(TimeInterval.class, read.getClass());
    assertEquals("26:03:04.005", strings.toString(read));
    assertEquals("00:01:00", strings.toString(strings.fromString("00:01:00", TimeInterval.class)));
    assertEquals(read, ToString.getDefaultWriter(TimeInterval.class).fromString(strings.toString(read)));
    assertEquals(TimeInterval.class, new ClassSerialiser().fromString("interval"));

    TimeIntervalSerialiser serialiser = new TimeIntervalSerialiser();
    assertNull(serialiser.fromString("null"));
    // Passing a String where a TimeInterval is expected gives null rather than an echo of the
    // text.
    assertNull(serialiser.toString("12:00:00"));
    serialiser.setFormat("mm:ss");
    // Both the default serialiser and the mm:ss one must throw on 12:60:00.
    for (Object bad : new Object[] { new TimeIntervalSerialiser(), serialiser }) {
      try {
        ((Serialiser) bad).fromString("12:60:00");
        fail("read a bad interval");
      } catch (RenletroRuntimeException expected) {
      }
    }
  }
}
