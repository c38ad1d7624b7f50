package com.renletro.utils.http;

import com.renletro.utils.data.Table;
import com.renletro.utils.data.constraints.IndexInRange;

/**
 * Represents a range requests content-range response description.
 */
public class ContentRange extends Range {
    private static final long serialVersionUID = 1L;
    /**
     * The total, meaning for all pages i.e., pages * page length, if rows
     * then total number of rows in the table, and if bytes then the total number of bytes for the entity.
     */
    private int total;

    /**
     * @param header The header string we are constructing a new Range instance for.
     * @return New instance .
     */
    public static ContentRange fromHeader(String header) {
        if (null == header) {
            return null;
        }

        if (0 == header.length()) {
            return null;
        }

        // The prefix match is case-sensitive, so a lowercase header name returns null.
        if (!header.startsWith("Content-Range")) {
            return null;
        }

        // Skip the colon and any spaces before the units
        int index = header.indexOf(':') + 1;
        // Expects "Content-Range: units start-end/total". For "Content-Range: rows 0-24/100" this
        // yields units "rows", start 0, end 24 and total 100.
        while (index < header.length() && header.charAt(index) == ' ') {
            index++;
        }
        // A missing space, '-' or '/', or a non-numeric part, throws a runtime exception here
        // rather than returning null.
        int endIndex = header.indexOf(' ', index);
        String units = header.substring(index, endIndex).trim();
        index = endIndex + 1;
        endIndex = header.indexOf('-', index);
        String number = header.substring(index, endIndex).trim();
        int start = Integer.valueOf(number);
        index = endIndex + 1;
        endIndex = header.indexOf('/', index);
        number = header.substring(index, endIndex).trim();
        int end = Integer.valueOf(number);
        index = endIndex + 1;
        number = header.substring(index).trim();
        int total = Integer.valueOf(number);

        return new ContentRange(start, end, units, total);
    }

    public ContentRange(IndexInRange constraint, Table data) {
        super(constraint);
        total = data.getRowCount();    // being sent back is _all_ rows, not just for a page, so the
        // range should reflect this.
    }

    public ContentRange(int pageSize, String units, int total) {
        super(pageSize, units);
        this.total = total;
    }

    public ContentRange(int start, int end, String units, int total) {
        super(start, end, units);
        this.total = total;
    }

    /**
     * Returns the full content range header, of the form "Content-Range: units start-end/total".
     */
    @Override
    public String toHeader() {
        return toString();
    }

    /**
     * Returns the content range header value, of the form "units start-end/total".
     */
    @Override
    public String toHeaderValue() {
        // This is the same layout fromHeader parses, so toHeader output can be read back by it.
        return units + ' ' + start + '-' + end + '/' + total;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString() */
    @Override
    public String toString() {
        if (null == cachedHeader) {
            // The header text is built on the first call and reused afterwards.
            cachedHeader = "Content-Range: " + toHeaderValue();
        }
        return cachedHeader;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode() */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal ranges share a hash code.
        int hash = 37;
        hash = hash ^ start;
        hash = hash ^ end;
        hash = hash ^ total;
        hash = hash ^ units.hashCode();
        return hash;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof ContentRange) {
            ContentRange range = (ContentRange)obj;
            // Units are compared exactly, so "rows" and "Rows" are different ranges.
            return (range.units.equals(units)
                    && range.start == start
                    && range.end == end
                    && range.total == total);
        }
        return false;
    }
}
