/*
 * Holds one process-wide configuration context. It has a system configuration backed by system
 * properties and environment variables, plus named groups that are created on demand. Setting a
 * dotted property through the system configuration's setProperty, as loadProperty does, also
 * copies it into the group named by the text before the first dot. A persistence directory is
 * resolved lazily from one option and cached until that option changes. XML output goes through
 * ContextWriter, and SystemContextReader parses a context element back into this same singleton.
 */
package com.renletro.utils.app;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.app.xml.in.SystemContextReader;
import com.renletro.utils.app.xml.out.ContextWriter;
import com.renletro.utils.io.ConfigurationFinder;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.text.ArrayFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static information gobally available as configuration variables.
 * <p>
 * Static information about the whole system will be wrapped by this class,
 * backed by the system properties and environment variables, plus named
 * configuration groups.
 */
public final class SystemContext implements Context {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Resolves to "SystemContext"; SystemContextReader matches element names against it ignoring
	 * case.
	 */
	public static final String XML_NAME = SystemContext.class.getSimpleName();
	
    private static final Logger logger = LogManager.getLogger(SystemContext.class);

    /**
     * The single instance, built once during class initialization; get() always returns it.
     */
    private static final SystemContext systemContext;

    /**
     * Empty, so this context declares no option as required.
     */
    private static final String[] MIN_CONFIG = new String[0];
    
    static {
    	// The listener is attached only after construction, so property changes made inside the
    	// constructor never reach it.
    	systemContext = new SystemContext();

        /* Forget the cached directory once its configuration changes */
        systemContext.getConfiguration().addListener(new PropertyBag.PropertyChangeListener() {
			public void propertyChanged (String name, String oldValue, String newValue) {
				if (OPTION_PERSISTENCE_DIR.equals(name)) {
					// Uses the same monitor as the static synchronized getSystemDir, so a reset
					// cannot interleave with a resolution in progress; the next call resolves the
					// directory again from the new value.
					synchronized (SystemContext.class) {
						systemDir = null;
					}
				}
			}
		});
    }

    /**
     * Same directory as getSystemDir, including its fallback and caching.
     */
    public static File getTmpDir() { return getSystemDir(); }

    /**
     * Cached result of getSystemDir; null means not yet resolved or reset by the listener.
     */
    private static File systemDir;
    /**
     * Tries the configured directory first, creating it if needed. It falls back to
     * ResourceFinder's temporary directory when the option is unset, creation fails, or the path
     * is not a readable and writable directory. Any problem is only logged.
     */
    public static synchronized File getSystemDir() {
        if (null == systemDir) {
            if (null != systemContext.getConfiguration().getProperty(OPTION_PERSISTENCE_DIR)) {
                systemDir = new File(systemContext.getConfiguration().getProperty(OPTION_PERSISTENCE_DIR));
                // mkdirs also creates missing parent directories; if it returns false, the
                // configured path is given up.
                if (!systemDir.exists() && !systemDir.mkdirs()) {
                    logger.warn("Could not make temporary persistence directory [" + systemDir + "]. " +
                                "There is possibly a problem with permissions");
                    systemDir = null;
                }
                else if (!systemDir.isDirectory() ||
                         !systemDir.canRead() ||
                         !systemDir.canWrite()) {
                    logger.warn("Cannot use temporary persistence directory [" + systemDir + "]. " +
                                "It is either not a directory or there is a problem with permissions");
                    systemDir = null;
                }
            }

            // Reached when the option is absent or either check above rejected the configured
            // path.
            if (null == systemDir) {
                systemDir = ResourceFinder.getTmpDir();
            }

            if (logger.isInfoEnabled()) {
                logger.info("Using directory [" + systemDir + "] for temporary storage, to change this supplied an " +
                            "alternative directory as configuration property: " + OPTION_PERSISTENCE_DIR);
            }
        }
        return systemDir;
    }

	/**
	 * Generates the option name according to standard convention.
	 */
    public static String getOptionName(Class<?> configurableClass, String... option) {

        // For a class named HttpServer and options "port","max", this yields
        // "httpserver.port.max".
        return getOptionName(getOptionPrefix(configurableClass), option);
    }

    /**
     * Generates the option name according to standard convention.
     */
    public static String getOptionName(String optionPrefix, String... option) {
        // Joins the prefix and each suffix with dots: ("server", "port", "max") gives
        // "server.port.max"; with no suffixes only the prefix is returned.
        StringBuilder builder = new StringBuilder(24);
        builder.append(optionPrefix);
        for (String suffix : option) {
            builder.append('.').append(suffix);
        }
        return builder.toString();
    }

    /**
     * Defines the option prefix.
     */
    public static String getOptionPrefix(Class<?> configurableClass) {
	    // Only the simple name is used, so classes with the same simple name in different packages
	    // share one prefix and one group.
	    return configurableClass.getSimpleName().toLowerCase();
    }

    /**
     * Using the prefix generates the file name for configuration.
     * @param configurableClass
     */
    public static String getOptionFile(Class<?> configurableClass) {

        return getOptionFile(getOptionPrefix(configurableClass));
    }

    /**
     * Using the prefix generates the file name for configuration.
     * @param configurationGroup
     */
    public static String getOptionFile(String configurationGroup) {

        // For group "server" this gives "server.properties", the default file name in
        // loadConfiguration.
        return configurationGroup + ".properties";
    }

	public static synchronized SystemContext get() { return systemContext; }

    /**
     * Dotted names set here are also copied into configGroups.
     */
    private SysConfiguration systemConfig = new SysConfiguration();
    /**
     * Group name to its configuration; guarded by synchronizing on the map itself.
     */
    private Map<String, Configuration> configGroups = new HashMap<String, Configuration>();

    private SystemContext () {

	if (logger.isDebugEnabled()) logger.debug("Creating Systems Configuration, using System Properties and Environment Variables as default source");
	// Both sources are enabled on the system configuration, just as each new group gets them in
	// getConfiguration(String).
	getConfiguration().useSystemProperties(true);
	getConfiguration().useEnvironmentProperties(true);
	}

    public String toString() {

        StringBuilder builder = new StringBuilder(1024);
        // Output looks like "systemcontext {<system config>, groups {<map>}}".
        builder.append(getClass().getSimpleName().toLowerCase()).append(" {");
        builder.append(systemConfig).append(", groups {");
        builder.append(configGroups);
        builder.append("}}");

        return builder.toString();
    }

	public void loadParameterString(String parseMe, String propertyDelimiter) {

		if (logger.isDebugEnabled()) logger.debug("loading commandline arguments into the System Configuration [" + parseMe + "]");
		getConfiguration().loadParameterString(parseMe, propertyDelimiter);
	}

	public void loadProperty(String name, String value){

		if (logger.isDebugEnabled()) logger.debug("loading name-value pair into the System Configuration [" + name + "=" + value + "]");
		getConfiguration().setProperty(name, value);
	}

	public void loadCommandLine (String[] args) {

		// Formatting is skipped for null or empty arrays; the arguments still go to the
		// configuration unchanged.
		if (logger.isDebugEnabled() && null != args && 0 < args.length) {
            ArrayFormatter formatter = new ArrayFormatter();
            logger.debug("loading commandline arguments into the System Configuration [" + formatter.format(args) + "]");
		}
		getConfiguration().loadCommandLine(args);
	}

	public Configuration loadConfiguration(Class<?> configurableClass) {
		return loadConfiguration(getOptionPrefix(configurableClass));
	}

	public Configuration loadConfiguration (String configurationGroup) {
		String fileName;

		if (logger.isDebugEnabled()) {
			logger.debug("loading configuration for [" + configurationGroup + "]");
			if (null != getConfiguration().getProperty(configurationGroup)) {
				logger.debug("There is System override for config file [" + configurationGroup + "] override value: [" + getConfiguration().getProperty(configurationGroup) + "]");
			}
		}

		{	fileName = getOptionFile(configurationGroup);
			// A system property whose name is the default file name overrides it, e.g.
			// "server.properties=a.properties,b.properties" redirects group "server" to two files.
			fileName = getConfiguration().getProperty(fileName, fileName);
		}

		/* Might be a multiple file location */
		if (0 < fileName.indexOf(',')) {
			// Taken only when a comma appears after the first character; a value starting with a
			// comma is loaded as one file name.
			String[] files = Strings.split(fileName, ",");
			for (String file : files) {
				loadFileFromClasspath(file);
			}
		}
		/* Otherwise, this might be a single file */
		else {
			loadFileFromClasspath(fileName);
		}

		// Files were read into the system configuration; the returned group is whatever
		// getConfiguration(String) holds or creates for this name.
		return getConfiguration(configurationGroup);
	}

	protected void loadFileFromClasspath (String fileName) {
		// The finder is given the system configuration, not the group; a missing file is only
		// logged at debug level and never raises an error.
		ConfigurationFinder reader = new ConfigurationFinder(fileName, getConfiguration());
		if (reader.isMissing()) {
			logger.debug("Could not load configuration file [{}], file is not available on the classpath", fileName);
		}
	}

	public Configuration getConfiguration(Class<?> configurableClass) {
		return getConfiguration(getOptionPrefix(configurableClass));
	}

	public Configuration getConfiguration(String groupName){
		Configuration group = null;

		// Lookup and insertion happen under one lock, so concurrent callers for a new name share
		// one instance.
		synchronized (configGroups) {
			group = configGroups.get(groupName);
			if (null == group) {
				if (logger.isDebugEnabled()) logger.debug("Creating new Configuration Group [" + groupName + "]");
				group = new Configuration();
				// New groups fall back to system properties and environment variables, like the
				// system configuration.
				group.useSystemProperties(true);
				group.useEnvironmentProperties(true);
				configGroups.put(groupName, group);
			}
		}
		return group;
	}

    public Configuration getConfiguration() {
    	return systemConfig;
    }

    public String[] getMinimumConfig() { return MIN_CONFIG; }

    /**
     * System configuration that also copies dotted properties into the group named by their prefix.
     */
    private class SysConfiguration extends Configuration {
		private static final long serialVersionUID = 1L;

		/**
		 * Stores the stripped name in the system configuration, then copies it under the same full
		 * name into its prefix group.
		 */
		public PropertyBag setProperty(String name, String value) {
    		// The group is named after the stripped name, so "--cli.flag" goes to group "cli".
    		name = stripDashes(name);
    		super.setProperty(name, value);

    		// "server.port"=8080 also lands in group "server" as "server.port"; a name whose only
    		// dot is at position 0 is not copied.
    		if (null != name && 0 < name.indexOf('.')) {
    			String groupName = name.substring(0, name.indexOf('.'));
    			Configuration group = SystemContext.this.getConfiguration(groupName);
    			// Guards against copying a property into this configuration a second time.
    			if (group != this) {
    				group.setProperty(name, value);
    			}
    		}
    		return this;
    	}
    }
    
    /**
     * Changing this option clears the cached directory through the listener registered in the
     * static block.
     */
    public static final String OPTION_PERSISTENCE_DIR = "renletro.system.dir";

    public static final String OPTION_LOCALHOST = "localhost";

    public static final String OPTION_HOSTNAME = "HOSTNAME";

    public static final String OPTION_HOSTNAMES = "hostnames";
    
    /****************************************************************************
     * Xml Interfaces
     ***************************************************************************/
    public XMLWriter createXMLWriter() {
        return new ContextWriter();
    }
    
    public String toXML(){
    	// Renders into a 1024-character buffer through the same writer used for serializer output.
    	return createXMLWriter().write(this, new StringBuilder(1024)).toString();
    }
    
    public void toXML(XMLSerializer serializerToUse) throws IOException, XMLStreamException {
        createXMLWriter().write(this, serializerToUse);
    }

    public String xmlName() {
        return XML_NAME;
    }

    @SuppressWarnings("unchecked")
    public Class<? extends XMLReader<?>> xmlReaderClass() {
        return SystemContextReader.class;
    }

    public Class<? extends XMLWriter> xmlWriterClass() {
        return ContextWriter.class;
    }

    /**
     * Overrides the hostname for the entire system with 'localhost'.
     */
    public void useLocalhost () { getConfiguration().setProperty(SystemContext.OPTION_LOCALHOST, "localhost"); }

	/**
	 * Repairs possible changes to the hostname caused by {@link #useLocalhost()}
	 *
	 * @see #useLocalhost()
	 */
    public void useHostName () { getConfiguration().remove(SystemContext.OPTION_LOCALHOST); }
}
