/*
 * Checks the portlet tracers around one page. The name tracers cache each portlet's name under its
 * invoker, and the standard and legacy ones also set the last portlet name in PortalInfo. The
 * render, on-page and blame point tracers then look that name up by invoker. On-page metrics need
 * the URL, page and portlet names all known; a missing portlet name gives no metrics but still a
 * blame point under the unfilled template. A WSRP proxy portlet class is not cached.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.ibm.wps.standin.PortletDefinition;
import com.ibm.wps.standin.PortletInvoker;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Portlet names, portlet-on-page metrics and portlet-named blame points.
 */
class PortletTracersTest {
	/**
	 * Filled from PortalInfo's URL and page titles and the portlet name cached for the invoker.
	 */
	private static final String ON_PAGE = "WebSphere Portal|{URLTitle}|{PageTitle}|{PortletName}";
	private final StandInAgent agent = new StandInAgent(System.out, false);
	private final PortletInvoker newsInvoker = new PortletInvoker();

	@BeforeEach
	void clearPageState() {
		PortalInfo.clearInfo();
	}

	/**
	 * Starts and finishes on the same data, with the invoker as the invoked object.
	 */
	private static void trace(ASingleInstanceTracerFactoryHC tracer, Object invoker, Object... parameters) {
		InvocationData data = new InvocationData(invoker, parameters);
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);
	}

	private static AttributeListing none() {
		return new AttributeListing();
	}

	/**
	 * Caches the name of the definition under the given invoker.
	 */
	private void cacheName(Object invoker, String name, String className) {
		trace(new PortletNameTracer(agent, none(), new ProbeIdentification("x"), invoker), invoker,
				new PortletDefinition(name, className));
	}

	@Test
	void portletNamesAreCachedPerInvokerAndSetAsLastName() {
		PortletInvoker legacyInvoker = new PortletInvoker();
		PortletInvoker stdInvoker = new PortletInvoker();
		// ':' in a portlet name becomes '-', giving "News- Daily".
		cacheName(newsInvoker, "News: Daily", "com.example.NewsPortlet");
		trace(new LegacyPortletNameTracer(agent, none(), new ProbeIdentification("x"), null), legacyInvoker,
				new PortletDefinition("Weather", "com.example.WeatherPortlet"));
		trace(new StdPortletNameTracer(agent, none(), new ProbeIdentification("x"), null), stdInvoker,
				new PortletDefinition("Stocks", "com.example.StocksPortlet"));

		Map cache = PortletNameCacheHashMap.instance();
		assertEquals("News- Daily", cache.get(newsInvoker));
		assertEquals("Weather", cache.get(legacyInvoker));
		// The last name is "Stocks" because the standard tracer ran last.
		assertEquals("Stocks", PortalInfo.getLastPortletName());

		// The render tracer sets the last name back to the name cached for newsInvoker.
		trace(new PortletInvokerRenderTracer(agent, none(), new ProbeIdentification("x"), null), newsInvoker);
		assertEquals("News- Daily", PortalInfo.getLastPortletName());
	}

	@Test
	void wsrpProxyPortletIsSkipped() {
		// Definitions of this proxy portlet class are skipped: no cache entry and no last name.
		cacheName(newsInvoker, "WSRP proxy portlet", "com.ibm.wps.wsrp.consumer.std.impl.ProxyPortlet");

		assertNull(PortletNameCacheHashMap.instance().get(newsInvoker));
		assertNull(PortalInfo.getLastPortletName());
	}

	@Test
	void portletOnPageMetricsAreReportedWhenAllNamesAreKnown() throws Exception {
		cacheName(newsInvoker, "News", "com.example.NewsPortlet");
		PortalInfo.setUrl("Portal");
		PortalInfo.setPageTitle("Home(my.home)");

		trace(new PortletActionOnPageTracer(agent, none(), new ProbeIdentification(ON_PAGE + "|Actions"), null), newsInvoker);
		trace(new LegacyPortletRenderOnPageTracer(agent, none(), new ProbeIdentification(ON_PAGE + "|Legacy Renders"), null),
				newsInvoker);
		trace(new StdPortletRenderOnPageTracer(agent, none(), new ProbeIdentification(ON_PAGE + "|Renders"), null), newsInvoker);

		Map<String, String> metrics = agent.IAgent_getDataAccumulatorFactory().getMetricValues();
		List<Map.Entry<String, Integer>> blamePoints = agent.IAgent_getComponentTracer().getBlamePoints();
		// Blame points are checked in call order, so the kinds list follows the order of the
		// traces above.
		String[] kinds = { "Actions", "Legacy Renders", "Renders" };
		for (int i = 0; i < kinds.length; i++) {
			String portlet = "WebSphere Portal|Portal|Home(my.home)|News|" + kinds[i];
			assertEquals("1", metrics.get(portlet + ":Responses Per Interval"), kinds[i]);
			assertTrue(metrics.get(portlet + ":Average Response Time (ms)").startsWith("count 1,"), kinds[i]);
			assertEquals(portlet, blamePoints.get(i).getKey());
		}
		// Two metrics each for three kinds, and one blame point per trace.
		assertEquals(6, metrics.size());
		assertEquals(3, blamePoints.size());
	}

	@Test
	void portletOnPageMetricsNeedThePortletName() throws Exception {
		PortalInfo.setUrl("Portal");
		PortalInfo.setPageTitle("Home(my.home)");

		// A fresh invoker has no cached name, so nothing is reported but a blame point is still
		// pushed under the unfilled template.
		trace(new StdPortletRenderOnPageTracer(agent, none(), new ProbeIdentification(ON_PAGE), null), new PortletInvoker());

		assertTrue(agent.IAgent_getDataAccumulatorFactory().getMetricValues().isEmpty());
		assertEquals(ON_PAGE, agent.IAgent_getComponentTracer().getBlamePoints().get(0).getKey());
	}

	@Test
	void blamePointIsNamedAfterTheCachedPortletOnly() {
		cacheName(newsInvoker, "News", "com.example.NewsPortlet");
		PortletNameAwareBlamePointTracer tracer = new PortletNameAwareBlamePointTracer(agent,
				none().setAttribute("nameformatter", PortletNameNameFormatter.class.getName()),
				new ProbeIdentification("Portlets|{PortletName}"), null);

		trace(tracer, newsInvoker);
		// The uncached invoker adds no blame point, so only "Portlets|News" is recorded.
		trace(tracer, new PortletInvoker());

		assertEquals(1, agent.IAgent_getComponentTracer().getBlamePoints().size());
		assertEquals("Portlets|News", agent.IAgent_getComponentTracer().getBlamePoints().get(0).getKey());
	}
}
