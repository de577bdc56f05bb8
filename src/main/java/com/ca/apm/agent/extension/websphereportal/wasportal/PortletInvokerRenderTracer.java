/*
 * At the end of each traced call, looks up the invoking object in the shared portlet name cache
 * and, when a name is found, records it in PortalInfo as the last portlet name. Nothing is
 * measured: startTrace and the stack and transaction callbacks are empty. A name appears only if
 * PortletNameTracer has already cached one for the same invoking object.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class PortletInvokerRenderTracer extends ASingleInstanceTracerFactoryHC {
  
  protected final IAgent agent;
  /**
   * Static, so all instances share it; each constructor call reassigns it from
   * PortletNameCacheHashMap.instance().
   */
  protected static Map hashMap;
  
  public PortletInvokerRenderTracer(
    final IAgent theAgent,
    final AttributeListing parameters,
    final ProbeIdentification probeIdentification,
    final Object sampleTracedObject){ 
    super(theAgent, parameters, probeIdentification, sampleTracedObject);
    agent = theAgent;
    hashMap = PortletNameCacheHashMap.instance();
  }
  
  /**
   * @see ITracer.startTrace
   *
   * Does nothing.
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    //nothing
  }
  
  /**
   * @see ITracer.finishTrace
   *
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
      Object invokerObject = invocationData.getInvocationObject();
      // retrieve the portlet name from the shared portlet name cache
      String portletName = (String) hashMap.get(invokerObject);
      // A missing cache entry leaves the previously stored last portlet name in place instead of
      // clearing it.
      if (portletName != null){
           PortalInfo.setLastPortletName(portletName);
      }
      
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
  public final boolean ITracerFactory_isShutoff() {
    return false;
  }
  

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
