package com.renletro.utils.data.constraints;

import com.renletro.utils.data.StringList;

import java.util.regex.Pattern;

/**
 * Black list Constraint tests if an object matches none of a list of values.
 * This list can include Regular Expressions for pattern matching.
 */
public class BlackList
  extends IsNotValue 
{
  private static final long serialVersionUID = 1L;

  /**
   * Rejects no value. Equality is by identity only, so this instance never equals another
   * BlackList, even one holding the same values.
   */
  public static final BlackList BLACKLIST_NONE = new BlackList() {
    private static final long serialVersionUID = 1L;
    @Override public boolean allow(Object testValue) { return true; }
    @Override public boolean equals(Object obj) { return this == obj; }
    @Override public int hashCode() { return super.hashCode(); }
    @Override public String asAlgebra(String variableName) { return "ANY"; }
  };
  
  private BlackList() {
    super();
  }

  /**
   * Entries are read as for WhiteList: one with '*', '\\', '{' or '[' becomes a Pattern.
   */
  public BlackList(StringList blackList) {
    super(WhiteList.toValueCollection(blackList));
  }

  @Override
  protected boolean equalsTest(Object testValue, Object checkAgainst) {
    // matches() needs the whole value to fit the pattern, as in WhiteList.
    if (checkAgainst instanceof Pattern) {
      Pattern p = (Pattern)checkAgainst;
      return p.matcher(testValue.toString()).matches();
    }
    
    return checkAgainst.toString().equals(testValue.toString());
  }
}
