/*
 * Records a responses-per-interval count and an average response time for a traced WSRP producer
 * call, under a metric path built from the probe's parameterized name. Starting a trace stores the
 * current time in PortalInfo. Finishing a trace builds the component name and fills any
 * {remote_portlet} placeholder with the last portlet name that the name formatter stored in
 * PortalInfo. It then increments the interval counter and, when a start time is present, records
 * the elapsed milliseconds. Every finish path ends by resetting the start time. Metric leaf names
 * come from the "responsetimemetric" and "perintervalmetric" tracer parameters, with defaults when
 * these are absent.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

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
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class WsrpProducerTracer extends ASingleInstanceTracerFactoryHC {
    private static final String REMOTEPORTLETPLACEHOLDER = "{remote_portlet}";
    private static final String METRICNAMEDIVIDER = ":";
    private static final String AVGRESPONSETIMEMETRIC = "responsetimemetric";
    private static final String AVGRESPONSETIMEMETRICDEFAULT = "Average Response Time (ms)";
    private static final String RESPONSESPERINTERVALMETRIC = "perintervalmetric";
    private static final String RESPONSESPERINTERVALMETRICDEFAULT = "Responses Per Interval";

    /**
     * The agent.
     */
    protected final IAgent agent;
    /**
     * Leaf names are appended after ":" to the component name; they are set once in the
     * constructor.
     */
    protected String responseTimeMetric;
    protected String perIntervalMetric;
    private IModuleFeedbackChannel logger;
    private static final String CLASS_NAME = WsrpProducerTracer.class.getSimpleName();
    private static final Module module = new Module(CLASS_NAME);

    /**
     * Constructor.
     * 
     * @param theAgent The agent
     * @param namedParameters The parameters
     * @param probeIdentification The ProbeIdentification object
     * @param sampleTracedObject The object to trace
     */
    public WsrpProducerTracer(IAgent theAgent, AttributeListing namedParameters, ProbeIdentification probeIdentification,
            Object sampleTracedObject)
    {
        super(theAgent, namedParameters, probeIdentification, sampleTracedObject);
        agent = theAgent;
        logger = agent.IAgent_getModuleFeedback();
        // getParameter gives null for a parameter that is not configured, which selects the
        // default leaf name.
        responseTimeMetric = getParameter(AVGRESPONSETIMEMETRIC);
        if (responseTimeMetric == null) {
            responseTimeMetric = AVGRESPONSETIMEMETRICDEFAULT;
        }
        perIntervalMetric = getParameter(RESPONSESPERINTERVALMETRIC);
        if (perIntervalMetric == null) {
            perIntervalMetric = RESPONSESPERINTERVALMETRICDEFAULT;
        }

    }

    public void ITracer_startTrace(int stackElementIndex, InvocationData data) {
        logger.debug(module, "WsrpProducerTracer ITracer_startTrace Start");
        // The start time lives in PortalInfo, not on this tracer, and finishTrace reads it back
        // from there.
        PortalInfo.setStartTime(System.currentTimeMillis());
    }

    public void ITracer_finishTrace(int stackElementIndex, InvocationData data) {
        logger.debug(module, "WsrpProducerTracer ITracer_finishTrace Start");

        // A null component records nothing and only resets the start time.
        String component = formatParameterizedName(data);
        if (component != null) {
            if (component.indexOf(REMOTEPORTLETPLACEHOLDER, 0) >= 0) {
                String portletName = PortalInfo.getLastPortletName();
                // Without a known portlet name, no metric is recorded at all, rather than one
                // under an unfilled placeholder. The start time is still reset.
                if (portletName == null) {
                    PortalInfo.resetStartTime();
                    return;
                }
                component = StringUtils.replace(component, REMOTEPORTLETPLACEHOLDER, portletName);
            }

            DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

            // Example: component "WSRP|Producer|Weather" gives the counter
            // "WSRP|Producer|Weather:Responses Per Interval".
            ILongIntervalCounterDataAccumulator accumIntervalCnt =
                    factory.safeGetLongIntervalCounterDataAccumulator(component + METRICNAMEDIVIDER + perIntervalMetric);
            if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
                accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
            long prevTime = PortalInfo.getStartTime();
            // Elapsed time is recorded only for a positive start time. For example, start 1000 and
            // now 1250 records 250 ms, narrowed to int.
            if (prevTime > 0) {
                int responseTime = (int) (System.currentTimeMillis() - prevTime);
                IIntegerAverageDataAccumulator accumRespTime =
                        factory.safeGetIntegerAverageDataAccumulator(component + METRICNAMEDIVIDER + responseTimeMetric);
                if (!accumRespTime.IDataAccumulator_isShutOff()) {
                    accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
                }
            }
        }
        // Clears the stored start time on this normal path as well, matching the early return
        // above.
        PortalInfo.resetStartTime();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public final boolean ITracerFactory_isShutoff() {
        // Always reports the tracer as active.
        return false;
    }

    /**
     * The transaction hooks do nothing; all the work happens in startTrace and finishTrace.
     */
    public void doOnStartTrace(int stackElementIndex, IStackElement stackElement, ITransactionElement firstElementOnThread) {
    }

    public void doOnEndTrace(int stackElementIndex, IStackElement stackElement, ITransactionElement firstElementOnThread) {
    }

    protected void doOnAbortedTransactionEndTrace(int stackElementIndex, IStackElement stackElement) {
    }

}
