package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

/**
 * Stand-in of the monitoring agent's API: the base of a tracer that reports the exceptions a traced
 * method throws; its subclass decides in finishTrace what is reported.
 */
public abstract class MethodThrewErrorReportingTracer extends ASingleInstanceTracerFactoryHC {

	public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	/**
	 * The formatted name up to its last ':', the whole of it when it has none.
	 */
	protected String formatParameterizedResource(InvocationData data) {
		String name = formatParameterizedName(data);
		if (name == null || name.lastIndexOf(':') < 0) {
			return name;
		}
		return name.substring(0, name.lastIndexOf(':'));
	}

	protected DataAccumulatorFactory getDataAccumulatorFactory() {
		return getAgent().IAgent_getDataAccumulatorFactory();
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
