package com.wily.introscope.agent.stat;

/**
 * Stand-in of the monitoring agent's API: a metric that aggregates data points (count, average,
 * min, max).
 */
public interface IIntegerAverageDataAccumulator {
	boolean IDataAccumulator_isShutOff();

	void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);
}
