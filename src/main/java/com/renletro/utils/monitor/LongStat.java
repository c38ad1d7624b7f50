/*
 * Holds one long statistic under a name and optional group, and writes it as a single JSON number
 * field keyed by qname. Long.MIN_VALUE is the missing-value sentinel: isNaN reports it and writeTo
 * skips the field.
 */
package com.renletro.utils.monitor;

import com.renletro.utils.data.mime.json.StatsMarshaler;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;

public class LongStat implements Stat {


  private String group;
  private final String name;
  private final long value; 
  
  
  public LongStat(String name, long value) {
    this.name = name;
    this.value = value;
  }
  
  public LongStat(String name, double value) {
    this.name = name;
    // Math.round(double) already yields a long, so nothing is narrowed; NaN gives 0, and values
    // beyond the long range clamp, so -1e300 becomes Long.MIN_VALUE and reads as NaN.
    this.value = Math.round( value );
  }
  
  public LongStat(String name, int value) {
    this.name = name;
    this.value = value;
  }
  
  public LongStat(String name, Number value) {
    this.name = name;
    // Null becomes Long.MIN_VALUE; longValue on a Double truncates, so 3.9 gives 3, where the
    // double constructor would round to 4.
    this.value = (null!=value ? value.longValue() : Long.MIN_VALUE);
  }
  
  public LongStat(String group, String name, long value) {
    this.group = Strings.emptyToNull(group);
    this.name = name;
    this.value = value;
  }
  
  public LongStat(String group, String name, double value) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.value = Math.round( value );
  }
  
  public LongStat(String group, String name, int value) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.value = value;
  }
  
  public LongStat(String group, String name, Number value) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.value = (null!=value ? value.longValue() : Long.MIN_VALUE);
  }
  
  public LongStat group(String name) {
    this.group = Strings.emptyToNull(name);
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
  
  /**
   * The narrowing cast keeps the low 32 bits, so the sentinel Long.MIN_VALUE becomes 0 here.
   */
  public int intValue() {
    return (int)value;
  }
  public double doubleValue() {
    return (double)value;
  }
  public long longValue() {
    return value;
  }
  
  public boolean isNaN() {
    return value == Long.MIN_VALUE;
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
   * Same ordering as the other Stat types: null group first, then by group, then by name, both
   * with String.compareTo.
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
