/*
 * Hands out NumberFormat instances cached per thread, because JDK number formats hold mutable
 * state. There are three thread-local caches: one for the default-locale format, one keyed by
 * locale string and one keyed by DecimalFormat pattern. Callers get the cached object itself, so a
 * setting they change stays on it for later calls on the same thread. It must not be passed to
 * other threads.
 */
package com.renletro.utils.text;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NumberFormatter {
  
  private static ThreadLocal<NumberFormat> localeFormatterCache = new ThreadLocal<NumberFormat>();
  private static ThreadLocal<Map<String,NumberFormat>> localeSpecificFormatterCache = new ThreadLocal<Map<String,NumberFormat>>();
  private static ThreadLocal<Map<String,DecimalFormat>> decimalFormatterCache = new ThreadLocal<Map<String,DecimalFormat>>();

  public static NumberFormat getInstance() {
    NumberFormat cached = localeFormatterCache.get();
    if (null == cached) {
      cached = NumberFormat.getInstance();
      localeFormatterCache.set(cached);
    }
    return cached;      
  }

  public static NumberFormat getInstance(Locale locale) {
    if (null == locale)
      return getInstance();
    Map<String,NumberFormat> cache = localeSpecificFormatterCache.get();
    if (null == cache) {
      cache = new HashMap<String, NumberFormat>(10);
      localeSpecificFormatterCache.set(cache);      
    }
    // The key is locale.toString(), so locales with the same string form share one formatter.
    NumberFormat formatter = cache.get(locale.toString());
    if (null == formatter) {
      formatter = NumberFormat.getInstance(locale);
      cache.put(locale.toString(), formatter);
    }
    return formatter;
  }

  public static NumberFormat getInstance(String pattern) {
    if (null == pattern)
      return getInstance();
    Map<String,DecimalFormat> cache = decimalFormatterCache.get();
    if (null == cache) {
      cache = new HashMap<String, DecimalFormat>(10);
      decimalFormatterCache.set(cache);
    }
    DecimalFormat formatter = cache.get(pattern);
    if (null == formatter) {
      // Pattern may carry a rounding mode as "pattern|MODE"
      if (-1 != pattern.indexOf('|')) {
        String[] split = Strings.split(pattern, "|");
        formatter = new DecimalFormat(split[0]);
        // An unknown mode name throws IllegalArgumentException before anything is cached.
        formatter.setRoundingMode(RoundingMode.valueOf(split[1]));
      } else {
        formatter = new DecimalFormat(pattern);
      }
      cache.put(pattern, formatter);
    }
    return formatter;
  }
  
  public static NumberFormat getInstance(String pattern, RoundingMode mode) {
    if (null == pattern) {
      // This is a fresh, uncached instance each call, so setting the mode does not alter the
      // shared default formatter.
      NumberFormat newInstance = NumberFormat.getInstance();
      newInstance.setRoundingMode(mode);
      return newInstance;
    }
    else {
      // This builds the same "pattern|MODE" key that getInstance(String) parses, so both entry
      // points share one cache entry.
      return getInstance(pattern+'|'+mode.name());
    }
  }

}
