/*
 * Hooks into the inherited stats marshaling; a source that is not an Accumulator, or that has no
 * tags, adds no fields.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.monitor.Accumulator;
import com.renletro.utils.monitor.HasAggregateStats;

import java.io.IOException;
import java.util.Set;

/**
 * Writes stats in JSON format, adding the tags of an accumulator as a "tags" array.
 */
public class JsonAccumulatorMarshaler extends JsonStatsMarshaler {

  @Override  
  protected void writeExtensions(HasAggregateStats source, JsonWriter w) throws IOException {
    if (source instanceof Accumulator) {
      Accumulator acc = (Accumulator)source;

      if (acc.hasTags()) {
        // The field is written only when tags exist, so an untagged accumulator has no tags field
        // at all rather than an empty array.
        w.writeFieldName("tags");
        w.writeStartArray();

        Set<String> tags = acc.tags();
          
        for (String tag : tags) {
          w.writeString(tag);
        }

        w.writeEndArray();
      }

    }
  }
}
