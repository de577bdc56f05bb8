/*
 * Checks the error reporting tracer on three paths, each a start, an optional thrown exception and
 * a finish on the same data. A call that threw adds one to the probe's metric, counts one boundary
 * error and leaves an error snapshot. A normal return, or an error whose message matches an ignore
 * pattern, counts nothing. When the metric name is already held by an average accumulator, the
 * conflict is logged and the count is not added.
 */
package com.ca.apm.agent.extension.websphereportal.portals.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Portal method errors.
 */
class PortalMethodThrewErrorReportingTracerTest {
	private static final String METRIC = "Portal|Errors:Errors Per Interval";
	/**
	 * Captures the agent's log so the conflict test can search it for the message.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final StandInAgent agent = new StandInAgent(new PrintStream(log, true), false);
	private final PortalMethodThrewErrorReportingTracer tracer = new PortalMethodThrewErrorReportingTracer(agent,
			new AttributeListing(), new ProbeIdentification(METRIC), this);

	/**
	 * The exception is set after start and before finish, where the tracer reads it.
	 */
	private void traceCallThatThrew(String message) {
		InvocationData data = new InvocationData(this);
		tracer.ITracer_startTrace(0, data);
		data.setInvocationThrownException(new IllegalStateException(message));
		tracer.ITracer_finishTrace(0, data);
	}

	@Test
	void countsThrownErrorNotesBoundaryErrorAndKeepsSnapshot() {
		traceCallThatThrew("page engine failed");

		assertEquals("1", agent.IAgent_getDataAccumulatorFactory().getMetricValues().get(METRIC));
		assertEquals(1, agent.IAgent_getComponentTracer().getBoundaryErrorCount());
		// The snapshot text is the part of the metric name before the colon, then the exception
		// class and its message.
		assertTrue(ErrorSnapshotFeatureFactory.getErrorSnapshots()
				.contains("Portal|Errors: java.lang.IllegalStateException: page engine failed"));
	}

	@Test
	void normalReturnAndIgnoredErrorCountNothing() {
		InvocationData data = new InvocationData(this);
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);
		// The message of the call below matches this pattern, so the error is ignored.
		ErrorSnapshotFeatureFactory.addIgnorePattern("expected by the host");
		traceCallThatThrew("expected by the host");

		assertTrue(agent.IAgent_getDataAccumulatorFactory().getMetricValues().isEmpty());
		assertEquals(0, agent.IAgent_getComponentTracer().getBoundaryErrorCount());
	}

	@Test
	void nameHeldByAverageMetricIsLoggedAsTypeConflict() {
		// Taking the name first for an average accumulator leaves it at its empty values, as
		// asserted below.
		agent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(METRIC);

		traceCallThatThrew("conflicting metric");

		assertTrue(log.toString().contains("Metric type conflict"));
		assertEquals("count 0, average 0, min 0, max 0",
				agent.IAgent_getDataAccumulatorFactory().getMetricValues().get(METRIC));
	}
}
