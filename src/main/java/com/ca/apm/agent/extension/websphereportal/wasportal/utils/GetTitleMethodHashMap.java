/*
 * Lazily builds one shared synchronized map with weak keys, in which PageTitleUtil caches each
 * content node class's resolved getTitle(Locale) method.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class GetTitleMethodHashMap
{
  private static Map instance = null;

  protected GetTitleMethodHashMap()
  {
  }

  public static synchronized Map instance()
  {
    if (instance == null) {
      instance = Collections.synchronizedMap(new WeakHashMap());
    }
    return instance;
  }
}
