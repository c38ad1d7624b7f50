package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.sql.Timestamp;
import java.text.ParseException;

/**
 * Serialises Timestamps to strings and back again from formatted strings. <br/> 
 */
public class TimestampSerialiser extends DateSerialiser {
	/**
	 * Changing this value breaks reading of serialised instances written with the old one.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * This is the default pattern. The static block below replaces it when the configuration gives
	 * a non-empty TIMESTAMP_FORMAT, and the result is shared by every instance.
	 */
	private static String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static DateFormatter DEFAULT_FORMATTER = null;
	
	static {
		Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
		if ( (null != config.getProperty(Serialiser.TIMESTAMP_FORMAT)) && (!config.getProperty(Serialiser.TIMESTAMP_FORMAT).isEmpty()) )
				FORMAT = config.getProperty(Serialiser.TIMESTAMP_FORMAT);
		
		// Built once per class load, so configuration changes after loading have no effect here.
		DEFAULT_FORMATTER = new DateFormatter(FORMAT);
	}
	

	public TimestampSerialiser() {
		super.setFormat(formatter.toPattern());
		// Every instance made through this constructor holds the same static formatter object
		// until a later call changes it.
		formatter = DEFAULT_FORMATTER;
	}

	public TimestampSerialiser(String timestampFormat) {
		this();
		// A null, empty or same-as-default format leaves the shared default formatter in place.
		if (null != timestampFormat && !timestampFormat.isEmpty() && !timestampFormat.equals(FORMAT) )
			setFormat(timestampFormat);
	}

	/**
	 * Create a timestamp serialiser which will produce String's that are escaped in the given escape characters.
	 * 
	 * @param open
	 * @param close
	 */
	public TimestampSerialiser(String open, String close) {
		this();
		setEscape(open, close);
	}
	
	/**
	 * Create a timestamp serialiser which can parse strings of the given timestamp format, and contained in the given escape characters.
	 * 
	 * @param timestampFormat
	 * @param open
	 * @param close
	 */
	public TimestampSerialiser(String timestampFormat, String open, String close ) {
		this( timestampFormat );
		setEscape(open, close);
	}
	
	@Override
	protected Object read( final String serialized ) {
		try {
			// Use this serialiser's formatter only when a fractional seconds part is present
			int index = serialized.lastIndexOf( '.' );
			// Needs a '.' past the first character with at least two characters after it. A value
			// ending ".12" uses this formatter, but one ending ".1" falls back to the default
			// date-time parser.
			if ( 0 < index && index < serialized.length() - 2 ) {
				return new Timestamp( formatter.parse( serialized ).getTime() );
			}
			else {
				return new Timestamp( DateFormatter.DEFAULT_DATETIME.parse( serialized ).getTime() );
			}
		}
		catch( ParseException escalate ) {
			// This is reached only after a parse failure; a string that Strings.isNull accepts
			// then yields null instead of an exception.
			if(Strings.isNull(serialized))
				return null;
			throw new RenletroRuntimeException( "String " + serialized + " is not a valid timestamp of form: " + formatter.toPattern(), escalate );
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy starts from the shared default and then takes this instance's fields, so its
		// formatter is the same object as the original's.
		TimestampSerialiser copy = new TimestampSerialiser();
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.formatter = formatter;
		copy.nullSynonyms = nullSynonyms;
		return copy;
	}
	
}
