/*
 * Models one minute of the calendar as a dimension row keyed by a long id of the form
 * yyyyMMddHHmm. It extends DateDimension's day-level fields with hour, minute of hour and minute
 * of day. Most constructors let the superclass derive the date fields and then rebuild the id from
 * those fields plus the time, so the id agrees with the getters. Static helpers compose ids from
 * parts and split them back into a LocalDateTime. The generate and generateCSV families step
 * minute by minute from a start. main and generateCSVFile wrap this into a command-line tool that
 * checks the output file, reads a start date and a month count, and writes a CSV with a header.
 */
package com.renletro.utils.data;

import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Extensions to the base {@link DateDimension} class to add accuracy to the minute level. The date-time id has the
 * form yyyyMMddHHmm.
 *
 * The content of a Date Dimension record is derived from its date and time and does not change once created.
 */
public class DateTimeDimension extends DateDimension {
    /**
     * This name also forms the default output file name used by getOutputFile.
     */
    public static final String TABLE_NAME = "DateTime_Dimension";

    public static final String MINUTE_OF_HOUR = "minute_of_hour";
    public static final String MINUTE_OF_DAY = "minute_of_day";
    public static final String HOUR_OF_DAY = "hour_of_day";
    public static final String DATE_ID = "date_id";

    /**
     * Keep these four in the same order as the names appended to DT_HEADER and the last four
     * values written by toCSV.
     */
    public static final int IDX_MINUTE_OF_HOUR = 12;
    public static final int IDX_MINUTE_OF_DAY = 13;
    public static final int IDX_HOUR_OF_DAY = 14;
    public static final int IDX_DATE_ID = 15;

    /**
     * The static block appends the four minute-level column names to the inherited header in the
     * order toCSV writes them. Changing one without the other misaligns the CSV.
     */
    private static String DT_HEADER = DateDimension.HEADER + ",";
    static {
        DT_HEADER += MINUTE_OF_HOUR + ",";
        DT_HEADER += MINUTE_OF_DAY + ",";
        DT_HEADER += HOUR_OF_DAY + ",";
        DT_HEADER += DATE_ID;
    }

    public static final String OPTION_FILE = "output";
    public static final String OPTION_MONTHS = "months";
    public static final String OPTION_START_DATE = "start-date";

    /**
     * In id form this is midnight on the first of January 1900. isSaneDateTime uses strict
     * comparisons, so this exact value is rejected.
     */
    public static final long EARLIEST_WORKING_DIM = 190001010000L;
    /**
     * This is computed once at class load from the current time plus 100 years in the default
     * zone, so the upper bound moves with the day the class is loaded.
     */
    public static final long LATEST_WORKING_DIM = new DateTimeDimension( new DateTime().plusYears( 100 ) ).getDateTimeId();

    /**
     * The private constructor sets every time field to MIN_VALUE, so isSane returns false for this
     * instance whatever the superclass reports.
     */
    public static final DateTimeDimension INVALID = new DateTimeDimension();

    public static boolean isSaneDateTime( long possibleDIM ) {
        return EARLIEST_WORKING_DIM < possibleDIM && possibleDIM < LATEST_WORKING_DIM;
    }

    /**
     * Options are "output" (default DateTime_Dimension.csv), "months" (default 1) and "start-date"
     * (default first of the current month). A write failure prints the error and exits with status
     * 1.
     */
    @SuppressWarnings("resource")
    public static void main( String[] args ) {
        Parameters params = new Parameters( args );
        File output = getOutputFile( params );
        // LocalDateTime.toDateTime places the start in the JVM default zone, which also decides
        // where the repeated autumn hour falls in generateCSV.
        DateTime start = getStartDate( params ).toDateTime();
        DateTime end = start.toDateTime().plusMonths( params.getIntProperty( OPTION_MONTHS, 1 ) );
        try {
            generateCSVFile( start, end, output );
        } catch( Exception e ) {
            System.out.println( "Error occured writing to output file " + params.getProperty( OPTION_FILE ) + ". Error: " + e );
            System.exit( 1 );
        }
    }

    /**
     * This returns only a file that can be written, because every failed check prints a message
     * and exits with status 1. That covers an existing read-only file, a read-only parent, a
     * missing parent directory or a read-only working directory.
     */
    protected static File getOutputFile( Parameters params ) {
        File output = new File( params.getProperty( OPTION_FILE, DateTimeDimension.TABLE_NAME + ".csv" ) );
        if( !output.exists() ) {
            // A bare file name has no parent, so the working directory's permissions are checked
            // instead.
            if( null == output.getParentFile() ) {
                if( !ResourceFinder.getWorkingDir().canWrite() ) {
                    System.out.println( "Cannot write to directory " + ResourceFinder.getWorkingDir() + ", cannot create output file " + params.getProperty( OPTION_FILE ) );
                    System.exit( 1 );
                }
            } else if( output.getParentFile().exists() ) {
                if( !output.getParentFile().canWrite() ) {
                    System.out.println( "Cannot write to directory " + output.getParentFile() + ", cannot create output file " + params.getProperty( OPTION_FILE ) );
                    System.exit( 1 );
                }
            } else {
                System.out.println( "Directory " + output.getParentFile() + " does not exists, cannot create output file " + params.getProperty( OPTION_FILE ) + " create output directory first" );
                System.exit( 1 );
            }
        } else {
            if( !output.canWrite() ) {
                System.out.println( "Cannot write to output file " + params.getProperty( OPTION_FILE ) );
                System.exit( 1 );
            }
        }
        return output;
    }

    /**
     * An unparseable or null date and any parser exception all end in the same message and exit
     * with status 1. With no option given, the start is midnight on the first day of the current
     * month.
     */
    protected static LocalDateTime getStartDate( Parameters params ) {
        LocalDateTime start = null;
        if( null != params.getProperty( OPTION_START_DATE ) ) {
            DateSerialiser parser = new DateSerialiser();
            try {
                Date date = (Date) parser.fromString( params.getProperty( OPTION_START_DATE ) );
                start = ( null == date ) ? null : new LocalDateTime( date );
            } catch( Exception suppress ) {
            }
            if( null == start ) {
                System.out.println( "Unrecognised Date format for " + OPTION_START_DATE + ": " + params.getProperty( OPTION_START_DATE ) + " try: yyyy-mm-dd" );
                System.exit( 1 );
            }
        } else {
            start = new LocalDateTime().withDayOfMonth( 1 ).withTime( 0, 0, 0, 0 );
        }
        return start;
    }

    /**
     * Generate a time-id to the <b>minute</b> level for the given instant as seen in the given time zone.
     */
    public static long toTimeId( Date date, DateTimeZone zone ) {
        DateTime dt = new DateTime( date.getTime(), zone );
        return ( toDateId( dt ) * 10000L ) + ( dt.getHourOfDay() * 100L ) + dt.getMinuteOfHour();
    }

    public static long toTimeId( LocalDateTime dt ) {
        // LocalDateTime has no zone, so the fields are used as they stand.
        return ( toDateId( dt ) * 10000L ) + ( dt.getHourOfDay() * 100L ) + dt.getMinuteOfHour();
    }

    public static long toTimeId( DateTime dt ) {
        // The hour and minute come from the DateTime's own zone.
        return ( toDateId( dt ) * 10000L ) + ( dt.getHourOfDay() * 100L ) + dt.getMinuteOfHour();
    }

    /**
     * No range check is made, so an hour of 25 still produces an id; isSane is where such values
     * are caught.
     */
    public static long toTimeId( int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour ) {
        return ( toDateId( year, monthOfYear, dayOfMonth ) * 10000L ) + ( hourOfDay * 100L ) + minuteOfHour;
    }

    public static long toTimeId( long unix, DateTimeZone zone ) {
        // The epoch milliseconds are shown in the given zone before the fields are taken.
        return toTimeId( new DateTime( unix, zone ) );
    }

    /**
     * Combine a date id (yyyyMMdd) with a time (HHmm) into a date-time id (yyyyMMddHHmm).
     */
    public static long dateToTime( int date, int time ) {
        // A long multiplier is needed because an eight-digit date times 10000 exceeds the int
        // range. For example, 19000101 and 905 give 190001010905.
        return ( date * 10000L ) + time;
    }

    /**
     * Combine a date id (yyyyMMdd) with the given hour and minutes into a date-time id (yyyyMMddHHmm).
     */
    public static long dateToTime( int date, int hour, int minutes ) {
        // Hour 9 and minutes 5 give time 905.
        int time = ( hour * 100 ) + minutes;
        return dateToTime( date, time );
    }

    /**
     * Convert a date id (yyyyMMdd) into a date-time id (yyyyMMddHHmm) at midnight.
     */
    public static long dateToTime( int date ) {
        return date * 10000L;
    }

    /**
     * Convert a date-time id (yyyyMMddHHmm) into a {@link LocalDateTime}. Larger values are treated as
     * milliseconds since the epoch.
     *
     * @throws NumberFormatException if the value is too small to be a date-time id
     */
    public static LocalDateTime toDateTime( long id ) {
        // Values below 1900 in id form are rejected.
        if( id < 190000000000L ) {
            throw new NumberFormatException( "Cannot be interpreted "
                    + "as a valid date-time: " + id );
        } else {
            // Values up to the year 2199 in id form are split into digits. Anything larger is
            // taken as epoch milliseconds in the default zone, so millisecond values small enough
            // to fall in the id range can't be passed here. For example, 190001010905 splits into
            // date 19000101 and time 905, giving year 1900, month 1, day 1, hour 9 and minute 5.
            if( id < 219900000000L ) {
                int date = (int) ( id / 10000L );
                int time = (int) ( id % 10000L );

                int year = ( date / 10000 );
                int month = ( ( date - ( year * 10000 ) ) / 100 );
                int day = date - ( year * 10000 ) - ( month * 100 );

                int hour = time / 100;
                int minute = time - ( hour * 100 );
                return new LocalDateTime( year, month, day, hour, minute, 0, 0 );
            } else {
                return new LocalDateTime( id );
            }
        }
    }

    /**
     * The hour of the day
     */
    private final int hourOfDay;

    /**
     * The minutes in the day
     */
    private int minuteOfDay;

    /**
     * The minutes of the hour
     */
    private final int minuteOfHour;

    /**
     * The full date-time id, yyyyMMddHHmm.
     */
    private final long timeId;

    /**
     * The default constructor makes an invalid object
     */
    private DateTimeDimension() {
        // MIN_VALUE in every field marks the object as unusable. It keeps isSane false and makes
        // compareTo rank it before any real id.
        timeId = Long.MIN_VALUE;
        hourOfDay = Integer.MIN_VALUE;
        minuteOfHour = Integer.MIN_VALUE;
        minuteOfDay = Integer.MIN_VALUE;
    }

    /**
     * Only the date id is passed on, so the time part comes from whichever constructor takes that
     * id.
     */
    public DateTimeDimension( DateDimension dim ) {
        this( dim.getDateId() );
    }

    /**
     * Take 190001010905: the superclass receives 19000101, time 905 gives hour 9 and minute 5, and
     * minuteOfDay becomes 545. The time digits are not range-checked: 1975 gives hour 19 and
     * minute 75, which isSane then rejects. timeId is rebuilt from the superclass fields rather
     * than copied from the argument.
     */
    public DateTimeDimension( long dateTimeId ) {
        super( (int) ( dateTimeId / 10000L ) );
        int time = (int) ( dateTimeId % 10000L );
        hourOfDay = time / 100;
        minuteOfHour = time - ( hourOfDay * 100 );
        minuteOfDay = ( hourOfDay * 60 ) + minuteOfHour;
        timeId = toTimeId( getYear(), getMonthOfYear(), getDayOfMonth(), hourOfDay, minuteOfHour );
    }

    public DateTimeDimension( int dateId ) {
        super( dateId );
        // Here timeId is the date id with four zero digits, so the object is at midnight.
        timeId = dateId * 10000L;
        hourOfDay = 0;
        minuteOfHour = 0;
        minuteOfDay = 0;
    }

    public DateTimeDimension( LocalDateTime seed ) {
        super( seed );
        hourOfDay = seed.getHourOfDay();
        minuteOfHour = seed.getMinuteOfHour();
        // LocalDateTime supplies no minute-of-day, so it is computed: 09:05 gives 9 * 60 + 5 =
        // 545.
        minuteOfDay = ( hourOfDay * 60 ) + minuteOfHour;
        timeId = toTimeId( getYear(), getMonthOfYear(), getDayOfMonth(), hourOfDay, minuteOfHour );
    }

    public DateTimeDimension( DateTime seed ) {
        // The fields come from the seed's own zone, not the default zone.
        super( seed );
        hourOfDay = seed.getHourOfDay();
        minuteOfHour = seed.getMinuteOfHour();
        minuteOfDay = seed.getMinuteOfDay();
        timeId = toTimeId( getYear(), getMonthOfYear(), getDayOfMonth(), hourOfDay, minuteOfHour );
    }

    public DateTimeDimension( Date seed, DateTimeZone zone ) {
        // The superclass and this class both read the instant in the same zone, so date and time
        // stay consistent across midnight.
        super( seed, zone );
        DateTime dt = new DateTime( seed.getTime(), zone );
        hourOfDay = dt.getHourOfDay();
        minuteOfHour = dt.getMinuteOfHour();
        minuteOfDay = dt.getMinuteOfDay();
        timeId = toTimeId( getYear(), getMonthOfYear(), getDayOfMonth(), hourOfDay, minuteOfHour );
    }

    public DateTimeDimension( int year, int month, int day ) {
        super( year, month, day );
        hourOfDay = 0;
        minuteOfHour = 0;
        minuteOfDay = 0;
        timeId = toTimeId( getYear(), getMonthOfYear(), getDayOfMonth(), hourOfDay, minuteOfHour );
    }

    /**
     * Calculate the absolute number of whole minutes between the two date-times, both interpreted in UTC.
     */
    public int diff( DateTimeDimension that ) {
        DateTime thisDate = this.toDateTime( DateTimeZone.UTC );
        DateTime thatDate = that.toDateTime( DateTimeZone.UTC );
        long diff = Math.abs( thisDate.getMillis() - thatDate.getMillis() );
        if( diff < ( 1000L * 60L ) ) {
            return 0;
        } else {
            return (int) ( ( diff ) / ( 1000L * 60L ) );
        }
    }

    /**
     * The minutes are added to the instant in the given zone, so crossing a daylight-saving change
     * moves the wall clock by more or less than the count. The new dimension takes the resulting
     * local fields.
     */
    public DateTimeDimension addMinutes( int minutes, DateTimeZone zone ) {
        DateTime dt = this.toDateTime( zone );
        dt = dt.plusMinutes( minutes );
        return new DateTimeDimension( dt );
    }

    @Override
    public DateTime toDateTime( DateTimeZone zone ) {
        return new DateTime( this.getYear(), this.getMonthOfYear(),
                this.getDayOfMonth(), this.getHourOfDay(),
                this.getMinuteOfHour(), 0, zone );
    }

    @Override
    public LocalDateTime toLocalDateTime() {
        return new LocalDateTime( this.getYear(), this.getMonthOfYear(),
                this.getDayOfMonth(), this.getHourOfDay(),
                this.getMinuteOfHour(), 0 );
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinuteOfHour() {
        return minuteOfHour;
    }

    public int getMinuteOfDay() {
        return minuteOfDay;
    }

    @Override
    public long getDateTimeId() {
        return timeId;
    }

    @Override
    public boolean isSane() {
        if( super.isSane() ) {
            return ( hourOfDay >= 0 && hourOfDay < 24 ) && ( minuteOfHour >= 0 && minuteOfHour < 60 );
        } else {
            return false;
        }
    }

    @Override
    public boolean equals( Object obj ) {
        // Two DateTimeDimensions are equal when their minute-level ids match. Against a plain
        // DateDimension only the date id is compared, so any time on a day equals that day's
        // DateDimension.
        if( this == obj ) {
            return true;
        }
        if( obj instanceof DateTimeDimension ) {
            DateTimeDimension test = (DateTimeDimension) obj;
            return this.timeId == test.timeId;
        } else {
            if( obj instanceof DateDimension ) {
                DateDimension test = (DateDimension) obj;
                return this.id == test.id;
            } else {
                return false;
            }
        }
    }

    @Override
    public int compareTo( DateDimension that ) {
        final long diff = this.getDateTimeId() - that.getDateTimeId();
        if( diff > 0 ) {
            return 1;
        } else {
            if( diff < 0 ) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public String toString() {
        if( this.id == Integer.MIN_VALUE ) {
            return "Invalid";
        }
        return super.toString()
                + ( 10 > this.getHourOfDay() ? " 0" : " " ) + this.getHourOfDay()
                + ( 10 > this.getMinuteOfHour() ? ":0" : ":" ) + this.getMinuteOfHour();
    }

    @Override
    public void toCSV( Writer writer ) throws IOException {
        writer.append( String.valueOf( timeId ) ).append( ',' )
                .append( String.valueOf( getDayOfWeek() ) ).append( ',' ).append( String.valueOf( getDayOfMonth() ) ).append( ',' ).append( String.valueOf( getDayOfYear() ) ).append( ',' )
                .append( String.valueOf( getDayOfQuarter() ) ).append( ',' ).append( String.valueOf( getWeekOfMonth() ) ).append( ',' ).append( String.valueOf( getWeekOfYear() ) ).append( ',' )
                .append( String.valueOf( getMonthOfYear() ) ).append( ',' ).append( String.valueOf( getMonthOfQuarter() ) ).append( ',' ).append( String.valueOf( getQtrOfCalYear() ) ).append( ',' )
                .append( String.valueOf( getYear() ) ).append( ',' );
        if( INCLUDE_UTC ) {
            writer.append( String.valueOf( this.toDateTime( DateTimeZone.UTC ).getMillis() ) ).append( ',' );
        }
        writer.append( String.valueOf( getMinuteOfHour() ) ).append( ',' )
                .append( String.valueOf( getMinuteOfDay() ) ).append( ',' )
                .append( String.valueOf( getHourOfDay() ) ).append( ',' )
                .append( String.valueOf( id ) );
    }

    public static List<DateDimension> generate( Date start, Date end ) {
        return generate( new DateTime( start ), new DateTime( end ) );
    }

    public static List<DateDimension> generate( DateTime start, DateTime end ) {
        // The minute count is truncated toward zero, so the end minute is excluded: a 90.5-minute
        // span gives 90 entries.
        int diff = (int) ( ( end.getMillis() - start.getMillis() ) / ( 1000L * 60L ) );
        return generate( start, diff );
    }

    public static List<DateDimension> generate( Date start, int number ) {
        return generate( new DateTime( start ), number );
    }

    /**
     * The end must not come before the start, because a negative count makes the ArrayList
     * constructor throw IllegalArgumentException. Unlike generateCSV, this list keeps the minutes
     * of a repeated autumn hour.
     */
    public static List<DateDimension> generate( DateTime start, int number ) {
        ArrayList<DateDimension> list = new ArrayList<DateDimension>( number + ( number / 3 ) );
        for( int i = 0; i < number; i++ ) {
            list.add( new DateTimeDimension( start.plusMinutes( i ) ) );
        }
        return list;
    }

    public static void generateCSV( Date start, Date end, Writer output ) throws IOException {
        generateCSV( new DateTime( start ), new DateTime( end ), output );
    }

    public static void generateCSV( DateTime start, DateTime end, Writer output ) throws IOException {
        // This uses the same truncated minute count as generate, so the end minute itself is never
        // written.
        int diff = (int) ( ( end.getMillis() - start.getMillis() ) / ( 1000L * 60L ) );
        generateCSV( start, diff, output );
    }

    public static void generateCSV( Date start, int number, Writer output ) throws IOException {
        generateCSV( new DateTime( start ), number, output );
    }

    public static void generateCSV( DateTime start, int number, Writer output ) throws IOException {
        // This writes rows only, with no header line.
        generateCSV( start, number, output, false );
    }

    public static void generateCSV( Date start, Date end, Writer output, boolean withHeader ) throws IOException {
        generateCSV( new DateTime( start ), new DateTime( end ), output, withHeader );
    }

    public static void generateCSV( DateTime start, DateTime end, Writer output, boolean withHeader ) throws IOException {
        int diff = (int) ( ( end.getMillis() - start.getMillis() ) / ( 1000L * 60L ) );
        generateCSV( start, diff, output, withHeader );
    }

    public static void generateCSV( Date start, int number, Writer output, boolean withHeader ) throws IOException {
        generateCSV( new DateTime( start ), number, output, withHeader );
    }

    /**
     * Writes one CSV row per minute from the start. When the clocks go back at the end of October the repeated
     * hour is skipped, so that each date-time id is written only once.
     *
     * @param start the first minute to write
     * @param number the number of minutes to cover
     * @param output where the rows are written
     * @param withHeader whether a header line is written first
     * @throws IOException if writing fails
     */
    public static void generateCSV( DateTime start, int number, Writer output, boolean withHeader )
            throws IOException {
        // The header is written once, ahead of the first row.
        if( withHeader ) {
            output.append( DT_HEADER );
            output.append( Strings.NEW_LINE );
        }

        DateTime next = null;
        for( int i = 0; i < number; i++ ) {
            // plusMinutes adds elapsed time. During a repeated hour the wall clock therefore shows
            // the same minutes twice, and without the skip below those ids would repeat.
            next = start.plusMinutes( i );
            new DateTimeDimension( next ).toCSV( output );
            output.append( Strings.NEW_LINE );
            // Take a zone whose clocks go back from 02:00 to 01:00. After the row for 01:59, i
            // grows by 60 and the loop adds 1, so the next row is 61 minutes later, at 02:00
            // standard time. The skipped minutes still count toward number, so a span across the
            // change yields 60 fewer rows.
            if( isStartOfOffset( next ) ) {
                i += 60;
            }
        }
        // The writer is flushed but left open, because the caller owns it; generateCSVFile closes
        // its own.
        output.flush();
    }

    /**
     * Only late-October minutes at 01:59 are tested. They match when the zone's next transition is
     * at most one minute away, which is the moment just before the clocks go back.
     */
    private static boolean isStartOfOffset( DateTime clock ) {
        if( 10 == clock.getMonthOfYear() ) {
            if( 24 <= clock.getDayOfMonth() && 1 == clock.getHourOfDay() && 59 == clock.getMinuteOfHour() ) {
                DateTimeZone zone = clock.getZone();
                long threashold = zone.nextTransition( clock.getMillis() );
                return( ( threashold - clock.getMillis() ) <= ( 1000L * 60L ) );
            }
        }
        return false;
    }

    public static void generateCSVFile( Date start, Date end, File output ) throws IOException {
        generateCSVFile( new DateTime( start ), new DateTime( end ), output );
    }

    public static void generateCSVFile( DateTime start, DateTime end, File output ) throws IOException {
        int diff = (int) ( ( end.getMillis() - start.getMillis() ) / ( 1000L * 60L ) );
        generateCSVFile( start, diff, output );
    }

    public static void generateCSVFile( Date start, int number, File output ) throws IOException {
        generateCSVFile( new DateTime( start ), number, output );
    }

    /**
     * A missing file is created first. An existing file is overwritten from the start by
     * FileWriter, a header is always written, and the writer is closed even when writing fails.
     */
    public static void generateCSVFile( DateTime start, int number, File output ) throws IOException {
        if( !output.exists() ) {
            if( !output.createNewFile() ) {
                throw new IOException( "Insufficient permission to create output file: " + output );
            }
        }
        if( !output.canWrite() )
            throw new IOException( "Insufficient permission to write to file: " + output );
        FileWriter writer = new FileWriter( output );
        try {
            generateCSV( start, number, writer, true );
        } finally {
            writer.close();
        }
    }
}
