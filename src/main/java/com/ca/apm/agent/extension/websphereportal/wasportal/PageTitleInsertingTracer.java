/*
 * Times the outer page request and reports its average response time and per-interval count under
 * a name with URL and page title filled in. It also attaches the title to the component trace as
 * an extra parameter. Start only stores the wall-clock start. Finish reads title and URL from
 * PortalInfo and then clears the whole per-thread record, so later work on the thread starts from
 * empty portal state. getPageTitle is a destructive read in the same way.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.StringUtils;
import com.wily.util.properties.AttributeListing;

public class PageTitleInsertingTracer extends ASingleInstanceTracerFactoryHC {
	private static final String PAGETITLE = "{PageTitle}";
	private static final String URLTITLE = "{URLTitle}";
	private static final String AVERAGERESPONSETIME = ":Average Response Time (ms)";
	private static final String RESPONSESPERINTERVAL = ":Responses Per Interval";
	protected final IAgent agent;
	
	public PageTitleInsertingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
			throws AgentNotAvailableException {
		super(agent, parameters, probe, sampleTracedObject);
        this.agent = agent;
	}
	
	public void ITracer_startTrace(int tracerIndex,
			InvocationData invocationData) {
		invocationData.storeWallClockStartTime();
	}
	
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData invocationData) {
		String portalUrl = PortalInfo.getUrl();
		String pageTitle = PortalInfo.getPageTitle();
		// Values are read into locals first because clearing wipes them; the clear happens even
		// when nothing is reported below.
		PortalInfo.clearInfo();
		// if there is nothing to report then don't
		if (pageTitle != null && portalUrl != null) {
			String component = getFormattedName();
			// For example, "Portal|{URLTitle}|{PageTitle}" with URL "site" and title "Home"
			// becomes "Portal|site|Home"; a template without a placeholder is left as it is.
			if (component.indexOf(URLTITLE, 0) >= 0) {
				component = StringUtils.replace(component, URLTITLE, portalUrl);
			}
			if (component.indexOf(PAGETITLE, 0) >= 0) {
				component = StringUtils.replace(component, PAGETITLE, pageTitle);
			}
			ComponentTracer compoTracer = getComponentTracer();
			// Attaches the raw page title to the component trace under the label "Portal Page
			// Title".
			compoTracer.addExtraParameter("Portal Page Title", pageTitle);
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
            IIntegerAverageDataAccumulator accumRespTime =

               factory.safeGetIntegerAverageDataAccumulator(component + AVERAGERESPONSETIME);
            if (!accumRespTime.IDataAccumulator_isShutOff()) {
               // Elapsed wall-clock time since the start stored in ITracer_startTrace.
               accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt());
            }
            ILongIntervalCounterDataAccumulator accumCount = 
                	   factory.safeGetLongIntervalCounterDataAccumulator(component + RESPONSESPERINTERVAL);
            if (!accumCount.IDataAccumulator_isShutOff()) {
              accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
		}
	}
	
	/**
	 * Returns the title but clears every field of the thread's record, so a second call returns
	 * null.
	 */
	public String getPageTitle(InvocationData data) {
		String result = PortalInfo.getPageTitle();
		PortalInfo.clearInfo();
		return result;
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
