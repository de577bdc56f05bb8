/*
 * Times each traced call by wall clock and reports an average response time and a per-interval
 * count under the probe's parameterized name, with the URL and page-title placeholders filled from
 * PortalInfo. Start only stores the wall-clock start. Finish substitutes the placeholders and
 * publishes only when the page title and URL are both present and the resulting name holds no
 * portlet-name placeholder. The stack-element callbacks are left empty.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.AgentNotAvailableException;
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

public class WsrpPortletActionOnPageTracer extends ASingleInstanceTracerFactoryHC {

    private static final String PAGETITLE = "{PageTitle}";
    private static final String URLTITLE = "{URLTitle}";
    private static final String PORTLETNAME = "{PortletName}";
    /**
     * The suffixes include the colon, so a name like "Portal|Home|Main|Actions" yields
     * "Portal|Home|Main|Actions:Responses Per Interval".
     */
    private static final String AVERAGERESPONSETIME = ":Average Response Time (ms)";
    private static final String RESPONSESPERINTERVAL = ":Responses Per Interval";


    protected final IAgent agent;

    public WsrpPortletActionOnPageTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) throws AgentNotAvailableException {
        super(agent, parameters, probe, sampleTracedObject );
        this.agent = agent;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // ITracer_finishTrace measures the elapsed time through getWallClockElapsedTimeAsInt from
        // this stored start.
        invocationData.storeWallClockStartTime();
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        String pageTitle = PortalInfo.getPageTitle();
        String portalUrlTitle = PortalInfo.getUrl();
        String component;

        // If they are both non null then substitute and publish...
        if (pageTitle != null && portalUrlTitle != null ) {
            // Built from the probe's parameterized name for this invocation; any placeholders
            // missing from it are left alone.
            component = formatParameterizedName(data);

            if (component.indexOf(URLTITLE, 0) >= 0) {
                component = StringUtils.replace(component, URLTITLE, portalUrlTitle);
            }
            if (component.indexOf(PAGETITLE, 0) >= 0) {
                component = StringUtils.replace(component, PAGETITLE, pageTitle);
            }
            // {PortletName} is never substituted here, so a name that still contains it is dropped
            // without reporting anything; e.g. "Portal|{URLTitle}|{PortletName}" publishes
            // nothing.
            if (component.indexOf(PORTLETNAME, 0) < 0) {
                DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
                IIntegerAverageDataAccumulator accumRespTime =
                        factory.safeGetIntegerAverageDataAccumulator(component + AVERAGERESPONSETIME);


                // Record a measurement of the wall clock time the tracer ran for.
                if (!accumRespTime.IDataAccumulator_isShutOff()) {
                    // Skipped while the accumulator is shut off; the count below is checked on its
                    // own.
                    accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(
                            data.getWallClockElapsedTimeAsInt());
                }

                // report reponses per interval directly by incrementing the counter :-)
                ILongIntervalCounterDataAccumulator accumCount =
                        factory.safeGetLongIntervalCounterDataAccumulator(component + RESPONSESPERINTERVAL);
                if (!accumCount.IDataAccumulator_isShutOff()) {
                    accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
                }

            }

        }
    }


    /**
     * No reentrancy level is set, and the factory never reports itself as shut off.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * Left empty; all recording happens in ITracer_startTrace and ITracer_finishTrace.
     */
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

    }

}
