package com.renletro.utils.data.mime.properties;

import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.ArrayIterator;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Properties;

/**
 * "Marshaler" for handling {@link com.renletro.utils.data.Table tables} and {@link com.renletro.utils.Property properties}. When given
 * a {@link com.renletro.utils.data.Table} with a single row, each column is written as a name=value line; with any other
 * number of rows, each cell is written as a row.name=value line.
 * 
 * When given either a {@link com.renletro.utils.Property property} or a set of {@link com.renletro.utils.Property properties}
 * each property is written on its own line.
 * 
 * The marshaler does not support any other types.
 * 
 */
public class PropertiesMarshaler implements Marshaler
{
	/**
	 * This marshaler does supports unmarshaling.
	 * 
	 * @return Returns true.
	 */
	public boolean isUnmarshalingSupported()
	{
		return true;
	}
	
	
	public void marshal(Object object, Writer writer) throws IOException, MarshalerException
	{
		if (null == object)
			return;
		
		// Order matters here. An object matching several types takes the first branch, so a Table
		// that is also HasProperties is written as a table. Unmatched types write nothing and
		// flush nothing.
		if (object instanceof Table)
			marshal((Table)object, writer);
		else if (object instanceof Response)
			marshal(((Response)object).data(), writer);
		else if (object instanceof HasProperties)
			marshal(((HasProperties)object).getProperties(), writer);
		else if (object instanceof PropertySet)
			marshal((PropertySet)object, writer);
		else if (object instanceof PropertyBag)
			marshal((PropertyBag)object, writer);
		else if (object instanceof Collection)
		{
			Collection<?> col = (Collection<?>)object;
			
			// Only the first element is checked. An empty collection, or one whose first element
			// is not a Property, writes nothing.
			if (!col.isEmpty() && col.iterator().next() instanceof Property)
				marshal((Collection<Property<?>>)col, writer);
		}
		else if (object instanceof Property[])
			marshal((Property<?>[])object, writer);
		else if (object.getClass().isArray())
		{
			// Checked after Property[], so arrays of other types that hold Property objects are
			// still written. An empty array writes nothing.
			if (0 != Array.getLength(object) && Array.get(object, 0) instanceof Property)
			{
				ArrayIterator<Property<?>> wrapper = new ArrayIterator<Property<?>>(object); 
				marshal(wrapper, writer);
			}
		}
		else if (object instanceof Property)
			marshal(new Property[] { (Property<?>)object }, writer);
	}
	
	
	public void marshal(Table table, Writer writer) throws IOException, MarshalerException
	{
		if (null == table) 
			return;

		// One formatter per column, chosen once from the column type and reused for every row.
		Serialiser[] formatters = new Serialiser[table.getColumnCount()];

		for (int i = 0; i < formatters.length; i++)
			formatters[i] = ToString.getDefaultWriter(table.getColumn(i).getType());

		// A single row omits the row index, as in "host=a". Any other count prefixes the
		// zero-based row: two rows give "0.host=a" and "1.host=b", and zero rows write nothing.
		if (1 == table.getRowCount())
		{
			for (int j = 0; j < formatters.length; j++)
			{
				writer.write(escape(table.getColumn(j).getQName()));
				writer.write("=");
				writer.write(escape(formatters[j].write(table.getData(0, j), new StringBuilder(32))));
				writer.write(Strings.NEW_LINE);
			}
		}
		else
		{
			for (int i = 0; i < table.getRowCount(); i++)
			{
				for (int j = 0; j < formatters.length; j++)
				{
					writer.write(Integer.toString(i));
					writer.write(".");
					writer.write(escape(table.getColumn(j).getQName()));
					writer.write("=");
					writer.write(escape(formatters[j].write(table.getData(i, j), new StringBuilder(32))));
					writer.write(Strings.NEW_LINE);
				}
			}
		}
		
		writer.flush();
	}
	
	
	/**
	 * Escapes text the way Properties.load reads it back: a backslash before each separator,
	 * comment mark, blank and backslash, and line breaks and tabs as \n, \r, \t and \f.
	 */
	private static String escape(CharSequence text)
	{
		return text.toString().replaceAll("([\\\\ =:#!])", "\\\\$1").replace("\n", "\\n")
			.replace("\r", "\\r").replace("\t", "\\t").replace("\f", "\\f");
	}
	
	
	/**
	 * Writes a property as an escaped name=value line; a null value is written as "null".
	 */
	private static String escape(Property<?> property)
	{
		return escape(property.getName()) + "=" + escape(String.valueOf(property.getStringValue()));
	}
	
	
	public void marshal(Iterable<Property<?>> properties, Writer writer) throws IOException, MarshalerException
	{
		for (Property<? > property : properties)
		{
			// Null entries are skipped rather than written out as text.
			if (null == property)
				continue;
			
			writer.write(escape(property));
			writer.write(Strings.NEW_LINE);
		}
		
		writer.flush();
	}
	
	
	public void marshal(Property<?>[] properties, Writer writer) throws IOException, MarshalerException
	{
		for (int i = 0; i < properties.length; i++)
		{
			if (null != properties[i])
			{
				writer.write(escape(properties[i]));
				writer.write(Strings.NEW_LINE);
			}
		}
		
		writer.flush();
	}
	
	
	public void marshal(Object object, OutputStream os) throws IOException, MarshalerException
	{
		// UTF-8 is the default encoding, and unmarshal uses the same default.
		marshal(object, os, "UTF-8");
	}
	
	
	public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException
	{
		// The wrapping writer is never closed, so os stays open. Bytes reach os because the
		// marshal paths that write also flush this writer.
		marshal(object, new OutputStreamWriter(os, characterSet));
	}
	
	
	public Object unmarshal(InputStream is) throws IOException, MarshalerException
	{
		return unmarshal(is, "UTF-8");
	}
	
	
	/**
	 *  Converts given input properties data into command line parameters.  
	 * 
	 *  @param is The stream to read parameters from
	 *  @param characterSet The character encoding of the incoming stream.
	 *  @return Returns the converted object. This should be an instance of {@link com.renletro.utils.commandline.Parameters}
	 */
	public Object unmarshal(InputStream is, String characterSet) throws IOException, MarshalerException
	{
		return unmarshal(new InputStreamReader(is, characterSet));
	}
	

	/**
	 * Converts given input properties data into command line parameters.  
	 * 
	 * @param characterStream The reader to read parameters from
	 * @return Returns the converted object. This should be an instance of {@link com.renletro.utils.commandline.Parameters}
	 */
	public Object unmarshal(Reader characterStream) throws IOException, MarshalerException
	{
		Properties p = new Properties();
		// Uses java.util.Properties syntax: key=value or key:value lines, with # and ! starting
		// comments.
		p.load(characterStream);
		return new Parameters(p);
	}


	public MIME getOutputMIME()
	{
		return MIME.APPLICATION_PROPERTIES;
	}
	
	
	public String getContentType()
	{
		return Headers.createMarshalerContentType(this);
	}

	/**
	 * This method does nothing.
	 */
	public void setMIME(MIME flavour)
	{
	}

	/**
	 * This method does nothing.
	 */
	public void setContentType(String flavour)
	{
	}
}
