/*
 * Exposes a source's list of stats, its group name, and a boolean switch that is read and set
 * through statisticsOn.
 */
package com.renletro.utils.monitor;

import java.util.List;

public interface HasStats {

	/* ------------ Bean like getters and setters */

	public List<Stat> statistics();
	public String statisticsGroup();
	public boolean statisticsOn();
	public void statisticsOn(boolean on);

}
