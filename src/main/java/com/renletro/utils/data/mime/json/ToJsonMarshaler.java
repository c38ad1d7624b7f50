package com.renletro.utils.data.mime.json;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Implementation of a {@link com.renletro.utils.json.JsonMarshaler} that works with objects that implemented 
 * the {@link com.renletro.utils.json.ToJSON} interface. The marshaler uses the marshaler returned by
 * {@link com.renletro.utils.json.ToJSON#createMarshaller()} for outputing objects and delegates
 * unmarshaling to the marshaler given on construction.
 * 
 *
 */
public class ToJsonMarshaler implements JsonMarshaler
{
	/**
	 * Default error message returned when the Marshaler is given an object to seralise that does not
	 * implement the {@link com.renletro.utils.json.ToJSON} interface.
	 */
	private static final String MARSHAL_ERROR = "Cannot marshal objects that do not support the ToJSON interface: ";
	
	private static final String UNMARSHAL_ERROR = "Operation Not supported. Type of JSON is unknown.";
	
	/**
	 * Flag used to determine if seralised JSON is to be pretty printed or output in one continuous stream.
	 */
	private static boolean DEFAULT_PRETTY_PRINT = true;
	
	/**
	 * Runs once at class load, so later changes to json.pretty.print affect no marshaler. The
	 * initial true is the fallback when the property is unset.
	 */
	static
	{
		DEFAULT_PRETTY_PRINT = SystemContext.get().getConfiguration().getBooleanProperty("json.pretty.print", DEFAULT_PRETTY_PRINT);
	}
	
	/**
	 * Current pretty print state of this marshaler. This value is loaded from 
	 * the {@link #DEFAULT_PRETTY_PRINT} value on construction and can be altered by calling the {@link #prettyPrint}
	 * or {@link #flatPrint} methods. If a value of true, indicates that the output will be formatted to
	 * be easier to read by a human.
	 */
	protected boolean isPretty = DEFAULT_PRETTY_PRINT;
	
	/**
	 * The type of mime type or content type to output. 
	 */
	protected MIME flavour;
	
	/**
	 * A marshaler that will handle any reading or unmarshalling of incoming {@link com.renletro.utils.json.JsonReader}s.
	 * If no such marshaler has been supplied then unmarshaling is not supported.
	 */
	private JsonMarshaler reader;
	
	
	public ToJsonMarshaler()
	{}
	
	
	/**
	 * Without a delegate, every unmarshal call throws MarshalerException.
	 */
	public ToJsonMarshaler(JsonMarshaler delegateMarshaler)
	{
		reader = delegateMarshaler;
	}
	
	
	/**
	 * Changes only this instance's mode. It returns this so calls can be chained.
	 */
	public JsonMarshaler prettyPrint()
	{
		isPretty = true;
		return this;
	}
	
	
	public JsonMarshaler flatPrint()
	{
		isPretty = false;
		return this;
	}
	
	
	public void marshal(Object object, Writer writer) throws IOException, MarshalerException
	{
		if (object instanceof ToJSON)
		{
			// The object supplies a fresh marshaler on each call, so this instance's print mode
			// and MIME must be pushed onto it before writing. flavour may still be null when it is
			// passed on.
			JsonMarshaler jsonMarshaler = ((ToJSON)object).createMarshaller();
			
			if (isPretty)
				jsonMarshaler.prettyPrint();
			else
				jsonMarshaler.flatPrint();
			
			jsonMarshaler.setMIME(flavour);
			jsonMarshaler.marshal(object, writer);
		}
		else
			throw new MarshalerException(MARSHAL_ERROR + object);
	}
	
	
	/**
	 * The same steps as the Writer variant. The marshal methods differ only in the target they
	 * pass on.
	 */
	public void marshal(Object object, OutputStream os) throws IOException, MarshalerException
	{
		if (object instanceof ToJSON)
		{
			JsonMarshaler jsonMarshaler = ((ToJSON)object).createMarshaller();
			
			if (isPretty)
				jsonMarshaler.prettyPrint();
			else
				jsonMarshaler.flatPrint();
			
			jsonMarshaler.setMIME(flavour);
			jsonMarshaler.marshal(object, os);
		}
		else
			throw new MarshalerException(MARSHAL_ERROR + object);
	}
	
	
	public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException
	{
		if (object instanceof ToJSON)
		{
			JsonMarshaler jsonMarshaler = ((ToJSON)object).createMarshaller();
			
			if (isPretty)
				jsonMarshaler.prettyPrint();
			else
				jsonMarshaler.flatPrint();
			
			jsonMarshaler.setMIME(flavour);
			jsonMarshaler.marshal(object, os, characterSet);
		}
		else
			throw new MarshalerException(MARSHAL_ERROR + object);
	}
	
	
	public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException
	{
		if (object instanceof ToJSON)
		{
			JsonMarshaler jsonMarshaler = ((ToJSON)object).createMarshaller();
			
			if (isPretty)
				jsonMarshaler.prettyPrint();
			else
				jsonMarshaler.flatPrint();
			
			jsonMarshaler.setMIME(flavour);
			jsonMarshaler.marshal(object, writer);
		}
		else
			throw new MarshalerException(MARSHAL_ERROR + object);
	}
	
	
	public Object unmarshal(InputStream is) throws IOException, MarshalerException
	{
		if (null != reader)
			return reader.unmarshal(is);
		else
			throw new MarshalerException(UNMARSHAL_ERROR);
	}
	
	
	public Object unmarshal(InputStream is, String characterSet) throws IOException, MarshalerException
	{
		if (null != reader)
			return reader.unmarshal(is, characterSet);
		else
			throw new MarshalerException(UNMARSHAL_ERROR);
	}
	
	
	public Object unmarshal(Reader characterStream) throws IOException, MarshalerException
	{
		if (null != reader)
			return reader.unmarshal(characterStream);
		else
			throw new MarshalerException(UNMARSHAL_ERROR);
	}
	
	
	public Object unmarshal(JsonReader reader) throws IOException, MarshalerException
	{
		// The parameter shadows the delegate field, hence this.reader.
		if (null != this.reader)
			return this.reader.unmarshal(reader);
		else
			throw new MarshalerException(UNMARSHAL_ERROR);
	}
	
	
	public boolean isUnmarshalingSupported()
	{
		return null != reader;
	}
	
	
	public MIME getOutputMIME()
	{
		// An unset flavour reports as application/json.
		return null == flavour ? MIME.APPLICATION_JSON : flavour;
	}
	
	
	public void setMIME(MIME flavour)
	{
		this.flavour = flavour;
		
		// Keeps the delegate in step with this marshaler, because getContentType reports the
		// delegate's content type when one is set.
		if (null != reader)
			reader.setMIME(flavour);
	}
	
	
	public void setContentType(String flavour)
	{
		setMIME(MIME.fromString(flavour));
	}
	
	
	public String getContentType()
	{
		// With a delegate, the content type comes from it rather than from this marshaler's
		// flavour.
		if (null != reader)
			return Headers.createMarshalerContentType(reader);
		else
			return getOutputMIME().toUTF8ContentType();
	}
	
	
}
