package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's WSRP portlet description, with its display name.
 */
public class PortletDescription {
	private final LocalizedString displayName;

	public PortletDescription(LocalizedString displayName) {
		this.displayName = displayName;
	}

	public LocalizedString getDisplayName() {
		return displayName;
	}
}
