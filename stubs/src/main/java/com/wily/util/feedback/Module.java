package com.wily.util.feedback;

/**
 * Stand-in of the monitoring agent's API: the name a log line is written under.
 */
public class Module {
	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
