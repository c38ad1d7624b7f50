/*
 * Combines HasStats with adding and removing other HasStats sources and listing stats by a name.
 */
package com.renletro.utils.monitor;

import java.util.List;

public interface CollectsStats extends HasStats {

	public void addStatistics(HasStats... samples);
	public void removeStatistics(HasStats... samples);

	public List<Stat> statistics(String name);

}
