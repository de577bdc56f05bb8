/*
 * Times a remote-portlet call and records two metrics under the tracer's parameterized name:
 * responses per interval and average response time. Starting a trace stores the wall-clock start
 * in PortalInfo, and finishing resolves any "{remote_portlet}" placeholder. It first tries
 * reflection on the third invocation parameter (getPortletDefinition, then getName) and falls back
 * to PortalInfo's last portlet name. A name found by reflection is cached in
 * PortletNameCacheHashMap under the invoked object and published to PortalInfo as both last and
 * current portlet name. Every finish resets the stored start time, so each call needs a fresh
 * start.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ConsumerRpBlamePointTracer extends ASingleInstanceTracerFactoryHC {
		
	private static final String REMOTEPORTLET = "{remote_portlet}";
	private static final String METRICDIVIDER = ":";

	private static final String RESPTIMEMETRIC = "responsetimemetric";
	private static final String AVERAGERESPONSETIME = "Average Response Time (ms)";

	private static final String INTERVALMETRIC = "perintervalmetric";
	private static final String RESPONSESPERINTERVAL = "Responses Per Interval";
		
	protected static HashMap classMethodHash;
	
	protected final IAgent agent;
	/**
	 * Metric name suffixes appended after a colon; set once in the constructor from probe
	 * parameters or defaults.
	 */
	protected String  responseTimeMetric;
	protected String  perIntervalMetric;

	private static final Class[] kEmptyClassArray = new Class[0];

	private static final String PORTLETGETNAME = "getName";
	private static final String PORTLETGETDEFINITION = "getPortletDefinition"; 

	/**
	 * Static and set to the shared PortletNameCacheHashMap singleton whenever reflection finds a
	 * name.
	 */
	static Map hashMap;


	public ConsumerRpBlamePointTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probeId,
			Object tracedObjectInstance) {
		super(agent, parameters, probeId, tracedObjectInstance);
		
		this.agent = agent;
		// A missing parameter falls back to the default, giving names such as "X:Average Response
		// Time (ms)".
		responseTimeMetric = getParameter(RESPTIMEMETRIC);
		if (responseTimeMetric == null) responseTimeMetric = AVERAGERESPONSETIME;
		perIntervalMetric = getParameter(INTERVALMETRIC);
		if (perIntervalMetric == null) perIntervalMetric = RESPONSESPERINTERVAL;
	}
	
	/**
	 * Looks up a no-argument method declared on the object's own class only, so inherited methods
	 * are not found, and makes it accessible so non-public ones can be called. Each listed failure
	 * is logged with the tracer name and yields null, as does a null object, which is not logged.
	 */
	protected Object getSimpleResult(Object object, String method) {

		// fail fast
		if (object != null) {
			try {
				Method declaredMethod = object.getClass().getDeclaredMethod(method, kEmptyClassArray);
				declaredMethod.setAccessible(true);
				return declaredMethod.invoke(object);
				
			} catch (IllegalArgumentException e1) {
				agent.IAgent_getModuleFeedback().error("Error: IllegalArgumentException while loading class:"
						+ getTracerName());
			} catch (SecurityException e1) {
				agent.IAgent_getModuleFeedback().error("Error: SecurityException while loading class:"
						+ getTracerName());
			} catch (IllegalAccessException e1) {
				agent.IAgent_getModuleFeedback().error("Error: IllegalAccessException while loading class:"
						+ getTracerName());
			} catch (InvocationTargetException e1) {
				agent.IAgent_getModuleFeedback().error("Error: InvocationTargetException while loading class:"
						+ getTracerName());
			} catch (NoSuchMethodException e1) {
				agent.IAgent_getModuleFeedback().error("Error: NoSuchMethodException while loading class:"
						+ getTracerName());
			}
		}

		return null;
	}

  public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {
	  PortalInfo.setStartTime(System.currentTimeMillis());
  }

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {		
		
		String component = formatParameterizedName(invocation);
  	    // 60 until the 6.1-style lookup below finds a name, then 61.
  	    int wpsVersion = 60;
		String tokenStr = null;
		
		if (component != null) {
			// check for portlet name place holder
			if(component.indexOf(REMOTEPORTLET, 0) >= 0) {
				
				// Get Remote Portlet Name
				try {

				   // Index 2 is the third parameter; failures here or in the String cast fall into
				   // the catch below.
				   Object portlet = invocation.getInvocationParameterAsObject(2);
				
				   Object portletDefinition = getSimpleResult(portlet, PORTLETGETDEFINITION);
				   tokenStr = (String) getSimpleResult(portletDefinition, PORTLETGETNAME);
				
				   // getSimpleResult returns null rather than throwing, so a lookup that found no
				   // name leaves 60, as does an exception from the parameter fetch or the cast.
				   if (tokenStr != null) wpsVersion = 61;
					
				} catch (Exception e) {
					// Do Nothing
				}
			  
				// Enter here for 6.0 or if 6.1 failed
				if ((tokenStr == null)&&(wpsVersion == 60)) {
					// Fallback to the name PortalInfo last saw; this may itself be null.
					tokenStr = PortalInfo.getLastPortletName();
				} else {
						
					Object keyObject = invocation.getInvocationObject();
					// Only names found by reflection reach this branch, so only they are cached
					// and published for other tracers.
					hashMap = PortletNameCacheHashMap.instance();
					hashMap.put(keyObject, tokenStr);
					
					PortalInfo.setLastPortletName(tokenStr);
					PortalInfo.setCurrentPortletName(tokenStr);
				}
				
				// With no name there are no metrics, but the start time is still cleared before
				// returning.
				if (tokenStr == null) {
					PortalInfo.resetStartTime();
					return;
				}
				
				// For example "Portlets|{remote_portlet}" with name "Weather" becomes
				// "Portlets|Weather".
				component = StringUtils.replace(component, REMOTEPORTLET, tokenStr);			
			}
			
	 		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
 			// The counter name is the resolved component plus the suffix, e.g.
 			// "Portlets|Weather:Responses Per Interval".
 			ILongIntervalCounterDataAccumulator  accumIntervalCnt = factory
 					.safeGetLongIntervalCounterDataAccumulator(component
 							+ METRICDIVIDER + perIntervalMetric);

 				if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
 					accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
 				}
 			
 				// The count is recorded even when no usable start time exists; only the duration
 				// depends on it.
 				long prevTime = PortalInfo.getStartTime();
 				// Only a positive stored start yields a duration, e.g. start 1000 and now 1250
 				// give 250 ms, narrowed to int.
 				if (prevTime > 0) {
 					int responseTime = (int) (System.currentTimeMillis() - prevTime);
	 			    
	 		        IIntegerAverageDataAccumulator accumRespTime = factory
	 		        		.safeGetIntegerAverageDataAccumulator(component
	 		        				+ METRICDIVIDER + responseTimeMetric);
 
	 				  if (!accumRespTime.IDataAccumulator_isShutOff()) {
	 				  	accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
	 				  }
 				}
		}
		// Cleared on this path too, so a later finish cannot reuse this call's start time.
		PortalInfo.resetStartTime();		  
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Static name used in the reflection error messages above.
	 */
	public static String getTracerName() {
		return "ConsumerRpBlamePointTracer";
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
