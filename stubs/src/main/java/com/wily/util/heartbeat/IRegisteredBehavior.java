package com.wily.util.heartbeat;

/**
 * Stand-in of the monitoring agent's API: a behaviour the agent runs on its heartbeat.
 */
public interface IRegisteredBehavior {
}
