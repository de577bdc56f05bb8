package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's portlet: an instance of a portlet definition.
 */
public class Portlet {
	private final PortletDefinition portletDefinition;

	public Portlet(PortletDefinition portletDefinition) {
		this.portletDefinition = portletDefinition;
	}

	public PortletDefinition getPortletDefinition() {
		return portletDefinition;
	}
}
