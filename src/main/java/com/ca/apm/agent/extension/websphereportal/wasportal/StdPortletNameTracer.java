/*
 * Adds nothing to PortletNameTracer: its one constructor passes the agent, parameters, probe and
 * sample object straight to the parent, so all behaviour is inherited.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class StdPortletNameTracer extends PortletNameTracer {

    public StdPortletNameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

}
