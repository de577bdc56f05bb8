/*
 * Reports a portlet's render time under a metric path carrying URL title, page title and portlet
 * name. Start stores the wall-clock start before delegating to BlamePointTracer. Finish reads page
 * title and URL from the calling thread's PortalInfo record and the portlet name from the shared
 * cache keyed by the invoked object. Only when all three are present does it record an average
 * response time and a per-interval count, and it then delegates to the superclass in every case.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.StringUtils;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class LegacyPortletRenderOnPageTracer extends
		BlamePointTracer {
	
	private static final String PAGETITLE 					= "{PageTitle}";
	private static final String URLTITLE 					= "{URLTitle}";
	private static final String PORTLETNAME 				= "{PortletName}";
	private static final String AVERAGERESPONSETIME 		= ":Average Response Time (ms)";
	private static final String RESPONSESPERINTERVAL 		= ":Responses Per Interval";
	protected final IAgent agent;
	
	public LegacyPortletRenderOnPageTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) throws AgentNotAvailableException {
		super(agent, parameters, probe, sampleTracedObject);
        this.agent = agent;
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex,
			InvocationData invocationData) {
		// This wall-clock start is what getWallClockElapsedTimeAsInt measures from in finishTrace.
		invocationData.storeWallClockStartTime();
		super.ITracer_startTrace(tracerIndex, invocationData);
	}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData invocationData) {
		String pageTitle = PortalInfo.getPageTitle();
		String portalUrlTitle = PortalInfo.getUrl();
		String portletName = getPortletName(invocationData);
		// If any value is missing nothing is reported, so no metric is created with unfilled
		// placeholders.
		if (pageTitle != null && portletName != null && portalUrlTitle != null) {
			// getComponentName repeats the same three lookups and null checks before substituting.
			String component = getComponentName(invocationData);
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
            IIntegerAverageDataAccumulator accumRespTime =
               factory.safeGetIntegerAverageDataAccumulator(component + AVERAGERESPONSETIME);
            if (!accumRespTime.IDataAccumulator_isShutOff()) {
               accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(
            		   invocationData.getWallClockElapsedTimeAsInt());
            }
            
            ILongIntervalCounterDataAccumulator accumCount = 
                	   factory.safeGetLongIntervalCounterDataAccumulator(component + RESPONSESPERINTERVAL);
            if (!accumCount.IDataAccumulator_isShutOff()) {
              accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
		}
		// Delegation happens whether or not a metric was reported.
		super.ITracer_finishTrace(tracerIndex, invocationData);
	}
	

	public String getPortletName(InvocationData data) {
		Object invokerObject = data.getInvocationObject();   		
		// The cache is fetched on each call rather than held in a field.
		Map hashMap = PortletNameCacheHashMap.instance();
		return (String) hashMap.get(invokerObject);
	}
	
	protected String getComponentName(InvocationData data) {
		String pageTitle = PortalInfo.getPageTitle();
		String portalUrlTitle = PortalInfo.getUrl();
		String portletName = getPortletName(data);
		String result = null;
		// For example, template "Portal|{URLTitle}|{PageTitle}|{PortletName}" with URL "site",
		// title "Home" and portlet "News" becomes "Portal|site|Home|News".
		if (pageTitle != null && portletName != null && portalUrlTitle != null) {
			result =  getFormattedName();
			if (result.indexOf(URLTITLE, 0) >= 0) {
				result = StringUtils.replace(result, URLTITLE, portalUrlTitle);
			}
			if (result.indexOf(PAGETITLE, 0) >= 0) {
				result = StringUtils.replace(result, PAGETITLE, pageTitle);
			}
			if (result.indexOf(PORTLETNAME, 0) >= 0) {
				result = StringUtils.replace(result, PORTLETNAME, portletName);
			}
		}
		// When any value is null, the formatted name is returned with its placeholders left in.
		if (result == null) {
			result = getFormattedName();
		}
		return result;
	}
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	
}
