package com.ibm.wps.pe.pc.std.core;

import com.ibm.wps.standin.InternalRequest;
import com.ibm.wps.standin.PortletRequest;

/**
 * Stand-in of the portal server's portlet container utilities: the container's internal request
 * behind a portlet request.
 */
public class PortletUtils {
	public static InternalRequest getInternalRequest(PortletRequest request) {
		return new InternalRequest(request.getHttpServletRequest());
	}
}
