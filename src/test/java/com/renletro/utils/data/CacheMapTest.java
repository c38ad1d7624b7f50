/*
 * Tests that cache maps track entries by recency and frequency of use, that CacheEntry.purgeCache
 * removes expired and older entries down to a target size, and that HasCache.EventDelegate turns
 * fired CacheRequests into CacheEvents for listeners. It also checks that ChangeEventList reports
 * adds, removes and clears so a listener can mirror the list. The short sleeps give each entry a
 * distinct access time.
 */
package com.renletro.utils.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CacheMapTest {

	@Test
	public void cacheMapTracksUsePurgesAndBroadcastsRequests() throws Exception {
		// CacheEntry.create takes the data first and the key second: "A" is stored under "a".
		CacheEntryMap cache = new CacheEntryMap();
		cache.put(CacheEntry.create("A", "a"));
		Thread.sleep(5);
		cache.put("b", "B");
		Thread.sleep(5);
		cache.put(CacheEntry.create("C", "c"));
		Thread.sleep(5);
		cache.get("a");
		cache.get("a");
		cache.get("c");
		// "c" was read last, so it is the most recent. "b" was never read after being put, so it
		// is both least recent and least frequent. "a" was read twice, so it is the most frequent.
		assertEquals("C", cache.getMRU().data());
		assertEquals("B", cache.getLRU().data());
		assertEquals("A", cache.getMFU().data());
		assertEquals("B", cache.getLFU().data());

		// The true flag gives a plain CacheMap the same use tracking, here with entries stored
		// under explicit keys.
		CacheMap<String, CacheEntry> tracked = new CacheMap<String, CacheEntry>(true);
		CacheEntry x = CacheEntry.create("X"), y = CacheEntry.create("Y");
		tracked.put("x", x);
		tracked.put("y", y);
		tracked.get("y");
		assertSame(y, tracked.getMRU());
		assertSame(x, tracked.getLRU());
		assertSame(y, tracked.getMFU());
		assertSame(x, tracked.getLFU());

		// one expired entry, then the oldest live ones down to the target size
		cache.put(CacheEntry.create("D", "d", 0, TimeUnit.SECONDS));
		Thread.sleep(5);
		// Three entries are removed: the expired "d" plus "a" and "b". The map is left holding
		// only "c".
		assertEquals(3, CacheEntry.purgeCache(cache, 1));
		assertEquals(Arrays.asList("c"), new ArrayList<String>(cache.keySet()));

		final List<CacheEvent> heard = new ArrayList<CacheEvent>();
		// Each request fired through the delegate reaches the listener as the matching event:
		// Refresh arrives as Refreshed with its event code of 7, Add arrives named "Added", and a
		// plain CacheRequest becomes a CacheEvent equal to one built from the same name, type and
		// code.
		HasCache.EventDelegate delegate = new HasCache.EventDelegate(CacheMapTest.class);
		delegate.addListener(heard::add);
		CacheRequest refresh = new CacheRequest.Refresh("data");
		refresh.setEventCode(7);
		delegate.fireCacheEvent(refresh);
		delegate.fireCacheEvent(new CacheRequest.Add("data"));
		delegate.fireCacheEvent(new CacheRequest("data", "custom", 3));
		assertTrue(heard.get(0) instanceof CacheEvent.Refreshed);
		assertEquals(7, heard.get(0).getEventCode());
		assertEquals("Added", heard.get(1).getEventName());
		assertEquals(new CacheEvent("data", "custom", 3), heard.get(2));
	}

	@Test
	public void trackedEntriesFollowUseAndLeaveWithTheMap() throws Exception {
		CacheMap<String, CacheEntry> cache = new CacheMap<String, CacheEntry>(true);
		CacheEntry a = CacheEntry.create("A"), b = CacheEntry.create("B"), c = CacheEntry.create("C");
		cache.put("a", a);
		Thread.sleep(5);
		cache.put("b", b);
		Thread.sleep(5);
		cache.put("c", c);
		Thread.sleep(5);
		// "a" is read five times and "c" once, last. "b" is never read, so it is both the LRU and
		// the LFU entry.
		for (int i = 0; i < 5; i++) cache.get("a");
		Thread.sleep(5);
		cache.get("c");
		assertSame(b, cache.getLRU());
		assertSame(b, cache.getLFU());
		CacheEntry b2 = CacheEntry.create("B2");
		// Replacing "b" leaves b2 as the newest entry, but with no reads. "a", last read before
		// "c", becomes the least recent, while b2 stays the least frequent.
		cache.put("b", b2);
		assertSame(a, cache.getLRU());
		assertSame(b2, cache.getLFU());
		// After removal, b2 is no longer tracked. "c", with one read, is now less frequent than
		// "a" with five.
		cache.remove("b");
		assertSame(a, cache.getLRU());
		assertSame(c, cache.getLFU());
		cache.remove("a");
		assertSame(c, cache.getMFU());
		// After clear nothing is tracked, so getMRU returns null.
		cache.clear();
		assertNull(cache.getMRU());
	}

	@Test
	public void changeEventListTellsListenersWhatChanges() {
		final List<String> mirror = new ArrayList<String>();
		ChangeEventList<String> list = new ChangeEventList<String>();
		// The listener copies each ADD, REMOVE and CLEAR into the mirror, so the mirror follows
		// the list.
		list.register((event, item) -> {
			if (ChangeEventList.Event.ADD == event) mirror.add((String) item);
			else if (ChangeEventList.Event.REMOVE == event) mirror.remove(item);
			else if (ChangeEventList.Event.CLEAR == event) mirror.clear();
		});
		list.add("a");
		list.add("b");
		list.set(0, "x");
		// The comparison is made as sets because the mirror's order after set(0, "x") need not
		// match the list's order.
		assertEquals(new HashSet<String>(list), new HashSet<String>(mirror));
		list.remove("b");
		list.add("c");
		list.remove(0);
		// After the later add and removes, the mirror equals the list in order as well.
		assertEquals(list, mirror);
		list.clear();
		assertTrue(mirror.isEmpty());
	}
}
