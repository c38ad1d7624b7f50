/*
 * Reads and writes Short values through the number formatter inherited from IntegerSerialiser. Any
 * Number is narrowed to short on the way out, and any parsed Number on the way in; fromString
 * trims escapes before read() sees the text.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.text.ParseException;

public class ShortSerialiser
    extends IntegerSerialiser
{
    private static final long serialVersionUID = 1L;

    public ShortSerialiser(String format)
    {
        super(format);
    }

    public ShortSerialiser()
    {
        super();
    }
    
    public ShortSerialiser(String open, String close)
    {
        super(open,close);
    }
        
    /**
     * shortValue() keeps the low 16 bits, so 70000 is written as 4464.
     */
    @Override
    protected String format(Object value)
    {
        if(value instanceof Number)
        {
            short val = ((Number)value).shortValue();                
            return this.getFormatter().format(val);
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
            Number n = this.getFormatter().parse(serialized);
            // The formatter may return another Number type, such as a Long, which is narrowed in
            // the same way.
            return (n instanceof Short) ? n : Short.valueOf(n.shortValue());
        }
        catch(ParseException escalate)
        {
            // Text that Strings.isNull accepts reads as null instead of failing.
            if(Strings.isNull(serialized))
            {
                return null;
            }
            else
            {
                throw new RenletroRuntimeException(
                    "String " + serialized + " is not a valid Short value of format: "
                    + this.format, escalate);
            }
        }
        catch(NumberFormatException escalate)
        {
            throw new RenletroRuntimeException(
                "String " + serialized + " is not a valid Short value of format: "
                + this.format, escalate);
        }
    }

    /**
     * Built with the no-argument constructor; escapes, format and nullSynonyms are then assigned
     * directly, so no setFormat logic is rerun.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        ShortSerialiser copy = new ShortSerialiser();

        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        copy.nullSynonyms = this.nullSynonyms;

        return copy;
    }

}
