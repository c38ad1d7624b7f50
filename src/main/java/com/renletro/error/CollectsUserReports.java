/*
 * Stores, removes and lists UserReport objects; add and remove return the collector for chaining.
 */
package com.renletro.error;

import java.util.Collection;

public interface CollectsUserReports{
	
	public CollectsUserReports addUserReport(UserReport report);

	public CollectsUserReports removeUserReport(UserReport report);

	public Collection<UserReport> listUserReports();
}
