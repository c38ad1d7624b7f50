/*
 * Holds one conditional styling rule and converts it to and from a "highlight" XML element. The
 * rule has a comparison operator (when), operand text (value), an optional date or number format,
 * an index flag and a priority. The nested Writer turns the getters into attributes. The nested
 * Reader walks parser events until the element closes and builds a Highlight, or a RowHighlight
 * when the row attribute is true. Every field is final; equals compares all seven fields, and
 * compareTo orders rules by descending priority.
 */
package com.renletro.utils.css;

import com.renletro.utils.Property;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.DefaultXMLReader;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLParser;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class Highlight implements ToXML, Comparable<Highlight>
{
   /**
    * Element name that the Writer emits and that the Reader matches without regard to case.
    */
   public static final String XML_NAME = "highlight";
   
   /**
    * Attribute names shared by Writer and Reader; the Reader compares them ignoring case, so
    * "Style" and "style" both work.
    */
   public static final String ATTR_ROW        = "row";
   public static final String ATTR_PRIORITY   = "priority";
   public static final String ATTR_VALUE      = "value";
   public static final String ATTR_WHEN       = "when";
   public static final String ATTR_STYLE      = "style";
   public static final String ATTR_TODATE     = "to.date";
   public static final String ATTR_TONUMBER   = "to.number";
   public static final String ATTR_ISINDEX    = "is.index";
   
   private static final long serialVersionUID = 1L;
   
   /**
    * Operand text exactly as given, possibly several comma-separated values; Highlighter splits
    * and parses it later.
    */
   private final String value;
   /**
    * Date pattern used to parse the operands as dates; null or empty means no date conversion.
    */
   private final String toDate;
   /**
    * Number pattern used to parse the operands as numbers; Highlighter consults it only when
    * toDate is unset.
    */
   private final String toNumber;
   /**
    * When true, the operands are read as integer indexes rather than as data values.
    */
   private final boolean isIndex;
   private final String when;
   private final Style style;
   /**
    * Larger values are tested first once a Highlighter sorts its rules; 0 is the default.
    */
   private final int priority;
   
   /**
    * The shorter constructors fill in null formats, a false index flag and priority 0 before
    * calling the full constructor.
    */
   public Highlight(Style style, String when, String values)
   {
      this(style, when, values, null, null, 0);
   }
   
   public Highlight(Style style, String when, String values, int priority)
   {
      this(style, when, values, null, null, priority);
   }
   
   public Highlight(Style style, String when, String values, String toDate, String toNumber)
   {
      this(style, when, values, toDate, toNumber, 0);
   }
   
   public Highlight(Style style, String when, String values, String toDate, String toNumber, int priority)
   {
      this(style, when, values, toDate, toNumber, Boolean.FALSE, priority);
   }
   
   /**
    * A null toIndex is treated as false, so callers may pass a Boolean that is unset.
    */
   public Highlight(Style style, String when, String values, String toDate, String toNumber, Boolean toIndex, int priority)
   {
      this.value = values;
      this.toDate = toDate;
      this.toNumber = toNumber;
      this.isIndex = null == toIndex ? Boolean.FALSE.booleanValue() : toIndex.booleanValue();
      this.when = when;
      this.style = style;
      this.priority = priority;
   }
   
   public String value()
   {
      return this.value;
   }
   
   public String toDate()
   {
      return this.toDate;
   }
   
   public String toNumber()
   {
      return this.toNumber;
   }
   
   public boolean isIndex()
   {
      return this.isIndex;
   }
   
   public String when()
   {
      return this.when;
   }
   
   public Style style()
   {
      return this.style;
   }
   
   public int priority()
   {
      return this.priority;
   }
   
   @Override
   public boolean equals(Object obj)
   {
      if(null == obj)
         return false;
      else if(this == obj)
         return true;
      else if(obj instanceof Highlight)
      {
         // The five reference fields are compared null-safely: two nulls are equal, and a null
         // never equals a non-null.
         Highlight other = (Highlight)obj;
         if(null == when)
         {// fail if the other when value is not null, since we are
          // null when the values must be null as well
            if(null != other.when)
               return false;
         } else
         {// (we are not null)
          // fail unless when equals
            if(!when.equals(other.when))
               return false;
         }
         
         if(null == value)
         {// fail if the other value is not null, since we are
          // null when the values must be null as well
            if(null != other.value)
               return false;
         } else
         {// (we are not null)
          // fail unless value equals
            if(!value.equals(other.value))
               return false;
         }
         
         if(null == style)
         {// fail if the other style value is not null, since we are
          // null when the values must be null as well
            if(null != other.style)
               return false;
         } else
         {// (we are not null)
          // fail unless style equals
            if(!style.equals(other.style))
               return false;
         }
         
         if(null == toDate)
         {// fail if the other toDate value is not null, since we are
          // null when the values must be null as well
            if(null != other.toDate)
               return false;
         } else
         {// (we are not null)
          // fail unless toDate equals
            if(!toDate.equals(other.toDate))
               return false;
         }
         
         if(null == toNumber)
         {// fail if the other toNumber value is not null, since we are
          // null when the values must be null as well
            if(null != other.toNumber)
               return false;
         } else
         {// (we are not null)
          // fail unless toNumber equals
            if(!toNumber.equals(other.toNumber))
               return false;
         }
         
         // The two primitive fields are compared last, with plain inequality.
         if(isIndex != other.isIndex)
            return false;

         if(priority != other.priority)
            return false;
         
         // all is well
         return true;
      } else
      {// (is not a Highlight)
       // fail
         return false;
      }
   }
   
   @Override
   public int hashCode()
   {
      // Only when, value and style are mixed into the hash, a subset of what equals compares, so
      // equal rules always share a hash. Rules that differ only in formats, index flag or priority
      // collide.
      return 0x25
         ^ (null != when ? when.hashCode() : 0)
         ^ (null != value ?value.hashCode() : 0)
         ^ (null != style ? style.hashCode() : 0);
   }

   public int compareTo(Highlight o)
   {
      // Higher priority sorts first. For example, a rule with priority 5 compared to one with
      // priority 1 gives 1 - 5 = -4, so the priority-5 rule comes earlier. Equal priorities give 0
      // even when the other fields differ.
      return o.priority - this.priority;
   }
   
   @Override
   public XMLWriter createXMLWriter()
   {
      return new Highlight.Writer();
   }
   
   @Override
   public String toXML()
   {
      // A fresh Writer renders this rule into a StringBuilder that starts at 128 characters, and
      // the resulting text is returned.
      return createXMLWriter().write(this, new StringBuilder(128)).toString();
   }
   
   @Override
   public void toXML(XMLSerializer serializerToUse)
      throws IOException, XMLStreamException
   {
      createXMLWriter().write(this, serializerToUse);
   }
   
   @Override
   public String xmlName()
   {
      return Highlight.XML_NAME;
   }
   
   @Override
   public Class<? extends XMLReader<?>> xmlReaderClass()
   {
      return Highlight.Reader.class;
   }
   
   @Override
   public Class<? extends XMLWriter> xmlWriterClass()
   {
      return Highlight.Writer.class;
   }

   /**
    * Writes one element with no children, whose attributes mirror the getters. Data that is not a
    * Highlight produces no output at all.
    */
   public static class Writer extends DefaultXMLWriter
   {
      @Override
      public void write(Object data, XMLSerializer pullSerializer)
         throws IOException, XMLStreamException
      {
         if(data instanceof Highlight)
         {
            Highlight cast = (Highlight)data;
            pullSerializer.startTag(cast.xmlName());
            attribute(pullSerializer, ATTR_STYLE, cast.style().toInlineString());
            attribute(pullSerializer, ATTR_WHEN, cast.when());
            attribute(pullSerializer, ATTR_VALUE, cast.value());
            // At most one conversion format is written. When both are set, toDate wins, so
            // toNumber does not appear in the XML.
            if(null != cast.toDate())
               attribute(pullSerializer, ATTR_TODATE, cast.toDate());
            else if(null != cast.toNumber())
               attribute(pullSerializer, ATTR_TONUMBER, cast.toNumber());
            // Default values are left out (priority 0, index false, a plain Highlight), and they
            // match the defaults the Reader starts from.
            if(0 != cast.priority())
               attribute(pullSerializer, ATTR_PRIORITY, Integer.toString(cast.priority()));
            if(cast.isIndex)
               attribute(pullSerializer, ATTR_ISINDEX, Boolean.TRUE.toString());
            // The subclass is recorded as row="true", which is the only way the Reader knows to
            // rebuild a RowHighlight.
            if(data instanceof RowHighlight)
               attribute(pullSerializer, ATTR_ROW, Boolean.TRUE.toString());
            pullSerializer.endTag();
            // Flushes only when the inherited autoFlush flag is set; otherwise the caller controls
            // flushing.
            if(this.autoFlush)
               pullSerializer.flush();
         }
      }
   }
   
   public static class Reader extends DefaultXMLReader<Highlight>
   {
      public Reader()
      {
         super();
      }
      
      public Reader(Collection<? extends Property<?>> substitutionList)
      {
         // Keeps the given properties in the field inherited from DefaultXMLReader.
         this.substitutionList = substitutionList;
      }
      
      @Override
      public Highlight parse(XMLParser parser)
         throws XMLParserException, IOException
      {
         // The event the parser is on is examined before advancing, so a caller can hand over a
         // parser already positioned on the start tag. A highlight start tag builds the result and
         // the matching end tag returns it. A later highlight start tag replaces an earlier
         // result.
         Highlight output = null;
         while(true)
         {
            if(XMLEvent.END_ELEMENT == parser.getEventType())
            {
               if(XML_NAME.equalsIgnoreCase(parser.getName()))
                  return output;
            } else if(XMLEvent.START_ELEMENT == parser.getEventType())
            {
               if(XML_NAME.equalsIgnoreCase(parser.getName()))
                  output = createHighlight(parser);
            }
            
            // Reaching the end of the document returns whatever was built so far, which is null if
            // no highlight start tag was seen.
            if(XMLEvent.END_DOCUMENT == parser.next())
               return output;
            continue;
         }
      }

      /**
       * Reads the attributes of the current start tag. Each branch runs only while its variable
       * still holds its default. So the first style, when, value or format attribute wins, but a
       * false is.index or row value, or a zero priority, can be replaced by a later attribute of
       * the same name.
       */
      private Highlight createHighlight(XMLParser parser)
         throws XMLParserException, IOException
      {
         String value = null;
         String toDate = null;
         String toNumber = null;
         String when = null;
         Style style = null;
         int priority = 0;
         boolean isIndex = false;
         boolean isRowHighLight = false;
         
         int count = parser.getAttributeCount();
         for(int i = 0; i < count; i++)
         {
            String name = parser.getAttributeName(i);
            // Every value except when goes through readStringValue. The operator is taken raw,
            // apart from the entity-name rewriting below.
            if((null == style) && name.equalsIgnoreCase(Highlight.ATTR_STYLE))
               style = new Style(readStringValue(parser.getAttributeValue(i)));
            else if((null == when) && name.equalsIgnoreCase(Highlight.ATTR_WHEN))
            {
               when = parser.getAttributeValue(i);
               // Accepts the entity names without a semicolon. Example: "&lt=" becomes "<=". Other
               // values starting with '&' are kept as they are.
               if(when.startsWith("&"))
               {
                  if("&lt".equalsIgnoreCase(when))
                     when = "<";
                  else if("&gt".equalsIgnoreCase(when))
                     when = ">";
                  else if("&lt=".equalsIgnoreCase(when))
                     when = "<=";
                  else if("&gt=".equalsIgnoreCase(when))
                     when = ">=";
               }
            } else if((null == value) && name.equalsIgnoreCase(Highlight.ATTR_VALUE))
               value = readStringValue(parser.getAttributeValue(i));
            else if((null == toNumber) && name.equalsIgnoreCase(Highlight.ATTR_TONUMBER))
               toNumber = readStringValue(parser.getAttributeValue(i));
            else if((null == toDate) && name.equalsIgnoreCase(Highlight.ATTR_TODATE))
               toDate = readStringValue(parser.getAttributeValue(i));
            else if(!isIndex && name.equalsIgnoreCase(Highlight.ATTR_ISINDEX))
               isIndex = Strings.readAsBoolean(readStringValue(parser.getAttributeValue(i)));
            else if((0 == priority) && name.equalsIgnoreCase(Highlight.ATTR_PRIORITY))
            {
               // A priority text that is not an integer, such as "high", throws and is swallowed,
               // so priority stays 0.
               try
               {
                  priority = Integer.valueOf(readStringValue(parser.getAttributeValue(i)));
               } catch(Exception ignore) { /* invalid priority value */ }
            } else if(!isRowHighLight && name.equalsIgnoreCase(Highlight.ATTR_ROW))
            {
               isRowHighLight = Strings.readAsBoolean(readStringValue(parser.getAttributeValue(i)));
            }
         }
         
         // Attributes that are missing stay null, 0 or false and go straight to the constructor. A
         // RowHighlight is chosen only when row read as true.
         if(isRowHighLight)
            return new RowHighlight(style, when, value, toDate, toNumber, isIndex, priority);
         else return new Highlight(style, when, value, toDate, toNumber, isIndex, priority);
      }
   }
}
