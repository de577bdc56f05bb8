/*
 * Adds nothing to PortletNameTracer: the constructor passes its arguments straight through, so
 * behaviour is inherited unchanged.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class LegacyPortletNameTracer extends PortletNameTracer {
	
	public LegacyPortletNameTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
		
		 super(agent,parameters,probe,sampleTracedObject);
	}

}
