package com.renletro.utils.microformats.xml;

import static org.junit.Assert.assertEquals;

import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.Td;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.microformats.Tr;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MicroformatsXMLTest {

	@Test
	public void linkTdThTrRoundTrip() throws Exception {
		Link link = new Link();
		link.href("http://localhost/a?b=1&c=2").rel("next").title("Next <page>");
		Link linkBack = new LinkReader().parse(link.toXML()).iterator().next();
		assertEquals(link, linkBack);
		assertEquals("Next <page>", linkBack.title());

		Td td = new Td("count", Integer.class, 12);
		Td tdBack = new TdReader().parse(td.toXML());
		assertEquals(td, tdBack);
		assertEquals(12, tdBack.getData());

		Th th = new Th("size", Integer.class);
		Th thBack = new ThReader().parse(th.toXML());
		assertEquals(th, thBack);

		Tr tr = new Tr(Arrays.asList(new Td("name", String.class, "a & b"), td));
		Tr trBack = new TrReader().parse(tr.toXML());
		assertEquals(tr, trBack);
	}
}
