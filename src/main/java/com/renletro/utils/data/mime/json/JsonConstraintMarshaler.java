/*
 * Converts value-list, pattern and range constraints to and from flat JSON objects. The marshal
 * overloads write the values, pattern or bounds as strings through the default serialiser for the
 * constraint's type, plus a type key. unmarshal gathers whichever keys it finds into local
 * variables, then hands them to constructConstraint. constructConstraint picks the constraint kind
 * from which keys were present and parses the texts back through the same serialiser lookup.
 * Objects that are not one of these constraints go to the parent marshaler.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.InRange;
import com.renletro.utils.data.constraints.InRangeInclusive;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.IsNotValue;
import com.renletro.utils.data.constraints.IsValue;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * JSON Marshaler for Constraint Building Objects
 * Supports marshalling and unmarshalling Value, Like, Range &amp; RangeInclusive
 * 
 * Value Match writes as 
 * <pre>
 * {
 *  "values":[],
 *  "type":"class"
 * }
 * </pre>
 * 
 * LIKE pattern matches write as 
 * <pre>
 * {
 *  "pattern":&lt;pattern&gt;,
 *  "type":"class"
 * }
 * </pre>
 * 
 * Range and RangeInclusive match write
 * <pre>
 * {
 *  "min":"&lt;value&gt;",
 *  "max":"&lt;value&gt;",
 *  "type":"class",
 *  "inclusive":"true"
 * }
 * </pre>
 * where "inclusive" is only written for RangeInclusive.
 */
public class JsonConstraintMarshaler 
extends DefaultJsonMarshaler {

 
	/**
	 * Field names shared by the writers and by unmarshal, which matches them ignoring case;
	 * changing one changes both the written key and the accepted key.
	 */
	public static final String CONSTRAINT_RANGE_INCLUSIVE = "inclusive";
	public static final String CONSTRAINT_PATTERN = "pattern";
	public static final String CONSTRAINT_RANGE_MAX = "max";
	public static final String CONSTRAINT_RANGE_MIN = "min";
	public static final String CONSTRAINT_VALUE_TYPE = "type";
	public static final String CONSTRAINT_VALUES= "values";
	
	@Override
	public MIME getOutputMIME() { return MIME.APPLICATION_JSON; }

	/**
	 * Routes by runtime type, testing IsValue first, then InRange, then IsLike; any other object
	 * is passed to the parent marshaler.
	 */
	public void marshal(Object o, JsonWriter out) throws IOException, MarshalerException {
		if (o instanceof IsValue) {
			marshal((IsValue)o, out);
		} else if (o instanceof InRange) {
			marshal((InRange)o, out);
		} else if (o instanceof IsLike) {
			marshal((IsLike)o, out);
		} else
			super.marshal(o, out);
	}
   

	public void marshal(final IsValue constraint, final JsonWriter out) throws IOException, MarshalerException {
		if (constraint instanceof IsNotValue) // refused: it would read back as the plain IsValue
			super.marshal(constraint, out);
		out.writeStartObject();
		Class< ? > type = constraint.getType();
		// Each value is written as text from the type's default serialiser, and parseValues reads
		// it back through the same lookup, so both directions depend on that serialiser.
		final Serialiser writer = ToString.getDefaultWriter(type);
		
		out.writeFieldName(CONSTRAINT_VALUES);
		Object[] values = constraint.getValues();
		out.writeStartArray();
		for (int i=0; i< values.length; ++i) {
			out.writeString(writer.toString(values[i]));
		}
		out.writeEndArray();
		
		out.writeFieldName(CONSTRAINT_VALUE_TYPE);
		// The class is written with ClassSerialiser, the same serialiser unmarshal uses to turn
		// the type key back into a Class.
		out.writeString((new ClassSerialiser()).toString(type));
		out.writeEndObject();
		out.flush();
	}

		
	public void marshal(InRange constraint, JsonWriter out) throws IOException, MarshalerException {
		out.writeStartObject();
		Class< ? > type = constraint.getType();
		Serialiser writer = null;
		writer = ToString.getDefaultWriter(type);

		// Accessors are chosen by the declared type: Number types use the bounds, Date types
		// convert earliest and latest with toDate, and all other types use upper and lower,
		// writing max ahead of min. A null bound is left out, so on reading that side stays null.
		if (Number.class.isAssignableFrom(type)) {
			if  ( null != constraint.getLowerBound( ) ) {
				out.writeFieldName(CONSTRAINT_RANGE_MIN);
				out.writeString(writer.toString(constraint.getLowerBound()));
			}
			if  ( null != constraint.getUpperBound( ) ) {
				out.writeFieldName(CONSTRAINT_RANGE_MAX);
				out.writeString(writer.toString(constraint.getUpperBound()));
			}
		} else if (Date.class.isAssignableFrom(type)) {
			if  ( null != constraint.getEarliest( ) ) {
				out.writeFieldName(CONSTRAINT_RANGE_MIN);
				out.writeString(writer.toString(constraint.getEarliest().toDate()));
			}
			if  ( null != constraint.getLatest( ) ) {
				out.writeFieldName(CONSTRAINT_RANGE_MAX);
				out.writeString(writer.toString(constraint.getLatest().toDate()));
			}
		} else {
			if  ( null != constraint.getUpper( ) ) {
				out.writeFieldName(CONSTRAINT_RANGE_MAX);
				out.writeString(writer.toString(constraint.getUpper()));
			}
			if  ( null != constraint.getLower( ) ) {
				out.writeFieldName(CONSTRAINT_RANGE_MIN);
				out.writeString(writer.toString(constraint.getLower()));
			}
		}
		out.writeFieldName(CONSTRAINT_VALUE_TYPE);
		out.writeString((new ClassSerialiser()).toString(type));
		// Only an InRangeInclusive gets the inclusive key, written as the text "true"; without it
		// unmarshal builds a plain InRange.
		if (constraint instanceof InRangeInclusive) {
			out.writeFieldName(CONSTRAINT_RANGE_INCLUSIVE);
			out.writeString(true+"");
		}
		out.writeEndObject();
		out.flush();
	}

	


	public void marshal(IsLike constraint, JsonWriter out) throws IOException, MarshalerException {
		out.writeStartObject();

		out.writeFieldName(CONSTRAINT_PATTERN);
		out.writeString(constraint.getPattern());

		out.writeFieldName(CONSTRAINT_VALUE_TYPE);
		// The type is always written as String, but on reading a non-null pattern alone decides
		// the result, so this key does not affect it.
		out.writeString((new ClassSerialiser()).toString(String.class));
		out.writeEndObject();
		out.flush();
	}

	
	/**
	 * Reads one flat object: each pass takes a field name, then advances to its value, so the
	 * reader should be on the opening START_OBJECT and each value should be a scalar or a flat
	 * array. A missing type defaults to String, and a JSON null for pattern, max, min or inclusive
	 * keeps the default.
	 */
	@SuppressWarnings("unchecked")
	public Object unmarshal(JsonReader in) throws IOException, MarshalerException {
		Class type = String.class;
		String pattern = null;
		String max = null;
		String min = null;
		String[] values = null;
		boolean inclusive = false;
		while (in.nextToken() != JsonReader.JsonToken.END_OBJECT) {
			final String field = in.getCurrentName();
			in.nextToken();
			if (CONSTRAINT_VALUE_TYPE.equalsIgnoreCase(field)) {
				type = (Class)(new ClassSerialiser()).fromString(in.getText());
			} else if (CONSTRAINT_PATTERN.equalsIgnoreCase(field)) {
				if (in.getCurrentToken() != JsonReader.JsonToken.VALUE_NULL)
					pattern = in.getText();
			} else if (CONSTRAINT_RANGE_MAX.equalsIgnoreCase(field)) {
				if (in.getCurrentToken() != JsonReader.JsonToken.VALUE_NULL)
					max = in.getText();
			} else if (CONSTRAINT_RANGE_MIN.equalsIgnoreCase(field)) {
				if (in.getCurrentToken() != JsonReader.JsonToken.VALUE_NULL)
					min = in.getText();
			} else if (CONSTRAINT_RANGE_INCLUSIVE.equalsIgnoreCase(field)) {
				if (in.getCurrentToken() != JsonReader.JsonToken.VALUE_NULL)
					inclusive = Strings.readAsBoolean(in.getText());
			} else if (CONSTRAINT_VALUES.equalsIgnoreCase(field)) {
				// A single scalar is also accepted and wrapped, so "values":"a" reads the same as
				// "values":["a"].
				if (in.getCurrentToken() == JsonReader.JsonToken.START_ARRAY)
					values = readerArray(in);
				else
					values = new String[]{ in.getText()};
			}
		}
		try {
			return constructConstraint(type, pattern, values, max, min, inclusive);
		} catch (ParseException e) {
			// A ParseException from building the constraint becomes a MarshalerException that
			// names the expected type.
			throw new MarshalerException("Failed to parse Constraint values, expected type: "+(new ClassSerialiser()).toString(type) + ". Error: "+e, e);
		}
		
	}

	/**
	 * Precedence is pattern, then values, then range, so an object carrying both pattern and
	 * values yields an IsLike. For a String type the raw texts are kept as a list; other types are
	 * parsed one by one. Either way the list goes into the IsValue as the single element of its
	 * array.
	 */
	private Constraint constructConstraint(final Class<?> type, final String pattern, final String[] values, String max, String min, boolean inclusive) throws ParseException {
		if ( null != pattern) {
			return new IsLike(Pattern.compile( pattern));
		} else {
			if ( values != null) {
				if (String.class.isAssignableFrom(type)) {
					return new IsValue(new Object[]{Arrays.asList(values)});
				} else {
					return new IsValue(new Object[]{parseValues(type,values)});
				}
			} else
				return parseRangeConstraint( type, max, min, inclusive);
		}
	}

	/**
	 * min and max are parsed by the type's default serialiser and passed in min, max order. For
	 * example, min "1", max "5", inclusive "true" and type Integer give an InRangeInclusive built
	 * from the two parsed values.
	 */
	private Constraint parseRangeConstraint(final Class<?> type, final String max, final String min, boolean inclusive) throws ParseException {
		final Serialiser serialiser = ToString.getDefaultWriter(type); 
		if (inclusive) {
			return new InRangeInclusive(serialiser.fromString(min),serialiser.fromString(max));
		} else {
			return new InRange(serialiser.fromString(min),serialiser.fromString(max));
		}
	}
	/**
	 * Parses each text in order into a new list, so the output has one entry per input string.
	 */
	private Collection< ? > parseValues(Class<?> type, String[] values) {
		Serialiser serialiser = ToString.getDefaultWriter(type); 
		ArrayList< Object > output = new ArrayList< Object >( );
		for (int i=0; i< values.length; ++i) {
		  output.add( serialiser.fromString(values[i]));
		}
		return output;
	}

	/**
	 * Collects the text of each token up to END_ARRAY and leaves the reader there, so unmarshal's
	 * next nextToken lands on the following field name. An empty array gives a zero-length result.
	 */
	private String[] readerArray(JsonReader in) throws IOException {
		ArrayList < String > rows = new ArrayList < String >( );
		
		while ( in.nextToken( ) != JsonReader.JsonToken.END_ARRAY ) {
		  rows.add( in.getText( ) );
		}
		return  rows.toArray( new String[ rows.size( )]);
	}
}
