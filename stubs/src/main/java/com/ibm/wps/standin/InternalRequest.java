package com.ibm.wps.standin;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in of the portal server's internal portlet container request, around a servlet request.
 */
public class InternalRequest {
	private final HttpServletRequest httpServletRequest;

	public InternalRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}
}
