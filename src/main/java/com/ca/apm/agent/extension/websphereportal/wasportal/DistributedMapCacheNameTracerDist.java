/*
 * Captures cache names from the second invocation parameter by reusing CacheNameTracerDist, which
 * stores them in the shared map keyed by the invoked object.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class DistributedMapCacheNameTracerDist extends CacheNameTracerDist {

	static final int KCACHENAMEINDEX = 1;
	
	public DistributedMapCacheNameTracerDist(IAgent agent,
			AttributeListing parameters, ProbeIdentification probeId,
			Object tracedObjectInstance) {
		super(agent, parameters, probeId, tracedObjectInstance);
		// Must follow super so the index is in place before any trace finishes; without it the
		// first parameter would be read.
		setCacheIndex(KCACHENAMEINDEX); 
	}
}
