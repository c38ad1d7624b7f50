/*
 * Writes each constraint kind to JSON with JsonConstraintMarshaler and reads it back. The copy
 * must have the same class and render the same algebra, and it is then probed with allow. Covered
 * cases are value sets of text and numbers, wildcard and regex patterns, and exclusive, inclusive
 * and one-sided ranges over numbers, text and dates.
 */
package com.renletro.utils.data.mime.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.InRange;
import com.renletro.utils.data.constraints.InRangeInclusive;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.IsNotValue;
import com.renletro.utils.data.constraints.IsValue;
import com.renletro.utils.io.MarshalerException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Test;

public class JsonConstraintMarshalerTest {

	/**
	 * The JSON text is the assertion message, so a failure shows exactly what was written.
	 */
	private static Constraint roundTrip(Constraint c) throws Exception {
		JsonConstraintMarshaler marshaler = new JsonConstraintMarshaler();
		StringWriter json = new StringWriter();
		marshaler.marshal(c, json);
		Constraint back = (Constraint) marshaler.unmarshal(new StringReader(json.toString()));
		assertEquals(json.toString(), c.getClass(), back.getClass());
		assertEquals(json.toString(), c.asAlgebra("x"), back.asAlgebra("x"));
		return back;
	}

	@Test
	public void eachConstraintKindReadsBack() throws Exception {
		Constraint words = roundTrip(new IsValue(Arrays.asList("a", "b")));
		assertTrue(words.allow("b") && !words.allow("c"));
		Constraint numbers = roundTrip(new IsValue(Arrays.asList(1, 2)));
		assertTrue(numbers.allow(2) && !numbers.allow(3));

		Constraint wildcard = roundTrip(new IsLike("*.xls"));
		assertTrue(wildcard.allow("a.xls") && !wildcard.allow("axls"));
		// A dot in the wildcard form is literal. Patterns built from a Pattern must come back
		// equal, including regex syntax such as [ab] and [0-9].
		assertEquals(new IsLike("a.b"), roundTrip(new IsLike("a.b")));
		assertEquals(new IsLike(Pattern.compile("r.*[0-9]")), roundTrip(new IsLike(Pattern.compile("r.*[0-9]"))));
		assertEquals(new IsLike(Pattern.compile("[ab]c")), roundTrip(new IsLike(Pattern.compile("[ab]c"))));

		Constraint range = roundTrip(new InRange(1, 10));
		assertTrue(range.allow(5) && !range.allow(10));
		Constraint inclusive = roundTrip(new InRangeInclusive(1, 10));
		assertTrue(inclusive.allow(10) && !inclusive.allow(11));
		// A null upper bound must survive, leaving an open-ended range that still excludes 2.5.
		Constraint above = roundTrip(new InRange(2.5, null));
		assertTrue(above.allow(3) && !above.allow(2.5));
		Constraint text = roundTrip(new InRangeInclusive("b", "d"));
		assertTrue(text.allow("d"));
		assertFalse(text.allow("e"));

		// The two dates are 60000 ms apart, and one second past the inclusive upper end must be
		// refused.
		Date from = new Date(1000000000000L), to = new Date(1000000060000L);
		Constraint dates = roundTrip(new InRangeInclusive(from, to));
		assertTrue(dates.allow(to) && !dates.allow(new Date(to.getTime() + 1000)));
	}

	@Test(expected = MarshalerException.class)
	public void negatedValuesAreNotWrittenAsPlainValues() throws Exception {
		new JsonConstraintMarshaler().marshal(new IsNotValue(1, 2), new StringWriter());
	}
}
