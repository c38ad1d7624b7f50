/*
 * Builds the name-to-XSLT-file maps that XsltFactory uses, from configuration properties.
 * getXsltMimes merges three sources in order: the system configuration loaded from the "xslt"
 * options file, this instance's own factory-prefixed properties, and the per-class entries from
 * getXsltClassMap keyed by class name. A later source overwrites an earlier one with the same
 * name. Configured values are resolved with ResourceFinder, and missing, non-file or unreadable
 * files and unloadable class names are logged and skipped, not thrown. getXMLName separately reads
 * a class's public XML_NAME field by reflection.
 */
package com.renletro.utils.data.mime.xml;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.io.ResourceFinder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XsltFactoryConfig extends Configuration {

  private static final Logger logger = LogManager.getLogger(XsltFactoryConfig.class);
  
  public static final String OPTIONS_FILE = XsltFactory.XSLT_MIME_INSTRUCTION;
  public static final String OPTION_XSLT_FACTORY = SystemContext.getOptionName(OPTIONS_FILE, "factory");
  public static final String OPTION_XSLT_FOR_CLASS = SystemContext.getOptionName(OPTIONS_FILE, "for", "class");
  private static final long serialVersionUID = 1L;
  /**
   * Loaded once, when the class initialises, and used by every instance's getXsltMimes as the base
   * layer under its own properties.
   */
  public static final Configuration SYSTEM_CONFIG = SystemContext.get().loadConfiguration(OPTIONS_FILE);
  
  /**
   * Each call wraps the configuration SystemContext holds for XsltFactory in a new instance; the
   * no-argument XsltFactory constructor goes through here.
   */
  public static XsltFactoryConfig getSystemDefaults() {
    Configuration sysDefaults = SystemContext.get().getConfiguration(XsltFactory.class);
    return new XsltFactoryConfig(sysDefaults);
  }
  
  public XsltFactoryConfig() {
    super();
  }
  
  public XsltFactoryConfig(PropertySet defaults) {
    super(defaults);
  }

  public XsltFactoryConfig(PropertyBag defaults) {
    super(defaults);
  }

  public XsltFactoryConfig(Properties defaults) {
    super(defaults);
  }

  public XsltFactoryConfig(String[] defaults) {
    super(defaults);
  }

  public XsltFactoryConfig(String parseMe) {
    super(parseMe);
  }

  public XsltFactoryConfig(String parseMe, String propertyDelimiter) {
    super(parseMe, propertyDelimiter);
  }

  public XsltFactoryConfig(String parseMe, String propertyDelimiter, String nameValueDelimiter) {
    super(parseMe, propertyDelimiter, nameValueDelimiter);
  }

  public Map<Class<?>, File> getXsltClassMap() {
    if (logger.isInfoEnabled()) { 
      logger.info("Constructing XSLT map for Class specific transformations");
    }
    
    Map<Class<?>, File> map = new HashMap<Class<?>, File>();
    
    String name;
    String value;
    
    // Selects properties by the pattern formed from the for-class option name plus ".*".
    Set<Property<String>> classMaps = getProperties(OPTION_XSLT_FOR_CLASS + ".*");
    for (Property<String> property: classMaps) {
      // Strips the option name and the dot after it, so a property named prefix + ".com.x.Foo"
      // yields the class name "com.x.Foo".
      name = property.getName().substring(OPTION_XSLT_FOR_CLASS.length() + 1); // cut the prefix
      value = property.getStringValue(); // same as configured
      
      if (logger.isDebugEnabled()) {
        logger.debug("Resolving XSLT transformation for configuration option: " + name + "=" + value);
      }
      
      ResourceFinder finder = new ResourceFinder(value);
      // The file checks run before the class is loaded, so an entry with a bad file never triggers
      // class loading.
      if (finder.isMissing() || !finder.isFile()) {
        logger.warn("Cannot find XSLT file specified in configuration propery: " + property);
      }
      else if (!finder.getFile().canRead()) {
        logger.warn("Cannot read XSLT file specified in configuration propery: " + property);
      }
      else {
        try {
          @SuppressWarnings("rawtypes")
          Class clazz = Class.forName(name);
          if (logger.isDebugEnabled()) {
            logger.debug("Adding XSLT file " + finder.getURL() + " to handler for MIME: applicaiton/xml;xslt=" + name);
          }
          map.put(clazz, finder.getFile());
        } catch (ClassNotFoundException e) {
          // A class that fails to load only skips its own entry; the remaining properties are
          // still processed.
          logger.error ("Failed to instantiate configured class: " + name + " " + e, e);
        }
      }
    }
    
    return map;
  }
  
  public Map<String, File> getXsltMimes() {
    if (logger.isInfoEnabled()) { 
      logger.info("Constructing XSLT map for named XML transformations");
    }
    
    Map<String, File> map = new HashMap<String, File>();
    
    // The system defaults are loaded first so that the instance's own properties, loaded next,
    // replace any same-named entry.
    loadConfigToMap(map, SYSTEM_CONFIG.getProperties(OPTION_XSLT_FACTORY + ".*"));
    loadConfigToMap(map, getProperties(OPTION_XSLT_FACTORY + ".*")); // allow settings to override what is set in the system defaults
    
    Map<Class<?>, File> mappedClasses = getXsltClassMap();
    for (Map.Entry<Class<?>, File> entry: mappedClasses.entrySet()) {
      // Class entries are keyed by Class.getName and added last, so they overwrite a factory entry
      // with the same name.
      map.put( entry.getKey().getName(), entry.getValue());
    }
    
    if (logger.isInfoEnabled()) { 
      logger.info("XSLT transformation map configured. Content as follows: " + PropertyBag.DEFAULT_WRITER.toString(map));
    }
    
    return map;
  }
  
  /**
   * Applies the same prefix stripping and file checks as getXsltClassMap, but the stripped name is
   * used directly as the key, and a repeated name replaces the earlier file.
   */
  protected void loadConfigToMap(Map<String, File> map, Set<Property<String>> mimeMaps) {
    String name;
    String value;
    
    for (Property<String> property: mimeMaps) {
      name = property.getName().substring(OPTION_XSLT_FACTORY.length() + 1); // cut the prefix
      value = property.getStringValue(); // same as configured
      
      if (logger.isDebugEnabled()) {
        logger.debug("Resolving XSLT transformation for configuration option: " + name + "=" + value);
      }

      ResourceFinder finder = new ResourceFinder(value);
      if (finder.isMissing() || !finder.isFile()) {
        logger.warn("Cannot find XSLT file specified in configuration propery: " + property);
      }
      else if (!finder.getFile().canRead()) {
        logger.warn("Cannot read XSLT file specified in configuration propery: " + property);
      }
      else {
        if (logger.isDebugEnabled()) {
          logger.debug("Adding XSLT file " + finder.getURL() + " to handler for MIME: applicaiton/xml;xslt=" + name);
        }
        map.put(name, finder.getFile());
      }
    }
  }
  
  /** Get the value of the class's public XML_NAME field, or null if the class has no such field. */
  public static String getXMLName(Class<?> clazz) {
    if (null == clazz) {
      return null;
    }
    try {
      // getField finds only public fields, including inherited ones.
      Field field = clazz.getField("XML_NAME");
      // For a static field the argument is ignored; for an instance field, passing the Class
      // object raises IllegalArgumentException, which is wrapped below.
      return field.get(clazz).toString();
    }
    catch (SecurityException wrap) {
      throw new RenletroRuntimeException(wrap);
    }
    catch (NoSuchFieldException ignore) {
      // A class without a public XML_NAME yields null rather than an error.
      return null;
    }
    catch (IllegalArgumentException wrap) {
      throw new RenletroRuntimeException(wrap);
    }
    catch (IllegalAccessException wrap) {
      throw new RenletroRuntimeException(wrap);
    }
  }
}
