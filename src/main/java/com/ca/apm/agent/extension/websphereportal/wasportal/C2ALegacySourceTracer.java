/*
 * Records which portlet started an inter-portlet action. When the traced method finishes, it
 * copies the current portlet name from the shared PortalInfo into its C2A source slot.
 * C2ALegacyTargetTracer later reads that slot to fill the {PortletName} placeholder. If no source
 * was stored before the target finishes, that substitution yields null and the portlet-named
 * metric is not reported.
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

public class C2ALegacySourceTracer extends ASingleInstanceTracerFactoryHC {
	private static final String CLASS_NAME = C2ALegacySourceTracer.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
    private IModuleFeedbackChannel logger;
    public C2ALegacySourceTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();		
	}

	/**
	 * Nothing is recorded at entry, and all work happens when the method finishes.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex,
			InvocationData invocationData) {
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData invocationData) {
		logger.debug(module,"C2ALegacySourceTracer ITracer_finishTrace Start");		
		// A null current name is stored as is and turns the target's portlet-named metric into a
		// skipped report.
		String portletname = PortalInfo.getCurrentPortletName();
		PortalInfo.setC2Asource(portletname);
		logger.debug(module,"C2ALegacySourceTracer ITracer_finishTrace Complete");
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// kNone is returned for reentrancy.
		return ReentrancyLevel.kNone;
	}

	@Override
	public final boolean ITracerFactory_isShutoff() {
		// Because this method is final and returns false, subclasses cannot switch the tracer off
		// through it.
		return false;
	}

	/**
	 * The stack and transaction hooks are left empty, so this tracer adds no per-transaction data.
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
