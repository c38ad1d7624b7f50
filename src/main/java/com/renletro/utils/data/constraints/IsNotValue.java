package com.renletro.utils.data.constraints;

/**
 * IsNotValue Constraint tests if an object equals none of a set of values.
 */
public class IsNotValue extends IsValue {
  private static final long serialVersionUID = 1L;

  /**
   * Collections and arrays among the values are flattened into the value set, as for IsValue.
   */
  public IsNotValue(Object... values) {
    super(values);
  }

  /**
   * A null still passes only if nulls are allowed; an empty value set allows every other value.
   */
  @Override
  protected boolean allowValue(Object toTest) {
    return !super.allowValue(toTest);
  }

  /**
   * One value gives "x != 1" and several give "x NOT IN (1, 2)".
   */
  @Override
  public String asAlgebra(String variableName) {
    return asAlgebra(variableName, "!=", "NOT IN");
  }
}
