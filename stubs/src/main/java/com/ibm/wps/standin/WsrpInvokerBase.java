package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's base of the WSRP consumer invoker: the name of the portlet that
 * it invokes.
 */
public class WsrpInvokerBase {
	private final String portletName;

	public WsrpInvokerBase(String portletName) {
		this.portletName = portletName;
	}

	public String getPortletName() {
		return portletName;
	}
}
