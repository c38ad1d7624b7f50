/*
 * Writes an object holding strings, numbers, a timestamp, a defaulted null, a map and an array
 * through JsonJacksonWriter, and checks the exact compact text. It then walks that text back token
 * by token with JsonJacksonReader.
 */
package com.renletro.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renletro.utils.json.JsonReader.JsonToken;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Collections;

import org.junit.Test;

public class JsonJacksonTest {

	@Test
	public void writtenJsonReadsBack() throws Exception {
		StringWriter out = new StringWriter();
		JsonJacksonWriter writer = new JsonJacksonWriter(out, false);
		writer.writeStartObject();
		writer.writeField("name", "demo");
		// The expected text has no empty field, so an empty string value is left out of the
		// output.
		writer.writeField("empty", "");
		writer.writeField("count", 3);
		writer.writeField("ratio", 1.5);
		// A Timestamp is written as its epoch milliseconds, here 1000.
		writer.writeField("at", new Timestamp(1000L));
		// The null value is replaced by the given default, none.
		writer.writeField("missing", (String) null, "none");
		writer.writeField("map", Collections.singletonMap("k", "v"));
		writer.writeFieldName("list");
		writer.writeStartArray();
		writer.writeBoolean(true);
		writer.writeNull();
		writer.writeEndArray();
		writer.writeEndObject();
		writer.close();
		assertEquals("{\"name\":\"demo\",\"count\":3,\"ratio\":1.5,\"at\":1000,\"missing\":\"none\","
				+ "\"map\":{\"k\":\"v\"},\"list\":[true,null]}", out.toString());

		JsonJacksonReader reader = new JsonJacksonReader(new StringReader(out.toString()));
		assertEquals(JsonToken.START_OBJECT, reader.nextToken());
		assertEquals(JsonToken.FIELD_NAME, reader.nextToken());
		assertEquals("name", reader.getCurrentName());
		assertEquals(JsonToken.VALUE_STRING, reader.nextToken());
		assertEquals("demo", reader.getText());
		// Steps past the count field name so that its value comes next.
		reader.nextToken();
		assertEquals(JsonToken.VALUE_NUMBER_INT, reader.nextToken());
		assertEquals(3, reader.getIntValue());
		reader.nextToken();
		assertEquals(JsonToken.VALUE_NUMBER_FLOAT, reader.nextToken());
		assertEquals(1.5, reader.getDoubleValue(), 0);
		// Five tokens pass: the at name and value, the missing name and value, and the map name,
		// leaving the map's START_OBJECT next.
		for (int i = 0; i < 5; i++)
			reader.nextToken();
		assertEquals(JsonToken.START_OBJECT, reader.nextToken());
		// From the map's START_OBJECT, skipToken jumps over its contents and returns the matching
		// END_OBJECT.
		assertEquals(JsonToken.END_OBJECT, reader.skipToken());
		reader.nextToken();
		assertEquals(JsonToken.START_ARRAY, reader.nextToken());
		assertEquals(JsonToken.VALUE_TRUE, reader.nextToken());
		assertEquals(JsonToken.VALUE_NULL, reader.nextToken());
		assertEquals(JsonToken.END_ARRAY, reader.nextToken());
		assertEquals(JsonToken.END_OBJECT, reader.nextToken());
		// Past the closing brace the reader returns null rather than throwing.
		assertNull(reader.nextToken());
		reader.close();
	}
}
