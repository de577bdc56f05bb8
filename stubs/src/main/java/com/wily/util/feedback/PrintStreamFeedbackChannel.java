/*
 * Prints each call as one "[level] [module] message" line; calls without a module use "Agent", and
 * debug prints only when enabled.
 */
package com.wily.util.feedback;

import java.io.PrintStream;

/**
 * Stand-in of the monitoring agent's log: writes errors to a stream always, and debug lines only
 * when debug is switched on.
 */
public class PrintStreamFeedbackChannel implements IModuleFeedbackChannel {
	private static final Module kNoModule = new Module("Agent");
	private final PrintStream out;
	private final boolean debugOn;

	public PrintStreamFeedbackChannel(PrintStream out, boolean debugOn) {
		this.out = out;
		this.debugOn = debugOn;
	}

	public void debug(String message) {
		debug(kNoModule, message, null);
	}

	public void debug(Module module, String message) {
		debug(module, message, null);
	}

	public void debug(Module module, String message, Throwable error) {
		if (debugOn) {
			write("DEBUG", module, message, error);
		}
	}

	public void error(String message) {
		error(kNoModule, message, null);
	}

	public void error(Module module, String message) {
		error(module, message, null);
	}

	public void error(Module module, String message, Throwable error) {
		write("ERROR", module, message, error);
	}

	private void write(String level, Module module, String message, Throwable error) {
		out.println("[" + level + "] [" + module.getName() + "] " + message + (error == null ? "" : ": " + error));
	}
}
