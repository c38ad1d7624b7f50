/*
 * Turns `LocalTime`, `DateTime` and `Date` values into time-of-day text, and reads text back into
 * a `LocalTime`. `format(Object)` dispatches on the runtime type to one of three overloads. Two of
 * them use the fixed pattern `HH:mm:ss`; the `Date` overload uses `DateFormatter.DEFAULT_TIME`,
 * which `read` also uses to parse. The date part is never written.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.DateFormatter;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * Serialise values as {@link LocalTime} instances, does not read timezone
 * information. Reads strings as times in <code>hh:mm[:ss]</code> format
 *
 * @see DateFormatter#DEFAULT_TIME
 */
public class LocalTimeSerialiser extends Serialiser
{
	private static final long serialVersionUID = 1L;

	public LocalTimeSerialiser()
	{
		super();
	}

	public LocalTimeSerialiser(final String open, final String close)
	{
		super(open, close);
	}

	@Override
	protected String format(final Object value)
	{
		// These three types are unrelated, so the order of the tests does not change the result.
		// Null gives the literal text "null", and any other value gives its own `toString`.
		if (value instanceof LocalTime)
		{
			return format((LocalTime) value);
		}
		else if (value instanceof DateTime)
		{
			return format((DateTime) value);
		}
		else if (value instanceof Date)
		{
			return format((Date) value);
		}
		else if (null == value)
		{
			return "null";
		}
		return value.toString();
	}

	protected String format(final LocalTime value)
	{
		// The pattern is 24-hour: half past three in the afternoon is written as 15:30:00.
		return value.toString("HH:mm:ss");
	}

	protected String format(final DateTime value)
	{
		// The hour comes from the `DateTime`'s own zone, and its date and zone are dropped from
		// the text.
		return value.toString("HH:mm:ss");
	}

	protected String format(final Date value)
	{
		return DateFormatter.DEFAULT_TIME.format(value);
	}

	@Override
	protected Object read(final String string)
	{
		try
		{
			return DateFormatter.DEFAULT_TIME.parseAsLocalTime(string);
		}
		catch (final ParseException e)
		{
			// Any parse failure becomes an unchecked exception whose message quotes the input.
			throw new RenletroRuntimeException("'" + string + "' is not a valid time string, expecting format hh:mm[:ss]");
		}
	}

	@Override
	protected boolean isSerializable(final Object data)
	{
		// Null matches none of the `instanceof` tests, so it is reported as not serialisable.
		if (data instanceof LocalTime)
		{
			return true;
		}
		if (data instanceof DateTime)
		{
			return true;
		}
		if (data instanceof Date)
		{
			return true;
		}
		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The no-argument constructor builds the copy, then the delimiters, format and null
		// synonyms are copied over. That way a copy of a serialiser made with custom delimiters
		// keeps them.
		final LocalTimeSerialiser copy = new LocalTimeSerialiser();

		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;

		return copy;
	}
}
