/*
 * Lazily builds one shared synchronized map with weak keys, in which PageTitleUtil caches each
 * page's finished label under its id string.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PageNameUidHashMap
{
  private static Map instance = null;

  protected PageNameUidHashMap()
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
