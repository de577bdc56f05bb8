/*
 * Times a portlet action invocation and, when a click-to-action target was recorded in PortalInfo
 * during it, reports an average response time and a per-interval count under two metric paths.
 * Start looks up the invoked object's portlet name in the shared name cache and stores it as the
 * current portlet. It also clears the target and stamps the portlet start time in the calling
 * thread's PortalInfo record. Finish moves the name to last portlet, then builds the metric names
 * by placeholder substitution and reports them. Afterwards it resets the start time and the
 * target. The metric suffixes come from tracer parameters, with fixed defaults.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.wily.introscope.agent.IAgent;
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

import java.util.Map;

public class LegacyPortletInvokerActionTracer extends ASingleInstanceTracerFactoryHC {
	private static final String PAGETITLE 					= "{PageTitle}";
	private static final String URLTITLE 					= "{URLTitle}";
	private static final String TGTPORTLETNAME 				= "{TargetPortletName}";
	private static final String METRICDIVIDER 				= ":";
	
	/**
	 * Path for the second metric. Only URL title and page title are filled in, so it aggregates
	 * every click-to-action on a page regardless of target portlet.
	 */
	private static final String BONUSMETRIC					= "WebSphere Portal|{URLTitle}|Pages|{PageTitle}|C2A Actions"; 
	
	private static final String RSPMETRIC 					="responsetimemetric";
	private static final String AVERAGERESPONSETIME 		= "Average Response Time (ms)";
	private static final String INTERVALMETRIC 				="perintervalmetric";
	private static final String RESPONSESPERINTERVAL 		= "Responses Per Interval";
	
	protected String responseTimeMetric;
	protected String perIntervalMetric;
	protected final IAgent agent;
	/**
	 * Static, so it is shared by all instances of this tracer and reassigned by each constructor
	 * call; it maps an invoked object to its portlet name.
	 */
	protected static Map hashMap;
	
	public LegacyPortletInvokerActionTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.agent = agent;
        hashMap = PortletNameCacheHashMap.instance();
        // A null parameter falls back to the default suffix, so both suffix fields are non-null
        // after construction.
        responseTimeMetric = getParameter(RSPMETRIC);
        if (responseTimeMetric == null) {
            responseTimeMetric = AVERAGERESPONSETIME;
        }
        perIntervalMetric = getParameter(INTERVALMETRIC);
        if (perIntervalMetric == null) {
            perIntervalMetric = RESPONSESPERINTERVAL;
        }
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		Object invokerObject = data.getInvocationObject();   		
		String portletName = (String) hashMap.get(invokerObject);
		// With no cache entry the current portlet name keeps whatever value it already had on this
		// thread.
		if (portletName != null) {
			PortalInfo.setCurrentPortletName(portletName);
		}   		
		
		// Clearing the target before the invocation means finishTrace reports only if something
		// during this invocation sets a target again.
		PortalInfo.setC2Atarget(null);
		PortalInfo.setPortletStartTime(System.currentTimeMillis());
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object invokerObject = data.getInvocationObject();  	
		String portletName = (String) hashMap.get(invokerObject);
		if (portletName != null) {
			PortalInfo.setCurrentPortletName(null);
			PortalInfo.setLastPortletName(portletName);
		}  
		String target = PortalInfo.getC2Atarget();
		if (target != null) {
			String pageTitle = PortalInfo.getPageTitle();
			String portalUrlTitle = PortalInfo.getUrl();
			long prevTime = PortalInfo.getPortletStartTime();
			// -1 marks an unknown duration, and reportMetric then records only the count. prevTime
			// fails the > 0 test when the start time was reset to -1; for example, a start of 1000
			// and a current time of 1250 give 250.
			int responseTime = -1;
			if (prevTime > 0) {
				responseTime = (int) (System.currentTimeMillis() - prevTime);
			}
			String component = formatParameterizedName(data);
			// componentSubsitute returns null if a placeholder is present but its value is null.
			// That null passes through the later calls, and reportMetric then skips it; for
			// example, a null URL with a template holding {URLTitle} yields no metric.
			component = componentSubsitute(component, URLTITLE, portalUrlTitle);
			component = componentSubsitute(component, PAGETITLE, pageTitle);
			component = componentSubsitute(component, TGTPORTLETNAME, target);
			reportMetric(component, responseTime);
			
			// report bonus metric
			component = BONUSMETRIC;
			component = componentSubsitute(component, URLTITLE, portalUrlTitle);
			component = componentSubsitute(component, PAGETITLE, pageTitle);
			reportMetric(component, responseTime);
		}
		// don't report a bogus value for next time
		PortalInfo.resetPortletStartTime();
		PortalInfo.setC2Atarget(null);		
		
	}

   	protected void reportMetric(String component, int responseTime) {
		if (component != null) {
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
			// The full metric name is the component plus ":" plus the suffix, e.g. "...|C2A
			// Actions:Responses Per Interval".
			ILongIntervalCounterDataAccumulator accumIntervalCnt = 	factory.safeGetLongIntervalCounterDataAccumulator(
														component + METRICDIVIDER + perIntervalMetric);
			if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
				accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			
			// A negative time means the start was unknown, so no average data point is recorded
			// while the count above still is.
			if (responseTime >= 0) {
				IIntegerAverageDataAccumulator accumRespTime = 
					factory.safeGetIntegerAverageDataAccumulator(
														component + METRICDIVIDER + responseTimeMetric);
				if (!accumRespTime.IDataAccumulator_isShutOff()) {
					accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
				}
			}
		}
   	}
	
   	/**
   	 * Returns the component unchanged when the placeholder is absent. It returns null when
   	 * component or placeholder is null, or when the placeholder is present and its value is null.
   	 */
   	private String componentSubsitute(String component, String placeholder, String theStr) {
   		if (component != null && placeholder != null) {
   			if (component.indexOf(placeholder, 0) >= 0) {
   				if (theStr == null) {
   					return null;
   				}
   				component = StringUtils.replace(component, placeholder, theStr);
   			}
   			return component;
   		} else {
   			return null;
   		}
   		
   	}
   	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public final boolean ITracerFactory_isShutoff() {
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
