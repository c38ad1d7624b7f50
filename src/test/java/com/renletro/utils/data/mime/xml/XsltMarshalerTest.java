/*
 * Renders a two-row table to an HTML table through the "table" stylesheet in three ways. The
 * stylesheet is reached directly, through the default text/html marshaler and through an xslt
 * parameter on the MIME string, and all three must give identical output.
 */
package com.renletro.utils.data.mime.xml;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.junit.Test;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MarshalerFactory;
import com.renletro.utils.data.mime.html.HTMLMarshaler;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

public class XsltMarshalerTest {

	/**
	 * All whitespace is stripped, so output is compared without indentation or line breaks.
	 */
	private static String render(Marshaler m, Object o) throws Exception {
		StringWriter out = new StringWriter();
		m.marshal(o, out);
		return out.toString().replaceAll("\\s", "");
	}

	@Test
	public void tablesRenderThroughTheConfiguredStylesheet() throws Exception {
		Table t = new ArrayTable();
		t.newColumn().setName("name");
		t.newColumn().setName("n").setType(Integer.class);
		t.newRow().populate("a", 1);
		t.newRow().populate("b", 2);
		String expected = "<table><tr><th>name</th><th>n</th></tr><tr><td>a</td><td>1</td></tr><tr><td>b</td><td>2</td></tr></table>";

		XsltFactory factory = new XsltFactory();
		assertTrue(factory.listSupportedMimes().contains("table"));
		assertEquals(expected, render(new XsltMarshaler("table", factory), t));

		Marshaler html = MarshalerFactory.getDefault().getMarshaler("text/html", ArrayTable.class);
		assertTrue(html instanceof HTMLMarshaler);
		assertEquals(expected, render(html, t));
		// The xslt parameter on the MIME string names the stylesheet to apply.
		Marshaler xslt = MarshalerFactory.getDefault().getMarshaler("application/xml; xslt=table", ArrayTable.class);
		assertEquals(expected, render(xslt, t));

		// An unknown stylesheet fails when the marshaler is built, and a String input fails at
		// marshal time, both with MarshalerException.
		try {
			new XsltMarshaler("no-such-sheet", factory);
			fail();
		} catch (MarshalerException expectedError) {
		}
		try {
			xslt.marshal("not xml", new StringWriter());
			fail();
		} catch (MarshalerException expectedError) {
		}
	}
}
