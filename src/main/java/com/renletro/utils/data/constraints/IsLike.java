package com.renletro.utils.data.constraints;

import java.util.regex.Pattern;

/**
 * IsLike Constraint tests if the text of an Object matches a pattern. The whole text must match.
 * The pattern is either a wildcard, where '*' stands for any run of characters, or a regular
 * expression.
 */
public class IsLike extends BaseConstraint {
  private static final long serialVersionUID = 1L;
  private static final String REGEX_SPECIAL = "\\.[]{}()+-?^$|*";

  private final Pattern pattern;

  /**
   * @param wildcard text where '*' matches any run of characters and a backslash makes the next
   * character literal; every other character, '.' and '?' included, is literal.
   */
  public IsLike(String wildcard) {
    this(Pattern.compile(toRegex(wildcard)));
  }

  public IsLike(Pattern regex) {
    super();
    this.pattern = regex;
  }

  public static boolean containsWildCard(String expression) {
    return (null != expression) && (-1 != expression.indexOf('*'));
  }

  /**
   * Converts a wildcard to a regular expression for the whole text, so "*.xls" gives ".*\.xls".
   * An escaped character stays escaped, so the regex of a wildcard without '*' converts to itself.
   */
  public static String toRegex(String wildcard) {
    StringBuilder regex = new StringBuilder(wildcard.length() + 8);
    for (int i = 0; i < wildcard.length(); i++) {
      char c = wildcard.charAt(i);
      if ('*' == c) {
        regex.append(".*");
        continue;
      }
      if (('\\' == c) && ((i + 1) < wildcard.length())) {
        c = wildcard.charAt(++i);
      }
      if (-1 != REGEX_SPECIAL.indexOf(c)) {
        regex.append('\\');
      }
      regex.append(c);
    }
    return regex.toString();
  }

  /**
   * The transformed value is tested through its toString text.
   */
  @Override
  public boolean allow(Object testValue) {
    Object toTest = applyTransform(testValue);
    if (null == toTest) {
      return allowNulls;
    }
    return pattern.matcher(toTest.toString()).matches();
  }

  /**
   * @return the regular expression text, also for a pattern given as a wildcard.
   */
  public String getPattern() {
    return pattern.pattern();
  }

  /**
   * For example, "a*" with "x" gives "x LIKE a.*".
   */
  @Override
  public String asAlgebra(String variableName) {
    return variable(variableName) + " LIKE " + getPattern();
  }

  /**
   * Equal patterns have the same regular expression text.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof IsLike) {
      return getPattern().equals(((IsLike) obj).getPattern());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getPattern().hashCode();
  }

  @Override
  public String toString() {
    return getPattern();
  }
}
