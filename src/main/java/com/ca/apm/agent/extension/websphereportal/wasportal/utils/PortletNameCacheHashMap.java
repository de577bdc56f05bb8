package com.ca.apm.agent.extension.websphereportal.wasportal.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds one process-wide synchronized map with weak keys; entries vanish once their keys are
 * unreferenced.
 */
public final class PortletNameCacheHashMap
{
  private static Map _instance = null;
  protected PortletNameCacheHashMap()
  {
  }

  /**
   * Created on first call and returned on every later call.
   */
  public static synchronized Map instance()
  {
    if (_instance == null) {
      _instance = Collections.synchronizedMap(new WeakHashMap());
    }
    return _instance;
  }

  public String thisClass()
  {
    return "PortletNameCacheHashMap";
  }
}
