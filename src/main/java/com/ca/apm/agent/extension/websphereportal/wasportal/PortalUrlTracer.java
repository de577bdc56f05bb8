/*
 * Records at the start of each traced call which portal the request belongs to, so that later
 * tracers can read it from PortalInfo. ITracer_startTrace takes the first invocation parameter as
 * the request and builds a PortalNameUtil from the class loader of the traced object. It then
 * stores either "Virtual Portal|<name>" or "Portal" as the URL title, followed by the request
 * itself. Finishing the trace and the stack and transaction callbacks do nothing, so this tracer
 * produces no metric of its own.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.PpUtils;
import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortalNameUtil;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class PortalUrlTracer extends ASingleInstanceTracerFactoryHC {
  
  /**
   * Kept for the debug feedback and for building a PortalNameUtil on each call.
   */
  protected final IAgent agent;
  
  public PortalUrlTracer(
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
    
    // First, get the HttpServletRequest
    Object request = invocationData.getInvocationParameterAsObject(0);
    // Then from InvocationData we might be able to get the ClassLoader
    Object invokedObject = invocationData.getInvocationObject();
    // A new PortalNameUtil is built on every call from the class loader of the traced object, not
    // one held by this tracer, so a null invocation object would stop the call here.
    ClassLoader classLoader = invokedObject.getClass().getClassLoader();
    PortalNameUtil portalNameUtil = new PortalNameUtil(agent, classLoader);
    // PortalNameUtil to get the portal type from the request
    String portalType = portalNameUtil.getPortalType(request);
    
    // case of virtual portal
    if (portalType != null && portalType.equals("virtual")){
        String virtualPortalName = portalNameUtil.getVirtualPortalName(request);
        if (virtualPortalName != null){
            // The name goes through PpUtils.validateForMetric before it becomes part of a metric
            // path; a virtual portal named Sales yields "Virtual Portal|Sales" if validation
            // leaves the name unchanged.
            virtualPortalName = PpUtils.validateForMetric(virtualPortalName);
            PortalInfo.setUrl("Virtual Portal|" + virtualPortalName);
        }
        else {
            // default
            PortalInfo.setUrl("Portal");
            // Falls back to the same "Portal" title as a non-virtual request, but logs at debug
            // level so the missing name can be noticed.
            agent.IAgent_getModuleFeedback().debug("Unable to retreive Virtual Portal name. Setting value to Default 'Portal'.");
        }
    }
    else {
       // default
        PortalInfo.setUrl("Portal");
    }
    
    // The request is stored on every call, after the URL title, whatever portal type was found.
    PortalInfo.setHttpReq(request);
  }
  
  /**
   * @see ITracer.finishTrace
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    // nothing to do
  }
  
  /**
   * @see ITracerFactory.getReentrancyLevel
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }
  
  /**
   * @see ITracerFactory.isShutoff
   */
  public boolean ITracerFactory_isShutoff() {
    return false;
  }
  

  /**
   * @see ITracer
   */
  public void doOnStartTrace(final int tracerIndex,
    final IStackElement ste, final ITransactionElement te)
  {
    // Nothing to do
  }
  
  /**
   * @see ITracer
   */

  public void doOnEndTrace(final int tracerIndex,
    final IStackElement ste, final ITransactionElement te)
  {
    // Nothing to do
  }
  
  /**
   * @see ITracer
   */
  protected void doOnAbortedTransactionEndTrace(final int tracerIndex,
    final IStackElement ste)
  {
    // Nothing to do
  }
}
