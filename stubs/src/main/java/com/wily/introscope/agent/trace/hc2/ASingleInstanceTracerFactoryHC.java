/*
 * Builds a tracer base from its agent, directive parameters and probe: the constructor makes the
 * name formatter once, by reflection, and formatParameterizedName applies it to the probe's metric
 * name, or returns that name unchanged when no formatter was named or when making it failed and
 * logged an error.
 */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

/**
 * Stand-in of the monitoring agent's API: the base of a tracer that the agent makes once per probe
 * and calls at the start and finish of every traced call. The parameter "nameformatter" names the
 * INameFormatter class that formats the probe's metric name.
 */
public abstract class ASingleInstanceTracerFactoryHC {
	private static final String NAMEFORMATTER = "nameformatter";
	private final IAgent agent;
	private final AttributeListing parameters;
	private final ProbeIdentification probe;
	private final INameFormatter formatter;

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		this.agent = agent;
		this.parameters = parameters;
		this.probe = probe;
		formatter = makeFormatter(getParameter(NAMEFORMATTER));
	}

	/**
	 * Made with the (IAgent) constructor where the class has one, else the no-argument one.
	 */
	private INameFormatter makeFormatter(String className) {
		if (className == null) {
			return null;
		}
		try {
			Class<?> formatterClass = Class.forName(className, true, getClass().getClassLoader());
			try {
				return (INameFormatter) formatterClass.getConstructor(IAgent.class).newInstance(agent);
			} catch (NoSuchMethodException e) {
				return (INameFormatter) formatterClass.getConstructor().newInstance();
			}
		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error("Cannot make the name formatter " + className + ": " + e);
			return null;
		}
	}

	public IAgent getAgent() {
		return agent;
	}

	public String getParameter(String name) {
		return parameters.getAttribute(name);
	}

	public String getFormattedName() {
		return probe.getMetricName();
	}

	public String formatParameterizedName(InvocationData data) {
		if (formatter == null) {
			return getFormattedName();
		}
		return formatter.INameFormatter_format(getFormattedName(), data);
	}

	public ComponentTracer getComponentTracer() {
		return agent.IAgent_getComponentTracer();
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();

	public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement);

	public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement);

	protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);
}
