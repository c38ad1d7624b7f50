package com.renletro.utils.data.constraints;

import com.renletro.utils.data.Table;

/**
 * A range of row indices: the start is inside the range and the end is the index after the last
 * row, so (0, 3) holds rows 0, 1 and 2.
 */
public class IndexInRange extends BaseConstraint {
  private static final long serialVersionUID = 1L;

  private final int start;
  private final int end;

  public IndexInRange(int start, int end) {
    super();
    this.start = start;
    this.end = end;
  }

  /**
   * A Table.Cell is tested by its row index, and any other value as the index itself. The
   * transformer applies to the index, not to the cell.
   */
  @Override
  public boolean allow(Object testValue) {
    Object toTest = applyTransform(toIndex(testValue));
    if (null == toTest) {
      return allowNulls;
    }
    if (!(toTest instanceof Number)) {
      return false;
    }
    int index = ((Number) toTest).intValue();
    return (start <= index) && (index < end);
  }

  /**
   * @return the row index of a Table.Cell, or the value as it is.
   */
  static Object toIndex(Object value) {
    if (value instanceof Table.Cell) {
      return Integer.valueOf(((Table.Cell) value).getRow().getRowIndex());
    }
    return value;
  }

  public int getStart() {
    return start;
  }

  /**
   * @return the index after the last row in the range.
   */
  public int getEnd() {
    return end;
  }

  /**
   * For example, (2, 5) with "x" gives "x >= 2 AND x < 5".
   */
  @Override
  public String asAlgebra(String variableName) {
    variableName = variable(variableName);
    return variableName + " >= " + start + " AND " + variableName + " < " + end;
  }
}
