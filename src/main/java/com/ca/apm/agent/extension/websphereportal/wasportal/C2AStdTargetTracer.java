/*
 * When a traced call finishes, stores the portlet name PortalInfo currently holds as the
 * click-to-action target; starting a trace does nothing. The transaction-element hooks are empty,
 * so this work happens only in the finish call, which also logs debug lines through the agent's
 * module feedback channel set up in the constructor.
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

public class C2AStdTargetTracer extends ASingleInstanceTracerFactoryHC {
  private static final String CLASS_NAME = C2AStdTargetTracer.class.getSimpleName();
  private static final Module module = new Module(C2AStdTargetTracer.CLASS_NAME);

  private IModuleFeedbackChannel logger;
  
	public C2AStdTargetTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probeId,
			Object tracedObjectInstance) {
		super(agent, parameters, probeId, tracedObjectInstance);

	    // The channel comes from the agent once per tracer instance and is used only by the finish
	    // call for debug output.
	    logger = agent.IAgent_getModuleFeedback();
	}

  public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {
	  // no action required
  }

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {
	  logger.debug(module, "C2AStdSourceTracer C2AStdTargetTracer Start");

	  // Copies whatever current portlet name another tracer last published, so if none was set
	  // beforehand the target becomes that same unset value.
	  PortalInfo.setC2Atarget(PortalInfo.getCurrentPortletName());

	  logger.debug(module, "C2AStdSourceTracer C2AStdTargetTracer Complete");
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// kNone is returned unconditionally for this factory.
		return ReentrancyLevel.kNone;
	}

	@Override
	public final boolean ITracerFactory_isShutoff() {
		// Hard-wired to false, so this factory never reports itself as shut off.
		return false;
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		
	}
	
	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		
	}
	
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
		
	}
}
