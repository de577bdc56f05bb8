package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's WSRP answer to a portlet description request.
 */
public class PortletDescriptionResponse {
	private final PortletDescription portletDescription;

	public PortletDescriptionResponse(PortletDescription portletDescription) {
		this.portletDescription = portletDescription;
	}

	public PortletDescription getPortletDescription() {
		return portletDescription;
	}
}
