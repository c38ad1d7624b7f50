package com.renletro.utils.data.constraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Or Constraint tests if the Object matches <em>ANY</em> of a 
 * collection of other Constraints
 */
public class Or extends BaseConstraint {
  private static final long serialVersionUID = 1L;
  public static final String DEFAULT_OPERATOR = "OR";

  protected final List<Constraint> combine = new ArrayList<Constraint>();

  public Or() {
    super();
  }

  public Or(Constraint... constraints) {
    super();
    combine.addAll(Arrays.asList(constraints));
  }

  public Or add(Constraint constraint) {
    combine.add(constraint);
    return this;
  }

  /**
   * Null passes only when allowNulls is set, and an empty constraint list passes anything. The
   * loop stops at the first match, so later constraints are not evaluated.
   */
  @Override
  public boolean allow(Object testValue) {
    Object toTest = applyTransform(testValue);
    
    if (allowNulls && (null == toTest)) {
      return true;  // Null.
    }
    
    if (combine.isEmpty()) {
      return true;  // No constraints has been set
    }
    
    for (Constraint constraint : combine) {
      if (constraint.allow(toTest)) {
        return true;
      }
    }
    
    return false;
  }

  protected String operator() {
    return DEFAULT_OPERATOR;
  }

  /**
   * Each constraint is wrapped in brackets and joined by the operator, for example
   * "(x LIKE a.*) OR (x > 1 AND x < 10)". No constraints gives "ANY".
   */
  @Override
  public String asAlgebra(String variableName) {
    if (combine.isEmpty()) {
      return "ANY";
    }
    StringBuilder buffer = new StringBuilder(32);
    for (Constraint constraint : combine) {
      if (buffer.length() > 0) {
        buffer.append(" ").append(operator()).append(" ");
      }
      buffer.append("(").append(constraint.asAlgebra(variableName)).append(")");
    }
    return buffer.toString();
  }
}
