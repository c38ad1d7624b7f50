/*
 * Exercises the constraint classes by calling allow on sample values and comparing the algebra
 * text each one renders. Ranges, value sets, white and black lists, wildcard patterns and the Or
 * and XOr combinators are each probed at and around their edges. Some constraints are then
 * switched to accept nulls, and the test checks that null is refused before the switch and
 * accepted after it.
 */
package com.renletro.utils.data.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.data.StringList;
import com.renletro.utils.data.transform.NumberTransformer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConstraintsTest {

  @Test
  public void rangesAllowInsideAndRenderAlgebra() throws Exception {
    // Both ends are exclusive. Integers, doubles, longs and numeric strings are compared by value,
    // so 5L and "5" pass while 1, 10 and 10.0 fail. A null name renders as x, and toString renders
    // ? in its place.
    InRange open = new InRange(1, 10);
    assertTrue(open.allow(5) && open.allow(9.5) && open.allow(5L) && open.allow("5"));
    assertFalse(open.allow(1) || open.allow(10) || open.allow(10.0) || open.allow(null));
    assertEquals("x > 1 AND x < 10", open.asAlgebra(null));
    assertEquals("? > 1 AND ? < 10", open.toString());
    assertTrue(new InRange(2, 3).allow(new BigDecimal("2.5")));
    // Numeric-looking string bounds still admit the int 5. Non-numeric bounds "b" and "m" admit
    // "c" by text order.
    InRange digits = new InRange("3", "7");
    assertTrue(digits.allow("5") && digits.allow(5) && new InRange("b", "m").allow("c"));

    InRange inclusive = new InRangeInclusive(2.5, 10);
    assertTrue(inclusive.allow(10) && inclusive.allow(2.5) && inclusive.allow(3) && inclusive.allow(10L));
    assertFalse(inclusive.allow(2) || inclusive.allow(2L) || inclusive.allow(10.1) || inclusive.allow(11));
    assertEquals("n >= 2.5 AND n <= 10", inclusive.asAlgebra("n"));
    // A null bound drops that side. With no lower bound, "m" passes on the inclusive upper end.
    // With no upper bound, only the >= 3 clause is rendered, and the empty name again becomes x.
    assertTrue(new InRangeInclusive(null, "m").allow("m"));
    assertEquals("x >= 3", new InRangeInclusive(3, null).asAlgebra(""));

    inclusive.allowNulls(true);
    assertTrue(inclusive.allow(null));
  }

  @Test
  public void valueSetsCompareAfterTransform() {
    // The list and the array merge into one set of 1, 2 and 3L. The value 3.0 matches 3L by value,
    // but the text "2" matches only once NumberTransformer turns it into a number.
    IsValue value = new IsValue(Arrays.asList(1, 2), new Object[] { 3L });
    assertTrue(value.allow(2) && value.allow(3) && value.allow(3.0));
    assertFalse(value.allow("2") || value.allow(4) || value.allow(null));
    value.setTransformer(new NumberTransformer());
    assertTrue(value.allow("2"));
    value.allowNulls(true);
    assertTrue(value.allow(null));
    assertEquals("x IN (1, 2, 3)", value.asAlgebra(null));
    assertEquals("v = a", new IsValue("a").asAlgebra("v"));

    IsNotValue not = new IsNotValue(Arrays.asList("a", "b"));
    assertTrue(not.allow("c"));
    assertFalse(not.allow("a") || not.allow(null));
    assertEquals("x NOT IN (a, b)", not.asAlgebra(null));
  }

  @Test
  public void whiteAndBlackListsMatchTextAndPatterns() {
    // "alpha" must match the whole name, and "b.*" acts as a regular expression. So "beta" is
    // listed, but "alphax" and "abc" are not.
    StringList names = new StringList("alpha", "b.*");
    WhiteList white = new WhiteList(names);
    BlackList black = new BlackList(names);
    for (String name : new String[] { "alpha", "beta" }) {
      assertTrue(white.allow(name));
      assertFalse(black.allow(name));
    }
    for (String name : new String[] { "alphax", "abc" }) {
      assertFalse(white.allow(name));
      assertTrue(black.allow(name));
    }
    assertTrue(WhiteList.WHITELIST_ALL.allow("any") && BlackList.BLACKLIST_NONE.allow("alpha"));
    assertEquals("ANY", WhiteList.WHITELIST_ALL.toString());
  }

  @Test
  public void likeMatchesWholeTextAndCombines() {
    IsLike xls = new IsLike("*.xls");
    assertTrue(xls.allow("a.xls") && xls.allow(".xls"));
    assertFalse(xls.allow("axls") || xls.allow("a.xls.bak") || xls.allow(null));
    assertEquals("f LIKE .*\\.xls", xls.asAlgebra("f"));
    // In the wildcard form only * is special. A ? is literal, and a backslash before * makes the
    // star literal.
    assertTrue(new IsLike("a?b").allow("a?b") && !new IsLike("a?b").allow("axb"));
    assertTrue(new IsLike("a\\*b").allow("a*b") && !new IsLike("a\\*b").allow("aab"));
    // A non-string such as 123 is matched through its text. Equality compares the resulting
    // patterns, so the wildcard *.xls equals the regex .*\.xls.
    IsLike digits = new IsLike(Pattern.compile("[0-9]+"));
    assertTrue(digits.allow(123) && !digits.allow("12a"));
    assertEquals(xls, new IsLike(Pattern.compile(".*\\.xls")));

    Or or = new Or(xls, new IsLike("*.csv"));
    assertTrue(or.allow("a.csv") && or.allow("b.xls"));
    assertFalse(or.allow("a.txt") || or.allow(null));
    assertEquals("(x LIKE .*\\.xls) OR (x LIKE .*\\.csv)", or.asAlgebra(null));
    or.allowNulls(true);
    // An Or with no members allows everything.
    assertTrue(or.allow(null) && new Or().allow("anything"));

    XOr xor = new XOr();
    xor.add(new IsLike("a*"));
    xor.add(new IsLike("*b"));
    assertTrue(xor.allow("ax") && xor.allow("xb"));
    // XOr passes only when exactly one member matches: "ab" matches both, and "xx" matches
    // neither.
    assertFalse(xor.allow("ab") || xor.allow("xx"));
    assertEquals("(? LIKE a.*) XOR (? LIKE .*b)", xor.toString());
  }
}
