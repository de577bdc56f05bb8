/*
 * Checks that cache accesses are counted under the name stored for each cache object. The two name
 * tracers store a name taken from a different parameter position each, with ':' or '|' turned into
 * '-', and the counting tracer then reads that name through the cache object it is invoked on; an
 * object with no stored name reports nothing.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Cache metrics by cache name.
 */
class CacheNameTracerTest {
	private final StandInAgent agent = new StandInAgent(System.out, false);
	/**
	 * {CacheName} is filled from the name stored for the invoked cache object.
	 */
	private final CacheNameInsertingTracer counter = new CacheNameInsertingTracer(agent, new AttributeListing(),
			new ProbeIdentification("Cache|{CacheName}:Gets"), null);

	/**
	 * Starts and finishes on the same data, with the cache as the invoked object.
	 */
	private static void finish(ASingleInstanceTracerFactoryHC tracer, Object cache, Object... parameters) {
		InvocationData data = new InvocationData(cache, parameters);
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);
	}

	@Test
	void countsUnderTheStoredCacheName() {
		Object distributedMap = new Object();
		Object threadlessCache = new Object();
		// Stores the second parameter as the name, "sales:cache" becoming "sales-cache".
		finish(new DistributedMapCacheNameTracerDist(agent, new AttributeListing(), new ProbeIdentification("x"), null),
				distributedMap, "key", "sales:cache");
		// Stores the third parameter, "users|cache" becoming "users-cache".
		finish(new ThreadlessObjectCacheNameTracerDist(agent, new AttributeListing(), new ProbeIdentification("x"), null),
				threadlessCache, "key", "value", "users|cache");

		finish(counter, distributedMap);
		finish(counter, threadlessCache);

		assertEquals("1", agent.IAgent_getDataAccumulatorFactory().getMetricValues().get("Cache|sales-cache:Gets"));
		assertEquals("1", agent.IAgent_getDataAccumulatorFactory().getMetricValues().get("Cache|users-cache:Gets"));
	}

	@Test
	void objectWithNoStoredNameCountsNothing() {
		// No name was stored for this object, so nothing is counted.
		finish(counter, new Object());

		assertEquals(Collections.emptyMap(), agent.IAgent_getDataAccumulatorFactory().getMetricValues());
	}
}
