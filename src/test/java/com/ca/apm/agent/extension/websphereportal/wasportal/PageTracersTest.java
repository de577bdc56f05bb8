/*
 * Checks how the URL title and page title tracers fill PortalInfo from request attributes, and how
 * the page tracer reports from them. The title tracers do their work on start, and the page tracer
 * reads both titles on finish, so they must run between its start and finish. The page tracer
 * reports an average and a per interval count, records the page title as an extra parameter, and
 * clears the page state on finish, whether or not a page title was set.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.wps.datastore.id.ObjectIDBaseImpl;
import com.ibm.wps.engine.phases.WPPhaseUtils;
import com.ibm.wps.services.vpmapping.VirtualPortalIdentification;
import com.ibm.wps.standin.PageNode;
import com.ibm.wps.standin.PortalEngine;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Portal URL title, page title and page metrics.
 */
class PageTracersTest {
	private final StandInAgent agent = new StandInAgent(System.out, false);
	private final PortalEngine engine = new PortalEngine();
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	@BeforeEach
	void clearPageState() {
		// PortalInfo state is static and outlives each test, so it is cleared before each one.
		PortalInfo.clearInfo();
	}

	/**
	 * Only start is called; that is where the URL title is set.
	 */
	private void urlTitle() throws Exception {
		new PortalUrlTracer(agent, new AttributeListing(), new ProbeIdentification("x"), engine)
				.ITracer_startTrace(0, new InvocationData(engine, request));
	}

	private void pageTitle() throws Exception {
		new PageTitleRequestMapTracer(agent, new AttributeListing(), new ProbeIdentification("x"), engine)
				.ITracer_startTrace(0, new InvocationData(engine, request));
	}

	@Test
	void virtualPortalGivesItsNameWithoutPrefix() throws Exception {
		// "wps.vp.sales" becomes "Virtual Portal|sales".
		request.setAttribute(VirtualPortalIdentification.VIRTUAL_PORTAL_ID, new ObjectIDBaseImpl("vp_1", "wps.vp.sales"));
		urlTitle();
		assertEquals("Virtual Portal|sales", PortalInfo.getUrl());
		// The request itself is stored too.
		assertEquals(request, PortalInfo.getHttpReq());
	}

	@Test
	void requestWithoutVirtualPortalGivesPortal() throws Exception {
		urlTitle();
		assertEquals("Portal", PortalInfo.getUrl());
	}

	@Test
	void pageTitleTakesUniqueNameOrElseId() throws Exception {
		// Name "Home" with unique name "my.home" gives "Home(my.home)".
		request.setAttribute(WPPhaseUtils.SELECTED_CONTENT_NODE, new PageNode("Home", new ObjectIDBaseImpl("6_P1", "my.home")));
		pageTitle();
		assertEquals("Home(my.home)", PortalInfo.getPageTitle());

		// ':' in the name becomes '-', and with no unique name the id is used: "News-
		// Today(6_P2)".
		request.setAttribute(WPPhaseUtils.SELECTED_CONTENT_NODE, new PageNode("News: Today", new ObjectIDBaseImpl("6_P2", null)));
		pageTitle();
		assertEquals("News- Today(6_P2)", PortalInfo.getPageTitle());
	}

	@Test
	void noSelectedPageOrPageWithoutIdLeavesTitleAsItWas() throws Exception {
		// No selected page leaves the earlier title, as does a page with no object id.
		PortalInfo.setPageTitle("Earlier");
		pageTitle();
		assertEquals("Earlier", PortalInfo.getPageTitle());

		request.setAttribute(WPPhaseUtils.SELECTED_CONTENT_NODE, new PageNode("Home", null));
		pageTitle();
		assertEquals("Earlier", PortalInfo.getPageTitle());
	}

	@Test
	void pageMetricsAreReportedAndPageStateCleared() throws Exception {
		request.setAttribute(VirtualPortalIdentification.VIRTUAL_PORTAL_ID, new ObjectIDBaseImpl("vp_2", "wps.vp.sales"));
		request.setAttribute(WPPhaseUtils.SELECTED_CONTENT_NODE, new PageNode("Home", new ObjectIDBaseImpl("6_P3", "my.home")));
		PageTitleInsertingTracer tracer = new PageTitleInsertingTracer(agent, new AttributeListing(),
				new ProbeIdentification("WebSphere Portal|{URLTitle}|Pages|{PageTitle}"), engine);
		InvocationData data = new InvocationData(engine, request);
		// Titles are set after the page trace starts and before it finishes, when they are read.
		tracer.ITracer_startTrace(0, data);
		urlTitle();
		pageTitle();
		tracer.ITracer_finishTrace(0, data);

		Map<String, String> metrics = agent.IAgent_getDataAccumulatorFactory().getMetricValues();
		String page = "WebSphere Portal|Virtual Portal|sales|Pages|Home(my.home)";
		assertTrue(metrics.get(page + ":Average Response Time (ms)").startsWith("count 1,"));
		assertEquals("1", metrics.get(page + ":Responses Per Interval"));
		// The page title is also attached to the trace as the extra parameter "Portal Page Title".
		assertEquals("Home(my.home)", agent.IAgent_getComponentTracer().getExtraParameters().get("Portal Page Title"));
		// Finish clears the URL and page titles for the next request.
		assertNull(PortalInfo.getUrl());
		assertNull(PortalInfo.getPageTitle());
	}

	@Test
	void noPageTitleReportsNothingAndStillClears() throws Exception {
		urlTitle();
		PageTitleInsertingTracer tracer = new PageTitleInsertingTracer(agent, new AttributeListing(),
				new ProbeIdentification("WebSphere Portal|{URLTitle}|Pages|{PageTitle}"), engine);
		// Finished without a start and without a page title: nothing is reported, yet the URL
		// title is cleared.
		tracer.ITracer_finishTrace(0, new InvocationData(engine, request));

		assertTrue(agent.IAgent_getDataAccumulatorFactory().getMetricValues().isEmpty());
		assertNull(PortalInfo.getUrl());
	}
}
