package com.wily.introscope.agent.trace.cas;

/**
 * Stand-in of the monitoring agent's API: the transaction a traced call belongs to.
 */
public interface ITransactionElement {
}
