package com.wily.introscope.spec.metric;

/**
 * Stand-in of the monitoring agent's API: a metric name already held by a metric of another type.
 */
public class ESEException extends Exception {
	public ESEException(String message) {
		super(message);
	}
}
