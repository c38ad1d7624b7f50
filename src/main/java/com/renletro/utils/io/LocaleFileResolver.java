/*
 * Maps a relative path to a readable regular file under a root directory. It looks first beneath a
 * subdirectory named by the given locale string, then beneath the one named by the default locale.
 * The constructor checks the root once. `get` returns null rather than throwing when the file is
 * missing, unreadable, a directory or outside the root, and logs the reason.
 */
package com.renletro.utils.io;

import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.uri.URIHelper;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Return a file for the path considering any locale specifics. Looks the path
 * up under the requested locale's directory and falls back to the default
 * locale's directory when the file is not found there.
 */
public class LocaleFileResolver
{
	private static final Logger logger = LogManager.getLogger(LocaleFileResolver.class);
	/**
	 * This is fixed once at class load, for example "en_GB". A later change to the JVM default
	 * locale is not seen.
	 */
	public static final String DEFAULT_LOCALE = Locale.getDefault().toString();
	private final File rootDirectory;

	public LocaleFileResolver(final File rootDirectory) throws ConfigurationException
	{
		// A null root throws `NullPointerException`, while a root that is missing, not a directory
		// or unreadable throws `ConfigurationException`.
		this.rootDirectory = rootDirectory;

		if (null == rootDirectory)
		{
			throw new NullPointerException("Required directory path not supplied");
		}
		else if (!rootDirectory.exists())
		{
			throw new ConfigurationException("The directory path supplied [" + rootDirectory +
					"] does not exist");
		}
		else if (!rootDirectory.isDirectory())
		{
			throw new ConfigurationException("The directory path supplied [" + rootDirectory +
					"] is not a directory");
		}
		else if (!rootDirectory.canRead())
		{
			throw new ConfigurationException("The directory path supplied [" + rootDirectory +
					"] cannot be read");
		}

		if (logger.isInfoEnabled())
		{
			logger.info("Created new LocaleFileResolver for root dir '" +
					rootDirectory + "' with default locale: '" + DEFAULT_LOCALE + "'");
		}

		final File defaultLocale = new File(rootDirectory, DEFAULT_LOCALE);

		// A missing default-locale directory only logs a warning. Construction still succeeds, but
		// default lookups will then find nothing.
		if (!defaultLocale.exists() || !defaultLocale.isDirectory())
		{
			logger.warn("Could not find expected default Locale directory '" +
					defaultLocale + "' check the system's configured locale");
		}
	}

	public File get(final String path)
	{
		// Since the locale here is already the default, the fallback step in the two-argument form
		// never runs.
		return get(path, DEFAULT_LOCALE);
	}

	public File get(final String path, final String localePath)
	{
		String relativePath = URIHelper.buildURI(localePath, path);

		File found = new File(rootDirectory, relativePath);
		// The fallback runs when the first candidate is missing or escapes the root. For example,
		// `get("a.txt", "fr_FR")` tries `fr_FR/a.txt`, then `en_GB/a.txt`. The fallback is skipped
		// when the locale is already the default.
		if ((!isWithinRoot(found) || !found.exists()) && !DEFAULT_LOCALE.equals(localePath))
		{
			relativePath = URIHelper.buildURI(DEFAULT_LOCALE, path);
			found = new File(rootDirectory, relativePath);
		}
		// Checked again, because the fallback or default candidate can also escape the root, for
		// example with a path such as "../../x".
		if (!isWithinRoot(found))
		{
			logger.warn("Requested path is outside the root directory: " + relativePath);
			return null;
		}
		if (!found.exists())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Could not find file: " + found);
			}
			return null;
		}

		// The existence check comes first, so the later checks for readability and directories
		// apply only to existing entries.
		if (!found.canRead())
		{
			logger.warn("Could not read file: " + found);
			return null;
		}

		if (found.isDirectory())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Requested file is a directory: " + found);
			}
			return null;
		}

		return found;
	}

	private boolean isWithinRoot(final File file)
	{
		try
		{
			// `normalize` removes "." and ".." segments before the comparison. `Path.startsWith`
			// compares whole name elements, so a sibling such as "rootX" does not count as being
			// inside "root".
			final Path root = rootDirectory.getAbsoluteFile().toPath().normalize();
			return file.getAbsoluteFile().toPath().normalize().startsWith(root);
		}
		catch (final InvalidPathException e)
		{
			// A path the platform cannot form is treated as outside the root, so `get` returns
			// null for it.
			return false;
		}
	}

}
