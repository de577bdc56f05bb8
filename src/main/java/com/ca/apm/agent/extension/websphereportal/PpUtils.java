/*
 * Makes a string usable as a metric name by replacing each of a fixed set of tokens with a hyphen.
 * The set covers the colon, the pipe, the angle brackets and their HTML-escaped forms.
 */
package com.ca.apm.agent.extension.websphereportal;

import com.wily.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * PpUtils.java
 * 
 * misc utility functions
 */
public class PpUtils {
	private static final List<String> kIllegalStrings;
	private static final String KREPLACEMENTSTRING;
	static {
		/*
		 * illegal characters in a metric name
		 */

		kIllegalStrings = new LinkedList<String>();
		kIllegalStrings.add(":");
		kIllegalStrings.add("|");
		kIllegalStrings.add(">");
		kIllegalStrings.add("<");		
		kIllegalStrings.add("&lt;");		
		kIllegalStrings.add("&gt;");		
		
		KREPLACEMENTSTRING = "-";
	}	
	
	/**
	 * Each token is replaced everywhere, in list order, so each escaped form collapses to a single
	 * hyphen; for example "Home:A|B&lt;x" becomes "Home-A-B-x".
	 */
	public static String validateForMetric(String orig) {
		String result = orig;
		
		for (int i=0; i<kIllegalStrings.size(); i++) {
			result = StringUtils.replace(result, kIllegalStrings.get(i), KREPLACEMENTSTRING);
		}
		
		return result;
	}	
}
