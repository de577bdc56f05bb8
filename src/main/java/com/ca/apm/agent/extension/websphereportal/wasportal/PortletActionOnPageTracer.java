/*
 * Times each traced portlet call as a blame point. When the page title, the portal URL title and
 * the portlet name are all known, it also records an average response time and a per-interval
 * count under a component name built from those values. startTrace stores the wall-clock start
 * before delegating to BlamePointTracer. finishTrace reads both titles from PortalInfo and the
 * portlet name from the cache that PortletNameTracer fills, keyed by the invoking object, so the
 * extra metrics appear only once that object has been cached.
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

public class PortletActionOnPageTracer extends BlamePointTracer {

  /**
   * Placeholders replaced in the configured name format; the two suffixes below are appended to
   * the resulting component name to form the two metric names.
   */
  private static final String PAGETITLE = "{PageTitle}";
  private static final String URLTITLE = "{URLTitle}";
  private static final String PORTLETNAME = "{PortletName}";
  private static final String AVERAGERESPONSETIME = ":Average Response Time (ms)";
  private static final String RESPONSESPERINTERVAL = ":Responses Per Interval";
  
  protected final IAgent agent;
  
  
  public PortletActionOnPageTracer(
    final IAgent theAgent,
    final AttributeListing parameters,
    final ProbeIdentification probeIdentification,
    final Object sampleTracedObject)
  throws AgentNotAvailableException
  {
    super(theAgent, parameters, probeIdentification, sampleTracedObject);
    
    agent = theAgent;
  }
  
  /**
   * @see ITracer.startTrace
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    // start timer
    invocationData.storeWallClockStartTime();  
    // The start time is stored before the blame point starts, so getWallClockElapsedTimeAsInt in
    // finishTrace measures from this point.
    super.ITracer_startTrace(tracerIndex, invocationData);
   }
  
  /**
   * @see ITracer.finishTrace
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    
    String pageTitle = PortalInfo.getPageTitle();
    String portalUrlTitle = PortalInfo.getUrl();
    String portletName = getPortletName(invocationData);
    
    // only if all the info is available
    
    if( pageTitle != null && portletName != null && portalUrlTitle != null ) {

        // With format "{URLTitle}|{PageTitle}|{PortletName}" and values Portal, Home and News, the
        // metrics become "Portal|Home|News:Average Response Time (ms)" and
        // "Portal|Home|News:Responses Per Interval".
        String component = getComponentName(invocationData);
        // Response time
        DataAccumulatorFactory dataAccumFactory =  getAgent().IAgent_getDataAccumulatorFactory();
        IIntegerAverageDataAccumulator accumRespTime = dataAccumFactory.safeGetIntegerAverageDataAccumulator(component + AVERAGERESPONSETIME);
        // Each accumulator is checked separately, so one can be shut off while the other still
        // records.
        if (!accumRespTime.IDataAccumulator_isShutOff()) {
          accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt());
        }
        
        ILongIntervalCounterDataAccumulator accumCount = dataAccumFactory.safeGetLongIntervalCounterDataAccumulator(component + RESPONSESPERINTERVAL);      
        if (!accumCount.IDataAccumulator_isShutOff()) {
          accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
        } 
    }
    // The blame point always finishes, including when the extra metrics were skipped, so it stays
    // paired with the start.
    super.ITracer_finishTrace(tracerIndex, invocationData);
  }
  
  
  private String getPortletName(InvocationData invocationData){
      Object invokerObject = invocationData.getInvocationObject();
      // The key is the invoking object itself, so only the exact object cached by
      // PortletNameTracer gives a name; any other yields null.
      Map hashMap = PortletNameCacheHashMap.instance();
      return (String) hashMap.get(invokerObject);    
    }
  
  
  protected String getComponentName(InvocationData invocationData) {
    String pageTitle = PortalInfo.getPageTitle();
    String portalUrlTitle = PortalInfo.getUrl();
    String portletName = getPortletName(invocationData);
    String result = null;
    
   
    // Placeholders are replaced in the order URL title, page title, portlet name; a placeholder
    // absent from the format is left alone.
    if( pageTitle != null && portletName != null && portalUrlTitle != null) 
    {
      // get the name format
      result = getFormattedName();

      if( result.indexOf(URLTITLE, 0) >= 0){
        result = StringUtils.replace(result, URLTITLE, portalUrlTitle);
      }

        if( result.indexOf(PAGETITLE, 0) >= 0){
          result = StringUtils.replace(result, PAGETITLE, pageTitle);
        }

        if( result.indexOf(PORTLETNAME, 0) >= 0){
          result = StringUtils.replace(result, PORTLETNAME, portletName);
        }
    }

    // note that if something is missing the component name will show the basic metric value
    // until the information is collected
    if(result == null){
      result = getFormattedName();
    }
    
    return result;
  }    
  
  /**
   * @see ITracerFactory.getReentrancyLevel
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }
  

  public boolean ITracerFactory_isShutoff() {
    return false;
  }
}
