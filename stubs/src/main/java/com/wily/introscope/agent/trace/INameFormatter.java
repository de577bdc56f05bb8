package com.wily.introscope.agent.trace;

/**
 * Stand-in of the monitoring agent's API: turns a probe's metric name into the name of one traced
 * call; null means the call is not traced.
 */
public interface INameFormatter {
	String INameFormatter_format(String name, InvocationData data);
}
