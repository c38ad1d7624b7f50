package com.renletro.utils.data.constraints;

import com.renletro.utils.data.transform.Transformer;

import java.io.Serializable;

/**
 * A test that allows or denies a value. The value is passed through the optional Transformer
 * before it is tested, and a null passes only when nulls are allowed.
 */
public interface Constraint extends Comparable<Constraint>, Serializable {

  /**
   * Accepts every value, null included. It carries no transformer and cannot be changed.
   */
  public static final Constraint ALLOW_ALL = new Constraint() {
    private static final long serialVersionUID = 1L;
    @Override public boolean allow(Object testValue) { return true; }
    @Override public boolean nullsAllowed() { return true; }
    @Override public void allowNulls(boolean allowNulls) { /* always allowed */ }
    @Override public int priority() { return 0; }
    @Override public Transformer getTransformer() { return null; }
    @Override public void setTransformer(Transformer transformer) { /* never transforms */ }
    @Override public String asAlgebra(String variableName) { return "ANY"; }
    @Override public int compareTo(Constraint compareWith) { return priority() - compareWith.priority(); }
    @Override public String toString() { return asAlgebra("?"); }
  };

  /**
   * @return true if the value, after any transform, passes this constraint.
   */
  boolean allow(Object testValue);

  boolean nullsAllowed();

  void allowNulls(boolean allowNulls);

  /**
   * Constraints compare by the difference of their priorities.
   */
  int priority();

  Transformer getTransformer();

  /**
   * The transformer is applied to each value before it is tested; null tests values as they are.
   */
  void setTransformer(Transformer transformer);

  /**
   * Renders the constraint as algebra over the named variable, "x" when the name is null or empty.
   * For example, a range of 1 to 10 gives "x > 1 AND x < 10".
   */
  String asAlgebra(String variableName);
}
