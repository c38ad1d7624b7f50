/*
 * Exposes the single UserReport held by the implementing object.
 */
package com.renletro.error;

public interface HasUserReport{

	public UserReport getUserReport();
	
}
