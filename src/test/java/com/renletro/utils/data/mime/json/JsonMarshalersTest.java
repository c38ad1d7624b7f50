/*
 * Round-trips tables, lists of tables, responses, properties, configurations, highlights, links
 * and accumulators through their JSON marshalers. Where only writing is tested, it checks the
 * written text instead. The roundTrip helper feeds marshal output straight back into unmarshal on
 * the same marshaler.
 */
package com.renletro.utils.data.mime.json;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.renletro.error.UserReport;
import com.renletro.utils.Property;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.css.Colour;
import com.renletro.utils.css.Highlight;
import com.renletro.utils.css.Style;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.monitor.Accumulator;
import com.renletro.utils.monitor.HasAggregateStats;

public class JsonMarshalersTest {

	private static String write(Marshaler m, Object o) throws Exception {
		StringWriter out = new StringWriter();
		m.marshal(o, out);
		return out.toString();
	}

	private static Object roundTrip(Marshaler m, Object o) throws Exception {
		return m.unmarshal(new StringReader(write(m, o)));
	}

	@Test
	public void jsonMarshalersWriteAndReadBack() throws Exception {
		Table t = new ArrayTable();
		t.newColumn().setName("name");
		t.newColumn().setName("n").setType(Integer.class);
		t.newRow().populate("a", 1);
		t.newRow().populate("b", 2);

		Table chart = (Table) roundTrip(new JsonChartMarshaler(), t);
		assertEquals(Integer.valueOf(2), chart.getIntData(1, 1));
		// The chart marshaler accepts a list of tables as well as a single table, and reads a list
		// back as a list.
		List<?> charts = (List<?>) roundTrip(new JsonChartMarshaler(), Arrays.asList(t, t));
		assertEquals(2, charts.size());
		assertEquals(Integer.valueOf(2), ((Table) charts.get(1)).getIntData(1, 1));
		// The series form writes one array per column, so values are grouped by column rather than
		// by row. A null cell is written as JSON null.
		assertTrue(write(new JsonSeriesMarshaler(), t).replaceAll("\\s", "").contains("\"series\":[[\"a\",\"b\"],[1,2]]"));
		Table gap = new ArrayTable(t);
		gap.setData(1, 1, null);
		assertTrue(write(new JsonSeriesMarshaler(), gap).replaceAll("\\s", "").contains("[1,null]"));

		Response response = (Response) roundTrip(new JsonResponseMarshaler(), new Response(t).source("http://localhost/r"));
		assertEquals("b", response.dataAsTable().getStringData(1, 0));
		assertEquals("http://localhost/r", response.source());

		Property<?> p = (Property<?>) roundTrip(new JsonPropertyMarshaler(), new Property<String>("k", "v"));
		assertEquals("v", p.getValue());
		// The value must come back as a Long, because assertEquals compares the boxed Long with
		// equals.
		assertEquals(1700000000000L, ((Property<?>) roundTrip(new SimpleJsonPropertyMarshaler(), new Property<Long>("t", 1700000000000L))).getValue());

		Configuration c = new Configuration();
		c.setProperty("k", "v");
		assertEquals("v", ((Configuration) roundTrip(new JsonConfigurationMarshaler(), c)).getProperty("k"));

		Highlight h = (Highlight) roundTrip(new JsonHighlightMarshaler(), new Highlight(new Style("color:RED"), "==", "5"));
		assertEquals("5", h.value());
		assertEquals(Colour.RED, h.style().getColor());

		Link link = new Link().href("http://localhost/x").rel("next");
		String links = write(new JsonLinkMarshaler(), new Link[] {link});
		assertTrue(links, links.contains("http://localhost/x"));

		// After adding 2 and 4, the read-back stats give sum 2 + 4 = 6 and count 2.
		Accumulator acc = new Accumulator(0, 10, "acc");
		acc.add(2);
		acc.add(4);
		HasAggregateStats stats = (HasAggregateStats) roundTrip(new JsonAccumulatorMarshaler(), acc);
		assertEquals(6.0, stats.sum(), 1e-9);
		assertEquals(2, stats.count());

		UserReport report = new UserReport("rep", "desc");
		report.warn("title", "msg");
		// The check depends on the exact " : " spacing of the written JSON.
		assertTrue(write(new JsonUserReportMarshaler(), report).contains("\"message\" : \"msg\""));
	}

	/**
	 * The timeout turns a read that never returns into a test failure.
	 */
	@Test(timeout = 10000)
	public void responseLinksStopAtTheirOwnField() throws Exception {
		// A null links field comes before the code field, and the code field must still be read.
		Response response = (Response) new JsonResponseMarshaler().unmarshal(new StringReader("{\"links\":null,\"code\":\"SUCCESS_OK\"}"));
		assertEquals(Code.SUCCESS_OK, response.code());

		// A link's charset must survive a round trip along with its href.
		Link back = (Link) roundTrip(new JsonLinkMarshaler(), new Link().href("http://localhost/x").charset("UTF-8"));
		assertEquals("UTF-8", back.charset());
	}
}
