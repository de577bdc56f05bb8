package com.ibm.wps.standin;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in of the portal server's WSRP consumer invoker: gives its remote portlet to a caller that
 * has an information provider, either the state-change one it was made with (null outside an
 * action) or a dynamic one built from a servlet request.
 */
public class WsrpConsumerInvoker extends WsrpInvokerBase {
	private final Portlet portlet;
	private final Object stateChangeInformationProvider;

	public WsrpConsumerInvoker(String portletName, Portlet portlet, Object stateChangeInformationProvider) {
		super(portletName);
		this.portlet = portlet;
		this.stateChangeInformationProvider = stateChangeInformationProvider;
	}

	public Object getStateChangeInformationProvider(PortletRequest request) {
		return stateChangeInformationProvider;
	}

	public Object getDynamicInformationProvider(HttpServletRequest request, Object portletWindow) {
		return request;
	}

	public Portlet getPortlet(PortletRequest request, Object informationProvider) {
		return informationProvider == null ? null : portlet;
	}
}
