/*
 * Reuses CacheNameTracerDist unchanged, except that the constructor sets the cache index to 2
 * right after the parent constructor runs; how that index is used is decided by the parent.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

    public class ThreadlessObjectCacheNameTracerDist extends CacheNameTracerDist {

        static final int KCACHENAMEINDEX = 2;

        public ThreadlessObjectCacheNameTracerDist(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
            super(agent, parameters, probe, sampleTracedObject);
            setCacheIndex(KCACHENAMEINDEX);
        }

    }
