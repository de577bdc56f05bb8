package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the monitoring agent's API: a tracer's parameters by name, as its directive gives
 * them.
 */
public class AttributeListing {
	private final Map<String, String> attributes = new HashMap<String, String>();

	public AttributeListing setAttribute(String name, String value) {
		attributes.put(name, value);
		return this;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
