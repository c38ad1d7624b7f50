package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.ArrayFormatter;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * This class implements the NOW() date string macro. This is to allow
 * predetermined date values to be inserted into the current request. For
 * example: <code>NOW()</code> will be the current time when it is evaluated.
 * <p>
 * Arithmetic on the current time uses the {@link com.renletro.utils.data.DatePart DatePart}
 * enumeration.
 * <p>
 * <pre class="codeSnippet">
 * Now nowInstance = new Now();
 * Date someDate = nowInstance.toMonth();	    // beginning of current month
 * Date someDate = nowInstance.toYear(1);       // beginning of next year
 * Date someDate = nowInstance.toMonth("july"); // beginning of July this year
 * Date someDate = nowInstance.toDay(1);        // beginning of tomorrow
 * Date someDate = nowInstance.toHour(-2);      // beginning of the hour two hours ago
 * 
 * Now.toDate("now()");          // current time
 * Now.toDate("now.month()");    // beginning of month now
 * Now.toDate("now.week()");     // beginning of week now
 * Now.toDate("now.hour(2)");    // beginning of current hour plus 2 hours
 * Now.toDate("now.month(jul)"); // beginning of July this year
 * Now.toDate("now(2H)");        // current time adjusted by a DatePart code
 * </pre>
 */
public class Now extends Date {
    /** SVUID for java serialisation. */
    private static final long serialVersionUID = 1L;

    /** This extension supports the function Now(); */
    public static final String NAME = "now";

    /** Function name <code>year</code>. */
    public static final String YEAR = "year";

    /** Function name <code>month</code>. */
    public static final String MONTH = "month";

    /** Function name <code>week</code>. */
    public static final String WEEK = "week";

    /** Function name <code>day</code>. */
    public static final String DAY = "day";

    /** Function name <code>hour</code>. */
    public static final String HOUR = "hour";

    /** Function name <code>minute</code>. */
    public static final String MINUTE = "minute";

    /** Function name <code>second</code>. */
    public static final String SECOND = "second";

    /**
     * Convenience method to determine if a string is a valid date function
     * simple 'now' function such as <code>Now()</code>, <code>now.year()</code>.
     * The 'now' prefix is case insensitive.
     * 
     * @param test
     *            the string to test for function compliance.
     * 
     * @return <code>true</code> if string represents a Now() date function,
     *         <code>false</code> otherwise.
     */
    public static boolean isFunction(String test) {
        // A null string is never a function, so toDate returns null for it rather than failing.
        if(null == test) {
            return false;
        }

        // Five characters is the shortest form, now(), and this guard keeps charAt(0) to charAt(3)
        // in range. Only the prefix (ignoring case), the fourth character and the closing bracket
        // are checked here; toDate parses the rest.
        if(5 <= test.length()) {
            if((')' == test.charAt(test.length() - 1))
               && ((test.charAt(0) == 'n' || test.charAt(0) == 'N')
               && (test.charAt(1) == 'o' || test.charAt(1) == 'O')
               && (test.charAt(2) == 'w' || test.charAt(2) == 'W')
               && (test.charAt(3) == '(' || test.charAt(3) == '.'))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts a now string into it corresponding date, e.g <code>NOW()</code>
     * or <code>NOW(2d)</code>.
     * <p>
     * The conversion target is determined by the contents of the String
     * between the round brackets.
     * 
     * @param stringValue
     *            the date string to convert, e.g <code>now.year()</code>.
     * 
     * @return a date from one of the predefined methods associated with the now
     *         key word, or <code>null</code> if the string is not a now function.
     * 
     * @throws RenletroRuntimeException if the syntax is not valid.
     */
    public static Date toDate(String stringValue) {
        // Strings that are not now functions give null, not an exception.
        if(!isFunction(stringValue)) {
            return null;
        }

        // A five character function such as now() has nothing between the brackets, so the current
        // time is returned unadjusted.
        if(5 == stringValue.length()) {
            return new Date();
        }

        // In the bracket form, the text between the brackets goes to add. For example now(2H)
        // passes "2H" and now(1d,-2h) passes "1d,-2h".
        if(stringValue.charAt(3) == '(') {
            return new Date(add(stringValue.substring(4, stringValue.length() - 1)));
        }

        // In the dotted form, now.hour(2) has its bracket at index 8, which gives the sub-function
        // "hour" from index 4.
        int open = stringValue.indexOf('(');

        // Sub-function names are matched case-sensitively against the lower-case constants. Only
        // the now prefix ignores case, so toDateFunction rejects now.Hour().
        String subFunction = stringValue.substring(4, open);
        int adjustment = 0;
        // This is true only when at least one character sits between the brackets. now.hour(2) has
        // length 11 and open 8, giving option "2"; now.hour() leaves the adjustment at 0.
        if(open < stringValue.length() - 2) {
            String option = stringValue.substring(open + 1, stringValue.length() - 1);
            if(Strings.isNumber(option)) {
                adjustment = Integer.parseInt(option);
            }
            else {
                // A non-numeric option is used only as a month name. For any other sub-function it
                // is ignored and the adjustment stays 0, so now.day(x) gives the start of today.
                if(MONTH.equals(subFunction)) {
                    return new Now().toMonth(option);
                }
            }
        }

        return toDateFunction(subFunction, adjustment);
    }

    /*
     * Allows a convenient way to evaluate the functions with single values.
     */
    private static Date toDateFunction(String subFunction, int adjustment) {
        // Each branch starts from a new Now, so the base is the time of this call.
        if(YEAR.equals(subFunction)) {
            return new Now().toYear(adjustment);
        }

        if(MONTH.equals(subFunction)) {
            return new Now().toMonth(adjustment);
        }

        if(WEEK.equals(subFunction)) {
            return new Now().toWeek(adjustment);
        }

        if(DAY.equals(subFunction)) {
            return new Now().toDay(adjustment);
        }

        if(HOUR.equals(subFunction)) {
            return new Now().toHour(adjustment);
        }

        if(MINUTE.equals(subFunction)) {
            return new Now().toMinute(adjustment);
        }

        if(SECOND.equals(subFunction)) {
            return new Now().toSecond(adjustment);
        }

        // Unknown names end up here, and so do known names written in another case.
        throw new RenletroRuntimeException("Invalid date time function: " + subFunction);
    }

    /**
     * Uses the supplied String to add the correct number of time units to the
     * current time. Several adjustments may be given separated by commas.
     * 
     * @param adjustBy
     *            the number of time units to add to the current time together
     *            with the {@link DatePart DatePart} code, e.g. 1y, 2h.
     * 
     * @return The adjusted long date value.
     */
    public static long add(String adjustBy) {
        try {
            // A comma-separated list goes to the array overload, which applies each code in turn
            // to one running value.
            if(-1 != adjustBy.indexOf(',')) {
                return add(Strings.split(adjustBy, ','));
            }

            long current = System.currentTimeMillis();
            // The last character is the DatePart code and the rest is a signed count, so "-2h"
            // gives code 'h' and adjustment -2.
            DatePart part = DatePart.fromCode(adjustBy.charAt(adjustBy.length() - 1));
            int adjustment = Integer.parseInt(adjustBy.substring(0, adjustBy.length() - 1));
            current = part.adjust(current, adjustment);
            return current;
        }
        catch(Exception wrap) {
            throw new RenletroRuntimeException("Invalid date time adjustment: " + adjustBy.toString() + " " + wrap);
        }

    }

    /**
     * Uses the supplied String array to add the correct number of time units to
     * the current time.
     * 
     * @param adjustments
     *            several {@link DatePart DatePart} codes, e.g. 1y, 2h, 3H.
     * 
     * @return The adjusted long date value.
     */
    public static long add(String[] adjustments) {
        // A single entry goes through the String overload, so it may itself hold commas.
        if(1 == adjustments.length) {
            return add(adjustments[0]);
        }

        try {
            long current = System.currentTimeMillis();

            // Adjustments apply in array order, each to the result of the previous one. An empty
            // array skips the loop and yields the current time.
            for(String instruction : adjustments) {
                DatePart part = DatePart.fromCode(instruction.charAt(instruction.length() - 1));
                int adjustment = Integer.parseInt(instruction.substring(0, instruction.length() - 1));
                current = part.adjust(current, adjustment);
            }

            return current;
        }
        catch(Exception wrap) {
            throw new RenletroRuntimeException("Invalid date time adjustment: "
                                             + ArrayFormatter.DEFAULT.format(adjustments) + " " + wrap);
        }

    }

    /**
     * Creates a Now for the given time in milliseconds.
     * 
     * @see java.util.Date#Date(long)
     */
    public Now(long orig) {
        super(orig);
    }

    /**
     * Creates a Now holding the same time as the given date.
     */
    public Now(Date orig) {
        // Only the millisecond value is copied, and orig must not be null.
        super(orig.getTime());
    }

    /**
     * Creates a Now for the current date and time.
     */
    public Now() {
    }

    /**
     * Creates a Now for the current time adjusted by the given DatePart codes.
     */
    public Now(String... adjustBy) {
        // new Now() with no arguments binds to the no-argument constructor, not to this one.
        super(add(adjustBy));
    }

    /*
     * Functions to create values truncated to a date part
     */

    /**
     * Beginning of the year of this date, e.g. <code>now.year()</code>
     **/
    public Date toYear() {
        // Joda reads this date in the JVM default time zone, so every truncation here lands on a
        // local-time boundary.
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear(), 1, 1, 0, 0, 0, 0).toDate();
    }

    /**
     * Beginning of the month of this date, e.g. <code>now.month()</code>
     **/
    public Date toMonth() {
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear(), dt.getMonthOfYear(), 1, 0, 0, 0, 0).toDate();
    }

    /**
     * Beginning of the week of this date, e.g. <code>now.week()</code>
     **/
    public Date toWeek() {
        DateTime dt = new DateTime(this);
        // Joda numbers days from Monday=1 to Sunday=7, so a Wednesday gives shift -2 and a Sunday
        // gives -6. Weeks therefore start on Monday.
        int shift = 1 - dt.getDayOfWeek();

        if(0 == shift) {
            return toDay();
        }

        return toDay(shift);
    }

    /**
     * Beginning of the day of this date, e.g. <code>now.day()</code>
     **/
    public Date toDay() {
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0, 0, 0).toDate();
    }

    /**
     * Beginning of the hour of this date, e.g. <code>now.hour()</code>
     **/
    public Date toHour() {
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), 0, 0, 0)
            .toDate();
    }

    /**
     * Beginning of the minute of this date, e.g. <code>now.minute()</code>
     **/
    public Date toMinute() {
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(),
                            dt.getMinuteOfHour(), 0, 0).toDate();
    }

    /**
     * Beginning of the second of this date, e.g. <code>now.second()</code>
     **/
    public Date toSecond() {
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(),
                            dt.getMinuteOfHour(), dt.getSecondOfMinute(), 0).toDate();
    }

    /**
     * Beginning of the year of this date shifted by the given number of years,
     * e.g. <code>now.year(1)</code>
     **/
    public Date toYear(int adjustment) {
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear() + adjustment, 1, 1, 0, 0, 0, 0).toDate();
    }

    /**
     * Beginning of the named month in the year of this date, e.g.
     * <code>now.month(jul)</code>
     **/
    public Date toMonth(String month) {
        DateTime dt = new DateTime(this);
        return new DateTime(dt.getYear(), getMonth(month), 1, 0, 0, 0, 0).toDate();
    }

    /**
     * Beginning of the month of this date shifted by the given number of months.
     **/
    public Date toMonth(int adjustment) {

        if(0 == adjustment) {
            return toMonth();
        }

        DateTime dt = new DateTime(this);
        // The result is always the first of a month at midnight; for example, -1 on 15 March gives
        // 1 February.
        dt = new DateTime(dt.getYear(), dt.getMonthOfYear(), 1, 0, 0, 0, 0);

        return dt.plusMonths(adjustment).toDate();
    }

    /**
     * Beginning of the day of this date shifted by the given number of weeks.
     **/
    public Date toWeek(int adjustment) {

        // Zero aligns to the Monday that starts the week, but a non-zero shift keeps the weekday.
        // On a Wednesday, 1 gives the next Wednesday at midnight.
        if(0 == adjustment) {
            return toWeek();
        }

        DateTime dt = new DateTime(this);
        dt = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0, 0, 0);

        return dt.plusWeeks(adjustment).toDate();
    }

    /**
     * Beginning of the day of this date shifted by the given number of days.
     **/
    public Date toDay(int adjustment) {

        if(0 == adjustment) {
            return toDay();
        }

        DateTime dt = new DateTime(this);
        dt = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0, 0, 0);

        // plusDays moves by calendar days, so the result stays at local midnight.
        return dt.plusDays(adjustment).toDate();
    }

    /**
     * Beginning of the hour of this date shifted by the given number of hours.
     **/
    public Date toHour(int adjustment) {

        if(0 == adjustment) {
            return toHour();
        }

        DateTime dt = new DateTime(this);
        dt =
            new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(), 0, 0, 0);

        // The count is applied after truncation, so -2 at 14:35 gives 12:00.
        return dt.plusHours(adjustment).toDate();
    }

    /**
     * Beginning of the minute of this date shifted by the given number of
     * minutes.
     **/
    public Date toMinute(int adjustment) {

        if(0 == adjustment) {
            return toMinute();
        }

        DateTime dt = new DateTime(this);
        dt =
            new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(),
                         dt.getMinuteOfHour(), 0, 0);

        return dt.plusMinutes(adjustment).toDate();
    }

    /**
     * Beginning of the second of this date shifted by the given number of
     * seconds.
     **/
    public Date toSecond(int adjustment) {

        if(0 == adjustment) {
            return toSecond();
        }

        DateTime dt = new DateTime(this);
        dt =
            new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), dt.getHourOfDay(),
                         dt.getMinuteOfHour(), dt.getSecondOfMinute(), 0);

        return dt.plusSeconds(adjustment).toDate();
    }

    /*
     * Overridden Object Methods
     */

    /** Formats this date with the default date time formatter. */
    @Override
    public String toString() {
        // The output follows DateFormatter's default date-time pattern, not Date's own format.
        return DateFormatter.DEFAULT_DATETIME.format(this);
    }

    /** Get the month number (1 based) corresponding to the string month. */
    private int getMonth(String name) {
        // Matching is by lower-cased prefix, so "July", "jul" and "JULY" all give 7. "ju" matches
        // no entry and is rejected.
        String month = name.toLowerCase();
        try {
            for(int i = 0; i < MONTHS.length; i++) {
                if(month.startsWith(MONTHS[i])) {
                    return i + 1;
                }
            }
        }
        catch(Exception wrap) {
            throw new RenletroRuntimeException("Invalid Month: " + name + " cannot create Date", wrap);
        }
        // Reached when no month prefix matched.
        throw new RenletroRuntimeException("Cannot create Date from month: " + name);
    }

    /** Month name prefixes in calendar order. */
    private static final String[] MONTHS =
        {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
}
