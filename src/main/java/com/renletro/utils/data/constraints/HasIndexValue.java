package com.renletro.utils.data.constraints;

import java.util.Collection;

/**
 * HasIndexValue Constraint tests if a row index is one of a set of indices. A Table.Cell is
 * tested by its row index, and any other value as the index itself.
 */
public class HasIndexValue extends IsValue {
  private static final long serialVersionUID = 1L;

  public HasIndexValue(Collection<Integer> indices) {
    super(indices);
  }

  @Override
  public boolean allow(Object testValue) {
    return super.allow(IndexInRange.toIndex(testValue));
  }
}
