package com.renletro.utils.io;

import com.renletro.utils.app.Configuration;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Convenience class to use a {@link ResourceFinder} to load a Properties file and merges that
 * properties with environment and system variables and the command line.
 */
public class ConfigurationFinder extends ResourceFinder {

    private static Logger logger = LogManager.getLogger(ConfigurationFinder.class);
    private int size = 0;
    private Configuration values;

    /**
     * Passes a fresh Configuration, so it holds only what this finder loads.
     */
    public ConfigurationFinder(String resource, String[] cmdLine) {
        this(resource, cmdLine, new Configuration());
    }

    /**
     * Constructor taking in the given locations to search for the resource
     *
     * @param resource The resource to attempt to retrieve.
     * @param commandLine The command line arguments (parameters/options) to use when reading the resource.
     * @param appendTo The existing configuration to append the properties found to.
     */
    public ConfigurationFinder(String resource, String[] commandLine, Configuration appendTo) {

        // The superclass locates the resource before the file is read.
        super(resource, commandLine);
        final Properties tmpPropertiesFile = new Properties();
        // tmpPropertiesFile stays empty when the resource is absent or cannot be read; nothing is
        // thrown.
        this.loadFile(tmpPropertiesFile);

        // size stays 0 for a missing resource, so getSize and toString report a missing file the
        // same as an empty one.
        if (!this.isMissing()) {
            this.size = tmpPropertiesFile.size();
        }
        // Logged after size is set, because toString reports it.
        if (logger.isDebugEnabled()) {
            logger.debug(this);
        }

        // set the base configuration, merging with the local
        this.values = appendTo;
        // appendTo itself is filled and later returned by getConfiguration, so callers see the
        // additions in their own object. Sources are applied in this order: file, command line,
        // then environment and system properties.
        this.values.loadProperties(tmpPropertiesFile);
        this.values.loadCommandLine(commandLine);
        this.values.useEnvironmentProperties(true);
        this.values.useSystemProperties(true);
    }

    /**
     * Constructor taking in just the resource name of the configuration.
     *
     * @param resource The resource to attempt to retrieve.
     */
    public ConfigurationFinder(String resource) {
        // The cast selects the String[] constructor; a bare null would be ambiguous with the
        // Configuration one.
        this(resource, (String[])null);
    }

    /**
     * Constructor taking in the given locations to search for the resource
     *
     * @param resource The resource to attempt to retrieve.
     * @param appendTo The existing configuration to append the properties found to.
     */
    public ConfigurationFinder(String resource, Configuration appendTo) {
        this(resource, null, appendTo);
    }

    private void loadFile(Properties tmpPropertiesFile) {

        InputStream stream = null;
        if (null == this.getURL()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to load null property file [" + this.getResourceName() + "]");
            }
            return;
        }

        try {
            // Local files are opened directly; other locations are read through the URL's stream.
            if (isFile()) {
                stream = new BufferedInputStream(new FileInputStream(this.getFile()));
            }
            else {
                stream = new BufferedInputStream(this.getURL().openStream());
            }

            tmpPropertiesFile.load(stream);
            if (logger.isInfoEnabled()) {
                logger.info("Found and loaded configuration property file [" + this.getResourceName() + "] from [" + this.getResourcePath()
                        + "]");
            }
        } catch (Exception e) {
            // Read failures are logged and swallowed, leaving the configuration without the file's
            // entries.
            logger.warn("Unable to read property file [" + this + "]", e);
        } finally {
            // Close errors are ignored so they cannot replace the load outcome.
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (Exception ignore) {
                // ignore
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(super.toString());
        if (0 >= this.size) {
            builder.append(" is Empty!");
        }
        else {
            builder.append(" has [");
            builder.append(this.size);
            builder.append("] Entries");
        }
        return builder.toString();
    }

    /**
     * Return the number of entries in the file when it was found.
     */
    public int getSize() {
        return this.size;
    }

    /**
     * Return the configuration containing the properties found and any appended to the startup configuration.
     */
    public Configuration getConfiguration() {
        return this.values;
    }
}
