package com.renletro.utils.data.constraints;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * A numeric or temporal Range of values where a value equal to either bound is inside the range.
 *
 */
public class InRangeInclusive extends InRange {

    private static final long serialVersionUID = 1L;

    public InRangeInclusive(Object lower, Object upper) throws ParseException {
        super(lower, upper);
    }

    @Override
    protected boolean allowNumber(double testNumber) {
        // Both bounds are inclusive, so a value equal to either bound passes.
        if ((null != this.lowerBound) && (testNumber < this.lowerDouble)) {
            return false;
        }
        if ((null != this.upperBound) && (testNumber > this.upperDouble)) {
            return false;
        }
        return ((null != this.upperBound) || (null != this.lowerBound));
    }

    /**
     * The whole-number copies of a fractional bound are rounded outwards for the exclusive test, so
     * the double bound is checked too. For example, with a lower bound of 2.5 the value 2 fails.
     */
    @Override
    protected boolean allowNumber(long testNumber) {
        if ((null != this.lowerBound) && ((testNumber < this.lowerLong) || (testNumber < this.lowerDouble))) {
            return false;
        }
        if ((null != this.upperBound) && ((testNumber > this.upperLong) || (testNumber > this.upperDouble))) {
            return false;
        }
        return ((null != this.upperBound) || (null != this.lowerBound));
    }

    @Override
    protected boolean allowNumber(int testNumber) {
        if ((null != this.lowerBound) && ((testNumber < this.lowerInt) || (testNumber < this.lowerDouble))) {
            return false;
        }
        if ((null != this.upperBound) && ((testNumber > this.upperInt) || (testNumber > this.upperDouble))) {
            return false;
        }
        return ((null != this.upperBound) || (null != this.lowerBound));
    }

    @Override
    protected boolean allowDate(Date testDate) {
        return allowMillis(testDate.getTime());
    }

    @Override
    protected boolean allowDate(DateTime testDate) {
        return allowMillis(testDate.getMillis());
    }

    /**
     * The local time is placed in the zone of the earliest bound, else the latest, else the
     * default zone, as in InRange.
     */
    @Override
    protected boolean allowDate(LocalDateTime testDate) {
        DateTimeZone zone;
        if (null != this.earliest) {
            zone = this.earliest.getZone();
        }
        else if (null != this.latest) {
            zone = this.latest.getZone();
        }
        else {
            zone = DateTimeZone.getDefault();
        }
        return allowMillis(testDate.toDateTime(zone).getMillis());
    }

    private boolean allowMillis(long test) {
        if ((null != this.earliest) && (test < this.earliest.getMillis())) {
            return false;
        }
        if ((null != this.latest) && (test > this.latest.getMillis())) {
            return false;
        }
        return ((null != this.latest) || (null != this.earliest));
    }

    @Override
    protected boolean allowComparable(Comparable<?> testCompare) {
        if (null != this.lowerComparable) {
            if (this.lowerComparable.getClass() != testCompare.getClass()) {
                return false;
            }
            if (0 < this.lowerComparable.compareTo(testCompare)) {
                return false;
            }
        }
        if (null != this.upperComparable) {
            if (this.upperComparable.getClass() != testCompare.getClass()) {
                return false;
            }
            if (0 > this.upperComparable.compareTo(testCompare)) {
                return false;
            }
        }
        return ((null != this.upperComparable) || (null != this.lowerComparable));
    }

    @Override
    protected String getLessThanOperator() {
        return "<=";
    }

    @Override
    protected String getGreaterThanOperator() {
        return ">=";
    }
}
