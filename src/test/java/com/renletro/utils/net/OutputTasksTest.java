/*
 * Checks the tasks that serialise an object onto a stream. StreamOutputTask writes in a chosen
 * charset from another thread, and PipedOutputTask fills a pipe that this thread drains. A write
 * failure still lets an autoclose task close its stream.
 */
package com.renletro.utils.net;

import static org.junit.Assert.assertEquals;

import com.renletro.utils.io.Serialiser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OutputTasksTest {

	@Test
	public void tasksWriteAnObjectFromAnotherThread() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The last argument names the charset, so the é is written as one byte and decodes back
		// with the same charset.
		Thread writer = new Thread(new StreamOutputTask(out, new Serialiser(), "caf\u00e9", "ISO-8859-1"));
		writer.start();
		// join waits at most five seconds before the output is checked.
		writer.join(5000);
		assertEquals("caf\u00e9", out.toString("ISO-8859-1"));

		// a small pipe, so the writer blocks until this thread reads
		String big = new String(new char[3000]).replace('\0', '\u00e9');
		// In UTF-8 the 3000 é characters become 6000 bytes, many times the 64-byte pipe, so writer
		// and reader must alternate.
		PipedOutputTask piped = new PipedOutputTask(new Serialiser(), big, 64);
		new Thread(piped).start();
		// try-with-resources closes the read end once every byte has been read.
		try (InputStream in = piped.getPipeIn()) {
			assertEquals(big, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// a failed write is only logged, and autoclose still closes the stream
		final boolean[] closed = { false };
		OutputStream broken = new OutputStream() {
			public void write(int b) throws IOException { throw new IOException("disk full"); }
			public void close() { closed[0] = true; }
		};
		new StreamOutputTask(broken, new Serialiser(), "x").setAutoClose(true).run();
		// run returned normally although every write threw, and close was still called.
		assertEquals(true, closed[0]);
	}
}
