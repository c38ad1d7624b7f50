/*
 * Checks value transformers on sample inputs, a JavaScript transformer, transforms applied to a
 * whole table, and XPath selection from an XML block. Given a list, several transformers work
 * element by element and return a list.
 */
package com.renletro.utils.data.transform;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.DatePart;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.XMLBlock;
import com.renletro.utils.net.Subnet;

public class TransformersTest {

	@Test
	public void valueTransformersConvertTheirInput() {
		// Months count from zero, so index 1 is the second month. The 'D' part is the day of the
		// year: 31 + 3 = 34.
		Date feb3 = new GregorianCalendar(2024, 1, 3, 10, 20, 30).getTime();
		assertEquals(2, new DatePartTransformer().setDatePart('M').transform(feb3));
		assertEquals(34, new DatePartTransformer().setDatePart('D').transform(feb3));
		assertEquals(Arrays.asList(2024, 2024), new DatePartTransformer().setDatePart(DatePart.YEAR)
				.transform(Arrays.asList(feb3, feb3)));
		assertEquals(new GregorianCalendar(2024, 1, 3).getTime(), new DateTransform().setDateFormat("dd/MM/yyyy").transform("03/02/2024"));
		assertEquals(new DateTime(2024, 2, 3, 10, 20, 30, DateTimeZone.UTC).getMillis(),
				((DateTime) new DateTimeTransform(DateTimeZone.UTC).transform("2024-02-03 10:20:30")).getMillis());
		// The text is read as local time in the given zone, so the expected UTC instant is five
		// hours later.
		assertEquals(new DateTime(2024, 3, 1, 15, 20, 30, DateTimeZone.UTC).getMillis(), ((DateTime) new DateTimeTransform(
				DateTimeZone.forID("America/New_York")).transform("2024-03-01 10:20:30")).getMillis());
		assertEquals(1234.5, ((Number) new NumberTransformer().setNumberFormat("#,##0.0").transform("1,234.5")).doubleValue(), 1e-9);
		assertEquals("03/02/2024", new ToStringTransformer().setStringFormat("dd/MM/yyyy").transform(feb3));
		assertEquals("25%", new ToPercentageTransformer().transform(0.25));
		// The default percentage has no decimals. The fromString form used here gives two, so
		// 0.125 becomes 12.50%.
		assertEquals("12.50%", ToPercentageTransformer.fromString("2", "2").transform(0.125));
		assertEquals(new Subnet("10.1.0.0/16"), new ToSubnetTransformer().transform("10.1.0.0/16"));
		// Text that is not a subnet yields null, while a disabled transformer returns its input
		// unchanged.
		assertNull(new ToSubnetTransformer().transform("not a subnet"));
		ToSubnetTransformer off = new ToSubnetTransformer();
		off.setEnabled(false);
		assertEquals("10.1.0.0/16", off.transform("10.1.0.0/16"));
		// Lookup matches the text form, so the Integer 5 finds the key "5". The value 6 has no
		// entry and passes through unchanged.
		MapTransformer map = new MapTransformer().setLookupMap(Collections.singletonMap("5", "five"));
		assertEquals(Arrays.asList("five", 6), map.transform(Arrays.asList(5, 6)));
		assertEquals("x", PassThroughTransformer.PASS_THROUGH.transform("x"));
	}

	@Test
	public void javascriptRunsThroughTheServedEngine() {
		JavascriptTransformer js = new JavascriptTransformer().setScript("return input * 2;");
		// The script reads its value as input. A list input gives a list of the same size back. A
		// syntax error throws ScriptingException from setScript itself.
		assertEquals(42, ((Number) js.transform(21)).intValue());
		assertEquals(2, js.transform(Arrays.asList(1, 2)).size());
		try {
			new JavascriptTransformer().setScript("return (;");
			fail();
		} catch (ScriptingException expected) {
		}
	}

	@Test
	public void tableTransformsAndXpathSelectCells() {
		Table t = new ArrayTable();
		t.newColumn().setName("name");
		t.newColumn().setName("n").setType(String.class);
		t.newRow().populate("a", "1");
		t.newRow().populate("b", "2");
		// The column of numeric text becomes Integer values in place. The algebra names the
		// function whether or not a column is given.
		new ColumnTransform(new NumberTransformer(), "n").transform(t);
		assertEquals(Integer.valueOf(2), t.getIntData(1, 1));
		assertEquals("toNumber(x)", new ColumnTransform(new NumberTransformer(), "n").asAlgebra("x"));
		assertEquals("toNumber(x)", new ColumnTransform(new NumberTransformer()).asAlgebra("x"));
		assertEquals("a", t.getData(0, 0));
		new Rename(t.getColumn("name"), "label").transform(t);
		assertEquals("label", t.getColumn(0).getName());

		XpathTransformer xpath = new XpathTransformer("//b/text()");
		assertEquals(Arrays.asList("1", "2"), xpath.transform(new XMLBlock("<a><b>1</b><b>2</b></a>")));
		// Applied to a Table rather than an XML block, the XPath yields an empty string.
		assertEquals("", xpath.transform(t));
	}
}
