/*
 * Holds one int statistic under a name and optional group, and writes it as a single JSON number
 * field keyed by qname. Each constructor reduces its input to an int. isNaN flags the
 * Integer.MIN_VALUE sentinel, and writeTo then writes nothing.
 */
package com.renletro.utils.monitor;

import com.renletro.utils.data.mime.json.StatsMarshaler;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;

public class IntegerStat implements Stat {

  private String group;
  private final String name;
  private final int value; 
  
  
  public IntegerStat(String name, int value) {
    this.name = name;
    this.value = value;
  }
  
  public IntegerStat(String name, double value) {
    this.name = name;
    // Math.round rounds half up (2.5 gives 3, -2.5 gives -2) and returns a long, which the cast
    // cuts to its low 32 bits.
    this.value = (int)Math.round( value );
  }
  
  public IntegerStat(String name, long value) {
    this.name = name;
    // The cast keeps only the low 32 bits, so 4294967297L becomes 1.
    this.value = (int)value;
  }
  
  public IntegerStat(String name, Number value) {
    this.name = name;
    // A null Number stores the sentinel; a real value of Integer.MIN_VALUE is treated as missing
    // too.
    this.value = (null!=value ? value.intValue() : Integer.MIN_VALUE);
  }
  
  public IntegerStat(String group, String name, int value) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.value = value;
  }
  
  public IntegerStat(String group, String name, double value) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.value = (int)Math.round( value );
  }
  
  public IntegerStat(String group, String name, long value) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.value = (int)value;
  }
  
  public IntegerStat(String group, String name, Number value) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.value = (null!=value ? value.intValue() : Integer.MIN_VALUE);
  }
   

  /**
   * Group is the only mutable field, so changing it changes qname and sort order; returns this for
   * chaining.
   */
  public IntegerStat group(String name) {
    this.group = Strings.emptyToNull( name );
    return this;
  }
  public String group() {
    return this.group;
  }
  
  public String name() {
    return this.name;
  }
  
  public String qname() {
    if (null != group) {
      return group + "." + name;
    }
    return name;
  }
  
  public int intValue() {
    return value;
  }
  public double doubleValue() {
    return (double)value;
  }
  public long longValue() {
    return value;
  }
  
  public boolean isNaN() {
    return value == Integer.MIN_VALUE;
  }
  
  public void writeTo(JsonWriter writer) throws IOException {
    if (!this.isNaN()) {
      writer.writeFieldName( qname() );
      writer.writeNumber( value );  
    }
  }
  
  public JsonMarshaler createMarshaller() {
    return new StatsMarshaler();
  }


  /**
   * Ungrouped stats sort first, so (null,"b") against ("g","a") gives -1; group and name compare
   * case-sensitively.
   */
  public int compareTo(Stat o) {
    if (null==this.group) {
      if (null==o.group()) return this.name.compareTo( o.name() );
      return -1;
    }
    if (null==o.group()) return 1;
    int groupValue = this.group.compareTo(o.group());
    if (0==groupValue) return this.name.compareTo(o.name());
    return groupValue;
  }


}
