package com.renletro.utils.data.mime.excel;

import com.renletro.error.HasUserReport;
import com.renletro.error.UserReport;
import com.renletro.utils.Environment;
import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.Or;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FileFilter that only accepts valid Excel{TM} files (= file that have the correct
 * .xls or .xlsx suffix)
 */
public class ExcelFileFilter implements FileFilter, HasUserReport {

	private static final Logger logger = LogManager.getLogger(ExcelFileFilter.class);

	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes and 3 * 1024 = 3,072 bytes. The long operand makes the
	 * arithmetic long.
	 */
	public static final long MAX_FILE_SIZE_IN_BYTES = 1024 * 1024 * 20L;		// 20 MBytes
	public static final long MIN_FILE_SIZE_IN_BYTES = 1024 * 3L;						//  3  KBytes

	private long maxSize = MAX_FILE_SIZE_IN_BYTES;
	private long minSize = MIN_FILE_SIZE_IN_BYTES;
	private boolean mustBeWritable = false;
	private boolean allowHidden = false;

	/**
	 * The no-argument constructor keeps ALLOW_ALL, so any file name passes the name check.
	 */
	private Constraint filter = Constraint.ALLOW_ALL;
	private UserReport userReport;

	public ExcelFileFilter setUserReport(UserReport report) {
		this.userReport = report;
		return this;
		}

	@Override
	public UserReport getUserReport() {
		return userReport;
		}

	/**
	 * Creates a new, unrestricted Excel File filter that accepts files of any name, from
	 * any location on the local file system
	 */
	public ExcelFileFilter() {
		}

	/**
	 * Creates a new Excel File filter that only accepts files with names that match the
	 * given RegEx patterns
	 * @param pattern File name {@link Pattern}(s) to look for
	 */
	public ExcelFileFilter(final Pattern...pattern) {
		if (null == pattern) {
			throw new NullPointerException("Invalid File name RegEx, cannot be null");
			}

		// At least one pattern is required. With an empty array, constraints[0] throws
		// ArrayIndexOutOfBoundsException.
		final IsLike[] constraints = new IsLike[pattern.length];
		for (int i=0; i<constraints.length; ++i) {
			constraints[i] = new IsLike(pattern[i]);
			}

		// Several patterns are combined with Or, so a name passes if any pattern matches. A single
		// pattern is used directly.
		if (1 < constraints.length)
			this.filter = new Or(constraints);
		else
			this.filter = constraints[0];
		}

	/**
	 * Creates a new {@link ExcelFileFilter} that only accepts files with names that match the
	 * given patterns. Patterns containing RegEx characters are compiled as RegEx
	 * @param pattern File name {@link String} pattern(s) to look for
	 */
	public ExcelFileFilter(final String...pattern) {
		if (null == pattern) {
			throw new NullPointerException("Invalid File name pattern, cannot be null. Use '*' to select all files");
			}

		final IsLike[] constraints = new IsLike[pattern.length];
		for (int i=0; i<constraints.length; ++i) {
			// Only the characters [ { ( + and \ switch a string to regex compilation. A pattern
			// such as "*.xls" stays a plain IsLike pattern, and an invalid regex throws
			// PatternSyntaxException.
			if ((-1 >= pattern[i].indexOf('[')) && (-1 >= pattern[i].indexOf('{'))
					&& (-1 >= pattern[i].indexOf('('))
					&& (-1 >= pattern[i].indexOf('+'))
					&& (-1 >= pattern[i].indexOf('\\'))) {
				constraints[i] = new IsLike(pattern[i]);
				}
			else {
				Pattern converted = Pattern.compile(pattern[i]);
				constraints[i] = new IsLike(converted);
				}
			}

		if (1 < constraints.length)
			this.filter = new Or(constraints);
		else
			this.filter = constraints[0];
		}

	/**
	 * Changes the file size limit that applies when searching for Excel Files
	 * @param sizeInBytes {@link long} value representing the new size limit (in bytes)
	 * for Excel Files. Files larger than this file size are ignored or treated as invalid
	 * @return This {@link ExcelFileFilter} to make this method call chainable with
	 * other configuration methods
	 */
	public ExcelFileFilter setMaxFileSize(final long sizeInBytes) {
		this.maxSize = sizeInBytes;
		return this;
		}

	/**
	 * Changes the file size limit that applies when searching for Excel Files
	 * @param sizeInBytes {@link long} value representing the new size limit (in bytes)
	 * for Excel Files. Files smaller than this file size are ignored or treated as invalid
	 * @return This {@link ExcelFileFilter} to make this method call chainable with
	 * other configuration methods
	 */
	public ExcelFileFilter setMinFileSize(final long sizeInBytes) {
		this.minSize = sizeInBytes;
		return this;
		}

	/**
	 * If set to {@literal true} the File Filter will ignore any files that the current
	 * user does not have Read/Write access to. By default this filter is disabled
	 * @param flag {@literal true} to ignore files that cannot be both read and written to,
	 * {@literal false} to ignore Write access
	 * @return This {@link ExcelFileFilter} to make this method call chainable with
	 * other configuration methods
	 */
	public ExcelFileFilter forceWriteable(final boolean flag) {
		this.mustBeWritable = flag;
		return this;
		}

	/**
	 * If set to {@literal true} the File Filter will allow files that are marked as
	 * being hidden to be selected
	 * @param flag {@literal true} to allow files marked as hidden,
	 * {@literal false} to ignore hidden files
	 * @return This {@link ExcelFileFilter} to make this method call chainable with
	 * other configuration methods
	 */
	public ExcelFileFilter allowHidden(final boolean flag) {
		this.allowHidden = flag;
		return this;
		}

	@Override
	public boolean accept(File pathname) {
		// Directories and missing paths are rejected silently. Checks run from cheapest to most
		// costly, with file size read last.
		if (!pathname.isFile()) {
			return false;
			}

		// Access failures are reported through warn, which goes to the UserReport when one is set,
		// while hidden files are only logged at debug level.
		if (!pathname.canRead()) {
			warn("File " + pathname +
			  " rejected because the current user does not have READ access to the file");
			return false;
			}

		if (mustBeWritable) {
			if (!pathname.canWrite()) {
				warn("File " + pathname +
				  " rejected because the current user does not have WRITE access to the file");
				return false;
				}
			}

		if (!allowHidden) {
			if (pathname.isHidden()) {
				if (logger.isDebugEnabled()) {
					logger.debug("File " + pathname +
						" rejected because it is marked as \"HIDDEN\"");
					}
				return false;
				}
			}

		if (!acceptExtension(pathname)) {
			return false;
			}

		if (!acceptFileName(pathname)) {
			return false;
			}

		if (!acceptSize(pathname)) {
			return false;
			}

		return true;
		}


	protected boolean acceptExtension(final File pathname) {
		// The last dot is used, so "a.b.xls" yields the extension "xls".
		int start = pathname.getName().lastIndexOf('.');
		if (-1 == start) {
			return false;
			}

		// This rejects names with fewer than two characters after the dot. "f.x" has length 3 and
		// dot at 1, and 1 >= 1 rejects it. "book.xls" has dot at 4, and 4 >= 6 is false, so it
		// passes.
		if (start >= (pathname.getName().length() - 2)) {
			return false;
			}

		String extention = pathname.getName().substring(start+1);
		// The comparison ignores case, so "REPORT.XLSX" passes.
		if ((!"xls".equalsIgnoreCase(extention)) && (!"xlsx".equalsIgnoreCase(extention))) {
			return false;
			}

		return true;
		}

	protected boolean acceptFileName(final File pathname) {
		// The trailing '~' rule applies only when the environment reports UNIX.
		if (Environment.get().getOperatingSystem() == Environment.OperatingSystem.UNIX) {
			// Treat any file name ending with '~' on Linux/Unix platforms as a
			// back-up file
			if (pathname.getName().endsWith("~")) {
				logger.debug("Excel file " + pathname +
				   " rejected because the file name indicates it is a temporary file or a backup");
				return false;
				}
			}

		// Patterns are matched against the bare file name, never the directory path.
		if (filter.allow(pathname.getName())) {
			if (logger.isDebugEnabled()) {
				logger.debug("File " + pathname +
				  " matches the specified pattern: '" + filter + "'");
				}
			return true;
			}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug("File " + pathname +
				  " ignored because the file name does not match the specified pattern: " + filter);
				}
			return false;
			}
		}

	private boolean acceptSize(final File pathname) {
		// If both limits are positive and min >= max, size checking is switched off entirely. A
		// limit of zero or below disables only its own bound.
		if ((0 < minSize) && (0 < maxSize)) {
			if (minSize >= maxSize) {
				return true;			// user want to disable file size checking
				}
			}

		if (0 < minSize) {
			if (minSize > pathname.length()) {
				warn("Excel file " + pathname +
					" rejected because the file size is too small (" + pathname.length() + "bytes) to be valid");
				return false;
				}
			}

		if (0 < maxSize) {
			if (maxSize < pathname.length()) {
				warn("Excel file " + pathname +
					" rejected because the file size is too large (> 20Mb) to be loaded");
				return false;
				}
			}

		return true;
		}

	/**
	 * Messages go to the UserReport when one is set, otherwise to the logger.
	 */
	protected void info(final String message) {
		if (null == userReport) {
			logger.info(message);
			}
		else {
			userReport.info("Excel File Search", message);
			}
		}

	protected void warn(final String message) {
		if (null == userReport) {
			logger.warn(message);
			}
		else {
			userReport.warn("Excel File Search", message);
			}
		}
	}
