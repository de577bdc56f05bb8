package com.wily.introscope.agent.trace;

/**
 * Stand-in of the monitoring agent's API: how a tracer treats nested calls of the same probe.
 */
public class ReentrancyLevel {
	public static final ReentrancyLevel kNone = new ReentrancyLevel();

	private ReentrancyLevel() {
	}
}
