package com.wily.util.feedback;

/**
 * Stand-in of the monitoring agent's API: the agent's log.
 */
public interface IModuleFeedbackChannel {
	void debug(String message);

	void debug(Module module, String message);

	void debug(Module module, String message, Throwable error);

	void error(String message);

	void error(Module module, String message);

	void error(Module module, String message, Throwable error);
}
