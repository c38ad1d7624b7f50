/*
 * Checks QName parsing with and without a prefix and the xmlns form of a fully qualified name. It
 * also checks that XMLParser reports an attribute written in the element as not defaulted.
 */
package com.renletro.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class QNameTest {

    @Test
    public void namesParsedAndAttributesSpecified() throws Exception {
        QName plain = QName.parse("item");
        assertEquals("item", plain.getShortName());
        assertNull(plain.getPrefix());
        QName prefixed = QName.parse("xs:schema");
        assertEquals("xs", prefixed.getPrefix());
        assertEquals("schema", prefixed.getShortName());
        // The fully qualified form adds an xmlns declaration for the prefix.
        assertEquals("x:a xmlns:x='http://localhost/ns'", new QName("a", "x", "http://localhost/ns").toFullyQualifiedString());

        XMLParser parser = new XMLParser(new StringReader("<a b=\"1\"/>"));
        // next() moves onto the element <a>, whose attribute b at index 0 is written out
        // explicitly.
        parser.next();
        assertFalse(parser.isAttributeDefault(0));
    }
}
