/*
 * Reads and writes times of day as java.sql.Time using a DateFormatter pattern. The pattern
 * defaults to HH:mm:ss unless the Serialiser configuration sets TIME_FORMAT, and instances that
 * keep it share one formatter. read() parses the trimmed text with the instance's formatter.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.sql.Time;
import java.text.ParseException;

public class TimeSerialiser
    extends DateSerialiser
{
    private static final long serialVersionUID = 1L;
    
    private static String FORMAT = "HH:mm:ss";
    private static DateFormatter DEFAULT_FORMATTER;
    
    /**
     * Reads the option once at class initialisation from the same Serialiser configuration as the
     * escapes; a missing or empty value keeps HH:mm:ss.
     */
    static
    {
        Configuration config
            = SystemContext.get().getConfiguration(Serialiser.class);
    
        if(null != config.getProperty(TIME_FORMAT)
        && !config.getProperty(TIME_FORMAT).isEmpty())
        {
            FORMAT = config.getProperty(TIME_FORMAT);
        }
        
        DEFAULT_FORMATTER = new DateFormatter(FORMAT);
    }


    public TimeSerialiser()
    {
        super();
        this.formatter = DEFAULT_FORMATTER;
        super.setFormat(this.formatter.toPattern());
    }

    /**
     * A format equal to the default keeps the shared formatter set by this(); only a different
     * non-empty format goes through setFormat.
     */
    public TimeSerialiser(String timeFormat)
    {
        this();

        if(null != timeFormat && !timeFormat.isEmpty()
        && !timeFormat.equals(FORMAT))
        {
            this.setFormat(timeFormat);
        }
    }

    /**
     * Replaces the configured escapes; a null or empty open clears both.
     */
    public TimeSerialiser(String open, String close)
    {
        this();
        this.setEscape(open,close);
    }

    public TimeSerialiser(String timeFormat, String open, String close)
    {
        this(timeFormat);
        this.setEscape(open,close);
    }

    @Override
    protected Object read(String serialized)
    {
        try
        {
            // The parsed Date's milliseconds become a Time; when the call comes through
            // fromString, null input has already returned null.
            return new Time(this.formatter.parse(serialized).getTime());
        }
        catch(ParseException escalate)
        {
            if(Strings.isNull(serialized))
            {
                return null;
            }
            else
            {
                throw new RenletroRuntimeException(
                    "String " + serialized + " is not a valid Time of form: "
                    + this.formatter.toPattern(), escalate);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TimeSerialiser copy = new TimeSerialiser();

        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        // Only the reference is copied, so the clone and this instance share one formatter.
        copy.formatter = this.formatter;
        copy.nullSynonyms = this.nullSynonyms;

        return copy;
    }
}
