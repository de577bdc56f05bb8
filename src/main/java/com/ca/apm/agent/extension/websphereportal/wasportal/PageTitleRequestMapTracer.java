/*
 * On entry to the traced method, extracts the page title from the method's first argument, treated
 * as the request. It uses a PageTitleUtil built from the invoked object's class loader and passes
 * the title through PpUtils.validateForMetric for use in metric names. It then stores title and
 * request in the calling thread's PortalInfo record for the other tracers to read. Finish does
 * nothing.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.PpUtils;
import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PageTitleUtil;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class PageTitleRequestMapTracer extends ASingleInstanceTracerFactoryHC {
	/**
	 * Position of the request among the invocation arguments.
	 */
	private static final int REQPARAMINDEX = 0;
	protected final IAgent agent;
	
	public PageTitleRequestMapTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
			throws AgentNotAvailableException {
		super(agent, parameters, probe, sampleTracedObject);
        this.agent = agent;
	}
	
	public void ITracer_startTrace(int tracerIndex,
			InvocationData invocationData) {
		invocationData.storeWallClockStartTime();
		Object request = invocationData.getInvocationParameterAsObject(REQPARAMINDEX);
    	Object invokedObject = invocationData.getInvocationObject();
    	ClassLoader classLoader = invokedObject.getClass().getClassLoader();
        // A new PageTitleUtil is created on every call, bound to the loader that loaded the
        // invoked object's class.
        PageTitleUtil pageTitleUtil = new PageTitleUtil(agent, classLoader);
        String pageTitle = pageTitleUtil.getPageTitle(request);
        // When no title is found nothing is stored, so any earlier values on this thread remain.
        if (pageTitle != null) {
        	pageTitle = PpUtils.validateForMetric(pageTitle);
        	PortalInfo.setPageTitle(pageTitle);
            PortalInfo.setHttpReq(request);
        }
	}
	
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData invocationData) {
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
		
	}
	
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
		
	}
	
	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement stackElement) {
		
	}

}
