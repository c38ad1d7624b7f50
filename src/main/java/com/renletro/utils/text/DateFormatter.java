/*
 * Wraps one of three converters behind java.text.Format, chosen once in the constructor from the
 * pattern text. Every format and parse call is delegated to that converter. Before delegating,
 * each parse method asks Now.isFunction whether the input is handled by Now and, if so, uses
 * Now.toDate instead. convertToRegEx turns a pattern into a regular expression, using the
 * quickConvert table first and token substitution otherwise. parseRegEx uses that regex to pull
 * the first date-shaped substring out of free text and hands it to parse.
 */
package com.renletro.utils.text;

import com.renletro.utils.data.Now;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public class DateFormatter extends Format {

	private static final Logger logger = LogManager.getLogger(DateFormatter.class);

	private static final long 						serialVersionUID							= 1L;

	public static final String						SHORTHAND_DATE_PATTERN						= "MMM yy";
	public static final String						COMPACT_TIMESTAMP_PATTERN					= "yyyyMMddHHmmss";
	public static final String						COMPACT_DATE_PATTERN						= "yyyyMMdd";
	public static final String						REVERSE_COMPACT_DATE_PATTERN				= "ddMMyyyy";
	public static final String						SLASH_DATE_PATTERN							= "dd/MM/yyyy";
	public static final String						SLASH_SHORT_DATE_PATTERN					= "dd/MM/yy";
	public static final String						HTTP_TIMESTAMP_PATTERN						= "EEE, dd MMM yyyy HH:mm:ss z";
	public static final String						DEFAULT_DATE_PATTERN						= "yyyy-MM-dd";
	public static final String						DEFAULT_TIME_PATTERN						= "HH:mm:ss";
	public static final String						MILLISECOND_TIME_PATTERN					= "HH:mm:ss.SSS";
	public static final String						DEFAULT_DATETIME_PATTERN					= "yyyy-MM-dd HH:mm:ss";
	public static final String						DEFAULT_DATETIME_WITH_MILLISECONDS_PATTERN	= "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String						DEFAULT_WITH_ZONE_OFFSET					= "yyyy-MM-dd HH:mm:ssZZ";
	public static final String						W3C_PATTERN									= "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String						W3C_PATTERN_WITH_MILLISECONDS				= "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final String						XSD_PATTERN									= "yyyy-MM-dd'T'HH:mm:ss";
	public static final String						JAVA_SQL_TIMESTAMP_PATTERN					= "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String						ODBC_CANONICAL_TIMESTAMP					= "yyyy-MM-dd HH:mm:ss";

	/**
	 * The no-argument constructor gives this instance DEFAULT_DATETIME_PATTERN.
	 */
	public static final DateFormatter				DEFAULT_DATETIME							= new DateFormatter();
	public static final DateFormatter				DEFAULT_DATETIME_WITH_MILLISECONDS			= new DateFormatter(DEFAULT_DATETIME_WITH_MILLISECONDS_PATTERN);
	public static final DateFormatter				DEFAULT_DATE								= new DateFormatter(DEFAULT_DATE_PATTERN);
	public static final DateFormatter				DEFAULT_TIME								= new DateFormatter(DEFAULT_TIME_PATTERN);
	public static final DateFormatter				W3C_TIMESTAMP								= new DateFormatter(W3C_PATTERN);
	public static final DateFormatter				W3C_TIMESTAMP_WITH_MILLISECONDS				= new DateFormatter(W3C_PATTERN_WITH_MILLISECONDS);
	/**
	 * Built from DEFAULT_DATETIME_PATTERN, whose text is identical to ODBC_CANONICAL_TIMESTAMP.
	 */
	public static final DateFormatter				ODBC_TIMESTAMP								= new DateFormatter(DEFAULT_DATETIME_PATTERN);
	public static final DateFormatter				JAVA_SQL_TIMESTAMP							= new DateFormatter(JAVA_SQL_TIMESTAMP_PATTERN);
	public static final DateFormatter				COMPACT_DATE								= new DateFormatter(COMPACT_DATE_PATTERN);
	public static final DateFormatter				COMPACT_TIMESTAMP							= new DateFormatter(COMPACT_TIMESTAMP_PATTERN);
	public static final DateFormatter				SLASH_DATE									= new DateFormatter(SLASH_DATE_PATTERN);
	public static final DateFormatter				SLASH_SHORT_DATE							= new DateFormatter(SLASH_SHORT_DATE_PATTERN);
	/**
	 * Only this shared instance contains 'z', so it is the only one here backed by
	 * JDKDateStringConverter; the others use JodaDateStringConverter.
	 */
	public static final DateFormatter				HTTP_TIMESTAMP								= new DateFormatter(HTTP_TIMESTAMP_PATTERN);

	/**
	 * The inline "yyyy-MM-dd HH:mm:ssZZ" is the same text as DEFAULT_WITH_ZONE_OFFSET. The final
	 * "0" entry selects UnixTimeStampConverter. Callers only see this array through
	 * getSystemFormatters.
	 */
	private static final DateFormatter[]			SYSTEM_FORMATTERS							= { DEFAULT_DATETIME, DEFAULT_DATETIME_WITH_MILLISECONDS, new DateFormatter("yyyy-MM-dd HH:mm:ssZZ"), DEFAULT_DATE, SLASH_DATE, SLASH_SHORT_DATE, HTTP_TIMESTAMP, W3C_TIMESTAMP, W3C_TIMESTAMP_WITH_MILLISECONDS, new DateFormatter("0") };

	/**
	 * Hand-written regexes keyed by exact pattern text. convertToRegEx returns a hit unchanged and
	 * skips token substitution, so a pattern differing by even one character falls through to
	 * substitution.
	 */
	private static final Map<String, String>		quickConvert								= new HashMap<String, String>();
	static {
		// Accepts a day name, one punctuation character, a two-digit day 01–31, a month name, a
		// year 1900–2099, a capturing HH:mm:ss group and a three-capital zone, separated by single
		// whitespace characters.
		quickConvert.put(HTTP_TIMESTAMP_PATTERN, "([Mm][Oo][Nn](?:day|DAY|(?=[^a-zA-Z]|\\z))|[Tt][Uu][Ee](?:sday|SDAY|(?=[^a-zA-Z]|\\z))|[Ww][Ee][Dd](?:nesday|NESDAY|(?=[^a-zA-Z]|\\z))|[Tt][Hh][Uu](?:rsday|RSDAY|(?=[^a-zA-Z]|\\z))|[Ff][Rr][Ii](?:day|DAY|(?=[^a-zA-Z]|\\z))|[Ss][Aa][Tt](?:urday|URDAY|(?=[^a-zA-Z]|\\z))|[Ss][Uu][Nn](?:day|DAY|(?=[^a-zA-Z]|\\z)))\\p{Punct}\\s(?:0[1-9]|[1-2][0-9]|3[0-1])\\s([Jj][Aa][Nn](?:uary|UARY|(?=[^a-zA-Z]|\\z))|[Ff][Ee][Bb](?:ruary|RUARY|(?=[^a-zA-Z]|\\z))|[Mm][Aa][Rr](?:ch|CH|(?=[^a-zA-Z]|\\z))|[Aa][Pp][Rr](?:il|IL|(?=[^a-zA-Z]|\\z))|[Mm][Aa][Yy](?=[^a-zA-Z]|\\z)|[Jj][Uu][Nn](?:[Ee]|(?=[^a-zA-Z]|\\z))|[Jj][Uu][Ll](?:[Yy]|(?=[^a-zA-Z]|\\z))|[Aa][Uu][Gg](?:ust|UST|(?=[^a-zA-Z]|\\z))|[Ss][Ee][Pp](?:tember|TEMBER|(?=[^a-zA-Z]|\\z))|[Oo][Cc][Tt](?:ober|OBER|(?=[^a-zA-Z]|\\z))|[Nn][Oo][Vv](?:ember|EMBER|(?=[^a-zA-Z]|\\z))|[Dd][Ee][Cc](?:ember|EMBER|(?=[^a-zA-Z]|\\z)))\\s(?:19[0-9]{2}|20[0-9]{2})\\s((?:0[0-9]|1[0-9]|2[0-4]):[0-6][0-9]:[0-6][0-9])\\s[A-Z]{3}");
		quickConvert.put(DEFAULT_DATE_PATTERN, "(?:19[0-9]{2}|20[0-9]{2})\\W(?:0[1-9]|1[0-2])\\W(?:0[1-9]|[1-2][0-9]|3[0-1])");
		quickConvert.put(DEFAULT_TIME_PATTERN, "((?:0[0-9]|1[0-9]|2[0-4]):[0-6][0-9]:[0-6][0-9])");
		quickConvert.put(DEFAULT_DATETIME_PATTERN, "(?:19[0-9]{2}|20[0-9]{2})\\W(?:0[1-9]|1[0-2])\\W(?:0[1-9]|[1-2][0-9]|3[0-1]) ((?:0[0-9]|1[0-9]|2[0-4]):[0-6][0-9]:[0-6][0-9])");
		quickConvert.put(DEFAULT_DATETIME_WITH_MILLISECONDS_PATTERN, "(?:19[0-9]{2}|20[0-9]{2})\\W(?:0[1-9]|1[0-2])\\W(?:0[1-9]|[1-2][0-9]|3[0-1]) ((?:0[0-9]|1[0-9]|2[0-4]):[0-6][0-9]:[0-6][0-9])\\.[0-9]{3}");
		quickConvert.put(COMPACT_DATE_PATTERN, "(?:19[0-9]{2}|20[0-9]{2})(?:0[1-9]|1[0-2])(?:0[1-9]|[1-2][0-9]|3[0-1])");
		quickConvert.put(COMPACT_TIMESTAMP_PATTERN, "(?:19[0-9]{2}|20[0-9]{2})(?:0[1-9]|1[0-2])(?:0[1-9]|[1-2][0-9]|3[0-1])(?:0[0-9]|1[0-9]|2[0-4])[0-6][0-9][0-6][0-9]");
		quickConvert.put(REVERSE_COMPACT_DATE_PATTERN, "(?:0[1-9]|[1-2][0-9]|3[0-1])(?:0[1-9]|1[0-2])(?:19[0-9]{2}|20[0-9]{2})");
		quickConvert.put(SLASH_DATE_PATTERN, "(?:0[1-9]|[1-2][0-9]|3[0-1])\\W(?:0[1-9]|1[0-2])\\W(?:19[0-9]{2}|20[0-9]{2})");
		// Month name, at most one non-word character, then either two digits not followed by
		// another digit or a four-digit year 1900–2099; this is the same text as
		// REGEX_SHORTHAND_DATE.
		quickConvert.put(SHORTHAND_DATE_PATTERN, "([Jj][Aa][Nn](?:uary|UARY|(?=[^a-zA-Z]|\\z))|[Ff][Ee][Bb](?:ruary|RUARY|(?=[^a-zA-Z]|\\z))|[Mm][Aa][Rr](?:ch|CH|(?=[^a-zA-Z]|\\z))|[Aa][Pp][Rr](?:il|IL|(?=[^a-zA-Z]|\\z))|[Mm][Aa][Yy](?=[^a-zA-Z]|\\z)|[Jj][Uu][Nn](?:[Ee]|(?=[^a-zA-Z]|\\z))|[Jj][Uu][Ll](?:[Yy]|(?=[^a-zA-Z]|\\z))|[Aa][Uu][Gg](?:ust|UST|(?=[^a-zA-Z]|\\z))|[Ss][Ee][Pp](?:tember|TEMBER|(?=[^a-zA-Z]|\\z))|[Oo][Cc][Tt](?:ober|OBER|(?=[^a-zA-Z]|\\z))|[Nn][Oo][Vv](?:ember|EMBER|(?=[^a-zA-Z]|\\z))|[Dd][Ee][Cc](?:ember|EMBER|(?=[^a-zA-Z]|\\z)))\\W{0,1}(?:[0-9]{2}(?=[^0-9]|\\z)|(?:19[0-9]{2}|20[0-9]{2}))");
	}

	public static String convertToRegEx(String datePattern) {
		String converted = quickConvert.get(datePattern);
		if (null == converted) {
			// Literal quotes are dropped and dots escaped before any letters are rewritten. Runs
			// of Z become a ±hh:mm, ±hhmm or literal Z offset, and z becomes three capitals, so
			// these two inserts contain no lowercase pattern letters for later steps to rewrite.
			converted = datePattern.replace("'", "").replace(".", "\\.").replaceAll("Z+", "(?:[+-][0-9]{2}:?[0-9]{2}|Z)").replace("z", "[A-Z]{3}");

			//Year
			converted = converted.replace("yyyy", "(?:19[0-9]{2}|20[0-9]{2})").replace("yy", "[0-9]{2}").replace("y", "(?:19[0-9]{2}|20[0-9]{2})");

			//Time:
			converted = converted.replace("HH:mm:ss.SSS", "((?:0[0-9]|1[0-9]|2[0-4]):[0-6][0-9]:[0-6][0-9])\\.[0-9]{3}").replace("HH:mm:ss", "((?:0[0-9]|1[0-9]|2[0-4]):[0-6][0-9]:[0-6][0-9])");

			// Each longer token is replaced before its shorter form so it is consumed whole; for
			// example "dd" becomes the 01–31 group before a lone "d" becomes one or two digits.
			converted = converted.replace("dd", "(?:0[1-9]|[1-2][0-9]|3[0-1])").replace("d", "[0-9]{1,2}");
			converted = converted.replace("HH", "(?:0[0-9]|1[0-9]|2[0-4])").replace("H", "[0-9]{1,2}");
			// Both hh and h become an optional 1 followed by an optional digit, so the 12-hour
			// field may also match an empty string.
			converted = converted.replace("hh", "1{0,1}[0-9]{0,1}").replace("h", "1{0,1}[0-9]{0,1}");
			converted = converted.replace("mm", "[0-6][0-9]").replace("m", "[0-9]{1,2}");
			converted = converted.replace("ss", "[0-6][0-9]").replace("s", "[0-9]{1,2}");
			// Each S becomes one digit, so SSS yields exactly three digits.
			converted = converted.replace("S", "[0-9]");
			// Runs after m and s have been replaced; otherwise the "m" in am/pm and the "s" in \s
			// would be rewritten as minutes and seconds.
			converted = converted.replace("a", "\\s(?:am|AM|pm|PM)");
			// Month names go in after every lowercase-letter substitution because their text
			// contains letters such as a, d, s, m and h that those steps would corrupt. MMMM and
			// MMM both map to names; MM maps to 01–12.
			converted = converted.replace("MMMM", REGEX_MONTHS_OF_THE_YEAR).replace("MMM", REGEX_MONTHS_OF_THE_YEAR).replace("MM", REGEX_NUMERICAL_MONTH);
			// Replace each remaining single 'M' (unpadded numeric month)
			int mIndex = converted.indexOf('M');
			// The loop runs only when no month-name regex was inserted, detected by its "EMBER"
			// text, because those names contain capital M in [Mm] that must not be replaced.
			// Example: "d/M/yyyy" reaches here as "[0-9]{1,2}/M/(?:19…)", and that single M
			// becomes the 1–29 month group.
			while ((mIndex != -1) && !converted.contains("EMBER")) {
				// Skips an M followed by '|', ')' or 'm', for example the Ms in "AM|PM" added for
				// the 'a' token.
				if (((mIndex != (converted.length() - 1)) && ((converted.charAt(mIndex + 1) == '|') || (converted.charAt(mIndex + 1) == ')') || (converted.charAt(mIndex + 1) == 'm')))) {
					mIndex = converted.indexOf('M', mIndex + 1);
					continue;
				}
				// Splices the unpadded month group in place of the M at mIndex. The next search
				// resumes at mIndex, which is safe because the inserted text contains no M.
				converted = converted.substring(0, mIndex) + "(?:[1-9]{1}|[1-2][0-9])" + ((mIndex != converted.length() - 1) ? converted.substring(mIndex + 1, converted.length()) : "");
				mIndex = converted.indexOf('M', mIndex);
			}

			// Day names go in last, after the M loop, because their text contains [Mm] and
			// lowercase pattern letters that earlier steps would rewrite. EEEE is replaced before
			// EEE so it is consumed whole.
			converted = converted.replace("EEEE", REGEX_DAYS_OF_WEEK).replace("EEE", REGEX_DAYS_OF_WEEK);
		}
		return converted;
	}

	/**
	 * Callers receive a fresh array, so reordering or replacing its entries leaves
	 * SYSTEM_FORMATTERS intact; the formatter instances themselves are still shared.
	 */
	public static DateFormatter[] getSystemFormatters() {
		final DateFormatter[] copy = new DateFormatter[SYSTEM_FORMATTERS.length];
		System.arraycopy(SYSTEM_FORMATTERS, 0, copy, 0, SYSTEM_FORMATTERS.length);
		return copy;
	}

	public DateFormatter() {
		this(DEFAULT_DATETIME_PATTERN);
	}

	/**
	 * The pattern "0" selects UnixTimeStampConverter. Any 'z', even inside a quoted literal,
	 * selects JDKDateStringConverter, and everything else goes to Joda. A null pattern throws
	 * NullPointerException at indexOf.
	 */
	public DateFormatter(String pattern) {
		if ("0".equals(pattern)) {
			formatter = new UnixTimeStampConverter();
		} else if (-1 == pattern.indexOf('z')) {
			formatter = new JodaDateStringConverter(pattern);
		} else {
			formatter = new JDKDateStringConverter(pattern);
		}
	}

	/**
	 * Finds the first match of this formatter's pattern in the source and parses it.
	 * 
	 * @param source
	 * @return the parsed date, or null if nothing matched or parsing failed
	 */
	public Date parseRegEx(String source) {
		Date result = null;
		if (null != source) {
			try {
				// The regex is built and compiled on every call. Any exception, whether from
				// compiling or from parse, is caught below, logged, and turned into a null result.
				final Pattern pattern = Pattern.compile(convertToRegEx(toPattern()));
				final Matcher matcher = pattern.matcher(source);
				if (matcher.find()) {
					// Group 0 is the whole match, not the time capture group inside some of the
					// regexes.
					final String dateString = matcher.group(0);
					result = parse(dateString);
				}
			} catch (Exception log) {
				logger.error("Failed to parse String as RexEx Date: " + log, log);
			}
		}
		return result;
	}

	/**
	 * Objects other than Date, DateTime or Calendar append nothing and raise no error; pos is
	 * never read or updated.
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj instanceof Date) {
			formatter.format((Date) obj, toAppendTo);
		} else if (obj instanceof DateTime) {
			formatter.format((DateTime) obj, toAppendTo);
		} else if (obj instanceof Calendar) {
			formatter.format(((Calendar) obj).getTime(), toAppendTo);
		}
		return toAppendTo;
	}

	/**
	 * Parses everything from the index to the end of source as one date, then moves the index to
	 * the end. On a ParseException the index is left unchanged, no error index is set, and null is
	 * returned. An empty source or an out-of-range index also yields null.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		Date parsed = null;
		if ((null != source) && (null != pos)) {
			if ((pos.getIndex() >= 0) && (pos.getIndex() < source.length())) {
				try {
					parsed = parse(source.substring(pos.getIndex()));
					pos.setIndex(source.length());
				} catch (ParseException suppress) {
				}
			}
		}
		return parsed;
	}

	/**
	 * A Now result is built in the default zone. When zone differs, its wall-clock fields are
	 * re-read in zone rather than converting the instant; for example, 10:00:00.250 stays
	 * 10:00:00.250 in the target zone. A null zone throws NullPointerException here.
	 */
	public DateTime parseAsDateTime(String dateTimeString, DateTimeZone zone) throws ParseException {
		if (Now.isFunction(dateTimeString)) {
			final DateTime dt = new DateTime(Now.toDate(dateTimeString));

			if (zone.equals(dt.getZone())) {
				return dt;
			} else {
				return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(), dt.getSecondOfMinute(), zone).withMillisOfSecond(dt.getMillisOfSecond());
			}
		}
		return formatter.parseAsDateTime(dateTimeString, zone);
	}

	/**
	 * Independent of this formatter's pattern. "07:30:15" (8 chars, colons at 2 and 5) gives all
	 * three fields, "07:30" (5 chars, colon at 2) gives 07:30:00, and "7" gives 07:00:00. Other
	 * strings longer than 2 return null. Non-digits throw NumberFormatException rather than
	 * ParseException.
	 */
	public LocalTime parseAsLocalTime(String timeString) throws ParseException {
		int hour = 0;
		int minute = 0;
		int second = 0;

		if ((8 == timeString.length()) && (2 == timeString.indexOf(':')) && (5 == timeString.lastIndexOf(':'))) {
			hour = Integer.valueOf(timeString.substring(0, 2));
			minute = Integer.valueOf(timeString.substring(3, 5));
			second = Integer.valueOf(timeString.substring(6));
		} else if (((5 == timeString.length() ? 1 : 0) & (2 == timeString.indexOf(':') ? 1 : 0)) != 0) {
			hour = Integer.valueOf(timeString.substring(0, 2));
			minute = Integer.valueOf(timeString.substring(3));
		} else if (2 < timeString.length()) {
			return null;
		} else {
			hour = Integer.valueOf(timeString);
		}
		return new LocalTime(hour, minute, second);
	}

	/**
	 * Unlike the zoned overload, a Now result is kept in the default zone.
	 */
	public DateTime parseAsDateTime(String dateTimeString) throws ParseException {
		if (Now.isFunction(dateTimeString)) {
			return new DateTime(Now.toDate(dateTimeString));
		}
		return formatter.parseAsDateTime(dateTimeString);
	}

	public Date parse(String dateTimeString) throws ParseException {
		if (Now.isFunction(dateTimeString)) {
			return Now.toDate(dateTimeString);
		}
		return formatter.parse(dateTimeString);
	}

	/**
	 * Always HH:mm:ss, whatever pattern this instance was built with.
	 */
	public final String format(LocalTime time) {
		return time.toString("HH:mm:ss");
	}

	public final String format(DateTime date) {
		return formatter.format(date);
	}

	public final String format(Date date) {
		return formatter.format(date);
	}

	/**
	 * Only the calendar's instant reaches the converter; its time zone is not passed on.
	 */
	public final String format(Calendar cal) {
		return formatter.format(cal.getTime());
	}

	public String toPattern() {
		return formatter.toPattern();
	}

	public int get2DigitYearStart() {
		return formatter.get2DigitYearStart();
	}

	/**
	 * Assigned once by the constructor and never reassigned; every format, parse and pattern query
	 * goes through it.
	 */
	private transient DateStringConverter	formatter;

	public static final Date				MILLENIUM	= new Date(946684800000L);

	public static final String				REGEX_DAYS_OF_WEEK									= "([Mm][Oo][Nn](?:day|DAY|(?=[^a-zA-Z]|\\z))|[Tt][Uu][Ee](?:sday|SDAY|(?=[^a-zA-Z]|\\z))|[Ww][Ee][Dd](?:nesday|NESDAY|(?=[^a-zA-Z]|\\z))|[Tt][Hh][Uu](?:rsday|RSDAY|(?=[^a-zA-Z]|\\z))|[Ff][Rr][Ii](?:day|DAY|(?=[^a-zA-Z]|\\z))|[Ss][Aa][Tt](?:urday|URDAY|(?=[^a-zA-Z]|\\z))|[Ss][Uu][Nn](?:day|DAY|(?=[^a-zA-Z]|\\z)))";
	public static final String				REGEX_MONTHS_OF_THE_YEAR							= "([Jj][Aa][Nn](?:uary|UARY|(?=[^a-zA-Z]|\\z))|[Ff][Ee][Bb](?:ruary|RUARY|(?=[^a-zA-Z]|\\z))|[Mm][Aa][Rr](?:ch|CH|(?=[^a-zA-Z]|\\z))|[Aa][Pp][Rr](?:il|IL|(?=[^a-zA-Z]|\\z))|[Mm][Aa][Yy](?=[^a-zA-Z]|\\z)|[Jj][Uu][Nn](?:[Ee]|(?=[^a-zA-Z]|\\z))|[Jj][Uu][Ll](?:[Yy]|(?=[^a-zA-Z]|\\z))|[Aa][Uu][Gg](?:ust|UST|(?=[^a-zA-Z]|\\z))|[Ss][Ee][Pp](?:tember|TEMBER|(?=[^a-zA-Z]|\\z))|[Oo][Cc][Tt](?:ober|OBER|(?=[^a-zA-Z]|\\z))|[Nn][Oo][Vv](?:ember|EMBER|(?=[^a-zA-Z]|\\z))|[Dd][Ee][Cc](?:ember|EMBER|(?=[^a-zA-Z]|\\z)))";
	/**
	 * Accepts hours 00–24 and minutes and seconds 00–69, and captures the whole time as one group.
	 */
	public static final String				REGEX_TIME											= "((?:0[0-9]|1[0-9]|2[0-4]):[0-6][0-9]:[0-6][0-9])";
	/**
	 * The same ranges as REGEX_TIME with no separators and no capture group, for example six
	 * digits such as 235959.
	 */
	public static final String				REGEX_COMPACT_TIME									= "(?:0[0-9]|1[0-9]|2[0-4])[0-6][0-9][0-6][0-9]";
	public static final String				REGEX_YEAR											= "(?:19[0-9]{2}|20[0-9]{2})";
	public static final String				REGEX_DAY_OF_MONTH									= "(?:0[1-9]|[1-2][0-9]|3[0-1])";
	public static final String				REGEX_NUMERICAL_MONTH								= "(?:0[1-9]|1[0-2])";
	public static final String				REGEX_SHORTHAND_DATE								= REGEX_MONTHS_OF_THE_YEAR + "\\W{0,1}(?:[0-9]{2}(?=[^0-9]|\\z)|(?:19[0-9]{2}|20[0-9]{2}))";

}
