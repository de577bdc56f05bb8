package com.wily.introscope.agent.trace;

/**
 * Stand-in of the monitoring agent's API: one frame of the traced call stack.
 */
public interface IStackElement {
}
