/*
 * Picks a style for a value by testing it against a list of Highlight rules. The list is sorted by
 * descending priority when the Highlighter is built, and getHighlight returns the first rule whose
 * Constraint allows the value. Each rule's Constraint is built on first use from its operator and
 * operand text, as a range, a "like" pattern, or equality and inequality, and is then cached in a
 * concurrent map keyed by the rule. Operand text is split on commas and parsed as indexes, dates,
 * numbers or plain strings, and a matching transformer is attached to the constraint.
 */
package com.renletro.utils.css;

import com.renletro.utils.data.Table;
import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.HasIndexValue;
import com.renletro.utils.data.constraints.InRange;
import com.renletro.utils.data.constraints.InRangeInclusive;
import com.renletro.utils.data.constraints.IndexInRange;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.IsNotValue;
import com.renletro.utils.data.constraints.IsValue;
import com.renletro.utils.data.constraints.NotIndexValue;
import com.renletro.utils.data.constraints.Or;
import com.renletro.utils.data.transform.DateTransform;
import com.renletro.utils.data.transform.NumberTransformer;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.text.Strings;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Highlighter implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Constraints already built, keyed through Highlight equals and hashCode, so equal rules share
    * one entry. A rule whose constraint comes out null is never stored and is rebuilt on every
    * test.
    */
   private final ConcurrentHashMap<Highlight,Constraint> constraints = new ConcurrentHashMap<Highlight,Constraint>();
   /**
    * The caller's list itself is kept and sorted in place, not copied. A null list is replaced by
    * an empty one, which makes every lookup miss.
    */
   private final List<Highlight> rules;
   /**
    * Returned by getStyle when no rule matches; it may be null.
    */
   private final Style defaultStyle;
   
   public Highlighter(List<Highlight> rules, Style defaultStyle)
   {
      this.rules        = null == rules ? new ArrayList<Highlight>() : rules;
      this.defaultStyle = defaultStyle;
      
      // After the descending-priority sort, the first match in getHighlight is the
      // highest-priority hit. Because Collections.sort is stable, rules with equal priority keep
      // their list order.
      Collections.sort(this.rules);
   }
   
   public Highlighter(List<Highlight> rules)
   {
      this(rules, null);
   }

   /**
    * Test to see if any highlight rules "hit" on this object.
    * 
    * @param test The object to test.
    * 
    * @return The rule that it hit or {@code null} if it did not hit any
    * of the passed rules.
    */
   public Highlight getHighlight(Object test)
   {
      // A table cell is unwrapped so that value rules test its data, while index rules still
      // receive the whole cell.
      Table.Cell cell = null;
      if(test instanceof Table.Cell)
      {
         cell = (Table.Cell)test;
         test = cell.getData();
      }

      for(Highlight h : this.rules)
      {
         if(h.isIndex())
         {
            // For a test object that is not a cell, an index rule is given the raw object instead.
            if(pass(h, null != cell ? cell : test))
               return h;
         } else
         {// (not an index based rule)
            if(pass(h, test))
               return h;
         }
      }
      
      return null;
   }
   
   public Style getStyle(Object test)
   {
      // When no rule hits, the default style is used, so the result can be null.
      Highlight h = getHighlight(test);
      if(null == h)
         return this.defaultStyle;
      return h.style();
   }
   
   public boolean isRowHighlighter()
   {
      // Returns true as soon as any rule is a RowHighlight; an empty rule list gives false.
      for(Highlight h : this.rules)
         if(h instanceof RowHighlight)
            return true;
      return false;
   }

   private boolean pass(Highlight h, Object test)
   {
      // On a cache miss the constraint is built and cached. A rule that cannot be turned into a
      // constraint never matches.
      Constraint constraint = this.constraints.get(h);
      if(null == constraint)
         constraint = createAndCacheConstraint(h);

      return null != constraint ? constraint.allow(test) : false;
   }

   private Constraint createAndCacheConstraint(Highlight h)
   {
      Constraint rule = null;
      
      // A rule with no operator yields null, so it never matches. Operators containing '<' or '>',
      // or equal to "between" in any case, select a range; "like" selects patterns; any other text
      // falls to equality or inequality.
      if(null == h.when())
         return null;
      else if(-1 != h.when().indexOf('<') || -1 != h.when().indexOf('>') || "between".equalsIgnoreCase(h.when()))
         rule = createRangeConstraint(h);
      else if("like".equalsIgnoreCase(h.when()))
         rule = createLikeConstraint(h);
      else rule = createValueConstraint(h);
      
      if(null != rule)
         this.constraints.put(h, rule);
      return rule;
   }

   private Constraint createValueConstraint(Highlight h)
   {
      // Missing or empty operand text still yields an equality or inequality constraint, built
      // over an empty list.
      if(null == h.value() || 0 == h.value().length())
         return createValueConstraint(Collections.emptyList(), h.when());
      
      Constraint converted = null;
      // The parse branches are tried in a fixed order: the index flag, then the date format, then
      // the number format, then detecting numbers in plain text.
      if(h.isIndex())
      {
         List<Integer> numbers = readAsIntegers(h.value());
         converted = createIndexValueConstraint(numbers, h.when());
      } else if(null != h.toDate() && 0 != h.toDate().length())
      {
         List<Date> dates = readAsDates(h.value(), h.toDate());
         DateTransform trans = new DateTransform().setDateFormat(h.toDate());
         converted = createValueConstraint(dates, h.when());
         converted.setTransformer(trans);
      } else if(null != h.toNumber() && 0 != h.toNumber().length())
      {
         List<Number> numbers = readAsNumbers(h.value(), h.toNumber());
         NumberTransformer trans = new NumberTransformer().setNumberFormat(h.toNumber());
         converted = createValueConstraint(numbers, h.when());
         converted.setTransformer(trans);
      } else
      {
         // Plain text becomes numbers only if every piece is numeric. For example "1,2,3" gives
         // numbers with a default NumberTransformer, while "1,abc" stays as two strings.
         String[] stringValues = Strings.split(h.value(), ',');
         if(areNumbers(stringValues))
         {
            List<Number> numberValues = readAsNumbers(stringValues);
            NumberTransformer trans = new NumberTransformer();
            converted = createValueConstraint(numberValues, h.when());
            converted.setTransformer(trans);
         } else
         {
            converted = createValueConstraint(Arrays.asList(stringValues), h.when());
         }
      }
      
      return converted;
   }

   private Constraint createValueConstraint(List<?> list, String when)
   {
      // Only the exact text "!=" negates. "=", "==" and any other operator build a positive match.
      if("!=".equals(when))
         return new IsNotValue(list);
      else
         return new IsValue(list);
   }
   
   private Constraint createIndexValueConstraint(List<Integer> list, String when)
   {
      if("!=".equals(when))
         return new NotIndexValue(list);
      else
         return new HasIndexValue(list);
   }

   private Constraint createLikeConstraint(Highlight h)
   {
      // An empty pattern produces no constraint, so the rule never matches.
      if(null == h.value() || 0 == h.value().length())
         return null;
      
      // Several comma-separated patterns become one IsLike each, joined in an Or. A single piece
      // uses the whole value text.
      String[] stringValues = Strings.split(h.value(), ',');
      if(1 < stringValues.length)
      {
         IsLike multiple[] = new IsLike[stringValues.length];
         for(int i = 0; i < stringValues.length; i++)
         {
            multiple[i] = new IsLike(stringValues[i]);
         }
         return new Or(multiple);
      } else
      {// (only one value)
         return new IsLike(h.value());
      }
   }

   private Constraint createRangeConstraint(Highlight h)
   {
      // Only the first two parsed operands matter: "between" uses both, and one-sided operators
      // use only the first. Pieces that fail to parse are dropped, so an index value of "2,x,9"
      // gives 2 and 9.
      Constraint converted = null;
      if(null == h.value() || 0 == h.value().length())
         return null;
      
      Object first = null;
      Object second = null;

      if(h.isIndex())
      {
         List<Integer> numbers = readAsIntegers(h.value());
            
         if(0 < numbers.size())
            first = numbers.get(0);
         if(1 < numbers.size())
            second = numbers.get(1);
      } else if(null != h.toDate() && 0 != h.toDate().length())
      {
         List<Date> dates = readAsDates(h.value(), h.toDate());
         if(0 < dates.size())
            first = dates.get(0);
         if(1 < dates.size())
            second = dates.get(1);
      } else if(null != h.toNumber() && 0 != h.toNumber().length())
      {
         List<Number> numbers = readAsNumbers(h.value(), h.toNumber());
         if(0 < numbers.size())
            first = numbers.get(0);
         if(1 < numbers.size())
            second = numbers.get(1);
      } else
      {
         // Plain text is used only when every piece is numeric. Otherwise both operands stay null
         // and no range is built.
         String[] stringValues = Strings.split(h.value(), ',');
         if(areNumbers(stringValues))
         {
            List<Number> numberValues = readAsNumbers(stringValues);
            if(0 < numberValues.size())
               first = numberValues.get(0);
            if(1 < numberValues.size())
               second = numberValues.get(1);
         }
      }
      
      try
      {
         // A missing index bound becomes 0 for the lower side and Integer.MAX_VALUE for the upper.
         // For example, "between" with value "3" gives IndexInRange(3, MAX_VALUE).
         if((null != first) || (null != second))
         {
            if(h.isIndex())
            {
               converted = convertToIndexRange(
                  h,
                  null != first ? ((Number)first).intValue() : 0,
                  null != second ? ((Number)second).intValue() : Integer.MAX_VALUE);
            } else
            {// (not an index)
               converted = convertToRange(h, first, second);
            }
         }
      } catch(ParseException ignore) { /* no handling */ }
      
      // When no range could be built, the rule is reported on stderr and null is returned, so it
      // is retried on each test. Otherwise a transformer is picked: the number format first, then
      // a non-null date format, then a default NumberTransformer when an operand is a Number. That
      // last case includes Integer index bounds.
      if(null == converted)
      {
         System.err.println("INVALID HIGHLIGHTER: where'" + h.when() + "'");
      } else if(null != h.toNumber() && 0 != h.toNumber().length())
      {
         NumberTransformer trans = new NumberTransformer().setNumberFormat(h.toNumber());
         converted.setTransformer(trans);
      } else if(null != h.toDate())
      {
         DateTransform trans = new DateTransform().setDateFormat(h.toDate());
         converted.setTransformer(trans);
      } else if(first instanceof Number || second instanceof Number)
      {
         NumberTransformer trans = new NumberTransformer();
         converted.setTransformer(trans);
      }

      return converted;
   }

   private Constraint convertToIndexRange(Highlight h, int first, int second)
      throws ParseException
   {
      Constraint converted = null;
      // With first = 5: "<" gives (0, 5), "<=" gives (0, 6), ">" gives (6, MAX) and ">=" gives (5,
      // MAX). An unknown operator returns null.
      if("between".equalsIgnoreCase(h.when()))
         converted = new IndexInRange(first, second);
      else if("<".equals(h.when()))
         converted = new IndexInRange(0, first);
      else if(">".equals(h.when()))
         converted = new IndexInRange(first + 1, Integer.MAX_VALUE);
      else if("<=".equals(h.when()))
         converted = new IndexInRange(0, first + 1);
      else if(">=".equals(h.when()))
         converted = new IndexInRange(first, Integer.MAX_VALUE);
      return converted;
   }

   private Constraint convertToRange(Highlight h, Object first, Object second)
      throws ParseException
   {
      Constraint converted = null;
      // Strict operators map to InRange and inclusive ones to InRangeInclusive, with null marking
      // an open side. A "between" with one operand leaves its upper side open.
      if("between".equalsIgnoreCase(h.when()))
         converted = new InRange(first, second);
      else if("<".equals(h.when()))
         converted = new InRange(null, first);
      else if(">".equals(h.when()))
         converted = new InRange(first, null);
      else if("<=".equals(h.when()))
         converted = new InRangeInclusive(null, first);
      else if(">=".equals(h.when()))
         converted = new InRangeInclusive(first, null);
      return converted;
   }   
   
   /**
    * Parses with the default number formatter. Pieces it rejects are skipped, so the list can be
    * shorter than the input.
    */
   private List<Number> readAsNumbers(String[] stringValues)
   {
      ArrayList<Number> numbers = new ArrayList<Number>();
      NumberFormat numberFormat = NumberFormatter.getInstance();
      for(int i = 0; i < stringValues.length; i++)
      {
         try
         {
            numbers.add(numberFormat.parse(stringValues[i]));
         } catch(Exception ignore) { /* continue; */ }
      }
      return numbers;
   }
   
   private List<Number> readAsNumbers(String value, String format)
   {
      String[] stringValues = Strings.split(value, ',');
      ArrayList<Number> numbers = new ArrayList<Number>();
      // The number formatter is built from the rule's own pattern, so a piece like "12%" is parsed
      // under that pattern.
      NumberFormat numberFormat = NumberFormatter.getInstance(format);
      for(int i = 0; i < stringValues.length; i++)
      {
         try
         {
            numbers.add(numberFormat.parse(stringValues[i]));
         } catch(Exception ignore)
         {// (if the format is a percentage and the value is a plain number)
          // try parsing it again with a percent sign appended
            if(-1 != format.indexOf('%') && Strings.isNumber(stringValues[i]))
               try
               {
                  // For example, under a pattern containing '%', a plain "25" fails at first and
                  // is then parsed as "25%".
                  numbers.add(numberFormat.parse(stringValues[i] + "%"));
               } catch(Exception reallyIgnore) { /* ignore now */ } 
         }
      }
      return numbers;
   }   
   
   private List<Integer> readAsIntegers(String value)
   {
      String[] stringValues = Strings.split(value, ',');
      ArrayList<Integer> numbers = new ArrayList<Integer>();
      for(int i = 0; i < stringValues.length; i++)
      {
         try
         {
            // Pieces that Integer.valueOf rejects are skipped, so a value of "a,b" gives an empty
            // list and no range.
            numbers.add(Integer.valueOf(stringValues[i]));
         } catch(Exception ignore) { /* continue; */ }
      }
      return numbers;
   }
   
   private List<Date> readAsDates(String value, String format)
   {
      String[] stringValues = Strings.split(value, ',');
      ArrayList<Date> dates = new ArrayList<Date>();
      // A new DateFormatter is made on each call; dates that fail to parse are dropped.
      DateFormatter dateFormat = new DateFormatter(format);
      for(int i = 0; i < stringValues.length; i++)
      {
         try
         {
            dates.add(dateFormat.parse(stringValues[i]));
         } catch(Exception ignore) { /* continue; */ }
      }
      return dates;
   }
   
   private boolean areNumbers(String[] stringValues)
   {
      // An empty array gives false. Otherwise the result is true only if every piece passes
      // Strings.isNumber, and the loop stops at the first failure.
      boolean numbers = false;
      for(int i = 0; i < stringValues.length; i++)
      {
         numbers = true;
         if(!Strings.isNumber(stringValues[i]))
         {
            numbers = false;
            break;
         }
      }
      return numbers;
   }
}
