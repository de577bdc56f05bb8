package com.wily.introscope.agent.blame;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the monitoring agent's component tracer: keeps the blame-point entries (component
 * name, elapsed ms), the extra parameters and the boundary errors of the traced transaction, for
 * the host to read.
 */
public class ComponentTracer {
	private final List<Map.Entry<String, Integer>> blamePoints = new ArrayList<Map.Entry<String, Integer>>();
	private final Map<String, String> extraParameters = new LinkedHashMap<String, String>();
	private int boundaryErrors;

	public synchronized void addExtraParameter(String name, String value) {
		extraParameters.put(name, value);
	}

	public synchronized void noteBoundaryError() {
		boundaryErrors++;
	}

	public synchronized void addBlamePoint(String component, int elapsedMillis) {
		blamePoints.add(new AbstractMap.SimpleEntry<String, Integer>(component, elapsedMillis));
	}

	public synchronized List<Map.Entry<String, Integer>> getBlamePoints() {
		return new ArrayList<Map.Entry<String, Integer>>(blamePoints);
	}

	public synchronized Map<String, String> getExtraParameters() {
		return new LinkedHashMap<String, String>(extraParameters);
	}

	public synchronized int getBoundaryErrorCount() {
		return boundaryErrors;
	}
}
