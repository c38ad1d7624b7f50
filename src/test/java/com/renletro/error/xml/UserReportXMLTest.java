/*
 * Writes a UserReport to XML and reads it back with UserReportReader. The report holds a string,
 * an int and a Date property and two entries. The test checks that the name, the description, each
 * property value with its type, and every entry field come back equal. The '<' in the description
 * and the '&' in an entry message check escaping.
 */
package com.renletro.error.xml;

import static org.junit.Assert.assertEquals;

import com.renletro.error.UserReport;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class UserReportXMLTest {

    @Test
    public void reportRoundTrip() throws Exception {
        UserReport report = new UserReport("import", "nightly <load>");
        report.getProperties().add("file", "a.csv");
        report.getProperties().add("rows", 12);
        report.getProperties().add("at", new Date(1797489650000L));
        // The array is read in the order category, name, message, source, timestamp in
        // milliseconds, code. The second entry leaves source and code null.
        report.add(UserReport.createEntry(new Object[] {"WARN", "Rows", "10 rows & more", "loader", 1797489650000L, 7}));
        report.add(UserReport.createEntry(new Object[] {"ERROR", "Bad row", "row 3", null, 1797489651000L, null}));

        UserReport back = new UserReportReader().parse(report.toXML());

        assertEquals("import", back.getName());
        assertEquals("nightly <load>", back.getDescription());
        assertEquals("a.csv", back.getProperties().get("file").getValue());
        // The value comes back as Integer 12, not as text, so the property's type is carried in
        // the XML.
        assertEquals(12, back.getProperties().get("rows").getValue());
        assertEquals(new Date(1797489650000L), back.getProperties().get("at").getValue());
        // the entries come back whole, timestamps included
        assertEquals(new ArrayList<UserReport.Entry>(report), new ArrayList<UserReport.Entry>(back));
    }
}
