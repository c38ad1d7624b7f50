/*
 * Exercises two disk-backed stores. A PersistedTableMap writes each table to name.data in its
 * directory and reports ADDED, CHANGED and DELETED events to registered listeners. Once it is
 * monitored on an executor, it also picks up edits and deletions made on disk by another map using
 * the same directory. An OnChangeFileCache returns stored bytes only while the file's state is
 * unchanged, and can store deflated content. It returns null when asked to cache a 2048-byte file,
 * and drops entries whose files are gone after clearMissing.
 */
package com.renletro.utils.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.microformats.Th;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistedFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a one-row table under the given name, with a String item column and an Integer count
	 * column, so the listener can read the count with getIntData(0, 1).
	 */
	private static Table table(String name, int value) {
		Table t = new ArrayTable(new Th("item", String.class), new Th("count", Integer.class));
		t.setName(name);
		t.newRow().populate(new Object[] { "apple", value });
		return t;
	}

	@Test
	public void tablesPersistReloadAndFollowChangesOnDisk() throws Exception {
		File dir = tmp.getRoot();
		PersistedTableMap map = new PersistedTableMap(dir);
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// Each event is logged as event:count, where count is row 0, column 1 of the table passed
		// in. The expected list therefore shows which copy of the data each event saw.
		map.registerForChange((event, data) -> events.add(event + ":" + data.getIntData(0, 1)));
		Table orders = table("orders", 1), stock = table("stock", 5);
		map.put(orders.getIdentity(), orders);
		// The ADDED event is already in the list when put returns, and the file has content, as
		// the next assertion checks.
		assertEquals(Arrays.asList("ADDED:1"), events);
		assertTrue(new File(dir, "orders.data").length() > 0);
		assertSame(orders, map.get("orders"));
		map.put(stock.getIdentity(), stock);

		// A second map on the same directory acts as another writer. loadAndWait reads the stored
		// files before returning, so get finds orders straight away.
		PersistedTableMap other = new PersistedTableMap(dir);
		other.loadAndWait();
		Table changed = other.get(orders.getIdentity());
		assertEquals(Integer.valueOf(1), changed.getIntData(0, 1));
		// The short pause separates the rewrite in time from the original write, so the two file
		// states can differ.
		Thread.sleep(20);
		// The reloaded copy keeps the id read from the file, so the change on disk is the same table.
		other.put(orders.getIdentity(), changed.setData(0, 1, 2));
		// Deleting stock.data without going through map is what later produces DELETED:5.
		assertTrue(new File(dir, "stock.data").delete());

		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			// A zero delay and a period of 1 make the monitor scan at once and then repeatedly.
			// The loop waits up to about 5 seconds for the two disk events, and the extra 2.5
			// seconds show that no further events arrive.
			map.setMonitorDelay(0);
			map.setMonitorPeriod(1);
			map.monitorStorage(executor);
			for (int i = 0; i < 50 && events.size() < 4; i++) Thread.sleep(100);
			Thread.sleep(2500);
		} finally {
			// shutdownNow stops the scheduled scans, so nothing is appended to events while the
			// assertions run.
			executor.shutdownNow();
			executor.awaitTermination(5, TimeUnit.SECONDS);
		}
		// CHANGED carries the count 2 read back from the rewritten file, and the deletion of stock
		// is reported before it.
		assertEquals(Arrays.asList("ADDED:1", "ADDED:5", "DELETED:5", "CHANGED:2"), events);
		assertNull(map.get("stock"));
		assertEquals(Integer.valueOf(2), map.get("orders").getIntData(0, 1));

		// Removing through the map deletes the file and fires DELETED with the last known count,
		// 2.
		map.remove("orders");
		assertFalse(new File(dir, "orders.data").exists());
		assertEquals("DELETED:2", events.get(4));
		assertNull(map.get(orders.getIdentity()));
	}

	@Test
	public void fileCacheKeepsBytesUntilTheFileChanges() throws Exception {
		File file = tmp.newFile("page.html");
		byte[] page = "<p>hello hello hello hello</p>".getBytes();
		Files.write(file.toPath(), page);
		FileState before = new FileState(file);
		OnChangeFileCache cache = new OnChangeFileCache(10, 1024L, 1L);
		cache.cache(file, page);
		// The sleeps let time pass between caching and checking. The entry is still returned
		// because the file itself has not been touched.
		Thread.sleep(5);
		assertArrayEquals(page, cache.checkCache(file).content());
		assertEquals(before.getETag(), cache.checkCache(file).getETag());

		// Moving the modification time 2 seconds forward changes the FileState, so the cached
		// entry no longer matches and checkCache returns null.
		assertTrue(file.setLastModified(file.lastModified() + 2000));
		assertNotEquals(before, new FileState(file));
		Thread.sleep(5);
		assertNull(cache.checkCache(file));

		// cacheAndDeflate stores compressed bytes. A default Inflater restores exactly the 30
		// original bytes, so the stored content is a zlib stream.
		FileCache.Entry deflated = cache.cacheAndDeflate(file, page);
		assertTrue(deflated.isDeflated());
		Inflater inflater = new Inflater();
		inflater.setInput(deflated.content());
		byte[] back = new byte[page.length];
		assertEquals(page.length, inflater.inflate(back));
		assertArrayEquals(page, back);

		// Once the file has grown to 2048 bytes, cache returns null for that content.
		Files.write(file.toPath(), new byte[2048]);
		assertNull(cache.cache(file, new byte[2048]));
		cache.cache(file, page);
		// After the file is deleted, clearMissing drops its entry, so checkCache returns null.
		assertTrue(file.delete());
		cache.clearMissing();
		assertNull(cache.checkCache(file));
	}
}
