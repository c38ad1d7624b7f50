/*
 * Turns aggregate statistics into JSON objects with name, count, sum, mean, max, min, median and
 * 95% fields, and reads one such object back into a private holder. marshal(Object) dispatches
 * single instances, iterables and arrays; collections become a JSON array of per-item objects.
 * Subclasses can append fields through writeExtensions. unmarshal also accepts a "tags" string
 * array, which the marshaling here never writes itself.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.data.IterableArray;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.monitor.HasAggregateStats;
import com.renletro.utils.text.NumberFormatter;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class JsonStatsMarshaler extends DefaultJsonMarshaler {

    private static final String FIELD_95 = "95%";

    private static final String FIELD_MEDIAN = "median";

    private static final String FIELD_MIN = "min";

    private static final String FIELD_MAX = "max";

    private static final String FIELD_MEAN = "mean";

    private static final String FIELD_SUM = "sum";

    private static final String FIELD_COUNT = "count";

    private static final String FIELD_NAME = "name";

    private static final String FIELD_TAGS = "tags";

    @Override
    public void marshal(final Object object, final JsonWriter writer) throws IOException, MarshalerException {
        // A single stats object is checked first; otherwise iterable elements are cast to
        // HasAggregateStats as they are visited.
        if (object instanceof HasAggregateStats) {
            marshal((HasAggregateStats)object, writer);
        }
        else if (object instanceof Iterable) {
            marshal((Iterable<HasAggregateStats>)object, writer);
        }
        else if (object.getClass().isArray()) {
            // Arrays are wrapped so that they share the Iterable path.
            marshal(new IterableArray<HasAggregateStats>(object), writer);
        }
        else {
            // Anything else is rejected; a null argument fails at getClass with a
            // NullPointerException before this point.
            throw new ParsingException(this.getClass() + " does not support marshaling of: " + object.getClass());
        }
    }

    public void marshal(final HasAggregateStats stats, final JsonWriter writer) throws IOException, MarshalerException {

        int count;
        double sum;
        double mean;
        double max;
        double min;
        double median;
        double the95th;

        // Zero defaults mean a stats object with count 0 writes zeros for every figure.
        count = 0;
        sum = 0;
        mean = 0;
        max = 0;
        min = 0;
        median = 0;
        the95th = 0;
        // All values are read while holding the stats object's monitor, so an updater that locks
        // the same object cannot change them between reads.
        synchronized (stats) {
            count = stats.count();
            // When count is 0, no other getter is called.
            if (0 != count) {
                sum = stats.sum();
                mean = stats.mean();
                max = stats.max();
                min = stats.min();
                median = stats.median();
                the95th = stats.the95thPercentile();
            }
        }

        writer.writeStartObject();
        // The name field is left out when the name is null; every numeric field is always written.
        if (null != stats.name()) {
            writer.writeFieldName(FIELD_NAME);
            writer.writeString(stats.name());
        }
        writer.writeFieldName(FIELD_COUNT);
        writer.writeNumber(count);
        writer.writeFieldName(FIELD_SUM);
        writer.writeNumber(sum);
        writer.writeFieldName(FIELD_MEAN);
        writer.writeNumber(mean);
        writer.writeFieldName(FIELD_MAX);
        writer.writeNumber(max);
        writer.writeFieldName(FIELD_MIN);
        writer.writeNumber(min);
        writer.writeFieldName(FIELD_MEDIAN);
        writer.writeNumber(median);
        writer.writeFieldName(FIELD_95);
        writer.writeNumber(the95th);

        // Extension fields come after "95%" and before the closing brace, so they share the same
        // object.
        writeExtensions(stats, writer);

        writer.writeEndObject();
        writer.flush();
    }

    /**
     * Provides for extensions of the JSON representation of a <code>HasAggregateStats</code> instance. This enables sub-classes to provide
     * additional data to what is provided by this class. By default, this method is a no-op.
     *
     * @param stats the statistics object
     * @param writer the writer used to record the object in JSON format.
     * @throws IOException if an IO error occurs
     */
    protected void writeExtensions(final HasAggregateStats stats, final JsonWriter writer) throws IOException {
        // no-op
    }

    /**
     * Each element is written by the single-object marshal, which also flushes the writer after
     * every element.
     */
    public void marshal(final Iterable<HasAggregateStats> stats, final JsonWriter writer) throws IOException, MarshalerException {
        writer.writeStartArray();
        for (HasAggregateStats aggregate: stats) {
            marshal(aggregate, writer);
        }
        writer.writeEndArray();
        writer.flush();
    }

    @Override
    public Object unmarshal(final JsonReader reader) throws IOException, MarshalerException {
        Stats s = new Stats();
        while (reader.getCurrentToken() != JsonReader.JsonToken.START_OBJECT) {
            reader.nextToken();
            if (null == reader.getCurrentToken()) {
                throw new ParsingException("Unexpected end of input while reading statistics");
            }
        }
        reader.nextToken();
        while (reader.getCurrentToken() != JsonReader.JsonToken.END_OBJECT) {
            if (null == reader.getCurrentToken()) {
                throw new ParsingException("Unexpected end of input while reading statistics");
            }
            String name = reader.getCurrentName();
            reader.nextToken();
            if (FIELD_NAME.equals(name)) {
                s.name = reader.getText();
            }
            else if (FIELD_COUNT.equals(name)) {
                s.count = reader.getIntValue();
            }
            else if (FIELD_SUM.equals(name)) {
                s.sum = reader.getDoubleValue();
            }
            else if (FIELD_MEAN.equals(name)) {
                s.mean = reader.getDoubleValue();
            }
            else if (FIELD_MAX.equals(name)) {
                s.max = reader.getDoubleValue();
            }
            else if (FIELD_MIN.equals(name)) {
                s.min = reader.getDoubleValue();
            }
            else if (FIELD_MEDIAN.equals(name)) {
                s.median = reader.getDoubleValue();
            }
            else if (FIELD_95.equals(name)) {
                s.the95th = reader.getDoubleValue();
            }
            else if (FIELD_TAGS.equals(name)) {
                s.tags = readTags(reader);
            }
            // Moves past the value, or past the END_ARRAY left by readTags, to the next field name
            // or the closing brace.
            reader.nextToken();
        }
        return s;
    }

    /**
     * Starts on the array's opening token and stops on END_ARRAY, keeping only string values:
     * ["a",1,"b"] gives {"a","b"}.
     */
    private String[] readTags(final JsonReader reader) throws IOException {
        ArrayList<String> tags = new ArrayList<>();
        while (reader.getCurrentToken() != JsonReader.JsonToken.END_ARRAY) {
            if (null == reader.getCurrentToken()) {
                throw new ParsingException("Unexpected end of input while reading statistics");
            }
            if (reader.getCurrentToken() == JsonReader.JsonToken.VALUE_STRING) {
                tags.add(reader.getText());
            }
            reader.nextToken();
        }
        return  tags.toArray(new String[tags.size()]);
    }

    @Override
    public boolean isUnmarshalingSupported() {
        return true;
    }

    /**
     * Plain value holder filled directly by unmarshal; its fields keep their zero or null defaults
     * for any field missing from the input.
     */
    private class Stats implements HasAggregateStats {
        String name = null;
        int count = 0;
        double sum = 0;
        double mean = 0;
        double max = 0;
        double min = 0;
        double median = 0;
        double the95th = 0;
        String[] tags;

        @Override
        public JsonMarshaler createMarshaller() {
            return new JsonStatsMarshaler();
        }

        @Override
        public String name() {
            return this.name;
        }

        @Override
        public double min() {
            return this.min;
        }

        @Override
        public double max() {
            return this.max;
        }

        @Override
        public double mean() {
            return this.mean;
        }

        @Override
        public double median() {
            return this.median;
        }

        @Override
        public int count() {
            return this.count;
        }

        @Override
        public double sum() {
            return this.sum;
        }

        @Override
        public double the95thPercentile() {
            return this.the95th;
        }

        @Override
        public String toString() {
            int dec = 0;
            // Picks the number of decimals from the size of the mean, clamped to the range of
            // FORMATS. A mean of 0.05 gives ceil(1+1.301)=3, and a mean of 250 gives
            // ceil(1-2.398)=-1, clamped to 0. A mean of 0 gives log10 = -Infinity, so the cast
            // yields Integer.MAX_VALUE, which is clamped to the last format.
            dec = (int)Math.ceil(1 - Math.log10(this.mean));
            if (dec >= FORMATS.length) {
                dec = FORMATS.length-1;
            }
            else if (dec < 0) {
                dec = 0;
            }
            // The same formatter is applied to every figure, so all values show the precision
            // chosen from the mean.
            NumberFormat formatter = NumberFormatter.getInstance(FORMATS[dec]);
            return "[count=" + count + ", sum=" + formatter.format(sum) + ", min=" + formatter.format(min) + ", max=" + formatter.format(max)
                    + ", mean=" + formatter.format(mean) + ", median=" + formatter.format(median()) + ", 95%=" + formatter.format(the95thPercentile())
                    + "]" + (null!= tags ? " tags:" + Arrays.toString(tags) : "");
        }
    }
}
