package com.renletro.utils.text;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.csv.CSVScanner;
import com.renletro.utils.data.Now;
import com.renletro.utils.io.Serialiser;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Class Strings contains miscellaneous methods for text processing and
 * related matters.
 * 
 */
public class Strings {
	private static final Logger logger = LogManager.getLogger(Strings.class);

	private static final Pattern EMAIL_SANITY_CHECK = Pattern.compile("\\A\\p{Print}+@\\p{Print}+\\.[a-zA-Z]{2,8}\\z");
	public static final String OPTION_NULL_SYNONYMS = "null.synonyms";

	public static final String DEFAULT_CHARACTERSET = "UTF-8";
	public static final Charset UTF8_CHARACTERSET = Charset.forName(DEFAULT_CHARACTERSET);
	public static final String SYSTEM_DEFAULT_CHARACTERSET = Charset.defaultCharset().name();

	/** The system-dependent line separator, read from the system property
	 * <code>line.separator</code>.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	public static final char LF = '\n';
	public static final char CR = '\r';
	public static final char NEL = '\u0085';
	public static final char FF = '\f';
	public static final char LS = '\u2028';
	public static final char PS = '\u2029';

	public static final char NULL = '\0';

	public static final String ARROW = "->";
	public static final String ASSIGNMENT = ":=";

	public static final String TAB = "\t";
	public static final char TAB_CHAR = '\t';
	public static final String SINGLE_SPACE = " ";
	public static final String EMPTY_STRING = "";
	public static final char SPACE_CHAR = ' ';
	public static final char NBSPACE_CHAR = '\u00A0';

	public static final char PRINTABLE_SPACE_RANGE_START = '\u2000';
	public static final char PRINTABLE_SPACE_RANGE_END = '\u200A';
	
	public static final char SINGLE_QUOTE_CHAR = '\'';
	public static final char DOUBLE_QUOTE_CHAR = '\"';
	public static final char ACCENT_QUOTE_CHAR = '`';
	public static final char CURLY_OPEN_DOUBLE_QUOTE_CHAR = '\u201C';
	public static final char CURLY_CLOSE_DOUBLE_QUOTE_CHAR = '\u201D';
	public static final char CURLY_OPEN_SINGLE_QUOTE_CHAR = '\u2018';
	public static final char CURLY_CLOSE_SINGLE_QUOTE_CHAR = '\u2019';
	public static final char GUILLEMET_OPEN_DOUBLE_QUOTE_CHAR = '\u00AB';
	public static final char GUILLEMET_CLOSE_DOUBLE_QUOTE_CHAR = '\u00BB';

	private static final class Quotes {
		final char open;
		final char close;

		private Quotes(char open, char close) {
			this.open = open;
			this.close = close;
		}
	}

	/**
	 * Order matters: isQuoted and stripQuotes take the first entry whose open char matches. Both
	 * guillemet orientations are listed, so »x« is handled as well as «x».
	 */
	public static final Quotes[] QUOTES = { new Quotes(SINGLE_QUOTE_CHAR, SINGLE_QUOTE_CHAR),
											new Quotes(DOUBLE_QUOTE_CHAR, DOUBLE_QUOTE_CHAR),
											new Quotes(CURLY_OPEN_DOUBLE_QUOTE_CHAR, CURLY_CLOSE_DOUBLE_QUOTE_CHAR),
											new Quotes(CURLY_OPEN_SINGLE_QUOTE_CHAR, CURLY_CLOSE_SINGLE_QUOTE_CHAR),
											new Quotes(ACCENT_QUOTE_CHAR, ACCENT_QUOTE_CHAR),
											new Quotes(GUILLEMET_OPEN_DOUBLE_QUOTE_CHAR, GUILLEMET_CLOSE_DOUBLE_QUOTE_CHAR),
											new Quotes(GUILLEMET_CLOSE_DOUBLE_QUOTE_CHAR, GUILLEMET_OPEN_DOUBLE_QUOTE_CHAR) };

	public static final String TRUE = "true";
	public static final String TRUE_ONE = "1";
	public static final String TRUE_YES = "yes";
	public static final String TRUE_Y = "y";
	public static final String[] TRUE_VALUES = { TRUE, TRUE_ONE, TRUE_YES, TRUE_Y };
	public static final String FALSE = "false";
	public static final String FALSE_ZERO = "0";
	public static final String FALSE_NO = "no";
	public static final String FALSE_N = "n";
	public static final String[] FALSE_VALUES = { FALSE, FALSE_ZERO, FALSE_NO, FALSE_N };

	public static enum XML_ESCAPE_CHARACTERS {
		AMP {
			char charValue() { return '&'; }
			String escapeValue() { return "&amp;"; }
		},
		GTH {
			char charValue() { return '>'; }
			String escapeValue() { return "&gt;"; }
		},
		LTH {
			char charValue() { return '<'; }
			String escapeValue() { return "&lt;"; }
		},
		QUOTE {
			char charValue() { return '\"'; }
			String escapeValue() { return "&quot;"; }
		},
		APOS {
			char charValue() { return '\''; }
			String escapeValue() { return "&apos;"; }
		},
		NBSP {
			char charValue() { return '\u00a0'; }
			String escapeValue() { return "&nbsp;"; }
		};

		abstract char charValue();

		abstract String escapeValue();

		/**
		 * Matching is by containment in the full escape text, so "amp" finds AMP. The first
		 * constant in declaration order whose escape contains the token wins, and NULL means no
		 * match.
		 */
		private static char find(String code) {
			for (XML_ESCAPE_CHARACTERS en : XML_ESCAPE_CHARACTERS.values()) {
				if (en.escapeValue().contains(code))
					return en.charValue();
			}
			return NULL;
		}

		private static char decode(String encoded) {
//-----------------------------------------------------------------------------
// React to malformed input as if it was normal text, as when you render HTML
// that some other system sent you with an invalid escape sequence.
//-----------------------------------------------------------------------------
			if (null == encoded || 2 > encoded.length())
				return NULL;

			// '#' followed by a digit is decimal, so "#65" gives 'A'. Any other char after '#'
			// marks hex; decodeHexValue drops it, so "#x41" also gives 'A'.
			if (encoded.charAt(0) == '#') {
				if (Character.isDigit(encoded.charAt(1)))
					return decodeIntValue(encoded.substring(1));
				else
					return decodeHexValue(encoded.substring(1));
			} else {
				return find(encoded);
			}
		}

		private static char decodeIntValue(String encoded) {
			int value = 0;

			try {
				value = Integer.valueOf(encoded);
				char[] chars = Character.toChars(value);

				return (1 == chars.length) ? chars[0] : NULL;

			} catch (IllegalArgumentException e) {
				// just skip this one
			}

			return NULL;
		}

		private static char decodeHexValue(String encoded) {
			try {
				// substring(1) drops the hex marker that followed '#'. For "x41" only "41" is
				// parsed.
				int value = Integer.parseInt(new String(encoded.substring(1)), 16);
				char[] chars = Character.toChars(value);

				return (1 == chars.length) ? chars[0] : NULL;

			} catch (IllegalArgumentException e) {
				// just skip this one
			}

			return NULL;
		}
	}

	/**
	 * Lowercase digits, so encodeAsHex output is lowercase.
	 */
	private static char[] HEX = "0123456789abcdef".toCharArray();
	private static String[] NULL_SYNONYMS;

//-----------------------------------------------------------------------------
// NOTE: MessageDigest and DigestInputStream are not thread-safe.
//-----------------------------------------------------------------------------
	private static ThreadLocal<MessageDigest> MD5;

	static {
		// This runs at class initialisation. An exception here surfaces as
		// ExceptionInInitializerError, and the class is then unusable. A configured null.synonyms
		// list replaces the defaults entirely.
		SystemContext.get().loadConfiguration(Strings.class);
		NULL_SYNONYMS = SystemContext.get().getConfiguration().getArrayProperty(OPTION_NULL_SYNONYMS);
		if (null == NULL_SYNONYMS)
			NULL_SYNONYMS = new String[] { "null", "N/A", "n/a", "NULL", "nil", "void" };

		// Each thread gets its own MessageDigest the first time it calls MD5.get().
		MD5 = new ThreadLocal<MessageDigest>() {
			protected MessageDigest initialValue() {
				try {
					return MessageDigest.getInstance("MD5");

				} catch (NoSuchAlgorithmException e) {
					throw new RenletroRuntimeException("Fatal error, JVM does not have access to core security libraries", e);
				}
			}
		};
	}

	private Strings() { /* No construction allowed */ }

	/**
	 * Checks whether the input ends with a line feed or carriage return.
	 *
	 * @param input String
	 * @return boolean
	 */
	public static boolean isTerminatedLine(String input) {
		if (null == input || 0 == input.length())
			return false;

		// Only LF or CR count; NEL, LS and PS endings give false.
		char last = input.charAt(input.length() - 1);

		return (last == LF || last == CR);
	}

	/**
	 * True only for space, tab, no-break space and U+2000 to U+200A. Line breaks and other space
	 * characters give false.
	 */
	public static boolean isPrintableSpace(char value) {
		if (SPACE_CHAR != value && TAB_CHAR != value && NBSPACE_CHAR != value && (PRINTABLE_SPACE_RANGE_START > value || PRINTABLE_SPACE_RANGE_END < value))
			return false;

		return true;
	}

	/**
	 * Splits a String delimited by a single character into its fields.
	 *
	 * @param splitMe String
	 * @param delimiter char
	 * @return String[]
	 */
	public static String[] split(String splitMe, char delimiter) {
		return split(splitMe, new String(new char[] { delimiter }));
	}

	/**
	 * Substitutes a set of parameter values into a template String, replacing
	 * placeholders within the String as identified with {'integer'} placeholders
	 * where the integer identifies the position of the parameter value in the
	 * varargs input. Empty {} placeholders take the values in order. For example:
	 * 
	 *  String source = "An {0} value {1}";
	 *  substitution(source, "example", "1");
	 *  
	 *  would render: An example value 1.
	 * 
	 * @param template String - value to have substitution applied
	 * @param value CharSequence[] - applied for placeholders in template
	 *
	 * @return String
	 */
	public static String substitution(final String template, final CharSequence... value) {
		if (null == template)
			return null;

		if (0 == template.length())
			return template;

		if (null == value)
			return template;

		if (0 == value.length)
			return template;

		StringBuilder buffer = new StringBuilder(template.length() + template.length()/2);
		boolean collecting = false;
		char next = NULL;
		int nextIndex = -1;
		int anonIndex = -1;

		for (int i = 0; i < template.length(); i++) {
			next = template.charAt(i);

			// A '{' always starts a placeholder, and nothing after it is copied until '}'. Literal
			// braces therefore cannot reach the output.
			if (next == '{') {
				collecting = true;
				nextIndex = -1;

			} else if (next == '}') {
				collecting = false;

				// Anonymous "{}" placeholders count up on their own, independent of numbered ones.
				// "{} {0} {}" renders value[0], value[0], value[1].
				if (nextIndex == -1) {
					anonIndex++;
					nextIndex = anonIndex;
				}

				// Referencing a value that was not passed throws instead of leaving the
				// placeholder in place. A null element is appended as the text "null".
				if (nextIndex >= value.length)
					throw new IndexOutOfBoundsException("expected at least " + (nextIndex + 1) + " parameter values but got handed only " + value.length);

				buffer.append(value[nextIndex]);

			} else if (collecting) {
				nextIndex = (-1 == nextIndex ? 0 : nextIndex * 10) + Character.digit(next, 10);

			} else {
				buffer.append(next);
			}
		}

		return buffer.toString();
	}

	public static String decodeHTML(String input) {
		if (null == input)
			return null;

		if (0 == input.length())
			return input;

		StringBuilder buffer = new StringBuilder(input.length());
		boolean collecting = false;
		char next = NULL;
		StringBuilder token = new StringBuilder(8);
		String encoded = null;

		for (int i = 0; i < input.length(); i++) {
			next = input.charAt(i);

			// An '&' starts collecting an entity name that runs up to ';'. The '&' and ';'
			// themselves are never copied.
			if (next == '&') {
				if (collecting)
					buffer.append('&').append(token);
				collecting = true;
				token.delete(0, token.length());

			} else if (next == ';' && collecting) {
				char found = NULL;
				collecting = false;
				encoded = token.toString();
				token.delete(0, token.length());

				found = XML_ESCAPE_CHARACTERS.decode(encoded);
				// NULL doubles as the no-match marker, so a reference that decodes to '\0' is
				// written out as its bare name.
				if (NULL != found)
					buffer.append(found);
				else
					buffer.append(encoded);

			} else if (collecting) {
				token.append(next);

			} else {
				buffer.append(next);
			}
		}

		if (collecting)
			buffer.append('&').append(token);

		return buffer.toString();
	}

	/**
	 * Substitutes a set of named parameter values into a template String, replacing
	 * placeholders within the String as identified with {'name'} placeholders
	 * where the name identifies the name of the parameter value in the
	 * varargs input. For example:
	 * 
	 *  String source = "An {metric} value {value}";
	 *  paramSubstitution(source, 
	 *             new Property{String}("metric", "example"),
	 *             new Property{Integer}("value", 1));
	 *  would render: An example value 1.
	 * 
	 * @param template String - value to have substitution applied
	 * @param params T[] - properties applied for placeholders in template
	 *
	 * @return String
	 */
	@SafeVarargs
	public static <T extends Property<?>> String paramSubstitution(final String template, final T... params) {
		// This compiles only because Property is a Map.Entry keyed by String, which lets the
		// collection overload apply.
		return paramSubstitution(template, Arrays.asList(params));
	}

	public static <T extends Map<String, ?>> String paramSubstitution(final String template, final T params) {
		return paramSubstitution(template, params.entrySet());
	}

	public static <T extends Map.Entry<String, ?>> String paramSubstitution(final String template, final Collection<T> params) {
		if (null == template)
			return null;

		if (0 == template.length())
			return template;

		if (null == params)
			return template;

		if (params.isEmpty())
			return template;

		StringBuilder buffer = new StringBuilder(template.length() + template.length()/2);
		boolean found = false;
		boolean collecting = false;
		char next = NULL;
		StringBuilder token = new StringBuilder(8);
		String name = null;
		String value = null;

		for (int i = 0; i < template.length(); i++) {
			next = template.charAt(i);

			if (next == '{') {
				collecting = true;
				token.delete(0, token.length());

			} else if (next == '}') {
				found = false;
				collecting = false;
				name = token.toString();
				token.delete(0, token.length());

				// Each placeholder scans the whole collection. With duplicate keys, the first
				// entry in iteration order wins.
				for(T t : params) {
					if (!t.getKey().equals(name))
						continue;

					// Property values are rendered through getStringValue rather than toString. A
					// null value is appended as "null".
					if (t instanceof Property<?>)
						value = ((Property<?>) t).getStringValue();
					else
						value = (null != t.getValue()) ? t.getValue().toString() : null;

					buffer.append(value);
					found = true;
					break;
				}

				// Parameters are checked before Now functions, so a parameter with a function's
				// name wins. An unknown name drops the whole placeholder and only logs a warning.
				// A Now function renders as a date via DateFormatter.DEFAULT_DATETIME, or as
				// nothing when Now.toDate returns null.
				if (!found) {
					if (Now.isFunction(name)) {
						Date d = Now.toDate(name);
						if (null != d)
							buffer.append(DateFormatter.DEFAULT_DATETIME.format(d));

					} else {
						logger.warn("Failed substitution, expected parameter '{}' not found in {}", name, params);
					}
				}

			} else if (collecting) {
				token.append(next);

			} else {
				buffer.append(next);
			}
		}

		return buffer.toString();
	}

	/**
	 * Substitutes a set of named parameter values into a template String, replacing
	 * placeholders within the String as identified with {'name'} placeholders
	 * where the name identifies the named in the parameters instance.
	 * 
	 *  String source = "An {metric} value {value}";
	 *  
	 *  Parameters params = new Parameters();
	 *  params.setProperty("metric", "example");
	 *  params.setProperty("value", "1");
	 *  
	 *  paramSubstitution(source, params);
	 *  
	 *  would render: An example value 1.
	 * 
	 * @param template String - value to have substitution applied
	 * @param params Parameters - applied for placeholders in template
	 *
	 * @return String
	 */
	public static String paramSubstitution(final String template, final Parameters params) {
		if (null == template)
			return null;

		if (0 == template.length())
			return template;

		if (null == params)
			return template;

		if (params.isEmpty())
			return template;

		StringBuilder buffer = new StringBuilder(template.length() + template.length()/2);
		boolean collecting = false;
		char next = NULL;
		StringBuilder token = new StringBuilder(8);
		String name = null;
		String value = null;

		for (int i = 0; i < template.length(); i++) {
			next = template.charAt(i);

			if (next == '{') {
				collecting = true;
				token.delete(0, token.length());

			} else if (next == '}') {
				collecting = false;
				name = token.toString();
				token.delete(0, token.length());
				value = params.getProperty(name);

				// As in the collection overload, a parameter shadows a Now function of the same
				// name, and an unknown name leaves nothing in the output.
				if (null != value) {
					buffer.append(value);

				} else if (Now.isFunction(name)) {
					Date d = Now.toDate(name);
					if (null != d)
						buffer.append(DateFormatter.DEFAULT_DATETIME.format(d));

				} else {
					logger.warn("Failed substitution, expected parameter '{}' not found in {}", name, params);
				}
				
			} else if (collecting) {
				token.append(next);

			} else {
				buffer.append(next);
			}
		}

		return buffer.toString();
	}

	/**
	 * Rough sanity test for an email address; it does not verify that the
	 * address exists or accepts mail.
	 * 
	 * @param emailAddress String
	 * 
	 * @return boolean - if true there is some chance that this is a valid
	 *                   e-mail address 
	 */
	public static boolean isSaneEmail(String emailAddress) {
		return (null != emailAddress && EMAIL_SANITY_CHECK.matcher(emailAddress).matches());
	}

	/**
	 * Checks a input pulled from a String input, e.g. users entered password
	 * or web page, against a BCrypt hash or previously hashed value from a
	 * database or other place .
	 * 
	 * @param input String - the input from the outside world
	 * @param hash String - the previously encrypted value to test against
	 * 
	 * @return boolean - if true the input is a match to the hashed value
	 */
	public static boolean verifyBCrypt(String input, String hash) {
		return BCrypt.checkpw(input, hash);
	}

	/**
	 * Converts a password String to a BCrypt hash.
	 * 
	 * @param input String - text for salted and hashed password
	 * 
	 * @return String - a BCrypt hash for the input
	 */
	public static String BCrypt(String input) {
		// Each call uses a fresh salt, so hashing the same input twice gives different strings.
		// Compare with verifyBCrypt, not equals.
		return BCrypt.hashpw(input, BCrypt.gensalt());
	}

	/**
	 * Calculates the MD5 digest for the input return a byte array of the 
	 * generated digest
	 * 
	 * @param input String - text for getting an MD5 digest for
	 * 
	 * @return byte[] - the raw bytes of the MD5 digest
	 */
	public static byte[] MD5(String input) {
		// Empty input returns null, not the digest of zero bytes. The same holds for the byte[]
		// overload, SHA1 and SHA256.
		if (null == input || 0 == input.length())
			return null;

		return MD5(input.getBytes(UTF8_CHARACTERSET));
	}

	/**
	 * Calculates the MD5 digest for the input and returns a byte array of the 
	 * generated digest
	 * 
	 * @param input byte[] - binary data to get an MD5 digest for
	 * 
	 * @return byte[] - the raw bytes of the MD5 digest
	 */
	public static byte[] MD5(byte[] input) {
		if (null == input || 0 == input.length)
			return null;

//-----------------------------------------------------------------------------
// NOTE - one digest instance per thread.
//-----------------------------------------------------------------------------
		MessageDigest digest = MD5.get();
		// reset clears anything left in this thread's digest if an earlier call stopped between
		// update and digest.
		digest.reset();

		digest.update(input);
		return digest.digest();
	}

	/**
	 * Calculates the SHA1 digest for the input and returns a byte array of the 
	 * generated digest
	 * 
	 * @param input String - text for getting a SHA1 digest for
	 * 
	 * @return byte[] - the raw bytes of the SHA1 digest
	 */
	public static byte[] SHA1(String input) {
		if (null == input || 0 == input.length())
			return null;

		MessageDigest digest = null;

		try {
			// A new digest instance is created per call, so no per-thread sharing is involved
			// here.
			digest = MessageDigest.getInstance("SHA-1");

		} catch (NoSuchAlgorithmException e) {
			throw new RenletroRuntimeException("Fatal error, JVM does not have access to core security libraries", e);
		}

		digest.update(input.getBytes(UTF8_CHARACTERSET));
		return digest.digest();
	}

	/**
	 * Calculates the SHA-256 digest for the input and returns a byte array of 
	 * the generated digest
	 * 
	 * @param input String - text for getting a SHA-256 digest for
	 * 
	 * @return byte[] - the raw bytes of the SHA-256 digest
	 */
	public static byte[] SHA256(String input) {
		if (null == input || 0 == input.length())
			return null;

		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("SHA-256");

		} catch (NoSuchAlgorithmException e) {
			throw new RenletroRuntimeException("Fatal error, JVM does not have access to core security libraries", e);
		}

		digest.update(input.getBytes(UTF8_CHARACTERSET));
		return digest.digest();
	}

	/**
	 * Converts a set of bytes to a text based, base 16 representation.
	 * 
	 * @param inputBytes byte[] - binary input to render
	 * 
	 * @return String - the hex String interpretation of the byte[]
	 */
	public static String encodeAsHex(byte[] inputBytes) {
		if (null == inputBytes || 0 == inputBytes.length)
			return null;

		char[] converted = new char[inputBytes.length * 2];
		int charIndex = 0;

		for (int i = 0; i < inputBytes.length; i++) {
			// >>> first widens the byte to int with sign extension, so the & 0xF mask keeps the
			// high nibble in range: (byte)0xFF gives "ff". Output is lowercase, two chars per
			// byte.
			converted[charIndex++] = HEX[(inputBytes[i] >>> 4) & 0xF];
			converted[charIndex++] = HEX[inputBytes[i] & 0xF];
		}

		return new String(converted);
	}

	/**
	 * Converts a base 16 text representation back to a set of bytes.
	 * 
	 * @param hex char[] - hex characters to convert
	 * 
	 * @return byte[] - the bytes represented by the hex characters
	 */
	public static byte[] decodeFromHex(char[] hex) {
		if (null == hex || 0 == hex.length)
			return null;

		// Two hex chars make one byte, high nibble first: "0aff" gives {0x0A, (byte)0xFF}.
		// Character.digit accepts either letter case.
		byte[] converted = new byte[hex.length / 2];

		for (int i = 0; i < hex.length; i += 2) {
			converted[i / 2] = (byte) ((Character.digit(hex[i], 16) << 4) + Character.digit(hex[i + 1], 16));
		}

		return converted;
	}

	/**
	 * Converts a base 16 text representation back to a set of bytes.
	 * 
	 * @param hexString String - hex text to convert
	 * 
	 * @return byte[] - the bytes represented by the hex String
	 */
	public static byte[] decodeFromHex(String hexString) {
		if (null == hexString || 0 == hexString.length())
			return null;

		byte[] converted = new byte[hexString.length() / 2];
		char[] hex = hexString.toCharArray();

		for (int i = 0; i < hex.length; i += 2) {
			converted[i / 2] = (byte) ((Character.digit(hex[i], 16) << 4) + Character.digit(hex[i + 1], 16));
		}

		return converted;
	}

	public static String encodeAsBase64(byte[] inputBytes) {
		return Base64.encodeBytes(inputBytes);
	}

	public static byte[] decodeFromBase64(String encoded) {
		byte[] raw = null;

		try {
			// An IOException from decode yields null.
			raw = Base64.decode(encoded);

		} catch (IOException suppress) { /* returns null anyway */ }

		return raw;
	}

	public static String decodeFromBase64(String encoded, Charset charSet) {
		byte[] raw = null;

		try {
			raw = Base64.decode(encoded);

		} catch (IOException suppress) { /* returns null anyway */ }

		if (null != raw) {
			// A null charSet decodes as UTF-8.
			if (null != charSet)
				return new String(raw, charSet);
			else
				return decodeFromUTF8(raw);
		}

		return null;
	}

	public static CharBuffer expandBuffer(CharBuffer buffer, int additional) {
        CharBuffer largerBuffer = CharBuffer.allocate(buffer.capacity() + additional);
        // flip switches the source to reading, so only its chars from 0 up to its old position are
        // copied, and the source is left fully read. The result stays in write mode, positioned
        // just after the copied chars, with capacity of old capacity plus additional.
        buffer.flip();
        largerBuffer.put(buffer);

        return largerBuffer;
	}

	public static byte[] encodeAsUTF8(char[] value) {
		if (null == value)
			return null;

		return encodeAsUTF8(CharBuffer.wrap(value));
	}

	public static byte[] encodeAsUTF8(CharBuffer value) {
		if (null == value)
			return null;

		// Charset.encode replaces malformed input, such as an unpaired surrogate, instead of
		// throwing. It reads the CharBuffer from position to limit and leaves it consumed.
		Charset utf8 = Charset.forName("UTF-8");
		ByteBuffer buffer = utf8.encode(value);
		// The encoder's buffer can be larger than its content, so exactly limit() bytes are copied
		// out.
		byte[] copy = new byte[buffer.limit()];
		buffer.get(copy, 0, copy.length);

		return copy;
	}

	public static byte[] encodeAsUTF8(CharSequence value) {
		if (null == value)
			return null;

		return encodeAsUTF8(CharBuffer.wrap(value));
	}

	/**
	 * Empty input returns "" without touching charSet.
	 */
	public static String decode(byte[] encoded, Charset charSet) {
		if (null == encoded)
			return null;

		if (0 == encoded.length)
			return "";

		return charSet.decode(ByteBuffer.wrap(encoded)).toString();
	}

	public static String decodeFromUTF8(byte[] encoded) {
		if (null == encoded)
			return null;

		if (0 == encoded.length)
			return "";

		Charset utf8 = Charset.forName("UTF-8");

		return utf8.decode(ByteBuffer.wrap(encoded)).toString();
	}

	public static void decodeFromUTF8(byte[] encoded, StringBuilder buffer) {
		if (null == encoded || 0 == encoded.length)
			return;

		Charset utf8 = Charset.forName("UTF-8");
		CharBuffer charBuffer = utf8.decode(ByteBuffer.wrap(encoded));
		char[] copy = new char[charBuffer.limit()];
		charBuffer.get(copy, 0, copy.length);
		buffer.append(copy);
	}

	public static char[] decodeFromUTF8(byte[] encoded, char[] buffer) {
		if (null == encoded || 0 == encoded.length)
			return buffer;

		Charset utf8 = Charset.forName("UTF-8");
		CharBuffer charBuffer = utf8.decode(ByteBuffer.wrap(encoded));
		// The caller must use the returned array, because it is a new one when the given buffer is
		// too small. Only the first decoded-length chars are written; the rest keep their old
		// contents.
		if (buffer.length < charBuffer.limit())
			buffer = new char[charBuffer.limit()];

		charBuffer.get(buffer, 0, charBuffer.limit());
		return buffer;
	}

	/**
	 * encoded must not be null.
	 */
	public static String decodeUnicode(final CharSequence encoded) {
		StringBuilder output = new StringBuilder(encoded.length());

		for (int i = 0; i < encoded.length(); i++) {
			// A match consumes six chars (i += 5 plus the loop step): "xU+00E9y" gives "xéy".
			if (isEscapedUnicode(encoded, i)) {
				output.append(decodeUnicodeCharacter(encoded, i));
				i += 5;

			} else {
				output.append(encoded.charAt(i));
			}
		}

		return output.toString();
	}

	public static char decodeUnicodeCharacter(final CharSequence encoded, final int i) {
		char[] hex = new char[4];

		for (int j = 0; j < hex.length; j++) {
			hex[j] = encoded.charAt(i + 2 + j);
		}

		// Non-hex digits throw NumberFormatException to the caller.
		int intValue = Integer.parseInt(new String(hex), 16);
		return (char) intValue;
	}

	private static boolean isEscapedUnicode(final CharSequence encoded, final int i) {
		// The length test runs before charAt(i + 1), so a 'u' near the end cannot index past the
		// input. The recognised forms are 'u' or 'U', then '+', or a backslash then 'u' or 'U',
		// followed by four hex digits.
		return (((('u' == encoded.charAt(i)) || ('U' == encoded.charAt(i))) && (encoded.length() >= (i + 6)) && ('+' == encoded.charAt(i + 1)))
				|| ((('\\' == encoded.charAt(i)) && (encoded.length() >= (i + 6)) && (('u' == encoded.charAt(i + 1)) || ('U' == encoded.charAt(i + 1))))))
				&& encoded.subSequence(i + 2, i + 6).toString().matches("[0-9a-fA-F]{4}");
	}

	public static String[] splitPair(String pairToSplit, String delimiter) {
	    String[] pair = new String[2];

//-----------------------------------------------------------------------------
// Boundary conditions - all fields are null, essential if we are
// reading nullable fields as delimited lines.
//-----------------------------------------------------------------------------
	    if (null == pairToSplit || null == delimiter || delimiter.length() >= pairToSplit.length())
	        return pair;

	    // Splits at the first occurrence only. With "=", "a=b=c" gives ["a", "b=c"] and "=b" gives
	    // ["", "b"]. When the delimiter is absent, both fields stay null.
	    int breakPoint = pairToSplit.indexOf(delimiter);
	    if (-1 != breakPoint) {
	        pair[0] = pairToSplit.substring(0, breakPoint);
	        pair[1] = pairToSplit.substring(breakPoint + delimiter.length());
	    }

	    return pair;
	}

	/**
	 * Splits a delimited String into several fields read from a file. Behaviour
	 * with key/value pairs that may be encased in quotes, preceded with
	 * whitespace and with null fields etc. is different depending on the input
	 * delimiter.
	 *
	 * @param splitMe String
	 * @param delimiter String
	 *
	 * @return String[]
	 */
	public static String[] split(String splitMe, String delimiter) {
		ArrayList<String> output = new ArrayList<String>();
		String next = null;
		String last = EMPTY_STRING;

		// Which tokenizer is built decides the shape of the output. Only the character-delimiter
		// mode returns the delimiter tokens themselves, and the empty-field handling below depends
		// on seeing them.
		StringTokenizer tokenizer = createTokenizer(splitMe, delimiter);

		while (tokenizer.hasMoreTokens()) {
			next = tokenizer.nextToken();

			// In delimiter-returning mode, two equal tokens in a row can only be two delimiters,
			// so an empty field lies between them. With ",", the input "a,,b," gives [a, "", b,
			// ""].
			if (next.equals(last) && delimiter.contains(next)) {
				output.add(EMPTY_STRING);

			} else if (!next.equals(delimiter)) {
				next = stripQuotes(next);
				output.add(next.trim());

			} else if (0 == last.length()) {
				output.add(EMPTY_STRING);
			}

			// A trailing delimiter leaves one more empty field after it.
			if (!tokenizer.hasMoreTokens() && next.equals(delimiter)) {
				output.add(EMPTY_STRING);
			}

			last = next;
		}

		return output.toArray(new String[output.size()]);
	}

	public static String[] scanSplit(String splitMe, char delimiter, char escape) {
		ArrayList<String> output = new ArrayList<String>();
		CSVScanner.Event event = null;

		CSVScanner tokenizer = new CSVScanner(new StringReader(splitMe));
		tokenizer.setDelimiter(delimiter);
		tokenizer.setEscape(escape);
		tokenizer.setIgnoreWhitespace(true);

		try {
			while (CSVScanner.Event.END != (event = tokenizer.next())) {
				if (CSVScanner.Event.FIELD == event) {
					output.add(tokenizer.getField());

				} else if (CSVScanner.Event.NULL_FIELD == event) {
					// NULL_FIELD events become "" so that field positions are kept.
					output.add(EMPTY_STRING);
				}
			}

			tokenizer.getFieldIndex();

		} catch (IOException e) {
			// Any IOException is rethrown unchecked.
			throw new RenletroRuntimeException("Unexpected IO Exception handling String!: " + e, e);
		}

		return output.toArray(new String[output.size()]);
	}

	/**
	 * Creates a StringTokenizer instance that tokenises a String given a
	 * single or multiple delimiter character. This method checks for common
	 * delimiters such as lines and spaces and returning the default instance
	 * of StringTokenizer without the need for a delimiter instance.
	 * 
	 * @param splitMe String
	 * @param delimiter String
	 * 
	 * @return StringTokenizer
	 */
	private static StringTokenizer createTokenizer(String splitMe, String delimiter) {
		StringTokenizer tokenizer;

		// Space, tab and the platform line separator all select the default tokenizer. It splits
		// on any of space, tab, newline, carriage return and form feed, collapses runs and yields
		// no empty fields. NEW_LINE is platform dependent, so "\n" on a "\r\n" platform falls
		// through to the last branch. StringTokenizer treats each character of the delimiter
		// string as a delimiter of its own. For ARROW that means '-' and '>' each split, and for
		// ASSIGNMENT ':' and '=' each split; none of them are returned.
		if (SINGLE_SPACE.equals(delimiter) || TAB.equals(delimiter) || NEW_LINE.equals(delimiter))
			tokenizer = new StringTokenizer(splitMe);

		else if (ARROW.equals(delimiter) || ASSIGNMENT.equals(delimiter))
			tokenizer = new StringTokenizer(splitMe, delimiter);

		else
			tokenizer = new StringTokenizer(splitMe, delimiter, true);

		return tokenizer;
	}

	/**
	 * Method checks if the input String is enclosed in closing quotes. This
	 * method does not deal with nested strings with odd or even numbers of
	 * quotes.
	 *
	 * @param input String
	 * @return boolean
	 */
	public static boolean isQuoted(String input) {
		if (null == input)
			return false;

		if (2 > input.length())
			return false;

		int index = 0;
		// Spaces and tabs before the opening quote are allowed.
		for (index = 0; index < input.length() && (Character.isSpaceChar(input.charAt(index)) || TAB_CHAR == input.charAt(index)); index++);

		if (index >= input.length())
			return false;

		Quotes quotes = null;
		int open = -1;
		char test = input.charAt(index);
		for (int i = 0; i < QUOTES.length; i++) {
			if (test == QUOTES[i].open) {
				quotes = QUOTES[i];
				open = index;
				break;
			}
		}

		if (null != quotes) {
			for (index = input.length() - 1; index > 0 && (Character.isSpaceChar(input.charAt(index)) || TAB_CHAR == input.charAt(index)); index--);

			test = input.charAt(index);

			if (test == quotes.close) {
				// For a symmetric quote, the first repeat of the opening char must be the closing
				// char itself. So "'a'" is quoted but "'a'b'" is not. For curly or guillemet
				// pairs, any later opening char rejects the string.
				int next = input.indexOf(quotes.open, open + 1);
				return (-1 == next) || (index == next);
			}
		}

		return false;
	}

	/**
	 * An empty string which does not contain printable characters refers to an
	 * empty cell when read from a delimited file. This method is used for
	 * switching empty strings which are empty to nulls for storage in databases
	 * and xml elements.
	 *
	 * @param possibleEmptyString String
	 * @return String
	 */
	public static String emptyToNull(String possibleEmptyString) {
		if (null == possibleEmptyString)
			return null;

		// A value made only of quotes and whitespace, such as " '' ", also counts as empty.
		// Non-empty input is returned as given, quotes included.
		String test = stripQuotes(possibleEmptyString);
		test = test.trim();

		if (0 == test.length())
			return null;
		else
			return possibleEmptyString;
	}

	/**
	 * Removes specific quotes matched if present.
	 *
	 * @param input String
	 * @return String
	 */
	public static String stripQuotes(String input) {
		if (null == input)
			return input;

		if (2 > input.length())
			return input;

		int start = 0;
		int end = input.length() - 1;

		// Anything at or below ' ', control characters included, counts as leading padding here.
		// isQuoted only skips Unicode space characters and tabs.
		for (; start < input.length() && ' ' >= input.charAt(start); start++);

		if (start > end)
			return input;

		Quotes quotes = null;
		char test = input.charAt(start);

		// The first QUOTES entry whose opening char matches decides the closing char expected at
		// the end.
		for (int i = 0; i < QUOTES.length; i++) {
			if (test == QUOTES[i].open) {
				start++;
				quotes = QUOTES[i];
				break;
			}
		}

		if (null == quotes)
			return input;

		for (; end > 0 && ' ' >= input.charAt(end); end--);

		if (end < 0)
			return input;

		test = input.charAt(end);
		boolean closed = false;

		// Stripping happens only when no further opening quote char occurs before the closing one.
		// For "'a'b'" the quote at index 2 blocks it, and the input comes back unchanged.
		if (test == quotes.close) {
			end--;
			int next = input.indexOf(quotes.open, start);
			closed = (-1 == next) || (end < next);
		}

		if (!closed)
			return input;

		if (start == 0 && end == input.length())
			return input;

		// Whitespace outside the quotes is dropped along with them: "  'ab' " gives "ab". "''"
		// gives the empty string because start has passed end.
		if (start <= end)
			return input.substring(start, end+1);

		else if (start >= end)
			return EMPTY_STRING;

		return input;
	}

	/**
	 * Removes whitespace from a String and upper cases the character
	 * following each whitespace.
	 *
	 * @param input String
	 * @return String
	 */
	public static String camelCase(String input) {
		if (null == input)
			return null;

		if (0 == input.length())
			return input;

		StringBuilder output = new StringBuilder(input.length());
		boolean isNextUpperCase = false;
		char[] characters = input.toCharArray();

		for (int i = 0; i < characters.length; i++) {
			// Only Unicode space characters break words, so tabs are kept. The rest of each word
			// keeps its case: "my big name" gives "myBigName".
			if (Character.isSpaceChar(characters[i])) {
				isNextUpperCase = true;

			} else {
				if (isNextUpperCase)
					output.append(Character.toUpperCase(characters[i]));

				else
					output.append(characters[i]);

				isNextUpperCase = false;
			}
		}

		return output.toString();
	}

	/**
	 * Trims whitespace from a String, collapses whitespace runs to a single
	 * space ' ' character, upper cases the first character of each word and
	 * lower cases the rest.
	 *
	 * @param input String
	 * @return String
	 */
	public static String capitalise(String input) {
		if (null == input)
			return null;

		input = input.trim();

		if (0 == input.length())
			return input;

		StringBuilder output = new StringBuilder(input.length());
		boolean isNextUpperCase = false;
		char[] characters = input.toCharArray();

		for (int i = 0; i < characters.length; i++) {
			if (Character.isSpaceChar(characters[i])) {
				// Runs of space characters collapse to one ' ': "  hELLO   wORLD " gives "Hello
				// World".
				if (!isNextUpperCase)
					output.append(' ');

				isNextUpperCase = true;

			} else {
				if (!isNextUpperCase && 0 != output.length())
					output.append(Character.toLowerCase(characters[i]));

				else
					output.append(Character.toUpperCase(characters[i]));

				isNextUpperCase = false;
			}
		}

		return output.toString();
	}

	/**
	 * Replaces the characters listed in XML_ESCAPE_CHARACTERS with their
	 * escaped sequences.
	 *
	 * @param input String - data destined for XML
	 * @return String - escaped string ready for XML
	 */
	public static String escapeForXML(String input) {
		if (null == input)
			return null;

		char[] inChars = input.toCharArray();
		StringBuilder output = new StringBuilder(input.length() + 8);
		XML_ESCAPE_CHARACTERS[] replace = XML_ESCAPE_CHARACTERS.values();

		// One pass per character, so text that is already escaped is escaped again: "&amp;"
		// becomes "&amp;amp;".
		for (int i = 0; i < inChars.length; i++) {
			boolean replaced = false;

			for (int j = 0; j < replace.length; j++) {
				if (replace[j].charValue() == inChars[i]) {
					output.append(XML_ESCAPE_CHARACTERS.NBSP == replace[j] ? "&#160;" : replace[j].escapeValue());
					replaced = true;
					break;
				}
			}

			if (!replaced)
				output.append(inChars[i]);
		}

		return output.toString();
	}

	/**
	 * Method makes a valid identifier for a computer language name, starting
	 * with a lowercase letter or underbar followed by lowercase letters or 
	 * digits etc. with invalid characters as underbars.
	 *
	 * @param name String
	 * @return String
	 */
	public static String toIdentifier(String name) {
		if (null == name || name.length() == 0)
			return null;

		StringBuilder output = new StringBuilder(name.length());

		// An invalid first char is replaced, not prefixed: "9Lives" gives "_lives" and "My-Name"
		// gives "my_name". Character.isLetter also accepts non-ASCII letters.
		if (!Character.isLetter(name.charAt(0)) && '_' != name.charAt(0))
			output.append('_');

		else
			output.append(Character.toLowerCase(name.charAt(0)));

		for (int i = 1; i < name.length(); i++) {
			if (!Character.isLetterOrDigit(name.charAt(i)) && '_' != name.charAt(i))
				output.append('_');

			else
				output.append(Character.toLowerCase(name.charAt(i)));
		}

		return output.toString();
	}

	/**
	 * Given an input String which may contain a boolean expression returns
	 * true if the value matches one of TRUE_VALUES. Matching is
	 * case-insensitive.
	 * 
	 * @param value String
	 * @return boolean
	 */
	public static boolean readAsBoolean(String value) {
		// No trimming is done, so " yes" is false, as are null and unknown values.
		for (String trueValue : TRUE_VALUES) {
			if (trueValue.equalsIgnoreCase(value))
				return true;
		}

		return false;
	}

	/**
	 * Given an input String which may contain a boolean expression returns a
	 * Boolean object with true or false if the expression is interpretable in
	 * the TRUE and FALSE arrays or returns null otherwise.
	 *
	 * @param value String
	 * @return Boolean - or null where no match true or false can be made
	 */
	public static Boolean readAsStrictBoolean(String value) {
		// equalsIgnoreCase(null) is false, so null input returns null.
		for (String trueValue : TRUE_VALUES) {
			if (trueValue.equalsIgnoreCase(value))
				return true;
		}

		for (String falseValue : FALSE_VALUES) {
			if (falseValue.equalsIgnoreCase(value))
				return false;
		}

		return null;
	}

	public static String padRight(String input, int totalLength, char paddingChar) {
	    if(input == null) {
	        input = "";
	    }
	    int len = input.length();
	    // Never truncates. A totalLength at or below the input length, negative included, returns
	    // the input as is. null is padded as "".
	    if(len >= totalLength) {
	        return input;
	    }

	    char[] buf = new char[totalLength];
	    input.getChars(0, len, buf, 0);

	    for(int i = len; i < totalLength; i++) {
	        buf[i] = paddingChar;
	    }

	    return new String(buf);
	}

	/**
	 * This method:
	 * 
	 * 	[1] checks for illegal repeating characters
	 * 		[a] only one point allowed
	 * 		[b] only one exponent 
	 * 	[2] checks for valid initial negative sign
	 * 	[3] checks for an exponent
	 * 	[4] allows an exponent to then allow a subsequent MINUS sign to precede
	 * 	    its value
	 * 
	 *  Examples of numbers this method considers valid:
	 *  
	 *  	-0.000e-23
	 *     	-1.0
	 *      -1
	 * 		.000234
	 * 		123E2
	 * 		0.2e2
	 * 		0.2E2
	 *       
	 * @param value String
	 * @return boolean
	 */
	public static boolean isNumber(String value) {
		if (null == value)
			return false;

		if (0 == value.length())
			return false;

		boolean passed = true;
		boolean onePoint = false;
		boolean hasExponent = false;
		int exponentIndex = -1;
		boolean hasMantissa = false;

		// The decimal separator comes from Serialiser.LOCAL_DECIMAL_FORMATS, so whether "1.5" or
		// "1,5" passes depends on that setting. Character.isDigit also accepts non-ASCII digits.
		for (int i = 0; i < value.length(); i++) {
			if (0 == i && value.charAt(i) == '-') {
				// do nothing, we ignore this 1st character
				
			} else if (value.charAt(i) == Serialiser.LOCAL_DECIMAL_FORMATS.getDecimalSeparator()) {
				if (onePoint) {
					passed = false;
					break;
				}
				onePoint = true;

			} else if (!Character.isDigit(value.charAt(i))) {
				if (!hasExponent) {
					char exp = Character.toLowerCase(value.charAt(i));

					// 'e' or 'E' must not be the last char: "123e" fails, "123E2" passes.
					if ('e' == exp && i < (value.length() - 1)) {
						hasExponent = true;
						exponentIndex = i;

					} else {
						passed = false;
						break;
					}

				} else { /* YES WE HAVE A NUMBER BUT LETS CHECK THE EXP */
					// After the exponent, a '-' is allowed only directly after the 'e', and other
					// letters fail: "1e-2" passes, "1e+2" fails.
					if (i == (exponentIndex + 1) && value.charAt(i) == '-') {
						// all is well in exponent character land - one leading minus
						// do nothing we ignore this base 10 minus

					} else {
						passed = false;
						break;
					}
				}
			} else if (!hasExponent) {
				hasMantissa = true;
			}
		}

		return passed && hasMantissa;
	}

	public static boolean isNull(String serialized) {
		if (null == emptyToNull(serialized))
			return true;

		// Synonym matching is exact and case-sensitive with no trimming, so " null" is not a
		// synonym.
		for (String synonym : NULL_SYNONYMS) {
			if (synonym.equals(serialized))
				return true;
		}

		return false;
	}

	public static String coalesce(String... options) {
		if (null == options || 0 == options.length)
			return null;

		for (int i = 0; i < options.length; i++) {
			// The first option that emptyToNull keeps wins, returned untrimmed. Blank and
			// quote-only strings are skipped.
			if (null != emptyToNull(options[i]))
				return options[i];

		}

		return null;
	}

	public static String coalesce(Object... options) {
		if (null == options || 0 == options.length)
			return null;

		for (int i = 0; i < options.length; i++) {
			// Non-String values are tested and returned through toString.
			if (null != options[i] && null != emptyToNull(options[i].toString()))
				return options[i].toString();

		}

		return null;
	}

	/**
	 * Method returns a natural order comparison of two input strings
	 * so that Serial 1, Serial 2, Serial 22 are in alphanumeric order.
	 * 
	 * Strings are split into components with variable numeric suffixes. 
	 * The first part of the String has precedence for ordering.
	 * 
	 * @param first String - to compare
	 * @param second String - to compare with first
	 * 
	 * @return int - as from Comparable
	 */
	public static int compareNumericSuffix(String first, String second) {
		int order = 0;

		Comparable<?>[] split1 = splitNumericSuffix(first);
		Comparable<?>[] split2 = splitNumericSuffix(second);

//-----------------------------------------------------------------------------
// check name of text
//-----------------------------------------------------------------------------
		order = nullSafeCompare((String) split1[0], (String) split2[0]);

//-----------------------------------------------------------------------------
// NOTE check the numeric suffixes if the text parts are equal or both null
//-----------------------------------------------------------------------------
		if (order == 0) {
			order = nullSafeCompare((Double) split1[1], (Double) split2[1]);
		}

		return order;
	}

	/**
	 * A null string sorts after any non-null one.
	 */
	public static int nullSafeCompare(String comparable, String comparable2) {
		if (null == comparable) {
			if (null == comparable2)
				return 0;

			return 1;
		}
		else if (null == comparable2)
			return -1;

		return comparable.compareTo(comparable2);
	}

	private static int nullSafeCompare(Double comparable, Double comparable2) {
		if (null == comparable) {
			if (null == comparable2)
				return 0;

			return 1;
		}
		else if (null == comparable2)
			return -1;

		return comparable.compareTo(comparable2);
	}

	/**
	 * Splits text and numeric suffix following the text, if any.
	 * 
	 * @param text String
	 *
	 * @return Comparable[] - the text prefix and the numeric suffix, either may be null
	 */
	private static Comparable<?>[] splitNumericSuffix(String text) {
		StringBuilder buffer1 = new StringBuilder((null != text) ? text.length() : 0);
		StringBuilder buffer2 = new StringBuilder((null != text) ? text.length() : 0);
		boolean inSuffix = false;

		if (null != text) {
			for (int i = 0; i < text.length(); i++) {
				// Once a digit is seen, all later digits are joined, and any other char except the
				// decimal separator is dropped. "A1b2" gives prefix "A" and suffix 12.0. A suffix
				// that does not parse, such as "1.2.3", becomes null.
				if (Character.isDigit(text.charAt(i))) {
					inSuffix = true;
					buffer2.append(text.charAt(i));

				} else if (inSuffix) {
					if (Serialiser.LOCAL_DECIMAL_FORMATS.getDecimalSeparator() == text.charAt(i))
						buffer2.append(text.charAt(i));

				} else {
					buffer1.append(text.charAt(i));
				}
			}
		}

		String prefix = null;
		Double suffix = null;

		if (buffer1.length() > 0)
			prefix = buffer1.toString();

		if (buffer2.length() > 0) {
			try {
				suffix = Double.parseDouble(buffer2.toString());
			} catch (NumberFormatException supress) {}
		}

		return new Comparable<?>[] { prefix, suffix };
	}

	/**
	 * Returns the minimum of 3 integer numbers.
	 * 
	 * @param a int
	 * @param b int
	 * @param c int
	 * @return int
	 */
	private static int minimum(int a, int b, int c) {
		int mi = a;
		if (b < mi) {
			mi = b;
		}
		if (c < mi) {
			mi = c;
		}
		return mi;
	}

	/**
	 * Find the Levenshtein distance between two Strings.
	 * 
	 * <p>This is the number of changes needed to change one String into
	 * another, where each change is a single character modification (deletion,
	 * insertion or substitution). A null String counts as an empty one.
	 * </p>
	 * <pre>
	 *   levenshteinDistance(null, null)         = 0
	 *   levenshteinDistance("","")              = 0
	 *   levenshteinDistance("","a")             = 1
	 *   levenshteinDistance("aaapppp", "")      = 7
	 *   levenshteinDistance("frog", "fog")      = 1
	 *   levenshteinDistance("fly", "ant")       = 3
	 *   levenshteinDistance("hello", "hallo")   = 1
	 * </pre>
	 *
	 * @param left the first String
	 * @param right the second String
	 * @return result distance
	 */
	public static int levenshteinDistance(final String left, final String right) {
		if (null == left || 0 == left.length())
			return (null == right) ? 0 : right.length();

		if (null == right || 0 == right.length())
			return left.length();

		int n = left.length();
		int m = right.length();

		// Memory grows with the product of the two lengths. matrix[i][j] holds the distance
		// between the first i chars of left and the first j chars of right.
		int[][] matrix = new int[n + 1][m + 1];

		int i = 0;   // iterates through left
		int j = 0;   // iterates through right
		char leftIndex = NULL; // ith character of left
		char rightIndex = NULL; // jth character of right
		int cost = 0;   // cost

//-----------------------------------------------------------------------------
// Step 1
//-----------------------------------------------------------------------------
		for (i = 0; i <= n; i++) {
			// Turning i chars into none takes i deletions.
			matrix[i][0] = i;
		}

//-----------------------------------------------------------------------------
// Step 2
//-----------------------------------------------------------------------------
		for (j = 0; j <= m; j++) {
			matrix[0][j] = j;
		}

//-----------------------------------------------------------------------------
// Step 3 + 4
//-----------------------------------------------------------------------------
		for (i = 1; i <= n; i++) {
			leftIndex = left.charAt(i - 1);

			// Each cell takes the cheapest of deleting a left char, inserting a right char, or
			// substituting, which is free when the chars are equal.
			for (j = 1; j <= m; j++) {
				rightIndex = right.charAt(j - 1);

//-----------------------------------------------------------------------------
//	Step 5
//-----------------------------------------------------------------------------
				if (leftIndex == rightIndex) {
					cost = 0;

				} else {
					cost = 1;
				}

//-----------------------------------------------------------------------------
//  Step 6
//-----------------------------------------------------------------------------
				matrix[i][j] =
					minimum(
						matrix[i - 1][j] + 1,
						matrix[i][j - 1] + 1,
						matrix[i - 1][j - 1] + cost);
			}
		}

//-----------------------------------------------------------------------------
// Step 7
//-----------------------------------------------------------------------------
		return matrix[n][m];
	}
}
