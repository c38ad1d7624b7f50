/*
 * Converts between Long values and text using the formatter from getFormatter. Writing widens any
 * Number to long before formatting, and reading always returns a Long. Unparseable text raises
 * RenletroRuntimeException, unless Strings.isNull treats it as null.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.text.ParseException;

public class LongSerialiser extends IntegerSerialiser {

	private static final long serialVersionUID = 1L;

	public LongSerialiser(String format) { super(format); }
	public LongSerialiser() { }
	public LongSerialiser(String open, String close) { super(open, close); }

	@Override
	protected String format(Object value) {

		if (value instanceof Number) {
			// longValue drops any fraction, so a Double 2.9 is written as 2.
			long val = ((Number) value).longValue();
			return getFormatter().format(val);
		}
		else {
			return super.format(value);
		}
	}

	@Override
	protected Object read(String serialized) {

		if (null == serialized) {
			return null;
		}

		try {
			Number n = getFormatter().parse(serialized);
			// The parser may return another Number subtype, and longValue narrows it, so text
			// parsed as 3.7 comes back as Long 3.
			return ((n instanceof Long) ? n : Long.valueOf(n.longValue()));
		}
		catch (ParseException escalate) {

			// Only text that Strings.isNull accepts as null is forgiven here; any other
			// unparseable text raises.
			if (Strings.isNull(serialized)) {
				return null;
			}
			else {
				throw new RenletroRuntimeException("String " + serialized + " is not a valid Long integer value of format: " + format, escalate);
			}
		}
		catch (NumberFormatException escalate) {

			throw new RenletroRuntimeException("String " + serialized + " is not a valid Long integer value of format: " + format, escalate);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// A fresh instance is built rather than calling super.clone, so only the five fields
		// copied below reach the copy.
		LongSerialiser copy = new LongSerialiser();
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		copy.locale = locale;

		return copy;
	}
}
