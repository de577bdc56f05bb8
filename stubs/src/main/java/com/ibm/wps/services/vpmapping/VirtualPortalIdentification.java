package com.ibm.wps.services.vpmapping;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in of the portal server's virtual portal mapping: the id of the virtual portal that a
 * request carries, which the host puts on the request under VIRTUAL_PORTAL_ID.
 */
public class VirtualPortalIdentification {
	public static final String VIRTUAL_PORTAL_ID = "standin.virtualPortalId";

	public static boolean isVirtualPortalIDSet(HttpServletRequest request) {
		return getVirtualPortalID(request) != null;
	}

	public static Object getVirtualPortalID(HttpServletRequest request) {
		return request.getAttribute(VIRTUAL_PORTAL_ID);
	}
}
