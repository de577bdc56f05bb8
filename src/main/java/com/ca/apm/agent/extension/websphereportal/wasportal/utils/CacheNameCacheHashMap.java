/*
 * Lazily builds one static map, synchronized and with weakly held keys, that every caller of
 * instance() shares; thisClass returns a fixed label.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class CacheNameCacheHashMap
{
  private static Map _instance = null;
  protected CacheNameCacheHashMap()
  {
  }

  public static synchronized Map instance()
  {
    if (_instance == null) {
      _instance = Collections.synchronizedMap(new WeakHashMap());
    }
    return _instance;
  }

  public String thisClass()
  {
    return "CacheNameCacheHashMap";
  }
}
