/*
 * Checks the C2A tracers, which share the static page state in PortalInfo and the portlet names
 * cached per invoker. Each test starts an action trace for the acting portlet's invoker, runs the
 * source or target tracer inside it, and finishes the action. The standard path reports the
 * source-to-target pair and the C2A action totals when the target's action finishes. The legacy
 * path reports under the target name alone, taken from the event's portlet window or else from the
 * acting portlet. The legacy target tracer reads the target from the wrapper parameter.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.ibm.wps.pe.om.window.PortletWindow;
import com.ibm.wps.standin.C2AEvent;
import com.ibm.wps.standin.PortletInvoker;
import com.ibm.wps.standin.PortletRequest;
import com.ibm.wps.standin.PortletWrapper;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * C2A actions through the standard and the legacy tracers.
 */
class C2ATracersTest {
	/**
	 * The C2A template's page prefix once {URLTitle} is "Portal" and {PageTitle} is "Home".
	 */
	private static final String PAGE = "WebSphere Portal|Portal|Pages|Home";
	private static final String C2A = "WebSphere Portal|{URLTitle}|Pages|{PageTitle}|C2A|{PortletName} to {TargetPortletName}";
	private final StandInAgent agent = new StandInAgent(System.out, false);
	private final PortletInvoker news = new PortletInvoker();
	private final PortletInvoker weather = new PortletInvoker();

	/**
	 * PortalInfo is reached through static calls, so its state is cleared before each test and the
	 * titles and names are set again.
	 */
	@BeforeEach
	void onePage() {
		PortalInfo.clearInfo();
		PortalInfo.setUrl("Portal");
		PortalInfo.setPageTitle("Home");
		// The action tracers find the acting portlet's name through its invoker.
		PortletNameCacheHashMap.instance().put(news, "News");
		PortletNameCacheHashMap.instance().put(weather, "Weather");
	}

	private static ProbeIdentification probe(String metricName) {
		return new ProbeIdentification(metricName);
	}

	/**
	 * Only finish is called; the source and target tracers need no start, and the invoked object
	 * is null.
	 */
	private static void finish(ASingleInstanceTracerFactoryHC tracer, Object... parameters) {
		tracer.ITracer_finishTrace(0, new InvocationData(null, parameters));
	}

	private Map<String, String> metrics() {
		return agent.IAgent_getDataAccumulatorFactory().getMetricValues();
	}

	/**
	 * Every reported component gets two metrics: a count of "1" and an average whose value begins
	 * "count 1,".
	 */
	private void assertReported(String component) {
		assertEquals("1", metrics().get(component + ":Responses Per Interval"), component);
		assertTrue(metrics().get(component + ":Average Response Time (ms)").startsWith("count 1,"), component);
	}

	@Test
	void standardC2AReportsSourceAndTargetPortlets() {
		StdPortletInvokerActionTracer action = new StdPortletInvokerActionTracer(agent, new AttributeListing(), probe(C2A), null);
		InvocationData newsAction = new InvocationData(news);
		action.ITracer_startTrace(0, newsAction);
		finish(new C2AStdSourceTracer(agent, new AttributeListing(), probe("x"), null));
		action.ITracer_finishTrace(0, newsAction);
		InvocationData weatherAction = new InvocationData(weather);
		action.ITracer_startTrace(0, weatherAction);
		finish(new C2AStdTargetTracer(agent, new AttributeListing(), probe("x"), null));
		action.ITracer_finishTrace(0, weatherAction);

		assertReported(PAGE + "|C2A|News to Weather");
		assertReported(PAGE + "|C2A Actions");
		assertReported(PAGE + "|C2A Actions|Weather");
		// Six metrics, two for each of the three components.
		assertEquals(6, metrics().size());
	}

	@Test
	void standardActionOfAnotherPortletThanTheTargetReportsNothing() {
		// With Weather already the target, an action by News reports nothing and clears the
		// target.
		PortalInfo.setC2Atarget("Weather");
		StdPortletInvokerActionTracer action = new StdPortletInvokerActionTracer(agent, new AttributeListing(), probe(C2A), null);
		InvocationData newsAction = new InvocationData(news);
		action.ITracer_startTrace(0, newsAction);
		action.ITracer_finishTrace(0, newsAction);

		assertTrue(metrics().isEmpty());
		assertNull(PortalInfo.getC2Atarget());
	}

	private void legacyC2A(PortletRequest targetRequest) {
		// The perintervalmetric parameter gives the count metric its name, so counts end ":C2A Per
		// Interval" instead of ":Responses Per Interval".
		LegacyPortletInvokerActionTracer action = new LegacyPortletInvokerActionTracer(agent,
				new AttributeListing().setAttribute("perintervalmetric", "C2A Per Interval"),
				probe("WebSphere Portal|{URLTitle}|Pages|{PageTitle}|Legacy C2A|{TargetPortletName}"), null);
		InvocationData newsAction = new InvocationData(news);
		action.ITracer_startTrace(0, newsAction);
		finish(new C2ALegacySourceTracer(agent, new AttributeListing(), probe("x"), null));
		// The event carries the target's request, whose portlet window title names the target.
		finish(new C2ALegacyLocalTargetTracer(agent, new AttributeListing(), probe("x"), null), new C2AEvent(targetRequest));
		action.ITracer_finishTrace(0, newsAction);
	}

	@Test
	void legacyC2ATargetIsTheTitleOfTheEventsPortletWindow() {
		legacyC2A(new PortletRequest(null, new PortletWindow("Weather Map"), Locale.ENGLISH));

		assertEquals("1", metrics().get(PAGE + "|Legacy C2A|Weather Map:C2A Per Interval"));
		assertEquals("1", metrics().get(PAGE + "|C2A Actions:C2A Per Interval"));
		assertTrue(metrics().get(PAGE + "|C2A Actions:Average Response Time (ms)").startsWith("count 1,"));
		// The source tracer records the acting portlet, News, as the C2A source.
		assertEquals("News", PortalInfo.getC2Asource());
	}

	@Test
	void legacyC2ATargetFallsBackToTheCurrentPortlet() {
		// With no portlet window, the target is the acting portlet, so the metric reads "Legacy
		// C2A|News".
		legacyC2A(new PortletRequest(null, null, Locale.ENGLISH));

		assertEquals("1", metrics().get(PAGE + "|Legacy C2A|News:C2A Per Interval"));
	}

	@Test
	void legacyTargetTracerReadsTheTargetFromTheWrappersField() {
		PortalInfo.setC2Asource("News");
		C2ALegacyTargetTracer tracer = new C2ALegacyTargetTracer(agent, new AttributeListing(), probe(C2A), null);
		// The fourth parameter is the wrapper holding the target; the other parameters are not
		// read for the names checked here.
		InvocationData data = new InvocationData(null, "event", "source", "action", new PortletWrapper("Weather"));
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);

		assertReported(PAGE + "|C2A|News to Weather");
		assertReported(PAGE + "|C2A Actions");
		assertReported(PAGE + "|C2A Actions|Weather");
	}
}
