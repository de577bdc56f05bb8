package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.StringUtils;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Times portlet actions and reports only when the invoked portlet matches the C2A target held in
 * PortalInfo. Start time and portlet names pass from start to finish through PortalInfo, not
 * through fields of this instance.
 */
public class StdPortletInvokerActionTracer extends ASingleInstanceTracerFactoryHC {

    /*
     *
     *    // Besides the metric named by the probe's parameterized name, these are sent:
     *
     *    // one for the page as a whole
     *    WebSphere Portal|{URLTitle}|Pages|{PageTitle}|C2A Actions:Average Response Time (ms)
     *    WebSphere Portal|{URLTitle}|Pages|{PageTitle}|C2A Actions:Responses Per Interval
     *
     *     // and one for the target portlet
     *    WebSphere Portal|{URLTitle}|Pages|{PageTitle}|C2A Actions|{TargetPortletName}:Average Response Time (ms)
     *    WebSphere Portal|{URLTitle}|Pages|{PageTitle}|C2A Actions|{TargetPortletName}:Responses Per Interval
     *
     */


    private static final String PAGETITLE = "{PageTitle}";
    private static final String URLTITLE = "{URLTitle}";
    private static final String PORTLETNAME = "{PortletName}";
    private static final String TGTPORTLETNAME = "{TargetPortletName}";

    private static final String METRICDIVIDER = ":";
    private static final String BONUSMETRIC1 = "WebSphere Portal|" + URLTITLE + "|Pages|" +  PAGETITLE + "|C2A Actions";
    private static final String BONUSMETRIC2 = "WebSphere Portal|" + URLTITLE + "|Pages|" +  PAGETITLE + "|C2A Actions|" + TGTPORTLETNAME;

    /**
     * Probe parameter keys that can rename the two metrics. When a key is absent, the constructor
     * falls back to the default names below.
     */
    private static final String RESPONSETIME = "responsetimemetric";
    private static final String AVERAGERESPONSETIME = "Average Response Time (ms)";
    private static final String PERINTERVAL = "perintervalmetric";
    private static final String RESPONSESPERINTERVAL = "Responses Per Interval";

    protected String responseTimeMetric;
    protected String perIntervalMetric;

    protected final IAgent agent;
    protected static Map hashMap;


    public StdPortletInvokerActionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.agent = agent;
        // The static field is reassigned by every constructed tracer. All of them point at the
        // shared cache of portlet names keyed by invoker object.
        hashMap = PortletNameCacheHashMap.instance();
        responseTimeMetric = getParameter(RESPONSETIME);
        if (responseTimeMetric == null) {
            responseTimeMetric = AVERAGERESPONSETIME;
        }
        perIntervalMetric = getParameter(PERINTERVAL);
        if (perIntervalMetric == null) {
            perIntervalMetric = RESPONSESPERINTERVAL;
        }
    }

    // start trace, start our stop watch and store it in PortalInfo
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        // see if we can obtain the current portlet name..
        Object invokerObject = data.getInvocationObject();
        // The value is cast to String, so a non-String entry in the cache throws
        // ClassCastException here. A null result means this invoker has no cached name.
        String portletName = (String)hashMap.get(invokerObject);
        // if there's an entry, lets cache it.
        if (portletName != null) {
            // When the invoker is not cached, the current portlet name already in PortalInfo is
            // kept.
            PortalInfo.setCurrentPortletName(portletName);
        }
        long startTime = System.currentTimeMillis();
        PortalInfo.setPortletStartTime(startTime);
    }


    // on finish, compute response time and metrics
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

        // obtain the current invoker instance object, and our PortalInfo values... then publish metric
        Object invokerObject = data.getInvocationObject();
        String portletName = (String)hashMap.get(invokerObject);
        // if we find the portletName for this instance, pull its information...
        if (portletName != null) {

            // reset this portletName regardless of what's happens downstream...
            PortalInfo.setCurrentPortletName(null);
            PortalInfo.setLastPortletName(portletName);
        }

        // look to see if this is the target portlet...
        String target = PortalInfo.getC2Atarget();
        // A null portletName never equals a target, so an uncached invoker reports nothing.
        if (target != null && target.equals(portletName)) {
            long prevTime = PortalInfo.getPortletStartTime();
            int responseTime = -1;
            // A start time of zero or less is treated as unknown. The response time then stays -1,
            // and reportMetric counts the response but skips the average. Example: start 1000 and
            // now 1250 give 250 ms.
            if (prevTime > 0) {
                responseTime = (int) (System.currentTimeMillis() - prevTime);
             }


                // Substitution goes in sequence, and a null result carries through. If any
                // placeholder in the name has a null value, the whole metric is dropped.
                String component = formatParameterizedName(data);
                String portalUrlTitle = PortalInfo.getUrl();
                component = componentSubsitute(component, URLTITLE, portalUrlTitle);
                String pageTitle = PortalInfo.getPageTitle();
                component = componentSubsitute(component, PAGETITLE, pageTitle);
                // now we need the names of the source and target portlets...
                String source = PortalInfo.getC2Asource();
                component = componentSubsitute(component, PORTLETNAME, source);
                component = componentSubsitute(component, TGTPORTLETNAME, target);

                reportMetric(component, responseTime);

                // BONUSMETRIC1 is without the target, so remove that to do another one...
                component = BONUSMETRIC1;
                component = componentSubsitute(component, URLTITLE, portalUrlTitle);
                component = componentSubsitute(component, PAGETITLE, pageTitle);
                reportMetric(component, responseTime);

                // BONUSMETRIC2 include the target portlet...
                component = BONUSMETRIC2;
                component = componentSubsitute(component, URLTITLE, portalUrlTitle);
                component = componentSubsitute(component, PAGETITLE, pageTitle);
                component = componentSubsitute(component, TGTPORTLETNAME, target);
                reportMetric(component, responseTime);
            }

        // Runs on every finish, whether or not metrics were reported.
        PortalInfo.resetPortletStartTime();

        // clear the target for this portlet..
        PortalInfo.setC2Atarget(null);

    }



    /**
     * A null component reports nothing. The counter is incremented whenever it is on, and the
     * average only when responseTime is zero or more. The name is component + ":" + metric, e.g.
     * "...|C2A Actions:Responses Per Interval".
     */
    protected void reportMetric(String component, int responseTime) {

        if (component != null) {

            // report reponses per interval directly by incrementing the counter :-)
            DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
            ILongIntervalCounterDataAccumulator accumIntervalCnt =
                    factory.safeGetLongIntervalCounterDataAccumulator (component + METRICDIVIDER + perIntervalMetric);
            if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
                accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }

            // report reponses time if not negative/unknown...
            if (responseTime >= 0) {
                IIntegerAverageDataAccumulator accumRespTime =
                        factory.safeGetIntegerAverageDataAccumulator(component + METRICDIVIDER +
                                responseTimeMetric);
                if (!accumRespTime.IDataAccumulator_isShutOff()) {
                    accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
                }
            }

        }
    }


    /**
     * Returns null when component or placeholder is null, or when the placeholder occurs but
     * theStr is null. A component without the placeholder comes back unchanged, even if theStr is
     * null. Example: "A|{PageTitle}" with "Home" gives "A|Home".
     */
    private String componentSubsitute(String component, String placeholder, String theStr) {
        if (component == null || placeholder == null) {
            return null;
        }

        if (component.indexOf(placeholder, 0) >= 0) {
            if (theStr == null) {
                return null;
            }
            component = StringUtils.replace(component, placeholder, theStr);
        }
        return component;
    }


    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
        // should not be needed
    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
        // should not be needed
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
        // should not be needed
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * Final, so subclasses cannot shut this tracer off.
     */
    public final boolean ITracerFactory_isShutoff() {
        return false;
    }


}
