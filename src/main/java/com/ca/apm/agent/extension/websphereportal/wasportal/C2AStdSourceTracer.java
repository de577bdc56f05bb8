/*
 * Stores the portlet that starts an inter-portlet event for standard portlets. When the traced
 * method finishes, it takes the current portlet name from PortalInfo and saves it as the C2A
 * source. A target tracer finishing later on the same flow reads it back when naming metrics. The
 * behaviour matches C2ALegacySourceTracer, and it keeps no state of its own apart from the logger.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

/*
 * "C2A" = inter-portlet messaging with events
 * This tracer must thread local stash the current portlet name, interacting with the target-detecting C2A tracer
 */
public class C2AStdSourceTracer extends ASingleInstanceTracerFactoryHC {
	private static final String CLASS_NAME = C2AStdSourceTracer.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
	private IModuleFeedbackChannel logger;
	public C2AStdSourceTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();		
	}

	/**
	 * Entry is ignored, so the source is captured only once the traced call completes.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex,
			InvocationData invocationData) {
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData invocationData) {
		logger.debug(module,"C2AStdSourceTracer ITracer_finishTrace Start");

		// The saved name is whatever PortalInfo holds at exit, so the current portlet must already
		// be set before this method finishes.
		String portletname = PortalInfo.getCurrentPortletName();
		PortalInfo.setC2Asource(portletname);
		logger.debug(module,"C2AStdSourceTracer ITracer_finishTrace Complete");
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Reentrancy level kNone.
		return ReentrancyLevel.kNone;
	}

	@Override
	public final boolean ITracerFactory_isShutoff() {
		// The tracer cannot be shut off through this method, and being final, no subclass can
		// change that.
		return false;
	}

	/**
	 * These hooks are empty, so no stack or transaction element is touched.
	 */
	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement stackElement) {
	}

}
