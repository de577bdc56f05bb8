package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's WSRP localized string.
 */
public class LocalizedString {
	private final String value;

	public LocalizedString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
