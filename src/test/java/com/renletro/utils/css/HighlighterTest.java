/*
 * Tests the comparison rules of Highlight against a small typed table, and how TableStyler picks a
 * cell style from highlights stored as a column property. The hits helper builds a one-rule
 * Highlighter and collects, as a string of digits, the row indices whose cell matches. Expected
 * styles are compared by identity against the shared HOT and COLD instances.
 */
package com.renletro.utils.css;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class HighlighterTest {

   private static final Style HOT = new Style("hot");
   private static final Style COLD = new Style("cold");

   /**
    * Column "n" holds the integers 0 to 5 and column "s" holds "v0" to "v5". Row index and value
    * are therefore equal, which is why the value and index expectations in the cases are the same.
    */
   private static Table table() {
      Table t = new ArrayTable();
      t.newColumn().setName("n").setType(Integer.class);
      t.newColumn().setName("s");
      for (int i = 0; i < 6; i++)
         t.newRow().populate(i, "v" + i);
      return t;
   }

   /** Row indices whose cell in the column hits the rule. */
   private static String hits(Table t, int column, String when, String value, boolean index) {
      // The boolean argument is passed straight from the caller. The test runs every case with it
      // both false and true.
      Highlighter h = new Highlighter(new ArrayList<Highlight>(Arrays.asList(
         new Highlight(HOT, when, value, null, null, index, 0))));
      StringBuilder rows = new StringBuilder();
      // Rows are visited in order and their indices are concatenated. For "<" with 3, rows 0, 1
      // and 2 match, which gives "012".
      for (Table.Row row : t)
         if (null != h.getHighlight(row.getCell(column)))
            rows.append(row.getRowIndex());
      return rows.toString();
   }

   @Test
   public void rulesPickValuesAndRows() {
      Table t = table();
      // "=" and "!=" take a comma-separated list: "2,4" matches the values 2 and 4, and its
      // negation matches 0, 1, 3 and 5.
      String[][] cases = {
         // when, value, hits on values 0..5, hits as row indices 0..5
         { "<", "3", "012", "012" }, { "<=", "3", "0123", "0123" },
         { ">", "3", "45", "45" }, { ">=", "3", "345", "345" },
         { "=", "2,4", "24", "24" }, { "!=", "2,4", "0135", "0135" } };
      for (String[] c : cases) {
         assertEquals(c[0], c[2], hits(t, 0, c[0], c[1], false));
         assertEquals("index " + c[0], c[3], hits(t, 0, c[0], c[1], true));
      }
      // "between 1,4" hits only 2 and 3, so neither bound counts as a match.
      assertEquals("23", hits(t, 0, "between", "1,4", false));
      // On the string column, "like" takes a comma-separated list of wildcard patterns. "*1"
      // matches "v1" and "v4" matches itself, which gives rows 1 and 4.
      assertEquals("14", hits(t, 1, "like", "*1,v4", false));
   }

   @Test
   public void stylerGivesCellAndRowStyles() {
      Table t = table();
      // Highlights are attached as the column property "highlights". The styler reads them from
      // there, with a plain cell rule and a RowHighlight on the same column.
      t.getColumn(0).getProperties().add("highlights", Arrays.asList(
         new Highlight(COLD, "<", "1"), new RowHighlight(HOT, ">=", "4", 1)));
      Style plain = new Style("plain");
      TableStyler styler = new TableStyler(t, plain);
      assertTrue(styler.hasRowHighlighter());
      // The expected flags are true at index 0 and false at index 1 for this two-column table.
      assertArrayEquals(new boolean[] { true, false }, styler.rowHighlights());
      assertSame(COLD, styler.getStyle(t.getCell(0, 0)));
      // The value 4 at row 4 fails the "<1" rule but meets ">=4", so the RowHighlight's style HOT
      // is returned.
      assertSame(HOT, styler.getStyle(t.getCell(4, 0)));
      assertSame(plain, styler.getStyle(t.getCell(2, 0)));
      // The string cell in the same row 4 gets the default style, and getHighlight reports null
      // for it.
      assertSame(plain, styler.getStyle(t.getCell(4, 1)));
      assertEquals(null, styler.getHighlight(t.getCell(4, 1)));
   }
}
