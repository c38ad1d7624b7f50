package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.commandline.Parameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages looking up and accessing Files, {@link CLASSPATH} resource files and
 * resources at a URL.
 * <p>
 * Files and resources can be addressed by their exact name or as a path
 * relative to the {@link #USER_HOME_DIR users home directory},
 * {@link #JAVA_WORKING_DIR application working directory} or the
 * {@link CLASSPATH classpath} root. The following searches are performed in
 * order - where <tt>resourceName</tt> is the string passed on initialisation:
 * <ol>
 * <li><i>resourceName</i> is used as a path to a <tt>CLASSPATH</tt> URL.</li>
 * <li><i>resourceName</i> is used as a path relative to the
 * {@link #addPriorityResourceDir priority Resource Directories}.</li>
 * <li><i>resourceName</i> is used as a path relative to the renletro system home
 * directory.</li>
 * <li><i>resourceName</i> is used as a path relative to the application working
 * directory.</li>
 * <li><i>resourceName</i> is used as a path relative to the users home
 * directory.</li>
 * <li><i>resourceName</i> is used as a path relative to the
 * {@link #addResourceDir additional Resource Directories}.</li>
 * <li><i>resourceName</i> is used as a full URL.</li>
 * </ol>
 * If <i>resourceName</i> is <em>just</em> a name, without any path char, then
 * it is searched for recursively in the resource directories.
 * 
 * @see Serialiser
 * 
 */
public class ResourceFinder {

	/** System property with the name of the Java virtual machine's current directory. */
	public static final String JAVA_WORKING_DIR = "user.dir";

	/** System property with the name of the current user's home directory. */
	public static final String USER_HOME_DIR = "user.home";

	/**
	 * System property naming the temporary directory. Unlike the working and user directories,
	 * getTmpDir reads it from the configuration on every call and never caches it.
	 */
	public static final String TMP_DIR = "java.io.tmpdir";

	/** Logger for this class */
	private static final Logger logger = LogManager.getLogger(ResourceFinder.class);

	/** The actual URL, including path, to the file taking into account the constructor input */
	private String fullPath = "unknown";

	/** The actual file name passed into the constructor */
	private String nominalFileName;

	/** The URL of the resource - either the URL passed in or the resource found */
	private URL resourceURL;

	/** Is the resource that was searched for missing? */
	private boolean isMissing = true;

	/**
	 * Filled on first use by the synchronized getters below and kept for the life of the class, so
	 * later configuration changes are not seen.
	 */
	private static File workingDir;
	private static File usersDir;

	/** Folders and their children to be searched first in addition to the classpath. */
	private static List<File> priorityResources = new ArrayList<File>();

	/** Additional folders and their children to be searched in addition to the classpath. */
	private static List<File> addtionalResources = new ArrayList<File>();

	/**
	 * Set by findFilePath only when a file on disk matched, and reset to null otherwise. A
	 * non-null value makes isFile true whatever the URL protocol is.
	 */
	private File localFile;

	/**
	 * Add a directory to be searched for a resource before the system, working
	 * and user directories.
	 * <p>
	 * Note also that this path is searched after the Class path
	 * 
	 * @param dir
	 *            the directory to be added to the list
	 */
	public static void addPriorityResourceDir(File dir) {
		// Locks the list itself because searchResources and deepSearch lock the same instance
		// while iterating. The checks run in order, so a duplicate is reported before existence is
		// checked.
		synchronized (priorityResources) {
			if (priorityResources.contains(dir)) {
				logger.warn("Ignoring request to add new priority Resouce dir: " + dir + " directory already added");
			} else if (!dir.exists()) {
				logger.warn("Ignoring request to add new priority Resouce dir: " + dir + " does not exist");
			} else if (!dir.isDirectory()) {
				logger.warn("Ignoring request to add new priority Resouce dir: " + dir + " is not a directory");
			} else if (!dir.canRead()) {
				logger.warn("Ignoring request to add new priority Resouce dir: " + dir + " cannot be read");
			} else {
				logger.info("Adding new Resouce dir: " + dir);
				priorityResources.add(dir);
			}
		}
	}

	/**
	 * Remove a directory that was previously added as a priority resource
	 * directory.
	 * 
	 * @param dir
	 *            the directory to be removed from the list
	 */
	public static synchronized void removePriorityResourceDir(File dir) {
		// Same list lock as the searches, so a removal cannot happen in the middle of an
		// iteration.
		synchronized (priorityResources) {
			priorityResources.remove(dir);
		}
	}

	/**
	 * Add a directory to be search after the classpath for a resource. If the
	 * file exists on both this and the classpath then the file on the classpath
	 * is accessed.
	 * 
	 * @param dir
	 *            the directory to be added to the list
	 */
	public static void addResourceDir(File dir) {
		synchronized (addtionalResources) {
			if (addtionalResources.contains(dir)) {
				logger.warn("Ignoring request to add new Resouce dir: " + dir + " directory already added");
			} else if (!dir.exists()) {
				logger.warn("Ignoring request to add new Resouce dir: " + dir + " does not exist");
			} else if (!dir.isDirectory()) {
				logger.warn("Ignoring request to add new Resouce dir: " + dir + " is not a directory");
			} else if (!dir.canRead()) {
				logger.warn("Ignoring request to add new Resouce dir: " + dir + " cannot be read");
			} else {
				logger.info("Adding new Resouce dir: " + dir);
				addtionalResources.add(dir);
			}
		}
	}

	/**
	 * Remove a directory that was previously added as an additional resource
	 * directory to be search after the classpath.
	 * 
	 * @param dir
	 *            the directory to be removed from the list
	 */
	public static synchronized void removeResourceDir(File dir) {
		synchronized (addtionalResources) {
			addtionalResources.remove(dir);
		}
	}

	public static File getTmpDir() {
		return new File(SystemContext.get().getConfiguration().getProperty(TMP_DIR));
	}

	/**
	 * Cached after the first call. Later calls return the same File even if the property changes.
	 */
	public static synchronized File getWorkingDir() {
		if (null == workingDir) {
			workingDir = new File(SystemContext.get().getConfiguration().getProperty(JAVA_WORKING_DIR));
		}
		return workingDir;
	}

	public static synchronized File getUsersDir() {
		if (null == usersDir) {
			usersDir = new File(SystemContext.get().getConfiguration().getProperty(USER_HOME_DIR));
		}
		return usersDir;
	}

	/**
	 * Initialise this file finder by looking up the path to the resource
	 * specified from a property named by the resource name.
	 * <p>
	 * The resource does not need to exist - if it doesn't then it will be
	 * reported as {@link #isMissing() missing}.
	 * 
	 * @param fileName
	 *            the path or name of the resource; this is given as a last
	 *            resort if the property cannot be found
	 */
	public ResourceFinder(String fileName, String[] commandLine) {
		// First try and resolve the path from properties before checking
		// endpoints
		Parameters input = new Parameters(commandLine);
		input.useEnvironmentProperties(true);
		input.useSystemProperties(true);

		nominalFileName = fileName;

		// The name is first used as a property key (command line, environment, system). If that is
		// absent, the configuration is asked with the name itself as the default.
		String file = input.getProperty(fileName, null);
		if (file == null) {
			file = SystemContext.get().getConfiguration().getProperty(fileName, fileName);
		}

		// file already holds the resolved value here. The result can be a classpath name, a path
		// or a full URL.
		resourceURL = convertToURL(input.getProperty(fileName, file));
		// Must follow convertToURL, because isFile depends on the localFile that findFilePath sets
		// during conversion.
		checkIsMissing(resourceURL);
	}

	/**
	 * Initialise this file finder to locate the resource specified.
	 * <p>
	 * The resource does not need to exist - if it doesn't then it will be
	 * reported as {@link #isMissing() missing}.
	 * 
	 * @param fileName
	 *            the path or name of the resource; this is given as a last
	 *            resort if the property cannot be found
	 */
	public ResourceFinder(String fileName) {
		this(fileName, null);
	}

	/**
	 * Starts as missing, so a null URL or a failed connection leaves the resource missing.
	 */
	private void checkIsMissing(URL url) {
		isMissing = true;
		if (null != url) {
			if (isFile()) {
				// A file counts as present only if it exists and is readable.
				isMissing = !getFile().exists() || !getFile().canRead();
			} else {
				try {
					// A stream is opened and closed at once to confirm the resource can be reached.
					url.openStream().close();
					isMissing = false;
				} catch (IOException e) {
					logger.warn("Error opening file [" + getResourceName() + "] at URL [" + url.toExternalForm() + "] because [" + e.getMessage() + "]");
				}
			}
		}
	}

	/**
	 * Convert the string to a {@link URL} if possible.
	 * <p>
	 * The input is first looked up as a resource on the classpath, then the
	 * resource directories, the system directory, the application
	 * {@link #JAVA_WORKING_DIR}ectory and the {@link #USER_HOME_DIR} are
	 * searched for the file. Finally the input is parsed as a <i>Full</i> URL.
	 * 
	 * @param urlString
	 *            the text to be converted
	 * @return the converted URL, or <tt>null</tt> if no matching URL was
	 *         found anywhere
	 */
	protected URL convertToURL(String urlString) {
		if (null == urlString) {
			return null;
		}

		// on Windows, file URLs need three slashes to point to a local path
		if (File.separatorChar == '\\') {
			urlString = urlString.replaceFirst("file://", "file:///");
		}

		// Class.getResource resolves a name without a leading '/' relative to this class's
		// package. The system class loader below resolves from the classpath root.
		URL url = getClass().getResource(urlString);
		if (null == url) {
			url = ClassLoader.getSystemResource(urlString);
		}

		if (null == url && !urlString.contains(":/")) {
			url = findFilePath(urlString);
		}

		if (null == url) {
			try {
				// Last resort. A malformed string leaves url null.
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				// doesnt matter here
			}
		}

		if (null == url) {
			if (logger.isDebugEnabled()) {
				logger.debug("File not found: " + urlString);
			}
		} else {
			// Updated only on success. Otherwise fullPath keeps its previous value, initially
			// "unknown".
			fullPath = url.toExternalForm();

			if (logger.isDebugEnabled()) {
				logger.debug("Using file name/path [" + urlString + "] for file [" + getResourceName() + "]");
			}
		}

		return url;
	}

	/**
	 * Find the resource at the relative path specified.
	 * <p>
	 * First the {@link ResourceFinder#addPriorityResourceDir priority} dirs,
	 * the system dir, the app {@link #getWorkingDir} and then the
	 * {@link #getUsersDir} are searched before any
	 * {@link ResourceFinder#addResourceDir additional} resources directories
	 * are searched.
	 * <p>
	 * Note: if the path explicitly defines an absolute path (starts with '/')
	 * then it is returned as is without categorising it into any of the dirs
	 * listed above.
	 * 
	 * @param urlString
	 * @return a file path URL if any
	 */
	private URL findFilePath(String urlString) {
		URL url = null;

		// On Windows, a drive path such as C:\dir\f.txt is used as it stands.
		if (File.separatorChar == '\\' && ':' == urlString.charAt(1) && File.separatorChar == urlString.charAt(2)) {
			localFile = new File(urlString);
		} else if ('~' == urlString.charAt(0)) {
			// "~/conf/a.xml" is resolved as "/conf/a.xml" under the user home directory.
			localFile = new File(getUsersDir(), urlString.substring(1));
		} else if ('/' != urlString.charAt(0)) {
			// Relative path: priority dirs, then system dir, working dir, user home, and finally
			// additional dirs. Each step runs only if the previous candidate does not exist.
			localFile = searchResources(priorityResources, urlString);
			if (null == localFile || !localFile.exists()) {
				localFile = new File(SystemContext.getSystemDir(), urlString);
			}

			if (!localFile.exists()) {
				localFile = new File(getWorkingDir(), urlString);
			}
			if (!localFile.exists()) {
				localFile = new File(getUsersDir(), urlString);
			}
			if (!localFile.exists()) {
				// May return null, or a candidate that does not exist; the check below covers
				// both.
				localFile = searchResources(addtionalResources, urlString);
			}
		} else {
			// A path starting with '/' is used as it stands.
			localFile = new File(urlString);
		}

		if (null != localFile && localFile.exists()) {
			try {
				url = localFile.toURI().toURL();
			} catch (MalformedURLException e) {
				// this but should never occur
				localFile = null;
			}
		} else {
			// Cleared so that isFile does not treat a candidate that does not exist as the found
			// file.
			localFile = null;
		}

		return url;
	}

	private File searchResources(List<File> resources, String urlString) {
		// A name with no '/' is searched for recursively; a name with a path is tried directly
		// under each dir.
		if (-1 == urlString.indexOf('/')) {
			return deepSearch(resources, urlString);
		} else {
			File found = null;
			// Returns null for an empty list. If nothing matches, it returns the last candidate,
			// which does not exist, so callers must check exists().
			synchronized (resources) {
				for (File dir : resources) {
					found = new File(dir, urlString);
					if (found.exists()) {
						break;
					}
				}
			}
			return found;
		}
	}

	/**
	 * Searches the directories, and recursively their readable, non-hidden
	 * sub-directories, for a file of the given name.
	 */
	private File deepSearch(List<File> resources, String name) {
		// Depth first: each dir is checked directly, then its sub-directories recursively, before
		// the next dir. If nothing matches, the last candidate tried is returned.
		File found = null;
		synchronized (resources) {
			for (File dir : resources) {
				found = new File(dir, name);
				if (found.exists()) {
					break;
				} else {
					File[] subDirs = dir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							// Hidden and unreadable directories are never descended into.
							return pathname.canRead() && pathname.isDirectory() && !pathname.isHidden();
						}
					});
					if (null != subDirs && 0 < subDirs.length) {
						found = deepSearch(Arrays.asList(subDirs), name);
						if (found.exists()) {
							break;
						}
					}
				}
			}
		}
		return found;
	}

	/** @return the name of the file/resource searched for */
	public String getResourceName() {
		return nominalFileName;
	}

	/**
	 * The <em>full</em> path to the resource if it was found.
	 * 
	 * @return getURL String
	 */
	public String getResourcePath() {
		return fullPath;
	}

	/** @return the {@link java.net.URL} to the resource if it was found. */
	public URL getURL() {
		return resourceURL;
	}

	/**
	 * Obtains the file if this resource is a file.
	 * 
	 * @return the file resource, or <tt>null</tt> if not a file
	 */
	public File getFile() {
		if (isFile()) {
			if (null == localFile) {
				try {
					// Reached for file URLs that came from the classpath or a full URL, where
					// findFilePath did not set localFile.
					try {
						localFile = new File(getURL().toURI());
					} catch (final URISyntaxException e) {
						// An unencoded full URL such as "file:/a b.txt" is no valid URI; its path is used as it stands.
						localFile = new File(getURL().getFile());
					}
				} catch (final Exception e) {
					throw new RenletroRuntimeException("Unexpected error caused by invalid File URL: " + getURL(), e);
				}
			}
			return localFile;
		}
		return null;
	}

	/**
	 * Is the resource found a file?
	 * 
	 * @return <tt>true</tt> if the resource is a file
	 */
	public boolean isFile() {
		if (null != resourceURL) {
			// A classpath resource inside a jar has the "jar" protocol, so it is not a file.
			return null != localFile || resourceURL.getProtocol().equals("file");
		}
		return false;
	}

	/** @return <tt>true</tt> if the resource searched for is not available */
	public boolean isMissing() {
		return isMissing;
	}

	/**
	 * @return the {@link #getResourceName() name}, {@link #getURL() URL} and
	 *         {@link #isMissing() is missing} decsription of this directory
	 *         class
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("File [");
		builder.append(getResourceName());
		builder.append("] URL [");
		builder.append(getResourcePath());
		builder.append("]");
		if (isMissing()) {
			builder.append(" is Missing.");
		}
		return builder.toString();
	}

	/**
	 * Reads the contents of the resource to a String.
	 * 
	 * @return the data read from the file
	 * @throws IOException
	 *             if reading the file caused a problem
	 */
	public String readAsString() throws IOException {
		BufferedInputStream input = null;
		StringBuilder buffer = null;
		if (!isMissing()) {
			try {
				input = new BufferedInputStream(getURL().openStream());
				// available() is only a sizing hint for the buffer.
				buffer = new StringBuilder(input.available());
				buffer.append(new String(input.readAllBytes(), "UTF-8"));
			} finally {
				try {
					// If openStream threw, input is null; the resulting exception here is
					// swallowed, so the original IOException propagates.
					input.close();
				} catch (Exception e) {
					// ignore exception - attempt to close input
				}
			}
			return buffer.toString();
		}
		// A missing resource yields null rather than an exception.
		return null;
	}
}
