package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's portlet wrapper, which holds the target portlet's name in a
 * field.
 */
public class PortletWrapper {
	private final String portletName;

	public PortletWrapper(String portletName) {
		this.portletName = portletName;
	}
}
