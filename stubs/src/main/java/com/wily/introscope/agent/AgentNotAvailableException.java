package com.wily.introscope.agent;

/**
 * Stand-in of the monitoring agent's API: thrown when the agent cannot serve a tracer.
 */
public class AgentNotAvailableException extends Exception {
}
