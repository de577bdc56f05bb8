package com.wily.introscope.agent.errors;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the monitoring agent's error snapshot feature: keeps each flagged error message as
 * an error snapshot, unless the message contains an ignore pattern that the host has set.
 */
public class ErrorSnapshotFeatureFactory {
	private static final List<String> kSnapshots = new ArrayList<String>();
	private static final List<String> kIgnorePatterns = new ArrayList<String>();

	/**
	 * True when the error was kept as a snapshot, false when it is ignored.
	 */
	public static synchronized boolean flagErrorInManagedApplication(String message) {
		for (String pattern : kIgnorePatterns) {
			if (message.contains(pattern)) {
				return false;
			}
		}
		kSnapshots.add(message);
		return true;
	}

	public static synchronized void addIgnorePattern(String pattern) {
		kIgnorePatterns.add(pattern);
	}

	public static synchronized List<String> getErrorSnapshots() {
		return new ArrayList<String>(kSnapshots);
	}
}
