package com.ibm.wps.standin;

import com.ibm.wps.pe.om.window.PortletWindow;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in of the portal server's portlet request: the servlet request it came with, the window of
 * its portlet and its locale.
 */
public class PortletRequest {
	private final HttpServletRequest httpServletRequest;
	private final PortletWindow portletWindow;
	private final Locale locale;

	public PortletRequest(HttpServletRequest httpServletRequest, PortletWindow portletWindow, Locale locale) {
		this.httpServletRequest = httpServletRequest;
		this.portletWindow = portletWindow;
		this.locale = locale;
	}

	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	public PortletWindow getPortletWindow() {
		return portletWindow;
	}

	public Locale getLocale() {
		return locale;
	}
}
