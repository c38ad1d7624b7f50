/*
 * Lets any implementing class hand out its properties through one PropertySet accessor.
 */
package com.renletro.utils;

public interface HasProperties {
 public abstract PropertySet getProperties();
}
