/*
 * Converts Subnet values to and from text. format() writes a Subnet through its toString and
 * normalises strings that Subnet.isSubnet accepts, while read() builds a Subnet from the trimmed
 * text.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.net.Subnet;

public class SubnetSerialiser
    extends Serialiser
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Every constructor sets this as the format; it appears in read() errors and is the pattern
     * the inherited format() applies to values that are neither Subnets nor subnet strings.
     */
    private static final String DEFAULT_FORMAT = "xxx.xxx.xxx.xxx/xx";

    public SubnetSerialiser()
    {
        this.setFormat(DEFAULT_FORMAT);
    }

    public SubnetSerialiser(String escape)
    {
        super(escape);
        this.setFormat(DEFAULT_FORMAT);
    }

    public SubnetSerialiser(String open, String close)
    {
        super(open,close);
        this.setFormat(DEFAULT_FORMAT);
    }

    /**
     * Only Subnet instances pass, so toString(Object) returns null and the stream writes emit
     * nothing for a subnet given as a String, even though format() handles one.
     */
    @Override
    protected boolean isSerializable(Object data)
    {
        return (data instanceof Subnet);
    }

    @Override
    protected String format(Object value)
    {
        if(value instanceof Subnet)
        {
            return ((Subnet)value).toString();
        }

        if(value instanceof String && Subnet.isSubnet(value.toString()))
        {
            return (new Subnet(value.toString())).toString();
        }

        return super.format(value);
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
            return new Subnet(serialized);
        }
        catch(Exception escalate)
        {
            throw new RenletroRuntimeException(
                    "String " + serialized + " is not a valid subnet definition of form: "
                    + this.format, escalate);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        SubnetSerialiser copy = new SubnetSerialiser();

        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        copy.nullSynonyms = this.nullSynonyms;

        return copy;
    }
}
