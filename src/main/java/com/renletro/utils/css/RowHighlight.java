/*
 * A Highlight subclass that adds no fields or behavior; only its type matters.
 * Highlighter.isRowHighlighter looks for it, and Highlight.Writer records it as row="true" so that
 * the Reader recreates this subclass.
 */
package com.renletro.utils.css;

public class RowHighlight extends Highlight
{
   private static final long serialVersionUID = 1L;
   
   public RowHighlight(Style style, String when, String values)
   {
      super(style, when, values);
   }
   
   public RowHighlight(Style style, String when, String values, int priority)
   {
      super(style, when, values, priority);
   }
   
   public RowHighlight(Style style, String when, String values, String toDate, String toNumber)
   {
      super(style, when, values, toDate, toNumber);
   }
   
   public RowHighlight(Style style, String when, String values, String toDate, String toNumber, int priority)
   {
      super(style, when, values, toDate, toNumber, priority);
   }
   
   /**
    * Each constructor passes its arguments unchanged to the matching Highlight constructor.
    */
   public RowHighlight(Style style, String when, String values, String toDate, String toNumber, Boolean isIndex, int priority)
   {
      super(style, when, values, toDate, toNumber, isIndex, priority);
   }
}
