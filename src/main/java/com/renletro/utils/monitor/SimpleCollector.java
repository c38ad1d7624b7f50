/*
 * Aggregates HasStats sources in a list, pushes one shared on/off flag to all of them, and
 * concatenates their statistics on demand, optionally filtered by group name.
 */
package com.renletro.utils.monitor;

import java.util.ArrayList;
import java.util.List;

public class SimpleCollector implements CollectsStats {

  private volatile boolean statsOn = false;
  private List<HasStats> statsSources = new ArrayList<HasStats>();
  
  
  public void addStatistics(HasStats... statistics) {
    for (HasStats source : statistics) {
      statsSources.add(source);
      // New sources are switched to the current flag so they match sources added earlier.
      source.statisticsOn(statsOn);
    }
  }

  public void removeStatistics(HasStats... statistics) {
    for (HasStats source : statistics) {
      // ArrayList.remove drops only the first matching entry, so a source added twice stays in the
      // list once.
      statsSources.remove(source);
    }
  }

  public void statisticsOn(boolean flag) {
    statsOn = flag;
    for(HasStats collector : statsSources)
      collector.statisticsOn( flag );      
  }

  public boolean statisticsOn() {
    return statsOn;
  }


  public List<Stat> statistics() {
    ArrayList<Stat> stats = new ArrayList<Stat>();
    List<Stat> set = null;
    for (HasStats source : statsSources) {
      set = source.statistics();
      if (null==set) continue;
      stats.addAll( set );
    }
    return stats;
  }


  public String statisticsGroup() {
    return null;
  }


  public List<Stat> statistics(String name) {
    ArrayList<Stat> stats = new ArrayList<Stat>();
    List<Stat> set = null;
    // A null name selects only sources whose group is null; otherwise groups match
    // case-insensitively, and sources returning null lists are skipped.
    if (null==name) {
      for (HasStats source : statsSources) {
        if (null==source.statisticsGroup()) {
          set = source.statistics();
          if (null==set) continue;
          stats.addAll( set );
        }
      }
    }
    else {
      for (HasStats source : statsSources) {
        if (name.equalsIgnoreCase(source.statisticsGroup())) {
          set = source.statistics();
          if (null==set) continue;
          stats.addAll( set );
        }
      }      
    }
    return stats;
  }

  
  
  
  /**
   * Clears the sources but leaves statsOn and the sources' own flags unchanged.
   */
  public SimpleCollector reset() {
    statsSources.clear();
    return this;
  }

}
