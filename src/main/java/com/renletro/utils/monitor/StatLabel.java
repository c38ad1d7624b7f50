/*
 * A text-valued statistic that writes its label as a JSON string field keyed by qname. Its numeric
 * views return fixed placeholders, and isNaN is always true.
 */
package com.renletro.utils.monitor;

import com.renletro.utils.data.mime.json.StatsMarshaler;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;

public class StatLabel implements Stat {
  
  private String group;
  private final String name;
  private final String label; 
  
  
  public StatLabel(String name, String label) {
    this.name = name;
    // The label goes through Strings.emptyToNull, and writeTo writes nothing when it ends up null.
    this.label = Strings.emptyToNull( label );
  }
  
  public StatLabel(String group, String name, String label) {
    this.group = Strings.emptyToNull( group );
    this.name = name;
    this.label = Strings.emptyToNull( label );
  }
  
  public StatLabel group(String name) {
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
  
  /**
   * The numeric accessors ignore the label: 0 for int and long, and Double.NaN for double.
   */
  public int intValue() {
    return 0;
  }
  public double doubleValue() {
    return Double.NaN;
  }
  public long longValue() {
    return 0;
  }
  
  /**
   * Always true, so callers testing isNaN treat every label as having no number, whatever its
   * text.
   */
  public boolean isNaN() {
    return true;
  }
  
  public void writeTo(JsonWriter writer) throws IOException {
    if (null != label) {
      writer.writeFieldName( qname() );
      writer.writeString( label );  
    }
  }
  
  public JsonMarshaler createMarshaller() {
    return new StatsMarshaler();
  }


  /**
   * Orders like the numeric stats, so labels and numbers in the same group sort together by name.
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
