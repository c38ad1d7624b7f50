/*
 * Common contract for named, optionally grouped statistics that expose numeric views, flag missing
 * values via isNaN, write themselves as JSON, and sort against each other.
 */
package com.renletro.utils.monitor;

import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;

import java.io.IOException;

public interface Stat extends ToJSON, Comparable<Stat> {

  public Stat group(String name);
  public String group();
  
  
  public String name();
  
  public String qname();
  
  public int intValue();
  public double doubleValue();
  public long longValue();
  
  
  public boolean isNaN();
  
  public void writeTo(JsonWriter writer) throws IOException;
  
  
}
