/*
 * Turns columns of a JDBC result set into values, and supplies a helper that reads an options
 * column as a Configuration. Text is parsed as JSON, a Map is loaded directly, and anything else
 * gives null.
 */
package com.renletro.utils.jdbc;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.data.mime.json.JsonConfigurationMarshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public interface ResultExtractor<T> {
    T extract(ResultSet data, int col) throws SQLException;

    class Fnc {
        public static Configuration readOptions(ResultSet data, int col) throws SQLException {
            Object options = data.getObject(col);
            if (options instanceof String)
                return readAsJSON(options.toString());
            if (options instanceof Map)
                return new Configuration().loadMap((Map) options);
            // A SQL NULL or any other type, such as a number, ends here and returns null without
            // raising an error.
            return null;
        }

        private static Configuration readAsJSON(String json) throws SQLException {
            JsonConfigurationMarshaler marshaler = new JsonConfigurationMarshaler();

            try {
                // Parse and read failures are rethrown as SQLException, so callers deal with one
                // exception type.
                return (Configuration) marshaler.unmarshal(new StringReader(json));
            } catch (MarshalerException | IOException ex) {
                // Only the first 256 characters of the invalid data go into the message
                int length = 256 > json.length() ? json.length() : 256;
                // A 10-character string appears in full, while a 300-character one is cut to 256.
                throw new SQLException("Invalid JSON data: " + json.substring(0, length) + "... ");
            }
        }
    }
}
