package com.renletro.utils.data.constraints;

import java.util.Collection;

/**
 * NotIndexValue Constraint tests if a row index is none of a set of indices. A Table.Cell is
 * tested by its row index, and any other value as the index itself.
 */
public class NotIndexValue extends IsNotValue {
  private static final long serialVersionUID = 1L;

  public NotIndexValue(Collection<Integer> indices) {
    super(indices);
  }

  @Override
  public boolean allow(Object testValue) {
    return super.allow(IndexInRange.toIndex(testValue));
  }
}
