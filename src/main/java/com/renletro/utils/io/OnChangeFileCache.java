/*
 * Keeps file contents in memory, keyed by File and stored plain or deflated, and drops an entry
 * once the file on disk no longer matches the FileState captured when the entry was built. A
 * lookup within the throttle window of an entry's last use skips the disk check. Older lookups
 * compare a fresh FileState and then either refresh the use time or evict the entry. Every store
 * first trims the map once it passes 90% or 100% of its entry limit, removing only entries unused
 * for three minutes, and files whose size on disk exceeds maxFileSize are never kept.
 */
package com.renletro.utils.io;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

public class OnChangeFileCache implements FileCache {

	private static final int DEFAULT_MAX_SIZE = 100;
	/**
	 * 333 * 1024 = 340992 bytes.
	 */
	private static final long DEFAULT_MAX_FILE_SIZE = 333L * 1024L; // 333kb
	private static final long OLD_AGE = 3L * 60L * 1000L; //  180 seconds
	private static final long DEFAULT_THROTTLE = 3001L; //  3 seconds

	/**
	 * Milliseconds after the last use during which a lookup trusts the entry without checking the
	 * disk.
	 */
	private final long throttle;
	/**
	 * Set to 90% of the hard limit; crossing it triggers a smaller trim.
	 */
	private final int softLimitOnCacheSize;
	private final int hardLimitOnCacheSize;
	private final long maxFileSize;
	private final ConcurrentHashMap<File, CacheEntry> cache;


	/**
	 * Trivial implementation.
	 */
	private final class CacheEntry implements Entry {

		/**
		 * Snapshot of the file taken when the entry is built; checkCache compares it with the
		 * disk.
		 */
		final FileState state;
		final byte[] contents;
		final AtomicLong lastUsed;
		volatile boolean deflated;


		public CacheEntry(File source, byte[] contents) {

			this.state = new FileState(source);
			this.contents = contents;
			this.lastUsed = new AtomicLong(System.currentTimeMillis());
		}

		public void touch() {
			lastUsed.set(System.currentTimeMillis());
		}

		/**
		 * True when the last use is after the cutoff. Callers pass now minus a window, so with a
		 * throttle of 3001 an entry used 2 seconds ago is fresh.
		 */
		public boolean isFresh(long maxAge) {
			return lastUsed.get() > maxAge;
		}

		public FileState getFileState(){
			return state;
		}

		public String toString() {
			return "Cache Entry {"
					+ state.toString()
					+ ", lastUsed:" + String.valueOf(lastUsed)
					+ "}";
		}

		/**
		 * Uses the size recorded from disk, not contents.length, so the deflated bytes of a large
		 * file still count as too big.
		 */
		public boolean isTooBig() {
			return state.size() > maxFileSize;
		}

		public byte[] content() {
			return contents;
		}

		public long lastUpdateUTC() {
			return state.lastModified();
		}

		public String getETag() {
			return state.getETag();
		}

		public void buildETag(DataOutput output) throws IOException {
			state.buildETag(output);
		}

		public boolean isDeflated() {
			return deflated;
		}

		private CacheEntry setDeflated(boolean deflated) {
			this.deflated = deflated;
			return this;
		}
	}


	public OnChangeFileCache() {
		this(DEFAULT_MAX_SIZE, DEFAULT_MAX_FILE_SIZE, DEFAULT_THROTTLE);
	}


	/**
	 * @param maxCacheSize The maximum number of entries that the Cache is allowed to contain.
	 * This is a hard limit, exceeding which generates high-priority work to reduce the cache size.
	 */
	public OnChangeFileCache(int maxCacheSize) {
		this(maxCacheSize, DEFAULT_MAX_FILE_SIZE, DEFAULT_THROTTLE);
	}


	/**
	 * @param maxFileSize The maximum size of file that will be cached (bytes)
	 */
	public OnChangeFileCache(long maxFileSize) {
		this(DEFAULT_MAX_SIZE, maxFileSize, DEFAULT_THROTTLE);
	}


	public OnChangeFileCache(int maxCacheSize, long maxFileSize, long diskFetchDelay) {

		// Non-positive arguments fall back to the defaults. For example, maxCacheSize 100 gives a
		// soft limit of 90 and an initial map capacity of 150.
		this.maxFileSize = maxFileSize > 0 ? maxFileSize : DEFAULT_MAX_FILE_SIZE;
		this.hardLimitOnCacheSize = maxCacheSize > 0 ? maxCacheSize : DEFAULT_MAX_SIZE;
		this.cache = new ConcurrentHashMap<File, CacheEntry>(hardLimitOnCacheSize + hardLimitOnCacheSize / 2);
		this.softLimitOnCacheSize = hardLimitOnCacheSize * 9 / 10;
		this.throttle = diskFetchDelay > 0 ? diskFetchDelay : DEFAULT_THROTTLE;
	}


	/**
	 * Returns null when nothing usable is cached, whether the entry was absent or has just been
	 * evicted as changed, so the caller must read the file and store it again.
	 */
	public Entry checkCache(File source) {

		CacheEntry entry = cache.get(source);

		if (null == entry) {
			return null;
		}
		else if (entry.isFresh(System.currentTimeMillis() - throttle)) {
			// Do not bother touching the cache if the item is still deemed fresh
			return entry;
		}
		else {
			// Look to the disk
			FileState current = new FileState(source);
			// FileState equality decides whether the disk changed; a match refreshes lastUsed, so
			// the next throttle window skips the disk again.
			if (entry.getFileState().equals(current)) {
				// We only need to touch
				entry.touch();
				return entry;
			}
			else {
				// File needs cleaning
				clear(source);
				return null;
			}
		}
	}


	public Entry cache(File source, byte[] contents) {
		return cache(source, contents, false);
	}


	private CacheEntry cache(File source, byte[] contents, boolean deflated) {

		// Trimming runs before the put, so its size check does not count the entry being added.
		quickRepair(); // fix if out of line

		CacheEntry entry = new CacheEntry(source, contents).setDeflated(deflated);

		// A file too big to cache also evicts any older entry for it, so outdated content is not
		// returned later.
		if (entry.isTooBig()) {
			// simply remove any existing content
			clear(source);
			return null;
		}
		else {
			cache.put(source, entry);
			return entry;
		}
	}


	public Entry cacheAndDeflate(File source, byte[] contents) {

		// compresses it
		Deflater compresser = new Deflater();
		compresser.setInput(contents);
		compresser.finish();
		// The buffer starts at the input length and doubles plus 16 whenever deflate fills it,
		// which covers output that grows. An empty input starts with a zero-length buffer that
		// grows to 16 before the first deflate call.
		byte[] output = new byte[contents.length];

		// grow the buffer until the whole compressed stream has been written
		int length = 0;
		while (!compresser.finished()) {
			if (length == output.length) {
				output = Arrays.copyOf(output, output.length * 2 + 16);
			}
			length += compresser.deflate(output, length, output.length - length);
		}
		// Releases the Deflater's native resources once the stream is finished.
		compresser.end();
		// Trims the buffer to the bytes actually written, so the cached array holds only
		// compressed data.
		if (length != output.length) {
			byte[] tmp = new byte[length];
			System.arraycopy(output, 0, tmp, 0, length);
			output = tmp;
		}

		// caches it
		CacheEntry entry = cache(source, output, true);
		if (null != entry) {
			return entry;
		}
		else {
			return null;
		}
	}


	public void clear() {

		cache.clear();
	}


	public void clearMissing() {

		clear(listMissingEntries());
	}


	public void clear(File... files) {

		// Null entries are skipped because ConcurrentHashMap rejects null keys.
		for (int i = 0; i < files.length; ++i) {
			if (null != files[i]) {
				cache.remove(files[i]);
			}
		}
	}


	public void clear(Collection<File> files) {

		for (File file : files) {
			if (null != file) {
				cache.remove(file);
			}
		}
	}


	private void quickRepair() {

		// With a hard limit of 100, above 100 entries up to 25 stale ones go, and above 90 up to
		// 10. Only entries unused for OLD_AGE qualify, so a map full of recently used entries
		// stays over the limit.
		if (cache.size() > hardLimitOnCacheSize) { // exceeded... find and clear 25% of the entries

			clear(listStaleEntries(hardLimitOnCacheSize / 4));
		}
		else if (cache.size() > softLimitOnCacheSize) { // close to soft limit... clear 10%

			clear(listStaleEntries((hardLimitOnCacheSize * 10) / 100));
		}
	}


	private List<File> listStaleEntries(int target) {

		ArrayList<File> old = new ArrayList<File>(target + target / 3);
		// Entries last used before this cutoff, three minutes ago, count as stale.
		long maxAge = System.currentTimeMillis() - OLD_AGE;

		for (Map.Entry<File, CacheEntry> entry : cache.entrySet()) {
			if (!entry.getValue().isFresh(maxAge)) {
				old.add(entry.getKey());
			}
			// Stops once target is reached; ConcurrentHashMap iteration order is unspecified, so
			// which stale entries go is arbitrary.
			if (old.size() >= target) {
				break;
			}
		}

		return old;
	}


	private List<File> listMissingEntries() {

		ArrayList<File> missing = new ArrayList<File>(cache.size());

		for (File f : ((AbstractMap<File, CacheEntry>)cache).keySet()) {
			if (!isValidFile(f)) {
				missing.add(f);
			}
		}

		return missing;
	}


	/**
	 * A cached path counts as missing when it no longer exists, is unreadable or hidden, or is a
	 * directory.
	 */
	public static boolean isValidFile(File f) {
		return f.exists() && f.canRead() && !f.isHidden() && !f.isDirectory();
	}
}
