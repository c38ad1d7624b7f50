package com.renletro.utils.data.constraints;

import com.renletro.utils.data.Table;
import com.renletro.utils.data.transform.Transformer;

/**
 * A range of row indices: the start is inside the range and the end is the index after the last
 * row, so (0, 3) holds rows 0, 1 and 2.
 */
public class IndexInRange implements Constraint {
  private static final long serialVersionUID = 1L;

  private final int start;
  private final int end;
  private boolean allowNulls;
  private Transformer transformer;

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

  private Object applyTransform(Object input) {
    if (null == transformer) {
      return input;
    }
    return transformer.transform(input);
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

  @Override
  public boolean nullsAllowed() {
    return allowNulls;
  }

  @Override
  public void allowNulls(boolean allowNulls) {
    this.allowNulls = allowNulls;
  }

  @Override
  public int priority() {
    return 1;
  }

  @Override
  public int compareTo(Constraint compareWith) {
    return priority() - compareWith.priority();
  }

  @Override
  public Transformer getTransformer() {
    return transformer;
  }

  @Override
  public void setTransformer(Transformer transformer) {
    this.transformer = transformer;
  }

  /**
   * For example, (2, 5) with "x" gives "x >= 2 AND x < 5".
   */
  @Override
  public String asAlgebra(String variableName) {
    if ((null == variableName) || (variableName.length() == 0)) {
      variableName = "x";
    }
    return variableName + " >= " + start + " AND " + variableName + " < " + end;
  }

  @Override
  public String toString() {
    return asAlgebra("?");
  }
}
