package com.renletro.utils.data.constraints;

import com.renletro.utils.data.transform.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Or Constraint tests if the Object matches <em>ANY</em> of a 
 * collection of other Constraints
 */
public class Or implements Constraint {
  private static final long serialVersionUID = 1L;
  public static final String DEFAULT_OPERATOR = "OR";

  protected boolean allowNulls;
  protected final List<Constraint> combine = new ArrayList<Constraint>();
  private Transformer transformer;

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

  protected Object applyTransform(Object input) {
    if (null == transformer) {
      return input;
    }
    return transformer.transform(input);
  }

  protected String operator() {
    return DEFAULT_OPERATOR;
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

  @Override
  public String toString() {
    return asAlgebra("?");
  }
}
