package com.wily.introscope.agent.stat;

/**
 * Stand-in of the monitoring agent's API: a metric that counts incidents in each interval.
 */
public interface ILongIntervalCounterDataAccumulator {
	boolean IDataAccumulator_isShutOff();

	void ILongIntervalCounterDataAccumulator_addSingleIncident();
}
