package com.wily.introscope.agent;

import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.PrintStreamFeedbackChannel;

import java.io.PrintStream;

/**
 * Stand-in of the monitoring agent: owns one feedback channel, one metric factory and one
 * component tracer, from which the host reads back what the tracers reported.
 */
public class StandInAgent implements IAgent {
	private final IModuleFeedbackChannel feedback;
	private final DataAccumulatorFactory factory = new DataAccumulatorFactory();
	private final ComponentTracer componentTracer = new ComponentTracer();

	/**
	 * Errors always go to the stream, debug lines only when debug is on.
	 */
	public StandInAgent(PrintStream log, boolean debug) {
		feedback = new PrintStreamFeedbackChannel(log, debug);
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return factory;
	}

	public ComponentTracer IAgent_getComponentTracer() {
		return componentTracer;
	}
}
