package com.renletro.utils.data.constraints;

/**
 * XOr Constraint tests if the Object matches <em>EXACTLY</em> one of a 
 * collection of other Constraints
 */
public class XOr extends Or {
  public static final String DEFAULT_OPERATOR = "XOR";

  public XOr() {
    super();
  }
  
  /**
   * Null passes only when allowNulls is set, and an empty constraint list passes anything. The
   * loop stops at the second match, so later constraints are not evaluated.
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
    
    boolean found = false;
    
    for (Constraint constraint : combine) {
      if (constraint.allow(toTest)) {
        if (found) {
          // Matched more than one!
          return false;
        }
        found = true;
      }
    }
    
    // Matched exactly one
    return found;
  }

  @Override
  protected String operator() {
    return DEFAULT_OPERATOR;
  }
}
