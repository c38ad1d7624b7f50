/*
 * Maps single-letter date-part codes to calendar units and applies them to dates. Each constant
 * reads its unit out of a java.util.Date through a Joda DateTime in the JVM default zone. Each
 * constant also shifts either a DateTime or raw epoch milliseconds by a signed count. The static
 * fromCode methods turn a letter, or a quoted string, back into a constant. isDatePart tests
 * whether text has the shape of a signed count followed by one of these letters.
 */
package com.renletro.utils.data;

import com.renletro.utils.text.Strings;

import java.util.Date;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * The different parts of a date, each identified by a single character code. Some codes differ only by case, for
 * example "m" is DatePart.MINUTE whereas "M" is DatePart.MONTH.
 */
public enum DatePart {
    /**
     * fieldCode values follow java.util.Calendar numbering, which is why they skip 4 and jump from
     * 6 to 11: no part here uses those Calendar fields.
     */
    YEAR {
        @Override
        public int fieldCode() {
            return 1;
        }

        @Override
        public String toString() {
            return "y";
        }

        @Override
        public char code() {
            return 'y';
        }

        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getYear();
        }

        // Joda clamps the day to the target month's length, so a leap day plus one year lands on
        // the 28th of February.
        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusYears( shift );
        }

        // Year and month shifts have no fixed length in milliseconds. They therefore round-trip
        // through a DateTime in the default zone, which picks up month lengths and leap years.
        @Override
        public long adjust( long orig, int shift ) {
            return adjust( new DateTime( orig ), shift ).getMillis();
        }
    },
    MONTH {
        @Override
        public int fieldCode() {
            return 2;
        }

        @Override
        public String toString() {
            return "M";
        }

        @Override
        public char code() {
            return 'M';
        }

        // Joda returns 1 to 12 here, whereas the Calendar MONTH field named by fieldCode counts
        // from 0.
        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getMonthOfYear();
        }

        // This is clamped the same way as YEAR: the 31st plus one month becomes the last day of a
        // 30-day month.
        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusMonths( shift );
        }

        @Override
        public long adjust( long orig, int shift ) {
            return adjust( new DateTime( orig ), shift ).getMillis();
        }
    },
    WEEK {
        @Override
        public int fieldCode() {
            return 3;
        }

        @Override
        public String toString() {
            return "w";
        }

        @Override
        public char code() {
            return 'w';
        }

        @Override
        public int extract( Date value ) {
            // This is the week of the ISO week-based year, so the first days of January may report
            // week 52 or 53.
            return new DateTime( value ).getWeekOfWeekyear();
        }

        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusWeeks( shift );
        }

        // From WEEK down, the millisecond overloads add fixed durations, so unlike the DateTime
        // overloads they ignore daylight-saving changes. The long literal makes the whole product
        // long, so shift 2 gives 2 * 604800000 = 1209600000 ms without int overflow.
        @Override
        public long adjust( long orig, int shift ) {
            return orig + ( shift * 7L * 24 * 60 * 60 * 1000 );
        }
    },
    DAY {
        @Override
        public int fieldCode() {
            return 5;
        }

        @Override
        public String toString() {
            return "d";
        }

        @Override
        public char code() {
            return 'd';
        }

        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getDayOfMonth();
        }

        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusDays( shift );
        }

        @Override
        public long adjust( long orig, int shift ) {
            return orig + ( shift * 24L * 60 * 60 * 1000 );
        }
    },
    DAY_OF_YEAR {
        @Override
        public int fieldCode() {
            return 6;
        }

        @Override
        public String toString() {
            return "D";
        }

        @Override
        public char code() {
            return 'D';
        }

        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getDayOfYear();
        }

        // Moving the day of the year is the same as moving whole days, so this repeats DAY's
        // arithmetic.
        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusDays( shift );
        }

        @Override
        public long adjust( long orig, int shift ) {
            return orig + ( shift * 24L * 60 * 60 * 1000 );
        }

    },
    HOUR {
        @Override
        public int fieldCode() {
            return 11;
        }

        @Override
        public String toString() {
            return "H";
        }

        @Override
        public char code() {
            return 'H';
        }

        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getHourOfDay();
        }

        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusHours( shift );
        }

        @Override
        public long adjust( long orig, int shift ) {
            // The product is long from the first factor, so shift 3 gives 3 * 3600000 = 10800000
            // ms.
            return orig + ( shift * 60L * 60 * 1000 );
        }
    },
    MINUTE {
        @Override
        public int fieldCode() {
            return 12;
        }

        @Override
        public String toString() {
            return "m";
        }

        @Override
        public char code() {
            return 'm';
        }

        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getMinuteOfHour();
        }

        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusMinutes( shift );
        }

        @Override
        public long adjust( long orig, int shift ) {
            return orig + ( shift * 60L * 1000 );
        }
    },
    SECOND {
        @Override
        public int fieldCode() {
            return 13;
        }

        @Override
        public String toString() {
            return "s";
        }

        @Override
        public char code() {
            return 's';
        }

        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getSecondOfMinute();
        }

        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusSeconds( shift );
        }

        @Override
        public long adjust( long orig, int shift ) {
            return orig + ( shift * 1000L );
        }
    },
    MILLISECOND {
        @Override
        public int fieldCode() {
            return 14;
        }

        @Override
        public String toString() {
            return "S";
        }

        @Override
        public char code() {
            return 'S';
        }

        @Override
        public int extract( Date value ) {
            return new DateTime( value ).getMillisOfSecond();
        }

        @Override
        public DateTime adjust( DateTime orig, int shift ) {
            return orig.plusMillis( shift );
        }

        @Override
        public long adjust( long orig, int shift ) {
            // A millisecond shift needs no multiplier; the count is added as is.
            return orig + shift;
        }
    };

    /**
     * @return the matching java.util.Calendar field constant
     */
    public abstract int fieldCode();

    /**
     * This is the single letter that fromCode(char) and TEST match case-sensitively. toString
     * returns the same letter as a string.
     */
    public abstract char code();

    /**
     * The value is read in the JVM default zone, so the same instant can give a different hour or
     * day on machines with different zones.
     */
    public abstract int extract( Date value );

    /**
     * Joda DateTime is immutable, so the shifted value is a new object and orig is left unchanged.
     */
    public abstract DateTime adjust( DateTime orig, int shift );

    public abstract long adjust( long orig, int shift );

    /**
     * @param code a part code such as "y", "M", "w", "d", "H", "m", "s" or "S", optionally in double quotes
     *
     * @return the matching part, or {@code null} if none matches
     */
    public static DatePart fromCode( final String code ) {
        // Null or empty text yields null rather than an exception.
        if( null != code && 0 != code.length() ) {
            // A quoted code is unwrapped and looked up again, so the inner text goes through the
            // same null, empty and quote checks.
            if( Strings.isQuoted( code ) ) {
                return fromCode( Strings.stripQuotes( code ) );
            } else {
                // Only the first character counts: "dd" and "day" both give DAY, and "x" gives
                // null.
                return fromCode( code.charAt( 0 ) );
            }
        }
        return null;
    }

    /**
     * Matching is exact char equality, so 'D' gives DAY_OF_YEAR while 'd' gives DAY, and 'Y'
     * matches nothing.
     */
    public static DatePart fromCode( final char code ) {
        // Any unlisted character yields null.
        if( DAY_OF_YEAR.code() == code ) {
            return DAY_OF_YEAR;
        } else if( YEAR.code() == code ) {
            return YEAR;
        } else {
            if( MONTH.code() == code ) {
                return MONTH;
            } else {
                if( WEEK.code() == code ) {
                    return WEEK;
                } else {
                    if( DAY.code() == code ) {
                        return DAY;
                    } else {
                        if( HOUR.code() == code ) {
                            return HOUR;
                        } else {
                            if( MINUTE.code() == code ) {
                                return MINUTE;
                            } else {
                                if( SECOND.code() == code ) {
                                    return SECOND;
                                } else {
                                    if( MILLISECOND.code() == code ) {
                                        return MILLISECOND;
                                    } else {
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static final Pattern TEST;
    static {
        // Matches an optional minus, one to three digits and exactly one part letter, such as
        // "-12M" or "5d"; "1000d" and "5dd" fail. The letters are the codes fromCode handles.
        TEST = Pattern.compile( "\\A-?[0-9]{1,3}[yMwdDHmsS]{1}\\Z" );
    }

    /**
     * This checks the shape of the whole string only, for example "-12M" passes while "12" and
     * "+5d" fail. The part itself can then be resolved with fromCode on the last character.
     */
    public static final boolean isDatePart( String test ) {
        return TEST.matcher( test ).matches();
    }
}
