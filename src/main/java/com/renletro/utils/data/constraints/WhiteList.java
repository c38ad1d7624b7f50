package com.renletro.utils.data.constraints;

import com.renletro.utils.data.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * White list Constraint tests if an object matches one of a list of values.
 * This list can include Regular Expressions for pattern matching.
 */
public class WhiteList
  extends IsValue 
{
  /**
   * Accepts every value. Equality is by identity only, so this instance never equals another
   * WhiteList, even one holding the same values.
   */
  public static final WhiteList WHITELIST_ALL = new WhiteList() {
    @Override public boolean allow(Object testValue) { return true; }
    @Override public boolean equals(Object obj) { return this == obj; }
    @Override public int hashCode() { return super.hashCode(); }
    @Override public String asAlgebra(String variableName) { return "ANY"; }
  };
  
  private WhiteList() {
    super();
  }

  public WhiteList(StringList whiteList) {
    super(toValueCollection(whiteList));
  }
  
  /**
   * A null or empty list gives an empty collection. Only '*', '\\', '{' or '[' turn an entry into
   * a Pattern, so "a.b" and "a+" are matched literally. A malformed regex such as "a[" throws
   * PatternSyntaxException here.
   */
  static Collection<Object> toValueCollection(StringList whiteList) {
    if ((null == whiteList) || whiteList.isEmpty()) {
      return Collections.emptyList();
    }
 
    // Collection includes both Strings and Patterns, so make room for both!
    ArrayList<Object> result = new ArrayList<Object>(whiteList.size()+(whiteList.size()/3));
    
    for (String string : whiteList) {
      // Entries containing regex metacharacters are compiled as Patterns
      boolean isRegex = false;

      for (int i=0; i < string.length(); i++) {
        if (string.charAt(i) == '*') {
          isRegex = true;
          break;
        }
        if (string.charAt(i) == '\\') {
          isRegex = true;
          break;
        }
        if (string.charAt(i) == '{') {
          isRegex = true;
          break;
        }
        if (string.charAt(i) == '[') {
          isRegex = true;
          break;
        }
      }
      
      if (isRegex) {
        result.add(Pattern.compile(string));
      } else {
        result.add(string);
      }
    }
    
    return result;
  }

  @Override
  protected boolean equalsTest(Object testValue, Object checkAgainst) {
    // matches() needs the whole value to fit the pattern, so "ab*" accepts "abbb" but not "xabb".
    if (checkAgainst instanceof Pattern) {
      Pattern p = (Pattern)checkAgainst;
      return p.matcher(testValue.toString()).matches();
    }
    
    return checkAgainst.toString().equals(testValue.toString());
  }
}
