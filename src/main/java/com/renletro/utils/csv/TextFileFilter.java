package com.renletro.utils.csv;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.error.HasUserReport;
import com.renletro.error.UserReport;
import com.renletro.utils.Environment;
import com.renletro.utils.app.SystemContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextFileFilter implements FileFilter, HasUserReport {

	protected static final Logger logger = LogManager.getLogger (TextFileFilter.class);

	/** 10 Megabytes */
	public static final long MAX_FILE_SIZE_IN_BYTES = 10*1024*1024;
	/** One character + new line */
	public static final long MIN_FILE_SIZE_IN_BYTES = 2;

	public static final String OPTION_OVERRIDE_MAX_SIZE = SystemContext.getOptionName (TextFileFilter.class, "max.override");
	private static boolean OVERRIDE_MAX_FILE_SIZE = false;
	static {
		// Read once when the class loads, so the override applies to every instance and later
		// configuration changes are not seen.
		SystemContext.get ().loadConfiguration (TextFileFilter.class);
		OVERRIDE_MAX_FILE_SIZE = SystemContext.get ().getConfiguration ().getBooleanProperty (TextFileFilter.OPTION_OVERRIDE_MAX_SIZE, false);
	}

	private long maxSize = MAX_FILE_SIZE_IN_BYTES;
	private long minSize = MIN_FILE_SIZE_IN_BYTES;
	private boolean mustBeWritable = false;
	private boolean allowHidden = false;
	private UserReport userReport;

	public TextFileFilter () {
		super ();
	}

	public TextFileFilter setUserReport (UserReport report) {
		this.userReport = report;
		return this;
	}

	@Override
	public UserReport getUserReport () {
		return userReport;
	}

	public TextFileFilter setMaxFileSize (long sizeInBytes) {
		this.maxSize = sizeInBytes;
		return this;
	}

	public TextFileFilter setMinFileSize (long sizeInBytes) {
		this.minSize = sizeInBytes;
		return this;
	}

	public TextFileFilter forceWriteable (boolean flag) {
		this.mustBeWritable = flag;
		return this;
	}

	public TextFileFilter allowHidden (boolean flag) {
		this.allowHidden = flag;
		return this;
	}

	@Override
	public boolean accept (File pathname) {
		// Cheap checks come first; the file is opened only after name and size pass. Directories
		// and missing paths are rejected silently.
		if (!pathname.isFile ()) return false;

		if (!pathname.canRead ()) {
			warn ("File " + pathname + " rejected because the current user does not have READ access to the file");
			return false;
		}

		if (mustBeWritable && !pathname.canWrite ()) {
			warn ("File " + pathname + " rejected because the current user does not have WRITE access to the file");
			return false;
		}

		if (!allowHidden && pathname.isHidden ()) {
			if (logger.isDebugEnabled ())
				logger.debug ("File " + pathname + " rejected because it is marked as \"HIDDEN\"");
			return false;
		}

		if (!acceptFileName (pathname)) return false;

		if (!acceptSize (pathname)) return false;

		return acceptContent (pathname);
	}

	protected boolean acceptContent (File pathname) {
		// match only text-files, no images, etc
		// perform a trial scan of the data in the file
		// determine the characterset and check it is compatible
		// and check for unlikely control and whitespace characters...
		boolean isText = testCharacterSet (pathname, null);
		// The platform default decoder is tried first; UTF-8 is retried only off UNIX, UTF-16
		// always. The first charset that passes wins.
		if (!isText && Environment.OperatingSystem.UNIX !=  Environment.get ().getOperatingSystem ())
			isText = testCharacterSet (pathname, "UTF-8");			// its not UNIX so try UTF-8
		if (!isText) isText = testCharacterSet (pathname, "UTF-16");
		if (!isText) info ("File " + pathname + " rejected because the file contents does not appear to be text, or may not be text ecoded in a supported format, e.g. UTF-8");
		return isText;
	}

	protected boolean testCharacterSet (File pathname, String characterSet) {
		InputStreamReader reader = null;
		FileInputStream stream = null;
		boolean isText = true;

		int sampleSize = getSuitableTestSize (pathname, characterSet);
		if (0 >= sampleSize) return false;
		CharBuffer buffer = CharBuffer.allocate (sampleSize);
		try {
			stream = new FileInputStream (pathname);
			reader = null == characterSet
					? new InputStreamReader (stream)
							: new InputStreamReader (stream, characterSet);

		}
		catch (FileNotFoundException e) {
			throw new RenletroRuntimeException ("File " + pathname + " should have been there! " + e, e);
		}
		catch (UnsupportedEncodingException e) {
			try { stream.close (); } catch (Exception suppress) { }
			throw new RenletroRuntimeException ("Problem handling characterset: " + characterSet + " :" + e, e);
		}

		try {
			// One read may fill less than the buffer; only the characters read are checked.
			// Undecodable bytes become replacement characters, which count as printable.
			reader.read (buffer);
			buffer.flip ();
			while (buffer.hasRemaining ()) {
				char next = buffer.get ();
				if (!printable (next)) {
					isText = false;
					break;
				}
			}

			// still thinking OK, until we check the new line code(s)...
			if (isText) {
				// After a full scan the position equals the limit, so this flip rewinds to the
				// same characters for the newline test.
				buffer.flip ();
				isText = testNewLineCharacters (buffer.toString ());
			}

			return isText;
		}
		catch (IOException e) {
			throw new RenletroRuntimeException ("File " + pathname + " could not be read! " + e, e);
		}
		finally {
			try { reader.close (); } catch (Exception ignore) { }
			try { stream.close (); } catch (Exception ignore) { }
		}
	}

	/**
	 * Tab is an ISO control character, so a tab anywhere in the sample rejects the file; only CR
	 * and LF are let through.
	 */
	private boolean printable (char next) {
		if (Character.isDefined (next)) {
			if ('\n' == next || '\r' == next) return true;
			if (!Character.isISOControl (next)) return true;
		}
		return false;
	}

	/**
	 * If any CRLF occurs, every CR must be followed by LF and every LF preceded by CR; otherwise
	 * CR and LF must not both occur. "a\r\nb\n" and "a\rb\n" fail, "a\nb\n" passes.
	 */
	private boolean testNewLineCharacters (String test) {
		int index = 0;
		if (-1 != test.indexOf ("\r\n")) {			// assume CRLF is default [*]
			while (-1 != (index = test.indexOf ('\r', index))) {
				if (index == test.length () -1 ||
				test.charAt (index +1) != '\n')		// of there is a CR there must be an LF
					return false;
				index++;
			}
			index = 0;
			while (-1 != (index = test.indexOf ('\n', index))) {
				if (0 == index || test.charAt (index -1) != '\r')		// if there is an LF there must be an CR
					return false;
				index++;
			}
			// CR & LF are always together - found nothing to the contrary
			return true;
		}
		else
			// [*] then test for no CR or no LF...
			return -1 == test.indexOf ('\n') || -1 == test.indexOf ('\r');
	}

	private int getSuitableTestSize (File pathname, String characterSet) {
		// Returns a sample size in characters: a 1000-byte file gives 256, a 100-byte file gives
		// 100, and 2 or 3 bytes give 2 for a charset name containing "32", otherwise the file length.
		if (pathname.length () >= 256) return 256;		// arbitrary size but enough to detect text, etc.
		if (pathname.length () >= 4) return (int)pathname.length ();
		if (pathname.length () >= 2 && null != characterSet && characterSet.contains ("32"))
			return 2;	// UTF-32 (or is it really 32bit UTF-8)
		if (pathname.length () >= 2) return (int)pathname.length ();

		return -1;
	}

	protected boolean acceptFileName (File pathname) {
		// and does not end in a tilde, e.g. "article~"
		if (Environment.get ().getOperatingSystem () == Environment.OperatingSystem.UNIX &&
				pathname.getName ().endsWith ("~")) {
			logger.debug ("CSV file " + pathname + " ignored because the file name indicates it is a temporary file or a backup");
			return false;
		}

		return true;
	}

	private boolean acceptSize (File pathname) {
		// When both limits are positive and min is not below max, the size test is skipped and the
		// file passes.
		if (minSize > 0 && maxSize > 0 && minSize >= maxSize)
			// minimum size exceeds the max size -- even if we skip the test and return true, we are going to fail somewhere...
			return true;

		if (minSize > 0 && minSize > pathname.length ()) {
			warn ("CSV file " + pathname + " rejected because the file size is too small (" + pathname.length () + "bytes) to be valid");
			return false;
		}
		if (!OVERRIDE_MAX_FILE_SIZE && maxSize > 0 && maxSize < pathname.length ()) {		// if maxSize == -1 or maxSize == 0, dont check for a max size
			warn ("CSV file " + pathname + " rejected because the file size is too large (>10Mb) to be loaded");
			return false;
		}

		return true;
	}


	protected void info (String message) {
		if (null == userReport)
			logger.info (message);

		else
			userReport.info ("Text File Search", message);
	}

	protected void warn (String message) {
		if (null == userReport)
			logger.warn (message);

		else
			userReport.warn ("Text File Search", message);
	}

}
