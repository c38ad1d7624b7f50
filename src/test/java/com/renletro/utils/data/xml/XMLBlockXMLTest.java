/*
 * Writes an XMLBlock with XMLBlockWriter, reads it back with XMLBlockReader and compares the
 * getXML text, then runs XpathTransformer over the block that was read back. The same comparison
 * is made for a block carried inside a Property's XML and for content holding CDATA end markers,
 * written both to a StringWriter and through toXML.
 */
package com.renletro.utils.data.xml;

import static org.junit.Assert.assertEquals;

import com.renletro.utils.Property;
import com.renletro.utils.data.XMLBlock;
import com.renletro.utils.data.transform.Transformer;
import com.renletro.utils.data.transform.XpathTransformer;
import com.renletro.utils.xml.PropertyReader;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class XMLBlockXMLTest {

	@Test
	public void blockWrittenReadAndFiltered() throws Exception {
		XMLBlock block = new XMLBlock("<towns><town pop=\"85000\">Derry</town><town pop=\"1\">Muff &amp; Co</town></towns>");
		String xml = new XMLBlockWriter().write(block, new StringBuilder()).toString();
		XMLBlock back = new XMLBlockReader().parse(xml);
		assertEquals(block.getXML(), back.getXML());

		// The matches of each expression are appended in order: the text of both towns, with &amp;
		// decoded to &, then the pop attribute of the first town.
		Transformer xpath = new XpathTransformer("//town", "//town[1]/@pop");
		assertEquals(Arrays.asList("Derry", "Muff & Co", "85000"), xpath.transform(back));
		assertEquals("Derry", new XpathTransformer("//town[1]").transform((Object)back));
		// An expression that matches nothing gives the empty string, not null.
		assertEquals("", new XpathTransformer("//village").transform((Object)back));

		// a block held by a property travels as its own xml element
		Property<Object> held = new PropertyReader().parse(new Property<XMLBlock>("b", block).toXML());
		assertEquals(block.getXML(), ((XMLBlock)held.getValue()).getXML());

		// content holding CDATA (so "]]>") is split over CDATA sections, well-formed, and read back whole
		XMLBlock cdata = new XMLBlock("<a><![CDATA[x]]]></a>b]]>");
		StringWriter written = new StringWriter();
		new XMLBlockWriter().write(cdata, written);
		assertEquals(cdata.getXML(), new XMLBlockReader().parse(written.toString()).getXML());
		// The output of toXML must also parse back to exactly the same text.
		assertEquals(cdata.getXML(), new XMLBlockReader().parse(cdata.toXML()).getXML());
	}
}
