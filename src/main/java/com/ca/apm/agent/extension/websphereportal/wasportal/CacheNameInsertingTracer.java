/*
 * Counts one incident per finished call against a metric whose name comes from the tracer's
 * parameterized name, filling a "{CacheName}" placeholder with a cache name looked up by the
 * invoked object. Names are read from the shared CacheNameCacheHashMap, which CacheNameTracerDist
 * fills with the same object as key. So for a placeholder name the capturing tracer must already
 * have seen that object; otherwise the call records nothing. Names without the placeholder are
 * counted as they stand.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.CacheNameCacheHashMap;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class CacheNameInsertingTracer extends ASingleInstanceTracerFactoryHC {
	
	private static final String CACHENAMEHOLDER = "{CacheName}";
	
  private static final String CLASS_NAME = CacheNameInsertingTracer.class.getSimpleName();
  private static final Module module = new Module(CacheNameInsertingTracer.CLASS_NAME);

  // instance logger
  private IModuleFeedbackChannel logger;

  /**
   * Static and reassigned in every constructor to the shared singleton, so all instances read one
   * map.
   */
  protected static Map hashMap;

  public CacheNameInsertingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probeId,
			Object tracedObjectInstance) {
		super(agent, parameters, probeId, tracedObjectInstance);
		hashMap = CacheNameCacheHashMap.instance();
	 logger = agent.IAgent_getModuleFeedback();
  
 }

  public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {

  }

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {
	  logger.debug(module, "CacheNameInsertingTracer ITracer_finishTrace Start");				
		// A null formatted name skips all metric work, though the closing debug line is still
		// written.
		String component = formatParameterizedName(invocation);
		
		if (component != null) {
			// The lookup happens only when the placeholder is present, so plain metric names never
			// touch the map.
			if(component.indexOf(CACHENAMEHOLDER, 0) >= 0) {
				String parameter = getCacheName(invocation.getInvocationObject());
				// No cached name for this object means no metric at all, and the method returns
				// before its closing debug line.
				if (parameter == null) return;
				// For example "Caches|{CacheName}" with a stored name "users" becomes
				// "Caches|users".
				component = StringUtils.replace(component, CACHENAMEHOLDER, parameter);
			}
			
	 		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
 			// One per-interval counter exists per distinct metric name, so every different cache
 			// name yields its own metric.
 			ILongIntervalCounterDataAccumulator  accumIntervalCnt = factory.safeGetLongIntervalCounterDataAccumulator(component);
 			
	 			// A counter that the agent has shut off is skipped rather than updated.
	 			if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
	 				accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
	 			}
		 }

	  logger.debug(module, "CacheNameInsertingTracer ITracer_finishTrace Complete");				
	}

	/**
	 * Returns null for an object never recorded; the cast assumes every stored value is a String.
	 */
	private String getCacheName(Object invokerObject) {
		return (String) hashMap.get(invokerObject);
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public final boolean ITracerFactory_isShutoff() {
		return false;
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
