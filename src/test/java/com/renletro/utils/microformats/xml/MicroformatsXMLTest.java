/*
 * Round-trips Link, Td, Th and Tr through their toXML output and the matching readers, checking
 * that each comes back equal. Text that needs escaping, such as ampersands and angle brackets,
 * must return unchanged. Links are also read back from a list written by LinkWriter and from
 * inside a serialised PropertySet.
 */
package com.renletro.utils.microformats.xml;

import static org.junit.Assert.assertEquals;

import com.renletro.utils.PropertySet;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.Td;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.microformats.Tr;
import com.renletro.utils.xml.PropertySetReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class MicroformatsXMLTest {

	@Test
	public void linkTdThTrRoundTrip() throws Exception {
		Link link = new Link();
		// The ampersands in the query and the angle brackets in the title must be escaped on write
		// and restored on read.
		link.href("http://localhost/a?b=1&c=2").rel("next").title("Next <page>");
		// parse returns a collection, from which the single link is taken.
		Link linkBack = new LinkReader().parse(link.toXML()).iterator().next();
		assertEquals(link, linkBack);
		assertEquals("Next <page>", linkBack.title());
		// a list of links, and a link held by a pretty-printed property set
		Link other = new Link();
		other.href("http://localhost/z");
		String list = new LinkWriter().write(Arrays.asList(link, other), new StringBuilder()).toString();
		// The links are compared as sets, so their order in the written list does not matter.
		assertEquals(new HashSet<Link>(Arrays.asList(link, other)), new LinkReader().parse(list));
		PropertySet set = new PropertySet();
		set.add("link", link);
		// The property's value is a set holding the one link.
		assertEquals(Collections.singleton(link), new PropertySetReader().parse(set.toXML()).get("link").getValue());

		Td td = new Td("count", Integer.class, 12);
		Td tdBack = new TdReader().parse(td.toXML());
		assertEquals(td, tdBack);
		// The data comes back as the Integer 12, not as text, because the Td records its type.
		assertEquals(12, tdBack.getData());

		Th th = new Th("size", Integer.class);
		Th thBack = new ThReader().parse(th.toXML());
		assertEquals(th, thBack);
		assertEquals(Integer.class, thBack.getType());
		assertEquals("size", thBack.getQName());

		Tr tr = new Tr(Arrays.asList(new Td("name", String.class, "a & b"), td));
		Tr trBack = new TrReader().parse(tr.toXML());
		assertEquals(tr, trBack);
	}
}
