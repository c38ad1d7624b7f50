package com.renletro.utils.data.constraints;

import com.renletro.utils.data.transform.Transformer;

/**
 * What the Constraints share: the optional Transformer applied to a value before it is tested, the
 * null switch, a priority of 1 and toString as asAlgebra("?").
 */
abstract class BaseConstraint implements Constraint {
  private static final long serialVersionUID = 1L;

  protected boolean allowNulls;
  private Transformer transformer;

  protected Object applyTransform(Object input) {
    if (null == transformer) {
      return input;
    }
    return transformer.transform(input);
  }

  /**
   * @return the name, or "x" when it is null or empty.
   */
  protected static String variable(String variableName) {
    return ((null == variableName) || (variableName.length() == 0)) ? "x" : variableName;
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

  @Override
  public String toString() {
    return asAlgebra("?");
  }
}
