/*
 * Tests whether a value lies strictly between an optional lower and upper bound, where bounds and
 * tested values may be numbers, dates or other Comparable values. Each bound is stored in exactly
 * one of three forms: a Number with cached double, long and int copies, a Joda DateTime, or a raw
 * Comparable. Along the way, strings are parsed into numbers or dates and collections are reduced
 * to their maximum (lower) or minimum (upper). allow sends the tested value through the same
 * transform step, then dispatches on its runtime type to the matching allowNumber, allowDate or
 * allowComparable check. Each of those checks is exclusive at both ends and rejects everything
 * when neither bound of its kind is set.
 */
package com.renletro.utils.data.constraints;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.data.transform.Transformer;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.text.Strings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * A numeric or temporal Range of values and any constraint check
 *
 */
public class InRange implements Constraint {

    private static final String NULL_POINTER = "Both upper and lower bounds of a Range cannot be null";

    /**
     * When true, allow accepts a null after transform before any type dispatch; when false a null
     * matches no branch and is rejected.
     */
    private boolean allowNulls;
    /**
     * Numeric lower bound; its double, long and int copies are filled by setLowerBound so each
     * allowNumber overload compares without converting again, and they are read only while
     * lowerBound is non-null.
     */
    protected Number lowerBound;
    protected double lowerDouble;
    protected long lowerLong;
    protected int lowerInt;
    /**
     * Numeric upper bound with copies filled by setUpperBound, read only while upperBound is
     * non-null.
     */
    protected Number upperBound;
    protected double upperDouble;
    protected long upperLong;
    protected int upperInt;
    /**
     * Temporal bounds, always held as DateTime whatever date form was supplied; the Date and
     * LocalDateTime paths convert on the way in.
     */
    protected DateTime earliest;
    protected DateTime latest;
    /**
     * Bounds for values that are neither numbers nor dates, such as a String that failed to parse;
     * allowComparable requires the tested value to have exactly the same class.
     */
    protected Comparable<Object> upperComparable;
    protected Comparable<Object> lowerComparable;
    /**
     * Patterns used by parseValue; null means the default formatter is used.
     */
    private String dateFormat;
    private String numberFormat;
    /**
     * When set, applyTransform hands values to it instead of parsing strings.
     */
    private Transformer transformer;
    /**
     * Class of the stored bounds; with two numeric bounds it ends as the upper bound's class,
     * because setUpperBound assigns it unconditionally after setLowerBound did.
     */
    private Class<?> type;

    @SuppressWarnings("boxing")
    public InRange(Object lower, Object upper) throws ParseException {
        super();
        if ((null == lower) && (null == upper)) {
            throw new NullPointerException(NULL_POINTER);
        }
        this.setLower(applyTransform(lower));
        this.setUpper(applyTransform(upper));
    }

    @SuppressWarnings("boxing")
    public InRange(Number lowerBound, Number upperBound) {
        super();
        if ((null == lowerBound) && (null == upperBound)) {
            throw new NullPointerException(NULL_POINTER);
        }
        this.setLowerBound((lowerBound));
        this.setUpperBound((upperBound));
    }

    /**
     * Each Date is wrapped as a DateTime; a single null bound leaves that side open.
     */
    public InRange(Date lowerBound, Date upperBound) {
        super();
        if ((null == lowerBound) && (null == upperBound)) {
            throw new NullPointerException(NULL_POINTER);
        }
        this.earliest = (null == lowerBound ? null : new DateTime(lowerBound));
        this.latest = (null == upperBound ? null : new DateTime(upperBound));
        this.type = DateTime.class;
    }

    public InRange(DateTime lowerBound, DateTime upperBound) {
        super();
        if ((null == lowerBound) && (null == upperBound)) {
            throw new NullPointerException(NULL_POINTER);
        }
        this.earliest = lowerBound;
        this.latest = upperBound;
        this.type = DateTime.class;
    }

    /**
     * toDateTime() places each LocalDateTime in the default time zone before storing it.
     */
    public InRange(LocalDateTime lowerBound, LocalDateTime upperBound) {
        super();
        if ((null == lowerBound) && (null == upperBound)) {
            throw new NullPointerException(NULL_POINTER);
        }
        this.earliest = (null == lowerBound ? null : lowerBound.toDateTime());
        this.latest = (null == upperBound ? null : upperBound.toDateTime());
        this.type = DateTime.class;
    }

    /**
     * The order of these checks picks the comparison. Double, Float, BigDecimal and BigInteger
     * compare as double, and Long and AtomicLong as long. Any other Number, including Integer,
     * Short and Byte, compares through intValue(). A null that is not allowed, or a value of no listed kind, falls
     * through to false.
     */
    public boolean allow(final Object testValue) {
        // Same transform as the bounds, so a tested String such as "12" becomes a Number before
        // dispatch.
        Object toTest = applyTransform(testValue);
        if ((allowNulls) && (null == toTest)) {
            return true;
        }
        // Example: Integer bounds 5 and 10 with a tested 9.5 compare 9.5 against lowerDouble 5.0
        // and upperDouble 10.0, and the value passes.
        if ((toTest instanceof Double) || (toTest instanceof Float) || (toTest instanceof BigDecimal) || (toTest instanceof BigInteger)) {
            return allowNumber(((Number) toTest).doubleValue());
        }
        if ((toTest instanceof Long) || (toTest instanceof AtomicLong)) {
            return allowNumber(((Number) toTest).longValue());
        }
        // A bound beyond int range was clamped by the setters, so this branch never overflows the
        // cached int copies.
        if (toTest instanceof Number) {
            return allowNumber(((Number) toTest).intValue());
        }
        if (toTest instanceof DateTime) {
            return allowDate((DateTime) toTest);
        }
        if (toTest instanceof LocalDateTime) {
            return allowDate((LocalDateTime) toTest);
        }
        if (toTest instanceof Date) {
            return allowDate((Date) toTest);
        }
        // Reached, among others, by strings that could not be parsed as a number or date.
        if (toTest instanceof Comparable) {
            return allowComparable((Comparable<?>) toTest);
        }
        return false;
    }

    /**
     * Without a transformer, a String, as bound or under test, is parsed as a number or a date.
     * If parsing fails, the original String is kept as a Comparable. With a transformer, strings
     * are not parsed and the transformer's output is tested as it is.
     */
    private Object applyTransform(Object input) {
        if (null == transformer) {
            if (input instanceof String) {
                try {
                    return parseValue(input.toString());
                }
                catch (ParseException ignore) {
                    return input;
                }
            }
            return input;
        }
        return transformer.transform(input);
    }

    @SuppressWarnings("boxing")
    protected boolean allowNumber(double testNumber) {
        if ((null != this.lowerBound) && (testNumber <= this.lowerDouble)) {
            return false;
        }
        if ((null != this.upperBound) && (testNumber >= this.upperDouble)) {
            return false;
        }
        return ((null != this.upperBound) || (null != this.lowerBound));
    }

    @SuppressWarnings("boxing")
    protected boolean allowNumber(long testNumber) {
        if ((null != this.lowerBound) && (testNumber <= this.lowerLong)) {
            return false;
        }
        if ((null != this.upperBound) && (testNumber >= this.upperLong)) {
            return false;
        }
        return ((null != this.upperBound) || (null != this.lowerBound));
    }

    @SuppressWarnings("boxing")
    protected boolean allowNumber(int testNumber) {
        if ((null != this.lowerBound) && (testNumber <= this.lowerInt)) {
            return false;
        }
        if ((null != this.upperBound) && (testNumber >= this.upperInt)) {
            return false;
        }
        return ((null != this.upperBound) || (null != this.lowerBound));
    }

    /**
     * Compares epoch milliseconds, so time zones play no part for Date and DateTime values.
     */
    protected boolean allowDate(Date testDate) {
        if (null != this.earliest) {
            if (testDate.getTime() <= this.earliest.getMillis()) {
                return false;
            }
        }
        if (null != this.latest) {
            if (testDate.getTime() >= this.latest.getMillis()) {
                return false;
            }
        }
        return ((null != this.latest) || (null != this.earliest));
    }

    protected boolean allowDate(DateTime testDate) {
        if (null != this.earliest) {
            if (testDate.getMillis() <= this.earliest.getMillis()) {
                return false;
            }
        }
        if (null != this.latest) {
            if (testDate.getMillis() >= this.latest.getMillis()) {
                return false;
            }
        }
        return ((null != this.latest) || (null != this.earliest));
    }

    /**
     * A LocalDateTime has no zone, so it is placed in the zone of earliest, else latest, else the
     * default zone before comparing millis. For example, with earliest at 10:00 UTC, a
     * LocalDateTime of 10:30 is read as 10:30 UTC and passes.
     */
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
        long test = testDate.toDateTime(zone).getMillis();
        if ((null != this.earliest) && (test <= this.earliest.getMillis())) {
            return false;
        }
        if ((null != this.latest) && (test >= this.latest.getMillis())) {
            return false;
        }
        return ((null != this.latest) || (null != this.earliest));
    }

    /**
     * lowerComparable.compareTo(test) must be negative and upperComparable.compareTo(test)
     * positive. With String bounds "b" and "d", "c" passes while "b" and "d" fail. An Integer
     * tested against a String bound is rejected by the class check before compareTo runs.
     */
    protected boolean allowComparable(Comparable<?> testCompare) {
        if (null != this.lowerComparable) {
            if (this.lowerComparable.getClass() != testCompare.getClass()) {
                return false;
            }
            if (0 <= this.lowerComparable.compareTo(testCompare)) {
                return false;
            }
        }
        if (null != this.upperComparable) {
            if (this.upperComparable.getClass() != testCompare.getClass()) {
                return false;
            }
            if (0 >= this.upperComparable.compareTo(testCompare)) {
                return false;
            }
        }
        return ((null != this.upperComparable) || (null != this.lowerComparable));
    }

    @Override
    public boolean nullsAllowed() {
        return this.allowNulls;
    }

    @Override
    public void allowNulls(boolean allowNulls) {
        this.allowNulls = allowNulls;
    }

    /**
     * Only one kind of bound is rendered, chosen in the order numeric, temporal, comparable. A
     * null or empty name becomes "x", and a range with nothing set gives "". Numeric bounds 1 and
     * 10 give "x > 1 AND x < 10"; an upper bound of 10 alone gives "x < 10".
     */
    public String asAlgebra(String variableName) {
        if ((null == variableName) || (variableName.length() == 0)) {
            variableName = "x";
        }
        if ((null == this.lowerBound) && (null == this.upperBound)) {
            if ((null == this.earliest) && (null == this.latest)) {
                if ((null == this.lowerComparable) && (null == this.upperComparable)) {
                    return "";
                }
                return asAlgebra(variableName, (null == this.lowerComparable ? null : this.lowerComparable.toString()), (null == this.upperComparable ? null
                        : this.upperComparable.toString()));
            }
            // Dates are rendered through DateFormatter.JAVA_SQL_TIMESTAMP, not through the
            // configured dateFormat.
            return asAlgebra(variableName, (null == this.earliest ? null : DateFormatter.JAVA_SQL_TIMESTAMP.format(this.earliest)),
                    (null == this.latest ? null : DateFormatter.JAVA_SQL_TIMESTAMP.format(this.latest)));
        }
        return asAlgebra(variableName, (null == this.lowerBound ? null : this.lowerBound.toString()), (null == this.upperBound ? null
                : this.upperBound.toString()));
    }

    /**
     * The AND joiner is added only when a lower part was written and an upper part follows. The
     * operator text comes from two protected methods that a subclass may override; the allow
     * checks stay strict whatever they return.
     */
    protected String asAlgebra(String variableName, String lower, String upper) {
        StringBuilder buffer = new StringBuilder(32);
        if (null != lower) {
            buffer.append(variableName).append(" ").append(getGreaterThanOperator()).append(" ").append(lower);
        }
        if ((buffer.length() > 0) && (null != upper)) {
            buffer.append(" ").append("AND").append(" ");
        }
        if (null != upper) {
            buffer.append(variableName).append(" ").append(getLessThanOperator()).append(" ").append(upper);
        }
        return buffer.toString();
    }

    protected String getLessThanOperator() {
        return "<";
    }

    protected String getGreaterThanOperator() {
        return ">";
    }

    /**
     * For a date range with no numeric lower bound, this returns earliest as epoch milliseconds (a
     * Long), so callers receive a Number either way.
     */
    public Number getLowerBound() {
        if ((null == this.lowerBound) && (null != this.earliest)) {
            return this.earliest.getMillis();
        }
        return this.lowerBound;
    }

    @SuppressWarnings("unchecked")
    public Comparable<?> getUpper() {
        if (null != this.upperComparable) {
            return this.upperComparable;
        }
        if ((null != this.upperBound) && (this.upperBound instanceof Comparable)) {
            return (Comparable<Object>) this.upperBound;
        }
        if (null != this.latest) {
            return this.latest;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Comparable<?> getLower() {
        if (null != this.lowerComparable) {
            return this.lowerComparable;
        }
        if ((null != this.lowerBound) && (this.lowerBound instanceof Comparable)) {
            return (Comparable<Object>) this.lowerBound;
        }
        if (null != this.earliest) {
            return this.earliest;
        }
        return null;
    }

    /**
     * For Double, Float and BigDecimal the long copy is floored, so a lower bound of -2.5 gives
     * lowerLong -3: -3 is then rejected and -2 accepted, matching the double check. Other types
     * take longValue directly, and the int copy is clamped into int range. A null bound leaves the
     * old copies in place; every reader checks lowerBound for null before using them.
     */
    private void setLowerBound(Number bound) {
        this.lowerBound = bound;
        if (null != bound) {
            this.type = this.lowerBound.getClass();
            this.lowerDouble = bound.doubleValue();
            if (((bound instanceof Double) || (bound instanceof Float) || (bound instanceof BigDecimal))) {
                this.lowerLong = Math.round(Math.floor(this.lowerDouble));
            }
            else {
                this.lowerLong = bound.longValue();
            }
            if (this.lowerLong > Integer.MAX_VALUE) {
                this.lowerInt = Integer.MAX_VALUE;
            }
            else if (this.lowerLong < Integer.MIN_VALUE) {
                this.lowerInt = Integer.MIN_VALUE;
            }
            else {
                this.lowerInt = (int) this.lowerLong;
            }
        }
    }

    public Number getUpperBound() {
        if ((null == this.upperBound) && (null != this.latest)) {
            return this.latest.getMillis();
        }
        return this.upperBound;
    }

    /**
     * Mirror of setLowerBound using a ceiling: an upper bound of 7.2 gives upperLong 8, so 7
     * passes the long check and 8 fails.
     */
    private void setUpperBound(Number bound) {
        this.upperBound = bound;
        if (null != bound) {
            this.type = this.upperBound.getClass();
            this.upperDouble = bound.doubleValue();
            if (((bound instanceof Double) || (bound instanceof Float) || (bound instanceof BigDecimal))) {
                this.upperLong = Math.round(Math.ceil(this.upperDouble));
            }
            else {
                this.upperLong = bound.longValue();
            }
            if (this.upperLong > Integer.MAX_VALUE) {
                this.upperInt = Integer.MAX_VALUE;
            }
            else if (this.upperLong < Integer.MIN_VALUE) {
                this.upperInt = Integer.MIN_VALUE;
            }
            else {
                this.upperInt = (int) this.upperLong;
            }
        }
    }

    public DateTime getEarliest() {
        return this.earliest;
    }

    private void setEarliest(Date earliest) {
        this.earliest = new DateTime(earliest);
    }

    /**
     * setLower and setUpper clear the bound by calling this with (DateTime) null; the cast selects
     * this overload, the only one of the three that stores its argument as is.
     */
    private void setEarliest(DateTime earliest) {
        this.earliest = earliest;
    }

    private void setEarliest(LocalDateTime earliest) {
        this.earliest = earliest.toDateTime();
    }

    public DateTime getLatest() {
        return this.latest;
    }

    private void setLatest(Date latest) {
        this.latest = new DateTime(latest);
    }

    private void setLatest(DateTime latest) {
        this.latest = latest;
    }

    private void setLatest(LocalDateTime latest) {
        this.latest = latest.toDateTime();
    }

    @SuppressWarnings("unchecked")
    private void setUpper(Object upper) throws ParseException {
        if (null == upper) {
            setUpperBound(null);
            setLatest((DateTime) null);
            setUpperComparable(null);
        }
        else if (upper instanceof Number) {
            setUpperBound((Number) upper);
            setLatest((DateTime) null);
            setUpperComparable(null);
            if (null == this.type) {
                this.type = upper.getClass();
            }
        }
        else if (upper instanceof DateTime) {
            setLatest((DateTime) upper);
            setUpperBound(null);
            setUpperComparable(null);
            if (null == this.type) {
                this.type = upper.getClass();
            }
        }
        else if (upper instanceof LocalDateTime) {
            setLatest((LocalDateTime) upper);
            setUpperBound(null);
            setUpperComparable(null);
            if (null == this.type) {
                this.type = upper.getClass();
            }
        }
        else if (upper instanceof Date) {
            setLatest((Date) upper);
            setUpperBound(null);
            setUpperComparable(null);
            if (null == this.type) {
                this.type = upper.getClass();
            }
        }
        else if (upper instanceof Iterable) {
            setUpper(findMinimum((Iterable<?>) upper));
        }
        else if (upper instanceof Comparable) {
            setUpperComparable((Comparable<Object>) upper);
            setUpperBound(null);
            setLatest((DateTime) null);
            if (null == this.type) {
                this.type = upper.getClass();
            }
        }
        else {
            setUpper(parseValue(upper.toString()));
        }
    }

    @SuppressWarnings("unchecked")
    private void setUpperComparable(Comparable<?> upper) {
        this.upperComparable = (Comparable<Object>) upper;
    }

    @SuppressWarnings("unchecked")
    private void setLower(Object lower) throws ParseException {
        if (null == lower) {
            setLowerBound(null);
            setEarliest((DateTime) null);
            setLowerComparable(null);
        }
        else if (lower instanceof Number) {
            setLowerBound((Number) lower);
            setEarliest((DateTime) null);
            setLowerComparable(null);
            if (null == this.type) {
                this.type = lower.getClass();
            }
        }
        else if (lower instanceof DateTime) {
            setEarliest((DateTime) lower);
            setLowerBound(null);
            setLowerComparable(null);
            if (null == this.type) {
                this.type = lower.getClass();
            }
        }
        else if (lower instanceof LocalDateTime) {
            setEarliest((LocalDateTime) lower);
            setLowerBound(null);
            setLowerComparable(null);
            if (null == this.type) {
                this.type = lower.getClass();
            }
        }
        else if (lower instanceof Date) {
            setEarliest((Date) lower);
            setLowerBound(null);
            setLowerComparable(null);
            if (null == this.type) {
                this.type = lower.getClass();
            }
        }
        else if (lower instanceof Iterable) {
            setLower(findMaximum((Iterable<?>) lower));
        }
        else if (lower instanceof Comparable) {
            setLowerComparable((Comparable<Object>) lower);
            setLowerBound(null);
            setEarliest((DateTime) null);
            if (null == this.type) {
                this.type = lower.getClass();
            }
        }
        else {
            setLower(parseValue(lower.toString()));
        }
    }

    @SuppressWarnings("unchecked")
    private void setLowerComparable(Comparable<?> lower) {
        this.lowerComparable = (Comparable<Object>) lower;
    }

    /**
     * The kind of comparison is picked from the first element only. A null first element falls to
     * the string branch. Elements of another kind make the cast fail and raise
     * RenletroRuntimeException.
     */
    private Object findMaximum(Iterable<?> lower) {
        if (null == lower) {
            return null;
        }
        // An empty collection yields null and leaves this side open; if both sides end up open
        // this way, allow rejects every value. The iterable is asked for an iterator here and
        // again during the scan, so it must produce the same elements each time.
        if (!lower.iterator().hasNext()) {
            return null;
        }
        Object first = lower.iterator().next();
        Object max = null;
        if (first instanceof Number) {
            max = highestNumber(lower);
        }
        else if (first instanceof DateTime) {
            max = highestDateTime(lower);
        }
        else if (first instanceof Date) {
            max = highestDate(lower);
        }
        else {
            // Any first element other than a Number, DateTime or Date, LocalDateTime and String
            // included, is compared by its toString text.
            max = highestString(lower);
        }
        return max;
    }

    /**
     * Mirror of findMaximum for the upper side, picking the smallest element by the same
     * first-element dispatch.
     */
    private Object findMinimum(Iterable<?> upper) {
        if (null == upper) {
            return null;
        }
        if (!upper.iterator().hasNext()) {
            return null;
        }
        Object first = upper.iterator().next();
        Object min = null;
        if (first instanceof Number) {
            min = lowestNumber(upper);
        }
        else if (first instanceof DateTime) {
            min = lowestDateTime(upper);
        }
        else if (first instanceof Date) {
            min = lowestDate(upper);
        }
        else {
            min = lowestString(upper);
        }
        return min;
    }

    /**
     * Text that Strings.isNumber accepts is parsed by NumberFormatter, using numberFormat or the
     * default instance. Anything else is parsed as a date with dateFormat or
     * DateFormatter.DEFAULT_DATETIME. A failure surfaces as ParseException, which applyTransform
     * catches and setLower and setUpper pass on.
     */
    private Object parseValue(String value) throws ParseException {
        if (Strings.isNumber(value)) {
            if (null != this.numberFormat) {
                return NumberFormatter.getInstance(this.numberFormat).parse(value);
            }
            return NumberFormatter.getInstance().parse(value);
        }
        else {
            if (null != this.dateFormat) {
                return new DateFormatter(this.dateFormat).parse(value);
            }
            return DateFormatter.DEFAULT_DATETIME.parse(value);
        }
    }

    /**
     * Every InRange reports 1, so compareTo between two of them gives 0.
     */
    public int priority() {
        return 1;
    }

    @Override
    public int compareTo(Constraint compareWith) {
        // Orders constraints by ascending priority.
        return priority() - compareWith.priority();
    }

    @Override
    public String toString() {
        // Renders with "?" as the variable, for example "? > 1 AND ? < 10".
        return asAlgebra("?");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass().isInstance(obj)) {
            InRange tmp = (InRange) obj;
            if (priority() != tmp.priority()) {
                return false;
            }
            if (nullsAllowed() != tmp.nullsAllowed()) {
                return false;
            }
            if (null == this.earliest) {
                if (null != tmp.earliest) {
                    return false;
                }
            }
            else if (!earliest.equals(tmp.earliest)) {
                return false;
            }
            if (null == this.latest) {
                if (null != tmp.latest) {
                    return false;
                }
            }
            else if (!latest.equals(tmp.latest)) {
                return false;
            }
            if (null == this.lowerBound) {
                if (null != tmp.lowerBound) {
                    return false;
                }
            }
            else if (!lowerBound.equals(tmp.lowerBound)) {
                return false;
            }
            if (null == this.upperBound) {
                if (null != tmp.upperBound) {
                    return false;
                }
            }
            else if (!upperBound.equals(tmp.upperBound)) {
                return false;
            }
            if (null == this.upperComparable) {
                if (null != tmp.upperComparable) {
                    return false;
                }
            }
            else if (!upperComparable.equals(tmp.upperComparable)) {
                return false;
            }
            if (null == this.lowerComparable) {
                if (null != tmp.lowerComparable) {
                    return false;
                }
            }
            else if (!lowerComparable.equals(tmp.lowerComparable)) {
                return false;
            }
            if (null == this.transformer) {
                return (null == tmp.transformer);
            }
            return transformer.equals(tmp.transformer);
        }
        // Object.equals is identity, which the first check already ruled out, so this returns
        // false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 37;
        hash ^= priority();
        hash ^= Boolean.valueOf(this.allowNulls).hashCode();
        if (null != this.earliest) {
            hash ^= this.earliest.hashCode();
        }
        if (null != this.latest) {
            hash ^= this.latest.hashCode();
        }
        if (null != this.lowerBound) {
            hash ^= this.lowerBound.hashCode();
        }
        if (null != this.upperBound) {
            hash ^= this.upperBound.hashCode();
        }
        if (null != this.upperComparable) {
            hash ^= this.upperComparable.hashCode();
        }
        if (null != this.lowerComparable) {
            hash ^= this.lowerComparable.hashCode();
        }
        return hash;
    }

    @Override
    public Transformer getTransformer() {
        return transformer;
    }

    @Override
    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    /**
     * The fallback pattern is only reported here; parseValue reads the field itself and uses
     * DateFormatter.DEFAULT_DATETIME when it is null.
     */
    public String getDateFormat() {
        if ((null != this.dateFormat) && (0 != this.dateFormat.length())) {
            return this.dateFormat;
        }
        return "yyyy-MM-dd HH:mm:ss";
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getNumberFormat() {
        return this.numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * Class of the stored bounds as set by the constructors and setters; DateTime.class for the
     * three date constructors.
     */
    public Class<?> getType() {
        return this.type;
    }

    /**
     * Nulls are skipped, and order is String.compareTo, so among "9" and "10" the highest is "9".
     */
    private String highestString(Iterable<?> operand) {
        String max = null;
        for (Object object : operand) {
            if (null == object) {
                continue;
            }
            max = highest(max, object.toString());
        }
        return max;
    }

    /**
     * Nulls are skipped; a non-Date element raises ClassCastException, which is rewrapped as
     * RenletroRuntimeException.
     */
    private Date highestDate(Iterable<?> operand) {
        Date max = null;
        try {
            for (Object object : operand) {
                if (null == object) {
                    continue;
                }
                max = highest(max, ((Date) object));
            }
            return max;
        }
        catch (ClassCastException fail) {
            throw new RenletroRuntimeException("Unexpected Type mismatch applying sort to date data", fail);
        }
    }

    /**
     * Null elements are not skipped here, but highest returns the running maximum for a null test,
     * so they have no effect. The comparison kind follows the running maximum's class: a
     * BigDecimal maximum meeting an Integer raises ClassCastException, which is rewrapped.
     */
    private Number highestNumber(Iterable<?> operand) {
        Number max = null;
        try {
            for (Object object : operand) {
                max = highest(max, ((Number) object));
            }
            return max;
        }
        catch (ClassCastException fail) {
            throw new RenletroRuntimeException("Unexpected Type mismatch applying sort to numeric data", fail);
        }
    }

    private String lowestString(Iterable<?> operand) {
        String min = null;
        for (Object object : operand) {
            if (null == object) {
                continue;
            }
            min = lowest(min, object.toString());
        }
        return min;
    }

    /**
     * Because of !isBefore, a tie replaces the running maximum with the later element in iteration
     * order.
     */
    private DateTime highestDateTime(Iterable<?> operand) {
        DateTime max = null;
        try {
            for (Object object : operand) {
                if ((null != object) && ((null == max) || !((DateTime) object).isBefore(max))) {
                    max = (DateTime) object;
                }
            }
            return max;
        }
        catch (ClassCastException fail) {
            throw new RenletroRuntimeException("Unexpected Type mismatch applying sort to date data", fail);
        }
    }

    /**
     * Because of !isAfter, a tie replaces the running minimum with the later element; a
     * non-DateTime element is rewrapped as RenletroRuntimeException.
     */
    private DateTime lowestDateTime(Iterable<?> operand) {
        DateTime min = null;
        try {
            for (Object object : operand) {
                if ((null != object) && ((null == min) || !((DateTime) object).isAfter(min))) {
                    min = (DateTime) object;
                }
            }
            return min;
        }
        catch (ClassCastException fail) {
            throw new RenletroRuntimeException("Unexpected Type mismatch applying sort to date data", fail);
        }
    }

    /**
     * Nulls are skipped, and lowest picks the earlier date; a non-Date element is rewrapped as
     * RenletroRuntimeException.
     */
    private Date lowestDate(Iterable<?> operand) {
        Date min = null;
        try {
            for (Object object : operand) {
                if (null == object) {
                    continue;
                }
                min = lowest(min, ((Date) object));
            }
            return min;
        }
        catch (ClassCastException fail) {
            throw new RenletroRuntimeException("Unexpected Type mismatch applying sort to date data", fail);
        }
    }

    /**
     * As in highestNumber, nulls pass through lowest unchanged and a cast failure is rewrapped.
     */
    private Number lowestNumber(Iterable<?> operand) {
        Number min = null;
        try {
            for (Object object : operand) {
                min = lowest(min, ((Number) object));
            }
            return min;
        }
        catch (ClassCastException fail) {
            throw new RenletroRuntimeException("Unexpected Type mismatch applying sort to numeric data", fail);
        }
    }

    @SuppressWarnings("boxing")
    protected Number highest(Number max, Number test) {
        if (null == test) {
            return max;
        }
        if (null == max) {
            return test;
        }
        if (max instanceof BigInteger) {
            if (0 <= ((BigInteger) max).compareTo((BigInteger) test)) {
                return max;
            }
            return test;
        }
        if (max instanceof BigDecimal) {
            if (0 <= ((BigDecimal) max).compareTo((BigDecimal) test)) {
                return max;
            }
            return test;
        }
        if (isInteger(max)) {
            if (max.longValue() > test.longValue()) {
                return max;
            }
            return test;
        }
        if (max.doubleValue() > test.doubleValue()) {
            return max;
        }
        return test;
    }

    /**
     * Strictly greater keeps max, so on a tie test is returned.
     */
    protected Date highest(Date max, Date test) {
        if (null == test) {
            return max;
        }
        if (null == max) {
            return test;
        }
        if (0 < max.compareTo(test)) {
            return max;
        }
        return test;
    }

    /**
     * Same rule as the Date overload, using lexicographic String.compareTo.
     */
    protected String highest(String max, String test) {
        if (null == test) {
            return max;
        }
        if (null == max) {
            return test;
        }
        if (0 < max.compareTo(test)) {
            return max;
        }
        return test;
    }

    /**
     * Built on highest: when highest hands back min, test is the smaller or tied value and is
     * returned; otherwise min stays.
     */
    protected Date lowest(Date min, Date test) {
        if (null == test) {
            return min;
        }
        if (null == min) {
            return test;
        }
        Object max = highest(min, test);
        if (max.equals(min)) {
            return test;
        }
        return min;
    }

    /**
     * Example: lowest(5, 3) calls highest, which returns 5; that equals min, so 3 is returned.
     * lowest(3, 5) gets 5 back from highest, which differs from min, so 3 is kept.
     */
    protected Number lowest(Number min, Number test) {
        if (null == test) {
            return min;
        }
        if (null == min) {
            return test;
        }
        Object max = highest(min, test);
        if (max.equals(min)) {
            return test;
        }
        return min;
    }

    /**
     * Same scheme as the other lowest overloads; lowest("10", "9") returns "10" because "9" sorts
     * higher as text.
     */
    protected String lowest(String min, String test) {
        if (null == test) {
            return min;
        }
        if (null == min) {
            return test;
        }
        Object max = highest(min, test);
        if (max.equals(min)) {
            return test;
        }
        return min;
    }

    /**
     * Decides whether highest compares through longValue; Float, Double and any other Number
     * return false and compare as doubles.
     */
    protected boolean isInteger(Number max) {
        if (!(max instanceof Integer) && !(max instanceof Long) && !(max instanceof Short) && !(max instanceof Byte) && !(max instanceof AtomicInteger)
                && !(max instanceof AtomicLong)) {
            return false;
        }
        return true;
    }

}
