package com.wily.introscope.agent;

import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Stand-in of the monitoring agent's API: the agent that loads the extension's tracers and
 * formatters. StandInAgent is its one implementation.
 */
public interface IAgent {
	IModuleFeedbackChannel IAgent_getModuleFeedback();

	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

	ComponentTracer IAgent_getComponentTracer();
}
