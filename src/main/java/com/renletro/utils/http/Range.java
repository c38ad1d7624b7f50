package com.renletro.utils.http;

import com.renletro.utils.data.constraints.IndexInRange;

import java.io.Serializable;

/**
 * Request and response field indicating the representation size and units of measurement.
 * 
 */
public class Range implements Serializable {

   /**
    * Serial version id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Content range representing a byte array.
    */
   public static final String BYTES = "bytes";

   /**
    * Content range representing rows in a list.
    */
   public static final String ROWS = "rows";

   /**
    * Header coordinate: index of first item.
    */
   protected final int start;

   /**
    * Header coordinate: index after the last item.
    */
   protected final int end;

   /**
    * Header coordinate: unit of measure for the indices (usually bytes or rows).
    */
   protected final String units;

   /** Header string cached on first call to toString(). */
   protected transient String cachedHeader;

   /**
    * Extract a Range from an HTTP request header.
    * @param header Entire header to be parsed.
    * @return Null if invalid header.
    */
   static public Range fromHeader(String header) {
      if (null == header) {
         return null;
      }
      if (0 == header.length()) {
         return null;
      }
      if (! header.startsWith(Headers.Range)) {
         return null;
      }
      // Skips the header name plus ": ", so exactly one space must follow the colon. For example,
      // "Range: rows=0-9" passes on "rows=0-9".
      if (header.length() < Headers.Range.length() + 2) {
         return null;
      }
      return fromHeaderValue(header.substring(Headers.Range.length() + 2)); // remove "Range: ".
   }

   /**
    * Parse a Range value from an HTTP request header.
    * @param header Range header value as it would appear in an HTTP header: "col=<bounds>".
    * @return Null if invalid header.
    */
   static public Range fromHeaderValue(String header) {
      if (null == header) {
         return null;
      }
      if (0 == header.length()) {
         return null;
      }
      // Expects "units=start-end". Only the first range is read; anything after a ',' is ignored.
      int index = 0;
      int endIndex = header.indexOf('=', index);
      if (-1 == endIndex) {
         return null;
      }
      String units = header.substring(index, endIndex).trim();
      index = endIndex + 1;  // jump the assignment
      endIndex = header.indexOf('-', index);
      if (-1 == endIndex) {
         return null;
      }
      String number = header.substring(index, endIndex).trim();
      int start;
      try {
         start = Integer.valueOf(number);
      }
      catch (NumberFormatException e) {
         return null;
      }
      index = endIndex + 1;  // jump the dash separator
      endIndex = header.indexOf(',', index);
      if (-1 != endIndex) {
         number = header.substring(index, endIndex).trim();
      }
      else {
         number = header.substring(index).trim();
      }
      int end;
      try {
         end = Integer.valueOf(number);
      }
      catch (NumberFormatException e) {
         return null;
      }
      // Example: "bytes=0-499,500-999" gives units "bytes", start 0 and end 499.
      return new Range(start, end, units);
   }

   /**
    * Extract a Range from an HTTP parameters string.
    * @param params Entire parameters string as it would appear on a HTTP GET request.
    * @return Null if invalid header.
    */
   static public Range fromParameterString(String params) {
      if (null == params) {
         return null;
      }
      if (0 == params.length()) {
         return null;
      }
      int index = params.indexOf(ROWS);
      // "rows" may appear anywhere in the string. The length check needs room for at least
      // "rows=0-1" from that point.
      if (-1 !=  index && index + 8 <= params.length()) {
         // "rows=0-1".length() == 8.
         int endIndex = params.indexOf('&', index + ROWS.length());
         // Example: "page=2&rows=0-9&x=1" passes on "rows=0-9".
         if (-1 == endIndex) {
            return fromHeaderValue(params.substring(index));
         }
         else {
            return fromHeaderValue(params.substring(index, endIndex));
         }
      }
      return null;
   }

   /**
    * Record lower, higher indices.
    * @param constraint Range with starting and ending indices. 
    */
   public Range(IndexInRange constraint) {
      // Ranges built from an IndexInRange always use rows as units.
      this(constraint.getStart(),  constraint.getEnd(), ROWS);
   }

   /**
    * Instantiate a new range from 0 to the specified limit.
    * @param limit Maximum number of rows or bytes available.
    * @param units Unit of measure in the array (usually bytes or rows). 
    */
   public Range(int limit, String units) {
      this(0, limit, units);
   }

   /**
    * Instantiate a new range constraint from the specified start and end.
    * @param start index of the first element.
    * @param end index of the after the last element.
    * @param units unit of measurement used when describing the size.
    */
   public Range(int start, int end, String units) {
      this.start = start;
      this.end = end;
      this.units = units;
   }

   public int getStart() {
      return start;
   }

   public int getEnd() {
      return end;
   }

   public String getUnits() {
      return units;
   }

   @Override
   public String toString() {
      // The fields are final, so the cached text never goes stale. Being transient, it is rebuilt
      // after deserialization.
      if (cachedHeader == null) {
         cachedHeader = Headers.Range + ": " + toHeaderValue();
      }
      return cachedHeader;
   }

   /**
    * Generate the header value string (no header name) representing the output of this range request. 
    * @return Response value as "col=start-end".
    */
   public String toHeaderValue() {
      return units + "=" + start + "-" + end;
   }

   /**
    * Generate the header field string representing the response to this range request. 
    * @return Response field as "Range: col=start-end".
    */
   public String toHeader() {
      // Same text as toString, including the "Range: " prefix.
      return this.toString();
   }

   @Override
   public boolean equals(Object obj) {
      if (null == obj) {
         return false;
      }
      if (this == obj) {
         return true;
      }
      if (obj instanceof Range) {
         Range tmp = (Range)obj;
         // Compares the same three fields that hashCode combines, so equal ranges hash alike.
         return tmp.units.equals(units) && tmp.start == start && tmp.end == end;
      }
      return false;
   }

   @Override
   public int hashCode() {
      int hash = 37;
      // XOR makes the hash ignore order, so Range(0,10) and Range(10,0) share a hash; equals still
      // tells them apart.
      hash ^= start;
      hash ^= end;
      hash ^= units.hashCode();
      return hash;
   }

   /**
    * Return the difference between upper and lower range in units.
    * @return end minus start
    */
   public int diff() {
      // Example: rows=0-10 gives 10.
      return end - start;
   }
}
