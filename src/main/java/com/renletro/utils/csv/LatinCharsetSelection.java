package com.renletro.utils.csv;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.error.UserReport;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LatinCharsetSelection {

	private static final Logger logger = LogManager.getLogger (LatinCharsetSelection.class);

	/** Basic Latin */
	private static final char[] LATIN = new char[] {
			'\u0021', '\u007E'
	};
	private static final char[] LATIN_SUPPLIMENTAL = new char[] {
			'\u00A1', '\u00FF'
	};
	private static final char[] LATIN_EXT_A = new char[] {
			'\u0100', '\u017F'
	};

	private static final char[] LATIN_EXT_B = new char[] {
			'\u0180', '\u024F'
	};

	/** Latin Extended Additional */
	private static final char[] LATIN_EXT_ADDITIONAL = new char[] {
			'\u1E00', '\u1EF9'
	};

	/** Punctuation */
	private static final char[] GENERAL_PUNCTUATION_A = new char[] {
			'\u2010', '\u2027'
	};

	private static final char[] GENERAL_PUNCTUATION_B = new char[] {
			'\u2030', '\u205E'
	};
	private static final char[] CURRENCY = new char[] {
			'\u20A0', '\u20B5'
	};

	private static final char[] LETTER_LIKE = new char[] {
			'\u2100', '\u2149'
	};

	private static Charset[] CHAR_SETS = null;

	static {
		ArrayList<Charset> collection = new ArrayList<Charset>();

		collection.add (Charset.forName (Strings.SYSTEM_DEFAULT_CHARACTERSET));

		if (!Strings.SYSTEM_DEFAULT_CHARACTERSET.equals ("UTF-8"))
			collection.add (Charset.forName ("UTF-8"));

		try {
			if (!Strings.SYSTEM_DEFAULT_CHARACTERSET.equals ("windows-1252"))
				collection.add (Charset.forName ("windows-1252"));
		}
		catch (Exception ignore) { }

		try {
			if (!Strings.SYSTEM_DEFAULT_CHARACTERSET.equals ("utf-16le"))
				collection.add (Charset.forName ("utf-16le"));
		}
		catch (Exception ignore) { }

		try {
			if (!Strings.SYSTEM_DEFAULT_CHARACTERSET.equals ("x-utf-16le-bom"))
				collection.add (Charset.forName ("x-utf-16le-bom"));
		}
		catch (Exception ignore) { }

		try {
			if (!Strings.SYSTEM_DEFAULT_CHARACTERSET.equals ("cp850"))
				collection.add (Charset.forName ("cp850"));
		}
		catch (Exception ignore) { }

		CHAR_SETS = collection.toArray (new Charset[collection.size ()]);
	}

	private File source;
	private UserReport report;

	public LatinCharsetSelection (UserReport report, File input) {
		this.source = input;
		this.report = report;
	}

	public LatinCharsetSelection (File input) {
		this.source = input;
		this.report = new UserReport (logger, "Latin Character Set Test", "Attempt to determin the character encoding of a text file");
	}

	public UserReport getUserReport () {
		return report;
	}

	public Charset guess (Charset defaultCharset) {
		for (int i = 0; i < CHAR_SETS.length; i++) {
			if (testCharset (CHAR_SETS[i])) {
				report.getProperties ().add ("Charset", CHAR_SETS[i]);
				report.info ("Character Encoding", "File: " + source + " appears to be encoded as: " + CHAR_SETS[i]);
				return CHAR_SETS[i];
			}
		}

		report.getProperties ().add ("Charset", defaultCharset);
		report.warn ("Invalid/Unknown Character Encoding", "Defaulting to: " + defaultCharset + " as the character encoding for reading file: " + source);
		return defaultCharset;
	}

	public Charset guess () {
		for (int i = 0; i < CHAR_SETS.length; i++) {
			if (testCharset (CHAR_SETS[i])) {
				report.getProperties ().add ("Charset", CHAR_SETS[i]);
				report.info ("Character Encoding", "File: " + source + " appears to be encoded as: " + CHAR_SETS[i]);
				return CHAR_SETS[i];
			}
		}
		report.error ("Invalid/Unknown Character Encoding", "Cannot auto-determine the character set of file: " + source);
		throw new RenletroRuntimeException ("Cannot auto-determine the character set of file: " + source);
	}

	private boolean testCharset (Charset charset) {
		FileInputStream stream = null;
		Reader reader = null;

		try {
			stream = new FileInputStream (source);
			reader = new InputStreamReader (stream, charset);

			char[] buffer = new char[1024];
			int size = 0;
			int count = 1024;
			while (0 < (size = reader.read (buffer)) && 0 < --count) {
				for (int i = 0; i < size; i++) {
					if (!(Character.isLetterOrDigit (buffer[i])
							|| Character.isWhitespace (buffer[i])
							|| isLatin (buffer[i]))) {
						logger.warn ("Found unexpected, non-prinable, " + charset.name () + " character: '" + buffer[i] + "' in File: " + source);
						return false;
					}
				}
			}

			return true;
		}
		catch (Exception e) {
			logger.error ("File: " + source + " is not encoded as: " + charset.name () + ": " + e);
		}
		finally {
			try { reader.close (); }
			catch (Exception ignore) { }
		}

		return false;
	}

	private boolean isLatin (char c) {
		if (Character.isISOControl (c))
			return '\u0000' == c;

		if (LATIN[0] <= c && c <= LATIN[1])
			return true;

		if (LATIN_SUPPLIMENTAL[0] <= c && c <= LATIN_SUPPLIMENTAL[1])
			return true;

		if (GENERAL_PUNCTUATION_A[0] <= c && c <= GENERAL_PUNCTUATION_A[1])
			return true;
		if (GENERAL_PUNCTUATION_B[0] <= c && c <= GENERAL_PUNCTUATION_B[1])
			return true;

		if (CURRENCY[0] <= c && c <= CURRENCY[1])
			return true;

		if (LETTER_LIKE[0] <= c && c <= LETTER_LIKE[1])
			return true;

		if (LATIN_EXT_A[0] <= c && c <= LATIN_EXT_A[1])
			return true;

		if (LATIN_EXT_B[0] <= c && c <= LATIN_EXT_B[1])
			return true;

		if (LATIN_EXT_ADDITIONAL[0] <= c && c <= LATIN_EXT_ADDITIONAL[1])
			return true;

		return false;
	}
}
