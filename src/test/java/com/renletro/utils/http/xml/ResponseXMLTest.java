/*
 * Checks that a Response survives conversion to XML and back. The code, the source URL, the links
 * and a typed table all come back equal, and a bare Long payload is restored as a Long.
 */
package com.renletro.utils.http.xml;

import static org.junit.Assert.assertEquals;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Response;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.Th;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ResponseXMLTest {

	@Test
	public void responseRoundTrip() throws Exception {
		ArrayTable table = new ArrayTable(new Th("city", String.class), new Th("pop", Integer.class));
		table.newRow().populate(new Object[] {"Derry", 85000});
		Response ok = new Response(Code.SUCCESS_OK, table).source("http://localhost/towns");
		ok.addLink(new Link().href("http://localhost/towns?page=2").rel("next"));

		// Response.parse takes the XML text directly. The second check below reads the same kind
		// of output through ResponseReader from a UTF-8 byte stream.
		Response back = Response.parse(ok.toXML());
		assertEquals(Code.SUCCESS_OK, back.code());
		assertEquals("http://localhost/towns", back.source());
		assertEquals(ok.links(), back.links());
		ArrayTable data = (ArrayTable)back.data();
		assertEquals("Derry", data.getRow(0).getCell(0).getData());
		// The pop cell comes back as the Integer 85000, so the Integer type given in the Th header
		// survives the round trip.
		assertEquals(85000, data.getRow(0).getCell(1).getData());

		// simple data comes back typed by its java.class
		Response number = new ResponseReader().parse(new ByteArrayInputStream(new Response(Code.SUCCESS_OK, 42L).toXML().getBytes("UTF-8")));
		assertEquals(42L, number.data());
	}
}
