package com.wily.introscope.agent.trace;

/**
 * Stand-in of the monitoring agent's API: the probe a tracer was set up for, with the metric name
 * of its directive (placeholders such as {PageTitle} included).
 */
public class ProbeIdentification {
	private final String metricName;

	public ProbeIdentification(String metricName) {
		this.metricName = metricName;
	}

	public String getMetricName() {
		return metricName;
	}
}
