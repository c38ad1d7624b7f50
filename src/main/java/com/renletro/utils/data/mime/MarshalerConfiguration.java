package com.renletro.utils.data.mime;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads MIME handler definitions from configuration properties whose names match
 * OPTION_MIME_HANDLER.
 */
public class MarshalerConfiguration
  extends Configuration
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LogManager.getLogger(MarshalerConfiguration.class);

  /**
   * Property name pattern of the MIME handler definitions, each of which
   * configures a MIME type and its Marshaler implementation
   */
  public static final String OPTION_MIME_HANDLER  = "mime.handler.*";

  public MarshalerConfiguration() {
  }

  public MarshalerConfiguration(PropertySet defaults) {
    super(defaults);
  }
  public MarshalerConfiguration(PropertyBag defaults) {
    super(defaults);
  }
  public MarshalerConfiguration(Properties defaults) {
    super(defaults);
  }

  /**
   * Creates a MarshalerDefinition for each configured MIME handler property.
   * Definitions that fail to load are logged and skipped.
   */
  public Collection<MarshalerDefinition> createDefinitions()
  {
    final ArrayList<MarshalerDefinition> list = new ArrayList<MarshalerDefinition>();
    final Set<Property<String>> config = getProperties(OPTION_MIME_HANDLER);

    for (Property<String> property : config) {
      try {
        list.add(new MarshalerDefinition(property.getStringValue()));
      } catch (Exception fail) {
        // Rather handle an Exception than abort completely
        logger.error("Failed to configure a MIME Handler: "+property+" because: "+fail, fail);
      }
    }

    return list;
  }
}
