package com.renletro.utils.io;

import com.renletro.utils.http.ETag;

import java.io.File;
import java.util.Collection;

/**
 * Caches file content as entries that also serve as ETags.
 */
public interface FileCache
{
	interface Entry extends ETag
	{
		public byte[] content();

		public long lastUpdateUTC();

		/**
		 * True for entries stored through cacheAndDeflate, whose content is held deflated.
		 */
		public boolean isDeflated();
	}

	/**
	 * Check the state of a file and get its cached content.
	 *
	 * @param source
	 *            The source file
	 * @return The cached data
	 */
	public Entry checkCache(final File source);

	/**
	 * Cache the supplied content for the file.
	 *
	 * @param file
	 *            The file the content comes from
	 * @param content
	 *            The content
	 * @return This cache entry or null if not cached
	 */
	public Entry cache(File file, byte[] content);

	/**
	 * Cache the supplied content for the file, deflating it before
	 * caching it.
	 *
	 * @param file
	 *            The file the content comes from
	 * @param content
	 *            The content
	 * @return This cache entry or null if not cached
	 */
	public Entry cacheAndDeflate(File file, byte[] content);

	/**
	 * Removes every entry.
	 */
	public void clear();

	public void clearMissing();

	/**
	 * Clear the supplied files (if cached) from the cache
	 *
	 * @param files
	 *            The files to remove
	 */
	public void clear(File... files);

	/**
	 * Collection form of clear(File...).
	 */
	public void clear(Collection<File> files);

}
