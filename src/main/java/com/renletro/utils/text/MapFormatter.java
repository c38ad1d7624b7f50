package com.renletro.utils.text;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Formatter for converting {@link Map} objects to and from string
 * representations. Each entry is written as a {@code key=value} element
 * of the underlying array format.
 */
public class MapFormatter extends ArrayFormatter {

  private static final long serialVersionUID = 1L;
  
  private static final int KEY_INDEX = 0;
  private static final int VALUE_INDEX = 1;
  
  public static final MapFormatter DEFAULT = new MapFormatter();

  /**
   * Format the supplied {@code Map} into the String builder.
   * 
   * @param obj {@link Map} object to format
   * @param toAppendTo The StringBuffer to append to
   * @param pos On input: an alignment field, if desired. On output: the
   * offsets of the alignment field
   * @return the value passed in as toAppendTo
   */
  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    if(null == obj)
      return toAppendTo;

    Map<?,?> map = (Map<?,?>)obj;

    ArrayList<String> converted = new ArrayList<String>();
    Object nextKey = null;
    Object nextValue = null;
    
    for(Map.Entry<?,?> entry : map.entrySet()) {
      nextKey = entry.getKey();
      nextValue = entry.getValue();
      converted.add(nextKey+"="+nextValue);
    }

    return super.format(converted.toArray(), toAppendTo, pos);
  }
  
  /** 
   * Parses text from a string to produce a {@link Map} object,
   * generating a Map with all Entries converted to String values.
   * <p>
   * Each parsed element is split into key and value at the equals '='
   * character; a value of {@code "null"} is stored as {@code null}.
   * If nothing could be parsed an empty map is returned.
   * 
   * @param source The String whose beginning should be parsed
   * @param pos a ParsePosition object with index and error index
   * information.
   * @return An Object containing the combination of the entries
   */
  @Override 
  public Object parseObject(String source, java.text.ParsePosition pos) {
    Map<String,String> map = new HashMap<String,String>();
    String[] values = (String[])super.parseObject(source, pos);
    
    if(null != values) {
      for(int i = 0; i < values.length; i++)
        addKeyValuePair(map, values[i]);
    }
    
    return map;
  }
  
  // Convert String into KEY=VALUE pair.
  private void addKeyValuePair(Map<String,String> addTo, String param) {
    if(null == param || 0 == param.length())
      return;
    
    String[] keyAndValue = Strings.splitPair(param, "=");
    String key = null;
    String value = null;

    key = keyAndValue[KEY_INDEX];
    if(1 < keyAndValue.length)
      value = "null".equals(keyAndValue[VALUE_INDEX]) ? null : keyAndValue[VALUE_INDEX];
    if(null != key)
      addTo.put(key, value);      
  }
  
}
