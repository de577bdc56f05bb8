package com.wily.util;

/**
 * Stand-in of the monitoring agent's API: string helpers.
 */
public class StringUtils {
	/**
	 * Replaces every occurrence of find in source.
	 */
	public static String replace(String source, String find, String replacement) {
		return source.replace(find, replacement);
	}
}
