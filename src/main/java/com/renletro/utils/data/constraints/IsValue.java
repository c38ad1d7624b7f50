package com.renletro.utils.data.constraints;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * IsValue Constraint tests if an object equals one of a set of values.
 */
public class IsValue extends BaseConstraint {
  private static final long serialVersionUID = 1L;

  private final Set<Object> values = new LinkedHashSet<Object>();

  /**
   * Collections and arrays among the values are flattened into the value set, and null values are
   * dropped. So a single List gives its elements, not the List itself.
   */
  public IsValue(Object... values) {
    super();
    if (null != values) {
      addValues(Arrays.asList(values));
    }
  }

  private void addValues(Collection<?> toAdd) {
    for (Object value : toAdd) {
      if (value instanceof Collection) {
        addValues((Collection<?>) value);
      } else if (value instanceof Object[]) {
        addValues(Arrays.asList((Object[]) value));
      } else if (null != value) {
        values.add(value);
      }
    }
  }

  /**
   * The value is transformed first. A null passes only if nulls are allowed, and an empty value set
   * allows no other value.
   */
  @Override
  public boolean allow(Object testValue) {
    Object toTest = applyTransform(testValue);
    if (null == toTest) {
      return allowNulls;
    }
    return allowValue(toTest);
  }

  protected boolean allowValue(Object toTest) {
    for (Object value : values) {
      if (equalsTest(toTest, value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Numbers compare by double value, so 3, 3L and 3.0 are equal. A String value compares with the
   * text of the test value; anything else uses equals().
   */
  protected boolean equalsTest(Object testValue, Object checkAgainst) {
    if ((testValue instanceof Number) && (checkAgainst instanceof Number)) {
      return ((Number) testValue).doubleValue() == ((Number) checkAgainst).doubleValue();
    }
    if (checkAgainst instanceof String) {
      return checkAgainst.equals(testValue.toString());
    }
    return checkAgainst.equals(testValue);
  }

  public Object[] getValues() {
    return values.toArray();
  }

  /**
   * @return the class of the first value, or null when there are none.
   */
  public Class<?> getType() {
    return values.isEmpty() ? null : values.iterator().next().getClass();
  }

  /**
   * One value gives "x = 1" and several give "x IN (1, 2)".
   */
  @Override
  public String asAlgebra(String variableName) {
    return asAlgebra(variableName, "=", "IN");
  }

  protected String asAlgebra(String variableName, String equalTo, String in) {
    StringBuilder buffer = new StringBuilder(32).append(variable(variableName)).append(" ");
    if (1 == values.size()) {
      return buffer.append(equalTo).append(" ").append(values.iterator().next()).toString();
    }
    buffer.append(in).append(" (");
    String separator = "";
    for (Object value : values) {
      buffer.append(separator).append(value);
      separator = ", ";
    }
    return buffer.append(")").toString();
  }


  /**
   * Equal when of the same class with the same values, null handling and transformer.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((null == obj) || (getClass() != obj.getClass())) {
      return false;
    }
    IsValue tmp = (IsValue) obj;
    if ((allowNulls != tmp.allowNulls) || !values.equals(tmp.values)) {
      return false;
    }
    return (null == getTransformer()) ? (null == tmp.getTransformer()) : getTransformer().equals(tmp.getTransformer());
  }

  @Override
  public int hashCode() {
    return values.hashCode() ^ Boolean.valueOf(allowNulls).hashCode();
  }
}
