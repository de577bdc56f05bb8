package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's portlet invoker: one per portlet, the key of the portlet name
 * cache.
 */
public class PortletInvoker {
}
