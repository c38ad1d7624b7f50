/*
 * Round-trips properties, property sets and property bags through their XML writers and readers,
 * and checks that AutoXMLReader picks the right reader from the root element or its xml.parser
 * attribute. The second test checks character encodings. It writes and reads ISO-8859-1 bytes,
 * then reruns this whole class in a child JVM with windows-1252 as the platform charset, so that
 * toXML and parse(String) are proven not to depend on it.
 */
package com.renletro.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PropertyXMLTest {

    @Test
    public void propertySetAndBagRoundTrip() throws Exception {
        // The value holds <, &, double quotes, a newline and leading spaces, all of which must
        // come back unchanged.
        Property<String> text = new Property<String>("greeting", "a < b & \"c\"\n  two");
        text.setDescription("said 'hi'");
        Property<Object> back = new PropertyReader().parse(text.toXML());
        assertEquals("greeting", back.getName());
        assertEquals(text.getValue(), back.getValue());
        assertEquals("said 'hi'", back.getDescription());

        // In compact format the value is written as an attribute.
        String compact = new PropertyWriter().setCompactFormat(true).write(new Property<Integer>("n", 42), new StringBuilder()).toString();
        assertTrue(compact, compact.contains("value=\"42\""));
        // The value is read back as the Integer 42, not as a String.
        assertEquals(42, new PropertyReader().parse(compact).getValue());

        PropertySet set = new PropertySet();
        set.add("a", "1");
        set.add("b", 2L);
        PropertySet setBack = new PropertySetReader().parse(set.toXML());
        assertEquals(2, setBack.size());
        assertEquals("1", setBack.get("a").getValue());
        // The Long type of b is kept through the set's XML.
        assertEquals(2L, setBack.get("b").getValue());

        Configuration bag = new Configuration();
        bag.setProperty("db.url", "jdbc:x");
        bag.setProperty("db.user", "me");
        // A Configuration is written with the bag writer and read back as a plain PropertyBag.
        PropertyBag bagBack = new PropertyBagReader().parse(new PropertyBagWriter().write(bag, new StringBuilder()).toString());
        assertEquals("jdbc:x", bagBack.getProperty("db.url"));
        assertEquals("me", bagBack.getProperty("db.user"));

        // AutoXMLReader picks PropertyReader for <property> and the named reader from xml.parser
        assertEquals(text.getValue(), ((Property<?>)new AutoXMLReader().parse(text.toXML())).getValue());
        // The plain <properties> opening tag is replaced by one that names PropertySetReader in
        // xml.parser.
        String named = "<properties xml.parser=\"" + PropertySetReader.class.getName() + "\">" + set.toXML().replace("<properties>", "");
        assertEquals("1", ((PropertySet)new AutoXMLReader().parse(named)).get("a").getValue());
    }

    @Test
    public void encodingsRoundTrip() throws Exception {
        Property<String> town = new Property<String>("town", "Z\u00fcrich Gen\u00e8ve");
        ByteArrayOutputStream latin = new ByteArrayOutputStream();
        // ü and è are single bytes in ISO-8859-1, so reading must use the same charset to get them
        // back.
        new PropertyWriter().write(town, latin, "ISO-8859-1");
        assertEquals(town.getValue(), new PropertyReader().parse(new ByteArrayInputStream(latin.toByteArray()), "ISO-8859-1").getValue());
        assertEquals(town.getValue(), ((Property<?>)new AutoXMLReader().parse(new ByteArrayInputStream(latin.toByteArray()), "ISO-8859-1")).getValue());

        // toXML() and parse(String) must not depend on the platform charset: run this class again under windows-1252
        String xml = town.toXML();
        assertTrue(xml, xml.contains(town.getValue()));
        assertEquals(town.getValue(), new PropertyReader().parse(xml).getValue());
        // The child JVM runs with windows-1252, so it skips this block; that keeps it from
        // starting yet another JVM.
        if (!"windows-1252".equals(System.getProperty("file.encoding"))) {
            Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=windows-1252", "-cp",
                System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", getClass().getName()).redirectErrorStream(true).start();
            // Output is read fully before waiting, so the child cannot stall on a full pipe. The
            // output is also shown if the exit code is not 0.
            String output = new String(run.getInputStream().readAllBytes());
            assertEquals(output, 0, run.waitFor());
        }
    }
}
