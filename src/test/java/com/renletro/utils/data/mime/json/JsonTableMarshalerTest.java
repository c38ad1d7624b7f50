/*
 * Round-trips a typed table with an empty last row through JsonTableMarshaler. It then checks that
 * five malformed JSON texts and a non-table object are each rejected with ParsingException.
 */
package com.renletro.utils.data.mime.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.io.ParsingException;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class JsonTableMarshalerTest {

  @Test
  public void tableRoundTripsAndBadShapeIsRejected() throws Exception {
    Table table = new ArrayTable();
    table.newColumn().setName("code").setType(Integer.class);
    table.newColumn().setName("name").setType(String.class);
    // The third row is left unset, so the read-back checks that the row is kept and its empty
    // cells come back as null.
    table.newRow();
    table.newRow();
    table.newRow();
    table.setData(0, 0, 1).setData(0, 1, "Alpha").setData(1, 0, 22).setData(1, 1, "Beta");

    StringWriter json = new StringWriter();
    new JsonTableMarshaler().marshal((Object) table, json);

    Table read = (Table) new JsonTableMarshaler().unmarshal(new StringReader(json.toString()));
    assertEquals(3, read.getRowCount());
    assertEquals(Integer.class, read.getColumn(0).getType());
    assertEquals("name", read.getColumn(1).getName());
    assertEquals(22, read.getData(1, 0));
    assertEquals("Beta", read.getData(1, 1));
    assertNull(read.getData(2, 0));
    assertNull(read.getData(2, 1));

    // Each text breaks one rule: data that is not an array, a column with an unknown key, an
    // unknown type class, a number in a String column, and an unknown top-level key.
    String[] malformed = {
        "{\"data\" : \"x\"}",
        "{\"columns\" : [ {\"bogus\" : \"1\"} ]}",
        "{\"columns\" : [ {\"name\" : \"a\", \"type\" : \"no.such.Type\"} ]}",
        "{\"columns\" : [ {\"name\" : \"a\", \"type\" : \"java.lang.String\"} ], \"data\" : [ [ 1 ] ]}",
        "{\"unknown\" : 1}" };
    for (String text : malformed) {
      try {
        new JsonTableMarshaler().unmarshal(new StringReader(text));
        fail("accepted " + text);
      } catch (ParsingException expected) {
      }
    }
    try {
      // Writing a String also fails with ParsingException.
      new JsonTableMarshaler().marshal((Object) "not a table", new StringWriter());
      fail("marshaled a String");
    } catch (ParsingException expected) {
    }
  }
}
