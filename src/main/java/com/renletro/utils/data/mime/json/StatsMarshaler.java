/*
 * Turns monitoring stats into JSON objects and reads a flat JSON object back into a list of stats.
 * Marshaling places stats inside objects it opens and closes. Unmarshaling picks the stat type
 * from each value's token type.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.data.IterableArray;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.monitor.DoubleStat;
import com.renletro.utils.monitor.LongStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.monitor.StatLabel;

import java.io.IOException;
import java.util.ArrayList;

public class StatsMarshaler extends DefaultJsonMarshaler
{
	public StatsMarshaler()
	{
		
	}
	
	/**
	 * A lone Stat gets its own enclosing object. An Iterable or array puts all its stats into one
	 * shared object. Any other value, null included, writes nothing.
	 */
	public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException
	{
		if (object instanceof Stat)
		{
			writer.writeStartObject();
			marshal((Stat)object, writer);
			writer.writeEndObject();
		}
		else if (object instanceof Iterable)
			marshal((Iterable<Stat>)object, writer);
		else if (null != object && object.getClass().isArray())
			marshal(new IterableArray<Stat>(object), writer);
	}
	
	private void marshal(Iterable<Stat> stats, JsonWriter writer) throws IOException, MarshalerException
	{
		writer.writeStartObject();
		for (Stat s : stats)
			marshal(s, writer);
		writer.writeEndObject();
	}
	
	private void marshal(Stat stat, JsonWriter writer) throws IOException, MarshalerException
	{
		stat.writeTo(writer);
	}

	public Object unmarshal(JsonReader reader) throws IOException, MarshalerException
	{
		ArrayList<Stat> stats = new ArrayList<Stat>();
		String name = null;
		String group = null;
		int dot = 0;
		
		// Reads flat name/value pairs up to the closing brace.
		while (JsonReader.JsonToken.END_OBJECT != reader.nextToken())
		{
			if (JsonReader.JsonToken.FIELD_NAME == reader.getCurrentToken())
			{
				name = reader.getCurrentName();
				
				// Only the first dot splits the name: "cpu.load.avg" gives group "cpu" and name
				// "load.avg". With no dot, or a leading dot (dot is 0), the group is null and the
				// name is kept whole.
				dot = name.indexOf('.');
				
				if (0 < dot)
				{
					group = name.substring(0, dot);
					name = name.substring(dot + 1);
				}
				else
					group = null;
				
				// Moves from the field name to its value token.
				reader.nextToken();
				
				// Float values become DoubleStat, integers become LongStat, strings become
				// StatLabel, and JSON null becomes a DoubleStat with a null value. Other value
				// tokens add nothing.
				if (JsonReader.JsonToken.VALUE_NUMBER_FLOAT == reader.getCurrentToken())
					stats.add(new DoubleStat(group, name, reader.getDoubleValue()));
				else if (JsonReader.JsonToken.VALUE_NUMBER_INT == reader.getCurrentToken())
					stats.add(new LongStat(group, name, reader.getLongValue()));
				else if (JsonReader.JsonToken.VALUE_STRING == reader.getCurrentToken())
					stats.add(new StatLabel(group, name, reader.getText()));
				else if (JsonReader.JsonToken.VALUE_NULL == reader.getCurrentToken())
					stats.add(new DoubleStat(group, name, null));
			}
		}
		
		// The list is empty when the object has no fields.
		return stats;
	}
	
	public boolean isUnmarshalingSupported()
	{
		return true;
	}
}
