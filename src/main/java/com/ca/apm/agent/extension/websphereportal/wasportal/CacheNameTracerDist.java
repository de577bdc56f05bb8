/*
 * When a traced call finishes, reads a cache name from the invocation parameter at a chosen index,
 * makes it fit for metric use with PpUtils, and stores it in the shared CacheNameCacheHashMap
 * keyed by the invoked object. Subclasses pick the parameter through setCacheIndex; left unset,
 * the index stays 0 and the first parameter is used. CacheNameInsertingTracer later reads this map
 * with the same object key to fill its metric names.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.PpUtils;
import com.ca.apm.agent.extension.websphereportal.wasportal.utils.CacheNameCacheHashMap;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.heartbeat.IRegisteredBehavior;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class CacheNameTracerDist extends ASingleInstanceTracerFactoryHC {
	
  private static final String CLASS_NAME = CacheNameTracerDist.class.getSimpleName();
  private static final Module module = new Module(CacheNameTracerDist.CLASS_NAME);

  // instance logger
  private IModuleFeedbackChannel logger;

  /**
   * Static and reassigned in each constructor to the same singleton that the inserting tracer
   * reads.
   */
  protected static Map hashMap;
  protected static IRegisteredBehavior cleanerBehavior;
  protected final IAgent agent;
  /**
   * Zero-based parameter position, 0 unless a subclass sets it.
   */
  private int cacheNameIndex;

	public CacheNameTracerDist(IAgent agent,
			AttributeListing parameters, ProbeIdentification probeId,
			Object tracedObjectInstance) {
		super(agent, parameters, probeId, tracedObjectInstance);
		this.agent = agent;
		hashMap = CacheNameCacheHashMap.instance();
	    logger = agent.IAgent_getModuleFeedback();
	}
	
	/**
	 * Meant to be called from a subclass constructor right after super, before any trace finishes.
	 */
	protected void setCacheIndex(int iCacheIndex) {
		cacheNameIndex = iCacheIndex;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invocation) {
		 //Nothing To Do
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocation) {
	  logger.debug(module, "CacheNameTracerDist ITracer_finishTrace Start");
		// The cast expects a String parameter; any other type throws ClassCastException here.
		String cacheName = (String)invocation.getInvocationParameterAsObject(cacheNameIndex);
		// A null name stores nothing, leaving any earlier entry for the object intact.
		if (cacheName != null) {
			cacheName = PpUtils.validateForMetric(cacheName);
			
			Object keyObject = invocation.getInvocationObject();
			// A later call on the same object overwrites its earlier name, so the newest name
			// wins.
			hashMap.put(keyObject, cacheName);
		}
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
