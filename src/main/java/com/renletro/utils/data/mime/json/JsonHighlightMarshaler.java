package com.renletro.utils.data.mime.json;

import com.renletro.utils.css.Highlight;
import com.renletro.utils.css.RowHighlight;
import com.renletro.utils.css.Style;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;

/**
 * <code>JsonHighlightMarshaler</code> provides support for marshaling 
 * highlight fields to the &quot;application/json&quot; mime type.
 * <p>
 * 
 * Supported fields
 * <ol>
 * <li><code>style</code> : String representation of the display <code>Style</code></li>
 * <li><code>when</code> : A Predicate String</li>
 * <li><code>value</code> : A generic value against which the predicate is applied</li>
 * <li><code>to.date</code> : When the predicate is parsed, an optional date parse string</li>
 * <li><code>to.number</code> : When the predicate is parsed, an optional number parse string</li>
 * <li><code>is.index</code> : When the predicate is parsed, an optional boolean</li>
 * <li><code>priority</code> : An optional integer priority</li>
 * <li><code>row</code> : An optional boolean, true for a row highlight</li>
 * </ol>
 */
public class JsonHighlightMarshaler extends DefaultJsonMarshaler{

  /**
   * {@inheritDoc}
   */
	public MIME getOutputMIME() { return MIME.APPLICATION_JSON; }
	
  /**
   * {@inheritDoc}
   */
	public void marshal(Object o,JsonWriter out) throws IOException,MarshalerException {
		if ( o instanceof Highlight)
			marshal((Highlight) o,out);
		else
			super.marshal(o,out);
	}

  /**
   * Marshal the supplied Highlight to the JSON writer
   * 
   * @param highlight <code>Highlight</code> to marshal
   * @param out 
   * 
   * @throws IOException
   */
	void marshal(Highlight highlight, JsonWriter out) throws IOException {
		out.writeStartObject();
		out.writeFieldName("style");
		out.writeString(highlight.style().toInlineString());
		out.writeFieldName("when");
		out.writeString(highlight.when());
		out.writeFieldName("value");
		out.writeString(highlight.value());
		if (null != highlight.toDate()) {
			out.writeFieldName("to.date");
			out.writeString(highlight.toDate());
		} else {
			if (null != highlight.toNumber()) {
				out.writeFieldName("to.number");
				out.writeString(highlight.toNumber());
			}
		}
		if (highlight.isIndex()) {
			out.writeFieldName("is.index");
			out.writeString(true+"");
		}
		if  ( 0 != highlight.priority())  {
			out.writeFieldName("priority");
			out.writeNumber(highlight.priority());
		}
		if ( highlight instanceof RowHighlight) {
			out.writeFieldName("row");
			out.writeString(true+"");
		}

		out.writeEndObject();
	}
	
  /**
   * Read the incoming json object into a Highlight
   * 
   * @param in
   * @throws IOException
   */
	@Override
	public Object unmarshal(final JsonReader in) throws IOException, MarshalerException {
		if (in.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) 
			in.nextToken();
		Style style = null;
		String when = null;
		String value = null;
		String toDate = null;
		String toNumber = null;
		int priority = 0;
		boolean isRowHighlight = false;
		boolean isIndex = false;

		do {
			if (in.getCurrentToken() == JsonReader.JsonToken.FIELD_NAME) {
				if ("style".equals(in.getCurrentName())) {
					if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
						style = new Style(in.getText());
				} else if ("when".equals(in.getCurrentName())) {
					if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
						when = in.getText();
				} else if ("value".equals(in.getCurrentName())) {
					if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
						value = in.getText();
				} else if ("to.date".equals(in.getCurrentName())) {
					if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
						toDate = in.getText();
				} else if ("to.number".equals(in.getCurrentName())) {
					if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
						toNumber = in.getText();
        } else if ("is.index".equals(in.getCurrentName())) {
          if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
            isIndex = Strings.readAsBoolean(in.getText());
        } else if ("priority".equals(in.getCurrentName())) {
				  if (in.nextToken() == JsonReader.JsonToken.VALUE_NUMBER_INT)
				    priority = in.getIntValue();
        } else if ("row".equals(in.getCurrentName())) {
          if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
            isRowHighlight = Strings.readAsBoolean(in.getText());
				}
			}
		} while (in.nextToken() != JsonReader.JsonToken.END_OBJECT);
		if  ( null == style)
			throw new ParsingException("Invalid Highlight definition, expected Style field.");
		if  (isRowHighlight)
			return new RowHighlight(style, when, value, toDate, toNumber, isIndex, priority);
		else
			return new Highlight(style, when, value, toDate, toNumber, isIndex, priority);
	}

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }
}
