package com.renletro.utils.app;

import com.renletro.utils.xml.ToXML;

/**
 * A block of application specific settings that the operation of a program depends upon, exposed as a
 * {@link Configuration} together with the names of the settings it must contain.
 * 
 * @see {@link Configuration}
 */
public interface Context extends ToXML
{
	public static final String XML_NAME = "Context";
	
	public static final String TABLE_COLUMN_NAME = "name";
	public static final String TABLE_COLUMN_VALUE = "value";
	public static final String TABLE_COLUMN_REQUIRED = "required";
	
	public Configuration getConfiguration();
	
	/**
	 * Names of settings getConfiguration must hold, suitable for Configuration.isValid or
	 * listMissingProperties.
	 */
	public String[] getMinimumConfig();

}
