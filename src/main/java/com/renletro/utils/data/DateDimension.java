/*
 * Builds calendar-dimension rows for single days, each identified by an integer of the form
 * yyyymmdd, and writes them as CSV for loading into a date table. An instance fixes year, month
 * and day when built and works out day-of-week, week, quarter and similar fields only when asked,
 * caching each in a field that starts at -1. Those calculations use a stored Joda seed when there
 * is one. The static generate and generateCSV overloads turn a start plus either an end or a day
 * count into one instance per day, and generateCSVFile wraps them for a file. main reads
 * command-line options, checks the output location and start date, then writes the file with a
 * header row.
 */
package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class DateDimension implements Comparable<DateDimension>
{
	// --- Constants
	/**
	 * BELOW constants are used to create the Date Dimension SQL Table
	 */
	public static final String TABLE_NAME = "Date_Dimension";
	public static final String ID = "id";
	public static final String DAY_OF_WEEK = "day_of_week";
	public static final String DAY_OF_MONTH = "day_of_month";
	public static final String DAY_OF_YEAR = "day_of_year";
	public static final String DAY_OF_CAL_QTR = "day_of_calendar_quarter";
	public static final String WEEK_OF_MONTH = "week_of_month";
	public static final String WEEK_OF_YEAR = "week_of_year";
	public static final String MONTH_OF_YEAR = "month_of_year";
	public static final String MONTH_OF_CAL_QTR = "month_of_calendar_quarter";
	public static final String QTR_OF_CAL_YEAR = "calendar_quarter";
	public static final String UTC_TIMESTAMP = "utc_timestamp";	// milliseconds from epoch of zero, UTC time zone
	public static final String YEAR = "year";

	/**
	 * BELOW constants are used to access fields in an existing SQL Table as so:<BR>
	 * <CODE>
	 *     ResultSet rs = ...;<BR>
	 *     rs.getInt(IDX_ID);
	 * </CODE>
	 */
	public static final int IDX_ID							= 1;
	public static final int IDX_DAY_OF_WEEK 			= 2;
	public static final int IDX_DAY_OF_MONTH 			= 3;
	public static final int IDX_DAY_OF_YEAR 			= 4;
	public static final int IDX_DAY_OF_CAL_QTR 		= 5;
	public static final int IDX_WEEK_OF_MONTH 		= 6;
	public static final int IDX_WEEK_OF_YEAR 			= 7;
	public static final int IDX_MONTH_OF_YEAR 		= 8;
	public static final int IDX_MONTH_OF_CAL_QTR 	= 9;
	public static final int IDX_QTR_OF_CAL_YEAR 	= 10;
	public static final int IDX_YEAR 							= 11;

	/**
	 * Dim IDs that are less than this number do not represent valid dates
	 */
	public static final int EARLIEST_WORKING_DIM = 19000101;	//1900 01 01
	/**
	 * Dim IDs that are more than this number do not represent valid dates<BR>
	 * NOTE: the oldest dates most likely to be encountered in processing are assumed to be less than this number
	 * and the newest dates most likely to be encountered are assumed to be greater than this number
	 */
	public static final int LATEST_WORKING_DIM = (new DateDimension(new DateTime().plusYears(100))).getDateId();
	/**
	 * check denies dates corresponding to: 1 Jan. 1900, and 1 Jan. 100 years in the future<BR>
	 * NOTE: the oldest dates most likely to be encountered in processing are assumed to be less than this date
	 * and the newest dates most likely to be encountered are assumed to be greater than this date
	 */
	public static boolean isSaneDate(int possibleDIM)
	{
		// Both bounds are exclusive, so 19000101 itself and the id for the day exactly 100 years
		// after class loading are rejected; the upper bound is computed once, from the clock when
		// the class loads.
		return EARLIEST_WORKING_DIM < possibleDIM && possibleDIM < LATEST_WORKING_DIM;
	}

	/**
	 * Read once at class load from the configuration key dimension.use.utc, defaulting to false.
	 * It must be initialised before the static block below that builds HEADER. It also decides
	 * whether toCSV appends a UTC millisecond column, which keeps the header and the rows in step.
	 */
	static boolean INCLUDE_UTC = SystemContext.get().getConfiguration().getBooleanProperty("dimension.use.utc", false);

	/**
	 * Column names joined with commas in the same order toCSV writes values; generateCSV writes
	 * this as the first line when a header is requested.
	 */
	protected static String HEADER = DateDimension.ID + ",";
	static
	{
		HEADER = HEADER + DateDimension.DAY_OF_WEEK + ",";
		HEADER = HEADER + DateDimension.DAY_OF_MONTH + ",";
		HEADER = HEADER + DateDimension.DAY_OF_YEAR + ",";
		HEADER = HEADER + DateDimension.DAY_OF_CAL_QTR + ",";
		HEADER = HEADER + DateDimension.WEEK_OF_MONTH + ",";
		HEADER = HEADER + DateDimension.WEEK_OF_YEAR + ",";
		HEADER = HEADER + DateDimension.MONTH_OF_YEAR + ",";
		HEADER = HEADER + DateDimension.MONTH_OF_CAL_QTR + ",";
		HEADER = HEADER + DateDimension.QTR_OF_CAL_YEAR + ",";
		HEADER = HEADER + DateDimension.YEAR;
		// Matches the extra column toCSV appends under the same flag.
		if( INCLUDE_UTC )
			HEADER = HEADER + ",utc_timestamp";
	}

	/**
	 * Option names that main and its helpers read from Parameters: the output file path, the start
	 * year, the number of years, and an explicit start date.
	 */
	public static final String OPTION_FILE = "output";
	public static final String OPTION_START = "start";
	public static final String OPTION_YEARS = "years";
	public static final String OPTION_START_DATE = "start-date";

	// --- Static Initialisation
	public static final DateDimension INVALID;
	static
	{
		// Built with the protected no-argument constructor, which fills every field with
		// Integer.MIN_VALUE. toString reports it as Invalid, and the lazy getters return MIN_VALUE
		// unchanged because they only recompute a field that holds -1.
		INVALID = new DateDimension();
	}

	public static void main(String[] args)
	{
		Parameters params = new Parameters(args);

		File output = getOutputFile(params);
		LocalDateTime start = getStartDate(params);

		// Defaults to one year when the option is absent.
		int numberOfYears = params.getIntProperty(OPTION_YEARS, 1);

		try
		{
			// One row per day of the years from the start date. For example, 2 years from
			// 2024-01-01 gives 731 rows.
			DateDimension.generateCSVFile(start.toDateTime(), Days.daysBetween(start, start.plusYears(numberOfYears)).getDays(), output);
		}
		catch(Exception ex)
		{
			// Any failure while writing ends the process with status 1 after printing the cause.
			System.out.println("Error occured writing to output file " + params.getProperty(OPTION_FILE) + ". Error: " + ex);
			System.exit(1);
		}
	}

	protected static File getOutputFile(Parameters params)
	{
		// Defaults to Date_Dimension.csv relative to the working directory. Each failed check
		// prints a message and exits with status 1 instead of throwing, so this suits command-line
		// use only; no directory is created here.
		File output = new File(params.getProperty(OPTION_FILE, "Date_Dimension.csv"));
		if( !output.exists() )
		{
			// A bare file name has no parent, so writability is checked on the working directory
			// instead.
			if( null == output.getParentFile() )
			{
				if( !ResourceFinder.getWorkingDir().canWrite() )
				{
					System.out.println("Cannot write to directory " + ResourceFinder.getWorkingDir() + ", cannot create output file " + params.getProperty(OPTION_FILE));
					System.exit(1);
				}
			}
			else
			if( output.getParentFile().exists() )
			{
				if( !output.getParentFile().canWrite() )
				{
					System.out.println("Cannot write to directory " + output.getParentFile() + ", cannot create output file " + params.getProperty(OPTION_FILE));
					System.exit(1);
				}
			}
			else
			{
				System.out.println("Directory " + output.getParentFile() + " does not exists, cannot create output file " + params.getProperty(OPTION_FILE) + " create output directory first");
				System.exit(1);
			}
		}
		else
		{
			if( !output.canWrite() )
			{
				System.out.println("Cannot write to output file " + params.getProperty(OPTION_FILE));
				System.exit(1);
			}
		}

		return output;
	}

	protected static LocalDateTime getStartDate(Parameters params)
	{
		LocalDateTime start = null;
		// An explicit start-date takes precedence over the start year; the parsed value keeps
		// whatever time of day the parser produced.
		if( null != params.getProperty(OPTION_START_DATE) )
		{
			DateSerialiser parser = new DateSerialiser();
			try
			{
				Date date = (Date) parser.fromString(params.getProperty(OPTION_START_DATE));
				start = (null == date) ? null : new LocalDateTime(date);
			}
			catch(Exception suppress) {}

			// Parse exceptions are swallowed above, so a thrown error and a null result both end
			// up here and stop the process.
			if( null == start )
			{
				System.out.println("Unrecognised Date format for " + OPTION_START_DATE + ": " + params.getProperty(OPTION_START_DATE) + " try: yyyy-mm-dd" );
				System.exit(1);
			}
		}
		else
		{
			// Without start-date, the start option gives a year, defaulting to the current one,
			// and the run begins at midnight on 1 January of that year.
			int year = params.getIntProperty(OPTION_START, new LocalDateTime().getYear());
			start = new LocalDateTime(year, 1,1,0,0,0,0);
		}

		return start;
	}

	/** 12 April 2011 08:08:04 GMT+02:00 corresponds to an id of 20110412 */
	public static int toId(long timestamp, DateTimeZone zone)
	{
		// The instant is read in the given zone before its date is taken, so one timestamp can
		// give different ids. 2011-04-12 01:00 at GMT+02:00 is 2011-04-11 23:00 in UTC, giving
		// 20110412 in the first zone and 20110411 in UTC.
		return toDateId(new DateTime(timestamp, zone));
	}

	/** 12 April 2011 08:08:04 GMT+02:00 corresponds to an id of 20110412 */
	public static int toId(Date date, DateTimeZone zone)
	{
		// Same as the timestamp form, using the Date's millisecond value.
		return toDateId(new DateTime(date.getTime(), zone));
	}

	/** 2011 April 12 corresponds to an id of 2011 0412 */
	public static int toDateId(LocalDate ld)
	{
		return toDateId(ld.getYear(), ld.getMonthOfYear(), ld.getDayOfMonth());
	}

	/** 12 April 2011 corresponds to an id of 2011 0412 */
	public static int toDateId(DateTime dt)
	{
		return toDateId(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth());
	}

	/** 12 April 2011 corresponds to an id of 2011 0412 */
	public static int toDateId(LocalDateTime dt)
	{
		return toDateId(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth());
	}

	/** year:2011 monthOfYear:4 dayOfMonth:12 corresponds to an id of 2011 0412 */
	public static int toDateId(int year, int monthOfYear, int dayOfMonth)
	{
		// Year, month and day occupy descending decimal places, so the numeric order of ids equals
		// calendar order. The parts are not validated: a month of 13 gives an id such as 20111312.
		int id = (year * 10000);
		id = id + (monthOfYear * 100);
		id = id + dayOfMonth;
		return id;
	}

	/**
	 * Computes the week of the month using ISO weeks,
	 * so a new week starts on Monday and the first day of the month is in week 1
	 */
	public static int toWeekOfMonth(DateTime dt)
	{
		// Counts Monday-start weeks from the first of the month. 1 April 2011 is a Friday (day 5),
		// so 2011-04-12 gives (11 + 4) / 7 + 1 = 3.
		DateTime startOfMonth = dt.withDate(dt.getYear(), dt.getMonthOfYear(), 1);
		return ((dt.getDayOfMonth() - 1 + startOfMonth.getDayOfWeek() - 1) / 7) + 1;
	}

	/**
	 * Computes the week of the month using ISO weeks,
	 * so a new week starts on Monday and the first day of the month is in week 1
	 */
	public static int toWeekOfMonth(LocalDateTime dt)
	{
		LocalDateTime startOfMonth = dt.withDate(dt.getYear(), dt.getMonthOfYear(), 1);
		// Same Monday-based count as the DateTime form above.
		return ((dt.getDayOfMonth() - 1 + startOfMonth.getDayOfWeek() - 1) / 7) + 1;
	}

	public static int toDayOfQuarter(DateTime dt)
	{
		DateTime startOfQuarter = getFirstDayOfQuarter(dt);
		// Both days are in the same year, so leap years cancel out: 2011-05-15 is day 135 and 1
		// April is day 91, giving 135 - 91 + 1 = 45.
		return (dt.getDayOfYear() - startOfQuarter.getDayOfYear()) + 1;
	}

	public static int toMonthOfQuarter(DateTime dt)
	{
		DateTime startOfQuarter = getFirstDayOfQuarter(dt);
		// August gives 8 - 7 + 1 = 2.
		return (dt.getMonthOfYear() - startOfQuarter.getMonthOfYear()) + 1;
	}

	////////////////////////////////////////////////////////////////////////////

	public static int toDayOfQuarter(LocalDateTime dt)
	{
		LocalDateTime startOfQuarter = getFirstDayOfQuarter(dt);
		return (dt.getDayOfYear() - startOfQuarter.getDayOfYear()) + 1;
	}

	public static int toMonthOfQuarter(LocalDateTime dt)
	{
		LocalDateTime startOfQuarter = getFirstDayOfQuarter(dt);
		return (dt.getMonthOfYear() - startOfQuarter.getMonthOfYear()) + 1;
	}

	////////////////////////////////////////////////////////////////////////////

	public static DateTime getFirstDayOfQuarter(DateTime dt)
	{
		DateTime startOfQuarter = null;
		// withDate changes only the date, so the result keeps the input's time of day and zone.
		// The default branch covers months 10 to 12.
		switch(dt.getMonthOfYear())
		{
		case 1:
		case 2:
		case 3:
			startOfQuarter = dt.withDate(dt.getYear(), 1,1);
			break;
		case 4:
		case 5:
		case 6:
			startOfQuarter = dt.withDate(dt.getYear(), 4,1);
			break;
		case 7:
		case 8:
		case 9:
			startOfQuarter = dt.withDate(dt.getYear(), 7,1);
			break;
		default:
			startOfQuarter = dt.withDate(dt.getYear(), 10,1);
			break;
		}

		return startOfQuarter;
	}

	////////////////////////////////////////////////////////////////////////////

	public static LocalDateTime getFirstDayOfQuarter(LocalDateTime dt)
	{
		LocalDateTime startOfQuarter = null;
		// Same quarter boundaries as the DateTime form; the time of day is kept.
		switch(dt.getMonthOfYear())
		{
		case 1:
		case 2:
		case 3:
			startOfQuarter = dt.withDate(dt.getYear(), 1,1);
			break;
		case 4:
		case 5:
		case 6:
			startOfQuarter = dt.withDate(dt.getYear(), 4,1);
			break;
		case 7:
		case 8:
		case 9:
			startOfQuarter = dt.withDate(dt.getYear(), 7,1);
			break;
		default:
			startOfQuarter = dt.withDate(dt.getYear(), 10,1);
			break;
		}

		return startOfQuarter;
	}

	/** one of the four quarters in the year */
	public static int toQuarter(DateTime dt)
	{
		// Months 1-3, 4-6 and 7-9 map to quarters 1 to 3; anything else, including 10 to 12, gives
		// 4.
		switch(dt.getMonthOfYear())
		{
		case 1:
		case 2:
		case 3:
			return 1;
		case 4:
		case 5:
		case 6:
			return 2;
		case 7:
		case 8:
		case 9:
			return 3;
		default:
			return 4;
		}
	}

	/** one of the four quarters in the year */
	public static int toQuarter(LocalDateTime dt)
	{
		switch(dt.getMonthOfYear())
		{
		case 1:
		case 2:
		case 3:
			return 1;
		case 4:
		case 5:
		case 6:
			return 2;
		case 7:
		case 8:
		case 9:
			return 3;
		default:
			return 4;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public static LocalDateTime toDateTime(int id)
	{
		// Ids below 19000000 are rejected outright.
		if( id < 19000000 )
			throw new NumberFormatException("Cannot be interpreted as a valid date: "+id);
		else
		if( id < 21000000 )
		{
			// Values from 19000000 up to 20999999 are read as yyyymmdd at midnight. 20110412 gives
			// year 2011, month (20110412 - 20110000) / 100 = 4, and day 412 - 400 = 12.
			int year = (id / 10000);
			int month = (id - (year * 10000)) / 100;
			int day = id - (year * 10000) - (month * 100);
			return new LocalDateTime(year, month, day, 0,0,0,0);
		}
		else	// assume seconds from epoch time
		{
			// Larger values are taken as seconds since the epoch. They are multiplied into
			// milliseconds as a long so the product cannot overflow an int, and the result is read
			// in the default time zone.
			return new LocalDateTime(id * 1000L);
		}
	}


	// --- Variables
	protected final int id;
	/**
	 * Fixed at construction; together they fully determine id, equality and hashing.
	 */
	private final int year;
	private final int monthOfYear;
	private final int dayOfMonth;

	/**
	 * Each derived field starts at -1, meaning not yet computed. Its getter fills it on first use
	 * and returns the cached value afterwards.
	 */
	private int dayOfWeek = -1;
	private int dayOfYear = -1;
	private int dayOfQuarter = -1;
	private int weekOfMonth = -1;
	private int weekOfYear = -1;
	private int monthOfQuarter = -1;
	private int qtrOfCalYear = -1;

	/** primarily stored so toCalendar can be used to obtain getWeekOfMonth */
	private DateTime dtSeed;
	/**
	 * Seeds the derived-field getters. Each constructor sets at most one seed. When neither is
	 * set, the first such getter creates ldtSeed at local midnight from year, month and day, and
	 * later getters reuse it.
	 */
	private LocalDateTime ldtSeed;

	protected DateDimension()
	{
		// Every field, derived ones included, is set to Integer.MIN_VALUE. As a result isSane is
		// false, and the lazy getters never replace these values because they only recompute on
		// -1.
		this.year = Integer.MIN_VALUE;
		this.monthOfYear = Integer.MIN_VALUE;
		this.dayOfMonth = Integer.MIN_VALUE;
		this.id = Integer.MIN_VALUE;

		this.dayOfWeek = Integer.MIN_VALUE;
		this.dayOfYear = Integer.MIN_VALUE;
		this.dayOfQuarter = Integer.MIN_VALUE;
		this.weekOfMonth = Integer.MIN_VALUE;
		this.weekOfYear = Integer.MIN_VALUE;
		this.monthOfQuarter = Integer.MIN_VALUE;
		this.qtrOfCalYear = Integer.MIN_VALUE;
	}

	public DateDimension(int id)
	{
		// Splits a yyyymmdd id without validating it; 20110412 gives 2011, 4 and 12. No seed is
		// stored, so derived fields are computed from year, month and day when first requested.
		this.year = (id / 10000);
		this.monthOfYear = (id - (year * 10000)) / 100;
		this.dayOfMonth = id - (year * 10000) - (monthOfYear * 100);
		this.id = toDateId(year, monthOfYear, dayOfMonth);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////

	public DateDimension(DateTime seed)
	{
		// The parts come from the seed in its own zone. The seed is kept so that derived fields
		// follow that zone's date.
		this.monthOfYear = seed.getMonthOfYear();
		this.dayOfMonth = seed.getDayOfMonth();
		this.year = seed.getYear();
		this.id = toDateId(this.year, this.monthOfYear, this.dayOfMonth);

		this.dtSeed = seed;
	}

	public DateDimension(LocalDateTime seed)
	{
		this.dayOfMonth = seed.getDayOfMonth();
		this.monthOfYear = seed.getMonthOfYear();
		this.year = seed.getYear();
		this.id = toDateId(this.year, this.monthOfYear, this.dayOfMonth);

		this.ldtSeed = seed;
	}

	public DateDimension(LocalDate seed)
	{
		this.dayOfMonth = seed.getDayOfMonth();
		this.monthOfYear = seed.getMonthOfYear();
		this.year = seed.getYear();
		this.id = toDateId(this.year, this.monthOfYear, this.dayOfMonth);

		// Stored as midnight so that derived fields use the LocalDateTime branch of each getter.
		this.ldtSeed = seed.toLocalDateTime(new LocalTime(0,0));
	}

	public DateDimension(Date seed, DateTimeZone zone)
	{
		// The Date's instant is read in the given zone before the date parts are taken.
		this(new DateTime(seed.getTime(), zone));
	}

	/** constructed assuming the month and day are one based (ie. january == 1, february == 2, etc.) */
	public DateDimension(int year, int month, int day)
	{
		// Parts are stored as given, without range checks. Derived getters and toDateTime later
		// build Joda values from them, and Joda rejects invalid combinations at that point.
		this.dayOfMonth = day;
		this.monthOfYear = month;
		this.year = (year);
		this.id = toDateId(this.year, this.monthOfYear, this.dayOfMonth);
	}

	public int diff(DateDimension that)
	{
		// Both dates are placed at midnight UTC, which has no daylight-saving shifts, so the gap
		// is an exact multiple of a day. 2011-04-12 and 2011-04-10 are 172800000 ms apart, giving
		// 2; the order of the two dates does not matter.
		DateTime thisDate = this.toDateTime(DateTimeZone.UTC);
		DateTime thatDate = that.toDateTime(DateTimeZone.UTC);
		long diff = Math.abs(thisDate.getMillis() - thatDate.getMillis());
		if( diff < 86400000L )
			return 0;
		else
			return (int)(diff / 86400000L);
	}

	public int compareTo(DateDimension that)
	{
		// Only the sign of the id difference is returned, so ordering follows the calendar order
		// of the yyyymmdd ids.
		int diff = (this.getDateId() - that.getDateId());
		if( diff > 0 )
			return 1;
		else
		if( diff < 0 )
			return -1;
		else
			return 0;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Date Dimension Getters
	public int getDateId()
	{
		return this.id;
	}

	public long getDateTimeId()
	{
		// Appends four zero digits to the date id in a long, so 20110412 gives 201104120000.
		return id * 10000L;
	}

	//////////////////////////////////////////////////////////////////////////////

	public int getDayOfWeek()
	{
		if( -1 == this.dayOfWeek )
		{
			// The LocalDateTime seed is tried before the DateTime seed. Under Joda's ISO rules
			// days are numbered from Monday as 1 to Sunday as 7.
			if(null != this.ldtSeed )
				this.dayOfWeek = this.ldtSeed.getDayOfWeek();
			else
			if( null != this.dtSeed )
				this.dayOfWeek = this.dtSeed.getDayOfWeek();
			else
			{
				// Creating the seed here lets the other lazy getters reuse it.
				this.ldtSeed = new LocalDateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0, 0);
				this.dayOfWeek = this.ldtSeed.getDayOfWeek();
			}
		}
		return this.dayOfWeek;
	}

	public int getDayOfMonth()
	{
		return this.dayOfMonth;
	}

	public int getDayOfYear()
	{
		if( -1 == this.dayOfYear )
		{
			if( null != this.ldtSeed )
				this.dayOfYear = this.ldtSeed.getDayOfYear();
			else
			if( null != this.dtSeed )
				this.dayOfYear = this.dtSeed.getDayOfYear();
			else
			{
				this.ldtSeed = new LocalDateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0, 0);
				this.dayOfYear = ldtSeed.getDayOfYear();
			}
		}
		return this.dayOfYear;
	}

	/**
	 * @return day of quarter number (ie. 1st, 12th, 25th) not name (ie. MON, TUE, WED)
	 */
	public int getDayOfQuarter()
	{
		if( -1 == this.dayOfQuarter )
		{
			if( null != this.ldtSeed )
				this.dayOfQuarter = toDayOfQuarter( this.ldtSeed );
			else
			if( null != this.dtSeed )
				this.dayOfQuarter = toDayOfQuarter( this.dtSeed );
			else
			{
				this.ldtSeed = new LocalDateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0, 0);
				this.dayOfQuarter = toDayOfQuarter(this.ldtSeed);
			}
		}
		return this.dayOfQuarter;
	}

	public int getWeekOfYear()
	{
		if( -1 == this.weekOfYear )
		{
			// Uses the ISO week-based year, so late December dates can fall in week 1 and early
			// January dates in week 52 or 53.
			if( null != this.ldtSeed )
				this.weekOfYear = this.ldtSeed.getWeekOfWeekyear();
			else
			if( null != this.dtSeed )
				this.weekOfYear = this.dtSeed.getWeekOfWeekyear();
			else
			{
				this.ldtSeed = new LocalDateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0, 0);
				this.weekOfYear = ldtSeed.getWeekOfWeekyear();
			}
		}
		return this.weekOfYear;
	}

	public int getWeekOfMonth()
	{
		// Uses the default locale's Calendar week rules, reading a seedless date at local midnight.
		if( -1 == this.weekOfMonth )
			this.weekOfMonth = (null != this.dtSeed ? this.dtSeed : this.toDateTime(DateTimeZone.getDefault())).toCalendar(Locale.getDefault()).get(Calendar.WEEK_OF_MONTH);
		return this.weekOfMonth;
	}

	public int getMonthOfYear()
	{
		return this.monthOfYear;
	}

	public int getMonthOfQuarter()
	{
		if( -1 == this.monthOfQuarter )
		{
			if( null != this.ldtSeed )
				this.monthOfQuarter = toMonthOfQuarter(this.ldtSeed);
			else
			if( null != this.dtSeed )
				this.monthOfQuarter = toMonthOfQuarter(this.dtSeed);
			else
			{
				this.ldtSeed = new LocalDateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0, 0);
				this.monthOfQuarter = toMonthOfQuarter(this.ldtSeed);
			}
		}
		return this.monthOfQuarter;
	}

	public int getQtrOfCalYear()
	{
		if( -1 == this.qtrOfCalYear )
		{
			if( null != this.ldtSeed )
				this.qtrOfCalYear = toQuarter(this.ldtSeed);
			else
			if( null != this.dtSeed )
				this.qtrOfCalYear = toQuarter(this.dtSeed);
			else
			{
				this.ldtSeed = new LocalDateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0, 0);
				this.qtrOfCalYear = toQuarter(this.ldtSeed);
			}
		}
		return this.qtrOfCalYear;
	}

	public int getYear()
	{
		return this.year;
	}

	public DateTimeDimension addDays(int days)
	{
		// Works from midnight UTC, so adding days never crosses a daylight-saving change; a
		// negative count moves backwards.
		DateTime dt = this.toDateTime(DateTimeZone.UTC);
		dt = dt.plusDays(days);
		return new DateTimeDimension(dt);
	}

	/**
	 * Check denies dates:<BR>
	 * - those up to and including 1 Jan. 1900<BR>
	 * - those from 100 years in the future onwards<BR>
	 * NOTE: the oldest dates most likely to be encountered in processing are assumed to be less than this date<BR>
	 *and the newest dates most likely to be encountered are assumed to be greater than this date
	 */
	public boolean isSane()
	{
		return isSaneDate( this.id );
	}

	public int hashCode()
	{
		// Uses the yyyymmdd id, matching equals, so seeds and cached fields play no part in
		// hashing or equality.
		return this.id;
	}

	public DateTime toDateTime(DateTimeZone zone)
	{
		// Midnight of this date in the given zone; Joda throws for invalid parts, such as those of
		// INVALID.
		return new DateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0,0,0, zone);
	}

	public LocalDateTime toLocalDateTime()
	{
		return new LocalDateTime(getYear(), getMonthOfYear(), getDayOfMonth(), 0,0,0);
	}

	public LocalDate toLocalDate()
	{
		return new LocalDate(getYear(), getMonthOfYear(), getDayOfMonth());
	}

	public boolean equals(Object obj)
	{
		if( this == obj)
			return true;
		else
		if( obj instanceof DateDimension )
		{
			DateDimension test = (DateDimension)obj;
			return (this.id == test.id);
		}
		else
			return false;
	}

	//////////////////////////////////////////////////////////////////////////////
	// String representations
	//////////////////////////////////////////////////////////////////////////////

	public String toString()
	{
		if( Integer.MIN_VALUE == this.id )
			return "Invalid";
		else
		{
			StringBuilder sb = new StringBuilder(128);
			// Month and day are zero-padded to two digits but the year is not: 2011, 4, 2 gives
			// 2011-04-02.
			sb.append(this.year).append((10 > this.monthOfYear)?"-0":"-").append(this.monthOfYear);
			sb.append((10 > this.dayOfMonth) ? "-0" : "-" ).append(this.dayOfMonth);
			return sb.toString();
		}
	}

	public String toCSV()
	{
		return this.toCSV(new StringBuilder(128)).toString();
	}

	/**
	 * <UL>
	 * <LI>id,
	 * <LI>day_of_week,
	 * <LI>day_of_month,
	 * <LI>day_of_year,
	 * <LI>day_of_calendar_quarter,
	 * <LI>week_of_month,
	 * <LI>week_of_year,
	 * <LI>month_of_year,
	 * <LI>month_of_calendar_quarter,
	 * <LI>calendar_quarter,
	 * <LI>year
	 * </UL>
	 */
	public void toCSV(Writer writer) throws IOException
	{
		// Values follow the same order as HEADER. Calling the getters here also caches the derived
		// fields on this instance.
		writer.append(String.valueOf(getDateId())).append(',');
		writer.append(String.valueOf(getDayOfWeek())).append(',');
		writer.append(String.valueOf(getDayOfMonth())).append(',');
		writer.append(String.valueOf(getDayOfYear())).append(',');
		writer.append(String.valueOf(getDayOfQuarter())).append(',');
		writer.append(String.valueOf(getWeekOfMonth())).append(',');
		writer.append(String.valueOf(getWeekOfYear())).append(',');
		writer.append(String.valueOf(getMonthOfYear())).append(',');
		writer.append(String.valueOf(getMonthOfQuarter())).append(',');
		writer.append(String.valueOf(getQtrOfCalYear())).append(',');
		writer.append(String.valueOf(getYear()));

		// The extra column holds the millisecond value of this date's midnight in UTC, matching
		// the utc_timestamp header column.
		if( INCLUDE_UTC )
		{
			writer.append(',');
			writer.append(String.valueOf(this.toDateTime(DateTimeZone.UTC).getMillis()));
		}
	}

	public void toCSV(OutputStream stream) throws IOException
	{
		// The writer uses the platform default charset and is flushed but not closed, so the
		// caller's stream stays open.
		OutputStreamWriter writer = new OutputStreamWriter(stream);
		this.toCSV(writer);
		writer.flush();
	}

	public StringBuilder toCSV(StringBuilder out)
	{
		StringWriter writer = new StringWriter(128);
		try
		{
			this.toCSV(writer);
			writer.flush();
		}
		catch (IOException e)
		{
			// A StringWriter does not raise IOException in practice, so the checked exception is
			// wrapped rather than declared.
			throw new RenletroRuntimeException("Unexpected problem writing to in-memory OutputStream: " + e, e);
		}

		out.append(writer.toString());

		return out;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Multi-Population Convenience Methods

	public static List<DateDimension> generate(Date start, Date end)
	{
		// new DateTime(Date) reads both instants in the default time zone.
		return generate(new DateTime(start), new DateTime(end));
	}

	public static List<DateDimension> generate(DateTime start, DateTime end)
	{
		// Both ends are inclusive: 1 to 3 January gives 2 + 1 = 3 days. If end is one day before
		// start, the count is 0 and the list is empty.
		int diff = Days.daysBetween(start.toLocalDate(), end.toLocalDate()).getDays() + 1;
		return generate(start, diff);
	}

	public static List<DateDimension> generate(Date start, int number)
	{
		return generate(new DateTime(start), number);
	}

	public static List<DateDimension> generate(DateTime start, int number)
	{
		// Capacity is padded by a third of the count. A negative count, as when end is two or more
		// days before start, makes the capacity negative, and ArrayList rejects that with
		// IllegalArgumentException.
		ArrayList<DateDimension> list = new ArrayList<DateDimension>(number + (number / 3));
		for(int i=0; i < number; i++)
		{
			// plusDays keeps the start's time of day and zone, so every instance takes its date
			// parts in the same zone.
			list.add( new DateDimension( start.plusDays(i) ) );
		}

		return list;
	}

	public static void generateCSV(Date start, Date end, Writer output) throws IOException
	{
		generateCSV(new DateTime(start), new DateTime(end), output);
	}

	public static void generateCSV(DateTime start, DateTime end, Writer output) throws IOException
	{
		// Inclusive of both ends, as in generate.
		int diff = Days.daysBetween(start.toLocalDate(), end.toLocalDate()).getDays() + 1;
		generateCSV(start, diff, output);
	}

	public static void generateCSV(Date start, int number, Writer output) throws IOException
	{
		generateCSV(new DateTime(start), number, output);
	}

	public static void generateCSV(DateTime start, int number, Writer output) throws IOException
	{
		// Writes no header by default.
		generateCSV(start, number, output, false);
	}

	public static void generateCSV(Date start, Date end, Writer output, boolean withHeader) throws IOException
	{
		generateCSV(new DateTime(start), new DateTime(end), output, withHeader);
	}

	public static void generateCSV(DateTime start, DateTime end, Writer output, boolean withHeader) throws IOException
	{
		int diff = Days.daysBetween(start.toLocalDate(), end.toLocalDate()).getDays() + 1;
		generateCSV(start, diff, output, withHeader);
	}

	public static void generateCSV(Date start, int number, Writer output, boolean withHeader) throws IOException
	{
		generateCSV(new DateTime(start), number, output, withHeader);
	}

	public static void generateCSV(DateTime start, int number, Writer output, boolean withHeader) throws IOException
	{
		if( withHeader )
		{
			// The header has the same column set as toCSV, including the UTC column when that is
			// enabled.
			output.append(HEADER);
			output.append(Strings.NEW_LINE);
		}

		// A count of zero or less writes no rows. Each row is built from a fresh instance and
		// ended with Strings.NEW_LINE.
		for(int i=0; i < number; i++)
		{
			new DateDimension( start.plusDays(i) ).toCSV(output);
			output.append(Strings.NEW_LINE);
		}

		// Flushed but not closed; the caller owns the writer.
		output.flush();
	}

	public static void generateCSVFile(Date start, Date end, File output) throws IOException
	{
		generateCSVFile(new DateTime(start), new DateTime(end), output);
	}

	public static void generateCSVFile(DateTime start, DateTime end, File output) throws IOException
	{
		// Inclusive of both ends, as in generate.
		int diff = Days.daysBetween(start.toLocalDate(), end.toLocalDate()).getDays() + 1;
		generateCSVFile(start, diff, output);
	}

	public static void generateCSVFile(Date start, int number, File output) throws IOException
	{
		generateCSVFile(new DateTime(start), number, output);
	}

	public static void generateCSVFile(DateTime start, int number, File output) throws IOException
	{
		// A missing file is created first so the write check below has something to test.
		if( !output.exists() && !output.createNewFile() )
			throw new IOException("Insufficient permission to create output file: " + output);

		if( !output.canWrite() )
			throw new IOException("Insufficient permission to write to file: " + output);

		// FileWriter replaces any existing content and uses the platform default charset.
		FileWriter writer = new FileWriter(output);
		try
		{
			generateCSV(start, number, writer, true);
		}
		finally
		{
			// Closed in finally so the file handle is released even if writing fails.
			writer.close();
		}
	}
}
