package com.ibm.wps.pb.utils.portlet;

import com.ibm.wps.pe.om.window.PortletWindow;

import java.util.Locale;

/**
 * Stand-in of the portal server's portlet utilities: the title of the portlet in a window.
 */
public class PortletUtils {
	public static String getPortletTitle(PortletWindow portletWindow, Locale locale) {
		return portletWindow.getTitle();
	}
}
