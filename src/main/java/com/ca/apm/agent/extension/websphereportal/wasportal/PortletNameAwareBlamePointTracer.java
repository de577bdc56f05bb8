/*
 * A blame point tracer that traces a call only when its parameterized name can be formatted.
 * startTrace formats the name and, if the result is non-null, stores it as the component name for
 * this tracer index before starting the blame point. finishTrace reads that name back and finishes
 * only when it is set, so each finish matches a start.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

public class PortletNameAwareBlamePointTracer extends BlamePointTracer {

  public PortletNameAwareBlamePointTracer(IAgent theAgent,
      AttributeListing parameters, 
      ProbeIdentification probeIdentification, 
      Object sampleTracedObject) {
    super(theAgent, parameters, probeIdentification, sampleTracedObject);
  }

  /**
   * Adds parameterized name of the method to the stack trace frame
   * 
   * @see ITracer.startTrace
   */
  @Override
  public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {
    final String componentName = formatParameterizedName(invocationData);
    
    // A null name skips both the component name and the blame point start, leaving the call
    // untraced.
    if (componentName != null) {
      invocationData.setComponentNameAt(componentName, tracerIndex);
      super.ITracer_startTrace(tracerIndex, invocationData);
    }
  }
  
  /**
   * Finishes the trace only if a component name was set at start
   * 
   * @see ITracer.finishTrace
   */
  @Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    final String componentName = invocationData.getComponentNameAt(tracerIndex);
    
    // A null name means startTrace skipped this call, so finishing here would have no matching
    // start.
    if (componentName != null) {
      super.ITracer_finishTrace(tracerIndex, invocationData);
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

}
