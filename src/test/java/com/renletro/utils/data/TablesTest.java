/*
 * Tests the Table API on both ArrayTable and ListTable: building, reading cells, column sums and
 * averages, row ranges, iteration and copying. It also tests filling a column from a value or an
 * array, inserting a column, clearing an array slot through its iterator, and refusing to grow
 * past the row cap.
 */
package com.renletro.utils.data;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import com.renletro.error.RenletroRuntimeException;

public class TablesTest {

	/**
	 * Rows are r1 to r4 with n = 1 to 4 and x = n * 0.5.
	 */
	private static Table fill(Table t) {
		t.newColumn().setName("name");
		t.newColumn().setName("n").setType(Integer.class);
		t.newColumn().setName("x").setType(Double.class);
		for (int i = 1; i <= 4; i++) {
			t.newRow().populate("r" + i, i, i * 0.5);
		}
		return t;
	}

	@Test
	public void tablesAreBuiltQueriedCopiedAndSummed() {
		for (Table t : new Table[] {fill(new ArrayTable()), fill(new ListTable())}) {
			assertEquals(4, t.getRowCount());
			assertEquals(3, t.getColumnCount());
			assertArrayEquals(new String[] {"name", "n", "x"}, t.getColumnNames());
			assertEquals("r3", t.getStringData(2, 0));
			assertEquals(Integer.valueOf(3), t.getColumn("n").getIntData(2));
			assertEquals(10L, t.getColumn("n").sum().longValue());
			// 1 + 2 + 3 + 4 = 10, and the x values 0.5, 1.0, 1.5 and 2.0 average to 1.25.
			assertEquals(1.25, t.getColumn("x").average(), 1e-9);
			// getRows(from, to) excludes "to" on both tables
			assertEquals(2, t.getRows(1, 3).size());
			assertEquals("r2", t.getRows(1, 3).get(0).getStringData(0));
			int rows = 0;
			for (Table.Row row : t) {
				assertEquals("r" + ++rows, row.getStringData(0));
			}
			assertEquals(4, rows);
			// An ArrayTable copy brings the rows along, so the new column "y" can be filled in the
			// copy's row 3.
			Table copy = new ArrayTable(t);
			assertEquals(Double.valueOf(2.0), copy.getDoubleData(3, 2));
			copy.newColumn().setName("y");
			copy.getRow(3).getCell(3).setData("z");
			assertEquals("z", copy.getStringData(3, 3));
			// a ListTable copies the columns only
			assertEquals(0, new ListTable(t).getRowCount());
			assertEquals(Integer.class, new ListTable(t).getColumn("n").getType());
			// a single value fills the first cell and adds no row
			t.getColumn("name").populate("first");
			assertEquals(4, t.getRowCount());
			assertEquals("first", t.getStringData(0, 0));
			// The array fills the first rows in order, 7 then 8, without adding rows.
			t.getColumn(1).populate(new int[] {7, 8});
			assertEquals(Integer.valueOf(8), t.getIntData(1, 1));
			assertEquals(4, t.getRowCount());
		}
		for (Table t : new Table[] {new ArrayTable(), new ListTable()}) {
			t.newColumn().setName("d").setType(Double.class);
			t.newRow().populate(-1.5);
			t.newRow().populate(1.5);
			// The average of -1.5 and 1.5 is returned as a Double equal to 0.0.
			assertEquals(Double.valueOf(0.0), t.getColumn("d").average());
		}
	}

	@Test
	public void insertedColumnStartsBlank() {
		ArrayTable t = new ArrayTable();
		t.newColumn().setName("name");
		t.newColumn().setName("qty").setType(Integer.class).setKey("k");
		t.newColumn().setName("when");
		t.newColumn().setName("price");
		t.newRow().populate("a", 1, null, 2.5);
		// The new column at index 1 pushes "qty" to index 2. It starts with no name and no key,
		// and does not take qty's Integer type.
		Table.Column inserted = t.insertColumn(1);
		assertArrayEquals(new String[] {"name", null, "qty", "when", "price"}, t.getColumnNames());
		assertNull(inserted.getKey());
		assertNotEquals(Integer.class, inserted.getType());
		assertEquals(2, t.getColumn("qty").getColumnIndex());
		inserted.setName("note");
		// Once a name is set, the qualified name follows it.
		assertEquals("note", inserted.getQName());
	}

	@Test
	public void arrayRemoveClearsTheElementJustReturned() {
		String[] values = {"a", "b", "c"};
		Iterator<String> it = new IterableArray<String>(values).iterator();
		assertEquals("a", it.next());
		it.remove();
		// remove leaves the array's length unchanged and sets the slot of the element just
		// returned to null.
		assertEquals(Arrays.asList(null, "b", "c"), Arrays.asList(values));
	}

	@Test
	public void growingPastTheRowLimitThrowsAndKeepsTheTable() {
		// arraytable.row.limit defaults to 250000; the hard cap is 10% more
		ArrayTable t = new ArrayTable(10, 2);
		try {
			// 275000 is exactly 250000 plus 10 percent and is refused, so the cap itself is out of
			// range. The failed resize leaves the table's 10 rows as they were.
			t.resize(275000, 0);
			fail();
		} catch (RenletroRuntimeException e) {
			assertEquals(10, t.getRowCount());
		}
		// 274990 is just under the cap, so this resize succeeds.
		t.resize(274990, 0);
	}
}
