package com.ibm.wps.pe.om.window;

/**
 * Stand-in of the portal server's portlet window: the place of a portlet on a page, with the
 * portlet's title.
 */
public class PortletWindow {
	private final String title;

	public PortletWindow(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
