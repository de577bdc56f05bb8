package com.ibm.wps.standin;

import com.ibm.wps.wsrp.consumer.User;

/**
 * Stand-in of the portal server's WSRP consumer service: describes its remote portlet, by display
 * name, to a user.
 */
public class WsrpConsumerService {
	private final String displayName;

	public WsrpConsumerService(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * No user, no description.
	 */
	public PortletDescriptionResponse getPortletDescription(User user, String[] desiredLocales) {
		if (user == null) {
			return null;
		}
		return new PortletDescriptionResponse(new PortletDescription(new LocalizedString(displayName)));
	}
}
