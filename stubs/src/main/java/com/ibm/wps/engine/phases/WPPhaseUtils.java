package com.ibm.wps.engine.phases;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in of the portal server's phase utilities: the page node that a request selected, which
 * the host puts on the request under SELECTED_CONTENT_NODE.
 */
public class WPPhaseUtils {
	public static final String SELECTED_CONTENT_NODE = "standin.selectedContentNode";

	public static Object getSelectedContentNode(HttpServletRequest request) {
		return request.getAttribute(SELECTED_CONTENT_NODE);
	}
}
