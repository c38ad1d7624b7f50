/*
 * Writes UserReport objects as JSON. Each report becomes an object with optional "title",
 * "description" and "properties" fields and a "reports" array holding one object per entry. An
 * array or collection of reports becomes a JSON array of such objects.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.error.UserReport;
import com.renletro.utils.data.IterableArray;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.util.Collection;

public class JsonUserReportMarshaler extends DefaultJsonMarshaler {
  private static final String FIELD_MESSAGE = "message";
  private static final String FIELD_SOURCE = "source";
  private static final String FIELD_TITLE = "title";
  private static final String FIELD_CODE = "code";
  private static final String FIELD_DESCRIPTION = "description";
  private static final String FIELD_TIMESTAMP = "timestamp";
  private static final String FIELD_CATEGORY = "category";
  private static final String FIELD_PROPERTIES = "properties";
  private static final String FIELD_REPORTS = "reports";

  /**
   * Writes all report properties as one flat object keyed by property name, using that marshaler's
   * default black list.
   */
  private SimpleJsonPropertyMarshaler propertiesDelegate = new SimpleJsonPropertyMarshaler();

  @Override
  public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException {
    // An array is wrapped in IterableArray. Like a collection, its elements are cast to
    // UserReport, so any other element fails with ClassCastException.
    if (object instanceof UserReport) {
      final UserReport report = (UserReport) object;

      writeUserReport(writer, report);
    } else if (object.getClass().isArray()) {
      writeUserReport(new IterableArray(object), writer);      
    } else if (object instanceof Collection) {
      writeUserReport((Collection<UserReport>) object, writer);
    }    
  }

  private void writeUserReport(JsonWriter writer, UserReport report) throws IOException, MarshalerException {
    writer.writeStartObject();
    
    // Title and description are both skipped when null or empty.
    if (null != Strings.emptyToNull(report.getName())) {      
      writer.writeFieldName(FIELD_TITLE);
      writer.writeString(report.getName());
    }

    if (null != Strings.emptyToNull(report.getDescription())) {
      writer.writeFieldName(FIELD_DESCRIPTION);
      writer.writeString(report.getDescription());
    }

    if (!report.getProperties().isEmpty()) {
      writer.writeFieldName(FIELD_PROPERTIES);
      propertiesDelegate.marshal(report.getProperties(), writer);
    }    

    // Always written, so a report without entries still gets "reports": [].
    writer.writeFieldName(FIELD_REPORTS);
    writer.writeStartArray();
    for (final UserReport.Entry entry : report) {
      writeEntry(writer, entry);
    }
    writer.writeEndArray();

    writer.writeEndObject();    
  }

  /**
   * Category and timestamp are always written as numbers. Code, title, source and message appear
   * only when non-null, so unlike the report level an empty string is still written.
   */
  private void writeEntry(JsonWriter writer, UserReport.Entry entry) throws IOException, MarshalerException {
    writer.writeStartObject();

    writer.writeFieldName(FIELD_CATEGORY);
    writer.writeNumber(entry.getCategory().value());

    writer.writeFieldName(FIELD_TIMESTAMP);
    writer.writeNumber(entry.getTimestamp());

    if (null != entry.getCode()) {
      writer.writeFieldName(FIELD_CODE);
      writer.writeNumber(entry.getCode());
    }

    if (null != entry.getName()) {
      writer.writeFieldName(FIELD_TITLE);
      writer.writeString(entry.getName());
    }

    if (null != entry.getSource()) {
      writer.writeFieldName(FIELD_SOURCE);
      writer.writeString(entry.getSource());
    }

    if (null != entry.getMessage()) {
      writer.writeFieldName(FIELD_MESSAGE);
      writer.writeString(entry.getMessage());
    }

    writer.writeEndObject();
  }

  private void writeUserReport(Iterable<UserReport> reports, JsonWriter writer) throws IOException, MarshalerException {
    writer.writeStartArray();

    for (final UserReport report : reports) {
      writeUserReport(writer, report);
    }

    writer.writeEndArray();
  }
}
