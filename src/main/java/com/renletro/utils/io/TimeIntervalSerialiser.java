/*
 * Converts TimeInterval values to and from text. Writing always uses the interval's own toString,
 * whatever the format. Reading calls TimeInterval.parse only while the format is null, HH:mm:ss or
 * HH:mm:ss.SSS. Any other format makes each read fail unless Strings.isNull accepts the text.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.data.TimeInterval;
import com.renletro.utils.text.Strings;

import java.text.ParseException;

public class TimeIntervalSerialiser
    extends Serialiser
{
    private static final long serialVersionUID = 1L;

    private static final String FORMAT_HH_MM_SS      = "HH:mm:ss";
    private static final String FORMAT_HH_MM_SS_SSS  = "HH:mm:ss.SSS";

    public TimeIntervalSerialiser()
    {
        super();
    }

    public TimeIntervalSerialiser(String escape)
    {
        super(escape);
    }

    public TimeIntervalSerialiser(String open, String close)
    {
        super(open,close);
    }

    @Override
    protected String format(Object value)
    {
        // The format is ignored for intervals.
        if(value instanceof TimeInterval)
        {
            return value.toString();
        }
        else
        {
            return super.format(value);
        }
    }

    @Override
    protected Object read(String serialized)
    {
        if(null == serialized)
        {
            return null;
        }

        try
        {
            // The base constructors leave format null, so by default this branch is taken.
            if((null == format)
            || FORMAT_HH_MM_SS.equals(format)
            || FORMAT_HH_MM_SS_SSS.equals(format))
            {
                return TimeInterval.parse(serialized);
            }
            else
            {
                return parseCustom(serialized);
            }
        }
        catch(ParseException escalate)
        {
            // Text that Strings.isNull accepts reads as null; any other failure, including each
            // read under a custom format, is rethrown with the parser's message placed first.
            if(Strings.isNull(serialized))
            {
                return null;
            }
            else
            {
                throw new RenletroRuntimeException(
                    escalate
                    +  ": String " + serialized + " is not a valid TimeInterval value in format: "
                    + this.format, escalate);
            }
        }
    }

    /**
     * Always throws, so under a custom format parsing never succeeds.
     */
    private TimeInterval parseCustom(String serialized)
        throws ParseException
    {
        // custom time formats are not supported, the standard format HH:mm:ss[.SSS] must be used
        throw new ParseException(
                "Custom formats are not supported for TimeIntervals, must follow standard convention: HH:mm:ss[.SSS]", 0);
    }

    /**
     * Only TimeInterval values get through the stream writes and toString(Object).
     */
    @Override
    protected boolean isSerializable(Object data)
    {
        return (data instanceof TimeInterval);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TimeIntervalSerialiser copy = new TimeIntervalSerialiser();

        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        copy.nullSynonyms = this.nullSynonyms;

        return copy;
    }
}
