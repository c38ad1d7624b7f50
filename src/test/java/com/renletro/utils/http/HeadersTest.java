/*
 * Exercises the static helpers in Headers for content types, Accept lists and Cache-Control
 * values, the Range and ContentRange header classes, and the weak tags that ETag.Fnc builds from
 * whatever an ETag writes to a DataOutput. Bytes is the test's ETag: it writes its ints in order,
 * so two tags agree exactly when the written int sequences agree.
 */
package com.renletro.utils.http;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.constraints.IndexInRange;
import com.renletro.utils.xml.PropertyBagReader;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class HeadersTest {

    @Test
    public void contentTypeAcceptAndCacheHeaders() {
        // The content type made for an XML parser class carries a MIME type, a UTF-8 charset and
        // the parser's class name, and each can be read back separately.
        String type = Headers.createXmlParserContentType(PropertyBagReader.class);
        assertEquals("application/xml", Headers.getMimeType(type));
        assertEquals("UTF-8", Headers.getCharsetName(type));
        assertEquals(PropertyBagReader.class.getName(), Headers.getXmlParserFromHeader(type));
        assertTrue(Headers.isText(type));
        assertFalse(Headers.isText("image/png"));

        // Ranked by quality, where a missing q counts as full quality: json at 1, html at 0.5,
        // plain at 0.2.
        assertEquals(Arrays.asList("application/json", "text/html", "text/plain"),
                Headers.listPreferredMimeTypes("text/plain;q=0.2, text/html;q=0.5, application/json"));

        assertEquals(Integer.valueOf(60), Headers.getMaxAge("public, max-age=60"));
        assertFalse(Headers.isNoCache("max-age=60"));
        // max-age=0 counts as no-cache just as the no-cache directive does, and it still counts
        // when other directives follow.
        assertTrue(Headers.isNoCache("max-age=0"));
        assertTrue(Headers.isNoCache("no-cache"));
        assertTrue(Headers.isNoCache("max-age=0, private"));
        // A quoted charset value is returned without its quotes.
        assertEquals("UTF-8", Headers.getCharsetName("text/plain; charset=\"UTF-8\""));
        assertTrue(Headers.isText("text/plain; charset=\"UTF-8\""));
    }

    @Test
    public void acceptRankingKeepsEveryEntryInQualityOrder() {
        // a slightly lower quality first must neither hide nor outrank a later full-quality type
        assertEquals(Arrays.asList("application/xml", "text/plain"),
                Headers.listPreferredMimeTypes("text/plain;q=0.99, application/xml"));
        // Entries of equal quality keep the order they have in the header, and a/a at 0.98 falls
        // to the end.
        assertEquals(Arrays.asList("b/b", "c/c", "d/d", "a/a"),
                Headers.listPreferredMimeTypes("a/a;q=0.98, b/b, c/c, d/d"));
        // an option name inside a MIME type or another option is not that option
        assertEquals(Arrays.asList("text/plain", "application/sql"),
                Headers.listPreferredMimeTypes("application/sql;q=0.1, text/plain;q=0.5"));
        assertEquals("UTF-8", Headers.getCharsetName("text/plain; x-charset=latin1; charset=UTF-8"));
    }

    @Test
    public void rangesRoundTrip() {
        // The value is the unit followed by the first and last index, and toHeader writes back the
        // same text.
        Range rows = Range.fromHeader("Range: rows=0-9");
        assertEquals(new Range(0, 9, Range.ROWS), rows);
        assertEquals("Range: rows=0-9", rows.toHeader());
        // Of several byte spans, only the first, 500-999, is kept.
        assertEquals(new Range(500, 999, Range.BYTES), Range.fromHeaderValue("bytes=500-999,1000-1499"));
        // Among the query parameters, only rows=0-9 supplies the range.
        assertEquals(rows, Range.fromParameterString("page=2&rows=0-9&x=1"));
        assertEquals(rows, new Range(new IndexInRange(0, 9)));
        // Range does not accept a Content-Range header and returns null for it.
        assertNull(Range.fromHeader("Content-Range: rows 0-9/20"));

        // The total in the header, 20, comes from the ArrayTable(20, 2) passed in.
        ContentRange content = new ContentRange(new IndexInRange(0, 9), new ArrayTable(20, 2));
        assertEquals("Content-Range: rows 0-9/20", content.toHeader());
        assertEquals(content, ContentRange.fromHeader(content.toHeader()));
        assertEquals(new ContentRange(0, 499, Range.BYTES, 1234), ContentRange.fromHeader("Content-Range: bytes 0-499/1234"));
        // The span is the same but the total is 21, so the total is part of equality.
        assertNotEquals(content, new ContentRange(0, 9, Range.ROWS, 21));
    }

    @Test
    public void weakETagsHashTheWrittenBytes() {
        ETag a = new Bytes(1), b = new Bytes(2), none = new Bytes();
        // A weak tag is W/ followed by 32 hex digits in quotes, which is 128 bits.
        assertTrue(ETag.Fnc.buildETag(a).matches("W/\"[0-9a-fA-F]{32}\""));
        assertEquals(ETag.Fnc.buildETag(a), ETag.Fnc.buildETag(new Bytes(1)));
        assertNotEquals(ETag.Fnc.buildETag(a), ETag.Fnc.buildETag(b));
        // Order counts: the same two tags in reverse order give a different result.
        assertNotEquals(ETag.Fnc.buildETag(new ETag[] {a, b}), ETag.Fnc.buildETag(Arrays.asList(b, a)));
        // A list's tag equals the tag of one ETag that writes all of the members' data in turn: 1
        // then 2 here.
        assertEquals(ETag.Fnc.buildETag(new Bytes(1, 2)), ETag.Fnc.buildETag(Arrays.asList(a, b)));
        // When nothing is written there is no tag, and null comes back.
        assertNull(ETag.Fnc.buildETag(none));
    }

    /**
     * Writes each int as four bytes through writeInt, and its own getETag hashes exactly those
     * bytes.
     */
    static class Bytes implements ETag {
        final int[] values;
        Bytes(int... values) { this.values = values; }
        public String getETag() { return ETag.Fnc.buildETag(this); }
        public void buildETag(DataOutput output) throws IOException { for (int v : values) output.writeInt(v); }
    }
}
