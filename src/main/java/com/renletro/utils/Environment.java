package com.renletro.utils;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTimeZone;

/**
 * <h2>Describe Environment</h2>
 * <p>
 * Provides OS incl file system descriptions
 * <p/>
 * <p>
 * Will detect perform basic conversion when it can. By convention
 * relative paths should always be supplied in the Unix pattern.
 * </p>
 */
public class Environment {

	public static void main(String[] args) {
		// print out the ENV - system varibles
		System.out.println("\n------------------------\nEnvironment Properties\n------------------------");
		Map<String, String> env = System.getenv();
		for (Map.Entry<String, String> entry : env.entrySet()) {
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
		// get a list of all system properties
		System.out.println("\n------------------------\nSystem Properties\n------------------------");
		Properties system = System.getProperties();
		Set<?> names = system.keySet();
		for (Object key : names) {
			// have a special case for the line separator, as printout the real one
			if ("line.separator".equals(key.toString())) {
				String value = system.getProperty(key.toString());
				StringBuilder printableValue = new StringBuilder(16);
				for (int i = 0; i < value.length(); i++) {
					printableValue.append(new Formatter().format("\\U000%1$X", value.codePointAt(i)));
				}
				System.out.println(key.toString() + "=" + printableValue);
			} else
				System.out.println(key.toString() + "=" + system.getProperty(key.toString()));
		}

		System.out.println("\n------------------------\nLocales Available\n------------------------");
		Locale[] available = Locale.getAvailableLocales(); // get a list of available locales
		Locale current = Locale.getDefault(); // get the current locale
		for (Locale l : available) {
			if (l.toString().equals(current.toString())) {
				System.out.println(print(l) + " <--- locale");
			} else {
				System.out.println(print(l));
			}
		}
		System.out.println("------------------------\n");

		System.out.println("\n------------------------\nTime Zones Available\n------------------------");
		Set<String> zones = DateTimeZone.getAvailableIDs();
		DateTimeZone localZone = DateTimeZone.getDefault();
		for (String z : zones) {
			if (z.equals(localZone.getID())) {
				System.out.println(z + " <--- current system zone");
			} else {
				System.out.println(z);
			}

		}
		System.out.println("------------------------\n");

	}

	private static String print(Locale l) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(Strings.coalesce(l.getCountry(), "??")); // what country is it towards
		buffer.append("\t:\t").append(l.getDisplayName()).append("\t:\t").append(l); // Country : Locale .. IE region
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(l);
		buffer.append("\t:\t").append(print(symbols)); // get demo formating, fixed point price pattern
		return buffer.toString();
	}

	private static String print(DecimalFormatSymbols symbols) {
		return Strings.coalesce(symbols.getCurrencySymbol(), "") +
				"#" + Strings.coalesce(symbols.getGroupingSeparator(), "") +
				"###" + Strings.coalesce(symbols.getDecimalSeparator(), "") +
				"00";
	}

	/**
	 * Enumeration of Platform compatible OS's.
	 */
	public enum OperatingSystem {
		WINDOWS,
		UNIX;
	}

	private static final String DEFAULT_TMP_DIR = "tmp";

	private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(Environment.class);


	/**
	 * Convert the File:// prefix to a Java compliant, 3 slash version on any OS.
	 */
	public static final String CORRECT_FILE_URL_SCHEME = "file:///";
	/**
	 * The flawed 2 slash variant that should never be used, but may occur.
	 */
	public static final String INCORRECT_FILE_URL_SCHEME = "file://";
	/**
	 * The constant for the single \
	 */
	public static final char WINDOWS_SEPARATOR = '\\';
	/**
	 * The constant for a single /
	 */
	public static final char UNIX_SEPARATOR = '/';

	private static Environment singleton = new Environment();

	/**
	 * Accessor.
	 * @return The singleton instance of the Environment for the current executing platform.
	 */
	public static Environment get() {
		return singleton;
	}


	/**
	 * Private Constructor - query is via class instance static methods.
	 */
	private Environment() {
		super();
	}

	public OperatingSystem getOperatingSystem() {
		return File.separatorChar == WINDOWS_SEPARATOR ? OperatingSystem.WINDOWS : OperatingSystem.UNIX;
	}

	/**
	 * Attempt to provide the PID of the current JVM execution.
	 * @return The int value of the PID.
	 */
	public int getPID() {

		String name = ManagementFactory.getRuntimeMXBean().getName();
		String id = name.substring(0, name.indexOf('@'));

		return Integer.valueOf(id);

	}

	/**
	 * Get a default temporary directory for the system to use.
	 * @return
	 */
	public File getTmpDir() {


		File sysDir = SystemContext.getSystemDir();
		File tmpDir = ResourceFinder.getTmpDir();

		if (!sysDir.equals(tmpDir)) {
			tmpDir = new File(sysDir, DEFAULT_TMP_DIR);
		}

		return tmpDir;
	}

	/**
	 * Get the main directory of the system, ie the cwd.
	 *
	 * @return
	 */
	public File getSystemDir() {

		return SystemContext.getSystemDir();
	}

	/**
	 * Convert any path to a compatible representation of the current OS.
	 */
	public String convertToLocalizedPath(String anyPath) {

		if (null == anyPath) return null;

		final char otherOsSeparator =
				getOperatingSystem() == OperatingSystem.WINDOWS ? Environment.UNIX_SEPARATOR :
						Environment.WINDOWS_SEPARATOR;

		final StringBuilder localisedPath = new StringBuilder(anyPath.length());

		final char[] charsInPath = anyPath.toCharArray();

		for (int i = 0; i < charsInPath.length; i++) {
			localisedPath.append(charsInPath[i] == otherOsSeparator ? File.separatorChar : charsInPath[i]);
		}

		return localisedPath.toString();
	}

	/**
	 * Convert any file path into the URI version - with slashes and file scheme.
	 * @param anyPath Any path to convert
	 * @return A properly formated file URI.
	 */
	public String convertToFileUrl(String anyPath) {

		if (null == anyPath) return null;

		if (anyPath.length() == 0) return "";

		final StringBuilder fileUrlPath = new StringBuilder(anyPath.length());

		// determine start bypass
		int startIndex = 0;

		if (anyPath.startsWith(CORRECT_FILE_URL_SCHEME)) {
			// path is already correct - but will still iterate over just in case of mixed chars (fix that too)
			startIndex = CORRECT_FILE_URL_SCHEME.length();
		} else if (anyPath.startsWith(INCORRECT_FILE_URL_SCHEME)) {
			// convert to the correct File URL scheme
			startIndex = INCORRECT_FILE_URL_SCHEME.length();
		} else if (anyPath.charAt(0) == UNIX_SEPARATOR) {

			startIndex = 1; // belt and braces - path might be read as relative, so insure relative

		}
		// otherwise, it assumed a non prefied relative path

		// add correct prefix
		fileUrlPath.append(CORRECT_FILE_URL_SCHEME);

		// parse the text into a URL

		final char[] charsInPath = anyPath.toCharArray();

		for (int i = startIndex; i < charsInPath.length; i++) {
			// on a URI the / is the standard separator to use in both Unix and Windows
			fileUrlPath.append(charsInPath[i] == WINDOWS_SEPARATOR ? UNIX_SEPARATOR : charsInPath[i]);
		}

		return fileUrlPath.toString();
	}

	/**
	 * Replace any and all \ with / - if the OS is Windows.
	 * @param input
	 * @return
	 */
	public String replaceBackSlash(String input) {

		if (null == input) {
			return null;
		}

		if (getOperatingSystem() == OperatingSystem.WINDOWS) {
			StringBuilder escaped = new StringBuilder(input.length());
			final char[] charsInPath = input.toCharArray();
			for (int i = 0; i < charsInPath.length; i++) {
				escaped.append(charsInPath[i] == WINDOWS_SEPARATOR ? UNIX_SEPARATOR : charsInPath[i]);
			}
			return escaped.toString();
		}
		return input;
	}

	/**
	 * Perform basic support for Script Variables Lookup. <br/>
	 * Will try and resolve ENV vars, but if they fail to resolve - will try and use any default
	 * value that follows the var.
	 * For example: ${FOO:-bars} - will try and resolve FOO, but the: -bars will be used as a default if FOO cannot be
	 * resolved.
	 *
	 * @param name A variable name in the format $FOOBAR or ${FOOBAR:-bars} or FOOBAR ie no $ size.
	 * @return The interpolated value if it can be read from the environment. Othwerwise null is returned if no value found and the var is placed plain: IE $FOOBAR or NAME. If a default is used, then it's port is returned: IE ${FOO:-bar} - returns bar, and name=FOO
	 */
	public String getEnvironmentProperty(String name) {

		if (null == name) {
			return null;
		}

		String tmp = null;

		if (name.startsWith("$")) {

			// is a ref format of $VARNAME or ${VARNAME}
			String varName = getShellVariableName(name);

			// attempt to resolve the name
			tmp = System.getenv(varName);

			if (null == tmp && "${".length() <= name.indexOf(":-")) {
				// failed to resolve var - try and use default
				tmp = getShellVariableDefault(name);
			}

		} else {
			// is a ref by name only - so resolve the name
			tmp = System.getenv(name);
		}

		return tmp;
	}

	/**
	 * Parse out a default value assigned to shell script variable.
	 *
	 * @param shellVariable The shell variable: ${TOMCAT_HOME:-/usr/foo/bar}
	 * @return The resolvable default value extracted from the script or null if nothing found.
	 */
	public String getShellVariableDefault(String shellVariable) {

		if (null == shellVariable) {
			return null;
		}

		if ("${:-".length() >= shellVariable.length()) {
			return null;
		}

		final int start = "${".length();
		final int end = shellVariable.indexOf(":-");

		if (end >= start) {
			// have a bash default value
			// extract out the ${FOO:-baz} to baz format
			return shellVariable.substring(end + 2, shellVariable.length() - (shellVariable.endsWith("}") ? 1 : 0));
		}

		return null;
	}

	/**
	 * Parse out the variable name around shell variable format.
	 *
	 * @param shellName A $FOO, ${FOO} or $FOO:-baz or bar format.
	 * @return The name if a variable, or a variable with defaults and curleys removed.
	 */
	public String getShellVariableName(String shellName) {

		if (null == shellName) {
			return "";
		}

		if (0 == shellName.length() || '$' != shellName.charAt(0)) {
			return shellName;
		}

		// extract name from ${NAME} or $NAME

		int start = 1;
		int end = shellName.length();

		if ("${".length() < shellName.length()) {

			if ('}' == shellName.charAt(shellName.length() - 1)) {
				// is in ${NAME} style format
				end--;
				start++;
			}

		}

		shellName = shellName.substring(start, end);

		// extract out the ${NAME:-default}
		if (":-$".length() < shellName.length() && -1 != shellName.indexOf(":-")) {
			// have a bash default value
			// extract out the ${NAME:-baz} to NAME format
			shellName = getShellVariableName(shellName.substring(0, shellName.indexOf(":-")));
		}

		return shellName;
	}


	/**
	 * Find the Locale that matches the Java Locale spec: lang_localestring
	 *
	 * @param javaLocaleCode
	 * @return A Locale instance of null.
	 */
	public Locale getLocale(String javaLocaleCode) {

		Locale[] available = Locale.getAvailableLocales();

		for (Locale locale : available) {
			if (locale.toString().equals(javaLocaleCode)) return locale;
		}

		return null;
	}

	/**
	 * Convert the supplied String into the corresponding TimeZone
	 *
	 * @param olsonName   The name of the Time Zone in IANA Olson format: IE: Asia/Shanghai or -0315 format
	 * @param defaultZone A default Zone to use if the time zone name supplied is null
	 * @return The TimeZone that represents the string name.
	 */
	public DateTimeZone getTimeZone(String olsonName, DateTimeZone defaultZone) {

		if (null == Strings.emptyToNull(olsonName)) {
			// no zone passed in
			return defaultZone;
		}

		if (-1 == olsonName.indexOf('/') && !DateTimeZone.getAvailableIDs().contains(olsonName)) {
			return getOffsetTimeZone(olsonName, defaultZone);
		}

		try {
			return DateTimeZone.forID(olsonName);
		} catch (Exception suppress) {
			return defaultZone;
		}
	}

	/**
	 * Parse out a offset format.
	 *
	 * @param offset      A -0415 or 0300: format hour defset
	 * @param defaultZone the system default
	 * @return The offset converted to a DateTimeZone.
	 */
	public DateTimeZone getOffsetTimeZone(String offset, DateTimeZone defaultZone) {

		if (null == Strings.emptyToNull(offset) || 4 > offset.length()) {
			// no offset passed in, or short
			return defaultZone;
		}

		String hours = offset.substring(0, offset.length() - 2);
		String minutes = offset.substring(offset.length() - 2);

		int colon = hours.indexOf(':');

		if (-1 != colon) {
			hours = hours.substring(0, colon);
		}

		try {
			int h = Integer.parseInt(hours);
			int m = Integer.parseInt(minutes);

			return DateTimeZone.forOffsetHoursMinutes(h, m);
		} catch (NumberFormatException fail) {
			logger.error("Invalid time zone offset: " + offset + " defaulting to system time zone");
			return defaultZone;
		}
	}
}
