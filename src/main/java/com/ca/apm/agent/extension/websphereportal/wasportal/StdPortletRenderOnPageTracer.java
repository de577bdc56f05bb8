/*
 * Times each traced call by wall clock and, when the page title, URL and portlet name are all
 * known, reports an average response time and a per-interval count under the probe's formatted
 * name with those placeholders filled in. Start records the wall-clock start before deferring to
 * BlamePointTracer; finish publishes and then always defers to the parent. The portlet name comes
 * from the shared PortletNameCacheHashMap, keyed by the invocation object, while page title and
 * URL are read from PortalInfo.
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

public class StdPortletRenderOnPageTracer extends BlamePointTracer {

    /**
     * Placeholders searched for in the formatted name; each is replaced only if it is present.
     */
    private static final String PAGETITLE = "{PageTitle}";
    private static final String URLTITLE = "{URLTitle}";
    private static final String PORTLETNAME = "{PortletName}";
    /**
     * The suffixes carry their own colon, so a metric is the component plus a suffix, e.g.
     * "Portal|Home|Main|News:Average Response Time (ms)".
     */
    private static final String AVERAGERESPONSETIME = ":Average Response Time (ms)";
    private static final String RESPONSESPERINTERVAL = ":Responses Per Interval";

    protected final IAgent agent;

    public StdPortletRenderOnPageTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) throws AgentNotAvailableException {
        super(agent, parameters, probe, sampleTracedObject );
        this.agent = agent;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // Has to run before the parent call and before finish, since getWallClockElapsedTimeAsInt
        // measures from this stored start.
        invocationData.storeWallClockStartTime();
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        String pageTitle = PortalInfo.getPageTitle();
        String portalUrlTitle = PortalInfo.getUrl();
        String portletName = getPortletName(invocationData);
        String component = null;

        // Nothing is published unless all three values are present; getComponentName repeats the
        // same check and reads the values again.
        if (pageTitle != null && portletName != null && portalUrlTitle != null) {
        component = getComponentName(invocationData);

        DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
        IIntegerAverageDataAccumulator accumRespTime =
                factory.safeGetIntegerAverageDataAccumulator(component + AVERAGERESPONSETIME);


        // Record a measurement of the wall clock time the tracer ran for.
        if (!accumRespTime.IDataAccumulator_isShutOff()) {
            // Records the time elapsed since the start stored in ITracer_startTrace; this is
            // skipped while the accumulator is shut off.
            accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(
                    invocationData.getWallClockElapsedTimeAsInt());
        }

            // report reponses per interval directly by incrementing the counter :-)
            ILongIntervalCounterDataAccumulator accumCount =
                    factory.safeGetLongIntervalCounterDataAccumulator(component + RESPONSESPERINTERVAL);
            if (!accumCount.IDataAccumulator_isShutOff()) {
                accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }


        }
        // Runs whether or not metrics were published, so the parent's blame-point handling always
        // completes.
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    /**
     * Returns null when the invocation object has no cached portlet name, which suppresses
     * publishing in ITracer_finishTrace.
     */
    public String getPortletName(InvocationData invocationData) {
        Object invokerObject = invocationData.getInvocationObject();
        Map hashMap = PortletNameCacheHashMap.instance();
        return (String)hashMap.get(invokerObject);
    }


    /**
     * Example: the formatted name "Portal|{URLTitle}|{PageTitle}|{PortletName}" with URL "Home",
     * page "Main" and portlet "News" gives "Portal|Home|Main|News". If any of the three values is
     * null, the formatted name is returned unsubstituted.
     */
    protected String getComponentName(InvocationData invocationData) {
        String pageTitle = PortalInfo.getPageTitle();
        String portalUrlTitle = PortalInfo.getUrl();
        // get the portlet name from invoker object...
        String portletName = getPortletName(invocationData);
        String component = null;

        if (pageTitle != null && portletName != null && portalUrlTitle != null) {
            component = getFormattedName();
            if (component.indexOf(URLTITLE, 0) >= 0) {
                component = StringUtils.replace(component, URLTITLE, portalUrlTitle);
            }
            if (component.indexOf(PAGETITLE, 0) >= 0) {
                component = StringUtils.replace(component, PAGETITLE, pageTitle);
            }
            if (component.indexOf(PORTLETNAME, 0) >= 0) {
                component = StringUtils.replace(component, PORTLETNAME, portletName);
            }
        }
        if (component == null) {
            component = this.getFormattedName();
        }
        return component;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }


}
