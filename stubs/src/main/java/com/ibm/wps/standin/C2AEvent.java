package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's C2A (click-to-action) event, sent with the target's request.
 */
public class C2AEvent {
	private final PortletRequest request;

	public C2AEvent(PortletRequest request) {
		this.request = request;
	}

	public PortletRequest getRequest() {
		return request;
	}
}
