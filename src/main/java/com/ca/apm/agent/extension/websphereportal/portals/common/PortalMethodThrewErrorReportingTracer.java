/*
 * Counts errors thrown by a traced portal method once the method returns. It builds a message from
 * the formatted resource and the exception's class and message, then offers it to the error
 * snapshot feature. Only if that feature flags the message does it note a boundary error and add
 * one incident to an interval counter named by the formatted metric name. A missing exception, a
 * null resource or a null name ends the trace early without touching any counter.
 */
package com.ca.apm.agent.extension.websphereportal.portals.common;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.wily.introscope.spec.metric.ESEException;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class PortalMethodThrewErrorReportingTracer extends MethodThrewErrorReportingTracer {
    private IModuleFeedbackChannel logger;
	private static final String CLASS_NAME = PortalMethodThrewErrorReportingTracer.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
    public PortalMethodThrewErrorReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		 logger = agent.IAgent_getModuleFeedback();		
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData invocationData) {
		logger.debug(module,"PortalMethodThrewErrorReportingTracer finishTrace Start");
		// A method that returned normally reports nothing here.
		if (!invocationData.hasInvocationThrownException()) {
			logger.debug(module,"PortalMethodThrewErrorReportingTracer finishTrace End");
			return;
		}

		Throwable error = invocationData.getInvocationThrownException();
		String component = formatParameterizedResource(invocationData);
		if (component == null) {
			logger.debug(module,"PortalMethodThrewErrorReportingTracer finishTrace End");
			return;
		}

		String errorMessage = component + ": " + error.getClass().getName()
				+ ": " + error.getMessage();

		// When the snapshot feature does not flag the message, neither the boundary error count
		// nor the per-name counter changes.
		if (!ErrorSnapshotFeatureFactory
				.flagErrorInManagedApplication(errorMessage)) {
			logger.debug(module,"PortalMethodThrewErrorReportingTracer finishTrace End");
			return;
		}

		try {

			// The metric name is checked after flagging, so a null name still leaves the message
			// flagged but records no count.
			String name = formatParameterizedName(invocationData);
			if (name == null) {
				logger.debug(module,"PortalMethodThrewErrorReportingTracer finishTrace End");
				return;
			}

			// Increment the boundary error count
			getAgent().IAgent_getComponentTracer().noteBoundaryError();

			getDataAccumulatorFactory()
					.getLongIntervalCounterDataAccumulator(name)
					.ILongIntervalCounterDataAccumulator_addSingleIncident();

		}

		catch (ESEException e) {
			logger.error(module,"Metric type conflict", e);
		}

		catch (Exception e) {
			logger.error(module,"Exception Occurred", e);
		}
		logger.debug(module,"PortalMethodThrewErrorReportingTracer finishTrace End");
	}
}
