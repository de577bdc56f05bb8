package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Only records the C2A target at finish. The empty startTrace replaces the parent's, so no start
 * time is stored.
 */
public class C2ALegacyLocalTargetTracer extends C2ALegacyTargetTracer {
	private static final String GETREQMETHOD = "getRequest";
	private static Method fGetRequestMethod;
	private IModuleFeedbackChannel logger;
	private static final String CLASS_NAME = C2ALegacyLocalTargetTracer.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
	public C2ALegacyLocalTargetTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();

	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		logger.debug(module,"C2ALegacyLocalTargetTracer ITracer_finishTrace Start");
		/**
		 * Pulls the target C2A portlet name out of a specific C2A event given
		 * as a parameter in the trace data (falling back to the current portlet
		 * name), then stores it as the C2A target in the central (thread local
		 * stored) PortalInfo
		 */

		// Get the PortletRequest from the 1st parameter of the invoked method
		Object actionEvent = invocationData.getInvocationParameterAsObject(0);
		// The getRequest handle is static: it is resolved from the first event's class and reused
		// for all later events.
		fGetRequestMethod = getMethod(actionEvent, fGetRequestMethod, GETREQMETHOD);
		Object portletRequest = executeMethod(actionEvent, GETREQMETHOD, fGetRequestMethod, emptyObjectArray);
		String portletTitle = getTargetPortletName(portletRequest);
		// Every failed reflective step yields null, so the current portlet name is stored instead.
		if(portletTitle ==null){
			portletTitle = PortalInfo.getCurrentPortletName();
		}
		PortalInfo.setC2Atarget(portletTitle);
		logger.debug(module,"C2ALegacyLocalTargetTracer ITracer_finishTrace Complete");
	}

}
