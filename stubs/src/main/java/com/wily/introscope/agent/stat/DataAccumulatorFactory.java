package com.wily.introscope.agent.stat;

import com.wily.introscope.spec.metric.ESEException;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stand-in of the monitoring agent's metric factory: one accumulator per metric name, made on
 * first use. A name already held by an accumulator of another type is a conflict. The host reads
 * every metric with its value through getMetricValues, as the agent would report them.
 */
public class DataAccumulatorFactory {
	private final Map<String, Object> accumulators = new TreeMap<String, Object>();

	public ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String name) throws ESEException {
		return get(name, Counter.class);
	}

	/**
	 * Never throws: a conflict gives a shut-off accumulator.
	 */
	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
		try {
			return get(name, Counter.class);
		} catch (ESEException e) {
			return new Counter(true);
		}
	}

	public IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
		try {
			return get(name, Average.class);
		} catch (ESEException e) {
			return new Average(true);
		}
	}

	private synchronized <T> T get(String name, Class<T> type) throws ESEException {
		Object accumulator = accumulators.get(name);
		if (accumulator == null) {
			accumulator = type == Counter.class ? new Counter(false) : new Average(false);
			accumulators.put(name, accumulator);
		}
		if (!type.isInstance(accumulator)) {
			throw new ESEException("Metric " + name + " is already a " + accumulator.getClass().getSimpleName());
		}
		return type.cast(accumulator);
	}

	/**
	 * Every metric name with its value, sorted by name.
	 */
	public synchronized SortedMap<String, String> getMetricValues() {
		SortedMap<String, String> values = new TreeMap<String, String>();
		for (Map.Entry<String, Object> entry : accumulators.entrySet()) {
			values.put(entry.getKey(), entry.getValue().toString());
		}
		return values;
	}

	private static class Counter implements ILongIntervalCounterDataAccumulator {
		private final boolean shutOff;
		private long count;

		Counter(boolean shutOff) {
			this.shutOff = shutOff;
		}

		public boolean IDataAccumulator_isShutOff() {
			return shutOff;
		}

		public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident() {
			count++;
		}

		public synchronized String toString() {
			return Long.toString(count);
		}
	}

	private static class Average implements IIntegerAverageDataAccumulator {
		private final boolean shutOff;
		private long count;
		private long total;
		private int min;
		private int max;

		Average(boolean shutOff) {
			this.shutOff = shutOff;
		}

		public boolean IDataAccumulator_isShutOff() {
			return shutOff;
		}

		public synchronized void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) {
			min = count == 0 ? value : Math.min(min, value);
			max = count == 0 ? value : Math.max(max, value);
			count++;
			total += value;
		}

		public synchronized String toString() {
			return "count " + count + ", average " + (count == 0 ? 0 : total / count) + ", min " + min + ", max " + max;
		}
	}
}
