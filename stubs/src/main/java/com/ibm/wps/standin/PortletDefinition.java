package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's portlet definition: a portlet's name and class.
 */
public class PortletDefinition {
	private final String name;
	private final String className;

	public PortletDefinition(String name, String className) {
		this.name = name;
		this.className = className;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}
}
