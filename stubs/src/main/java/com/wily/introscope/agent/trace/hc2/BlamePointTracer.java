package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

/**
 * Stand-in of the monitoring agent's API: a tracer that reports each traced call as a blame point
 * (its component name and elapsed time) to the agent's component tracer.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Takes the component name already set at the tracer index, or getComponentName; a null
	 * name leaves the call untraced.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String component = data.getComponentNameAt(tracerIndex);
		if (component == null) {
			component = getComponentName(data);
			if (component == null) {
				return;
			}
			data.setComponentNameAt(component, tracerIndex);
		}
		data.storeWallClockStartTime();
	}

	/**
	 * The formatted name; a subclass may build its own.
	 */
	protected String getComponentName(InvocationData data) {
		return formatParameterizedName(data);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String component = data.getComponentNameAt(tracerIndex);
		if (component != null) {
			getComponentTracer().addBlamePoint(component, data.getWallClockElapsedTimeAsInt());
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}
}
