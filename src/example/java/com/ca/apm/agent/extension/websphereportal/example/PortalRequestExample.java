package com.ca.apm.agent.extension.websphereportal.example;

import com.ca.apm.agent.extension.websphereportal.portals.common.PortalMethodThrewErrorReportingTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.C2ALegacyLocalTargetTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.C2ALegacySourceTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.C2ALegacyTargetTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.C2AStdSourceTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.C2AStdTargetTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.CacheNameInsertingTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.ConsumerRPortletNameFormatter;
import com.ca.apm.agent.extension.websphereportal.wasportal.ConsumerRpBlamePointTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.DistributedMapCacheNameTracerDist;
import com.ca.apm.agent.extension.websphereportal.wasportal.LegacyPortletInvokerActionTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.LegacyPortletNameTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.LegacyPortletRenderOnPageTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.PageTitleInsertingTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.PageTitleRequestMapTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.PortalUrlTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.PortletActionOnPageTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.PortletInvokerRenderTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.PortletNameAwareBlamePointTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.PortletNameNameFormatter;
import com.ca.apm.agent.extension.websphereportal.wasportal.StdPortletInvokerActionTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.StdPortletNameTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.StdPortletRenderOnPageTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.ThreadlessObjectCacheNameTracerDist;
import com.ca.apm.agent.extension.websphereportal.wasportal.WsrpPortletActionOnPageTracer;
import com.ca.apm.agent.extension.websphereportal.wasportal.WsrpPortletNameNameFormatter;
import com.ca.apm.agent.extension.websphereportal.wasportal.WsrpProducerTracer;
import com.ibm.wps.datastore.id.ObjectIDBaseImpl;
import com.ibm.wps.engine.phases.WPPhaseUtils;
import com.ibm.wps.pe.om.window.PortletWindow;
import com.ibm.wps.services.vpmapping.VirtualPortalIdentification;
import com.ibm.wps.standin.C2AEvent;
import com.ibm.wps.standin.PageNode;
import com.ibm.wps.standin.PortalEngine;
import com.ibm.wps.standin.Portlet;
import com.ibm.wps.standin.PortletDefinition;
import com.ibm.wps.standin.PortletInvoker;
import com.ibm.wps.standin.PortletRequest;
import com.ibm.wps.standin.PortletWrapper;
import com.ibm.wps.standin.WsrpConsumerInvoker;
import com.ibm.wps.standin.WsrpConsumerService;
import com.ibm.wps.wsrp.consumer.User;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Locale;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Does the agent's part for one simulated portal request: makes the extension's tracers and
 * formatters with their parameters and metric names, as the agent would from its directives, calls
 * them around the portal's own calls, in the order the portal makes them, and prints what was
 * reported.
 */
public class PortalRequestExample {
	/**
	 * Metric name template whose {URLTitle} and {PageTitle} are filled from the titles the URL and
	 * page title tracers set, for example "WebSphere Portal|Virtual
	 * Portal|sales|Pages|Home(my.home)" for the request built below; it is also the prefix of the
	 * C2A metric names, so those land under the page.
	 */
	private static final String PAGE = "WebSphere Portal|{URLTitle}|Pages|{PageTitle}";
	/**
	 * Parameter name under which a formatter class name is passed to the tracers that take one, as
	 * in the blame point tracers below.
	 */
	private static final String NAMEFORMATTER = "nameformatter";

	/**
	 * Static so the static helpers and print reach the same agent every tracer reports to.
	 */
	private static StandInAgent agent;

	public static void main(String[] args) throws Exception {
		// The agent writes its log lines to standard output, next to what print shows.
		agent = new StandInAgent(System.out, false);

		// the portal's objects: a request to a virtual portal, selecting a page
		PortalEngine engine = new PortalEngine();
		// The path is only for realism; the tracers below read the two request attributes set
		// next.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/wps/portal/sales/home");
		// A virtual portal whose unique name is "wps.vp.sales" gives the URL title "Virtual
		// Portal|sales", the prefix being dropped, as PageTracersTest checks.
		request.setAttribute(VirtualPortalIdentification.VIRTUAL_PORTAL_ID, new ObjectIDBaseImpl("Z1_VP01", "wps.vp.sales"));
		// The selected page named "Home" with unique name "my.home" gives the page title
		// "Home(my.home)"; with no unique name the id would be used instead.
		request.setAttribute(WPPhaseUtils.SELECTED_CONTENT_NODE, new PageNode("Home", new ObjectIDBaseImpl("Z6_PAGE01", "my.home")));
		// Each portlet is told apart by its invoker, the key under which its name is cached.
		PortletInvoker newsInvoker = new PortletInvoker();
		PortletInvoker weatherInvoker = new PortletInvoker();

		// the page request, with its URL and page titles
		ASingleInstanceTracerFactoryHC pageTracer = new PageTitleInsertingTracer(agent, params(), probe(PAGE), engine);
		// Started first and finished last, so the URL and page titles set between are in place
		// when it reports; finishing without a page title reports nothing.
		InvocationData page = start(pageTracer, engine, request);
		// Both title tracers must run before the page trace finishes, since the page metric name
		// needs both titles.
		call(new PortalUrlTracer(agent, params(), probe("Portal URL"), engine), engine, request);
		call(new PageTitleRequestMapTracer(agent, params(), probe("Portal Page"), engine), engine, request);

		// two portlets rendered on the page
		call(new StdPortletNameTracer(agent, params(), probe("Portlet Name"), null), newsInvoker,
				new PortletDefinition("News", "com.example.NewsPortlet"));
		// The standard name tracer above caches "News" under newsInvoker and the legacy one here
		// caches "Weather" under weatherInvoker; every later portlet tracer looks names up by
		// invoker, so these calls come first.
		call(new LegacyPortletNameTracer(agent, params(), probe("Portlet Name"), null), weatherInvoker,
				new PortletDefinition("Weather", "com.example.WeatherPortlet"));
		// The formatter fills {PortletName} from the name cached for the invoker, giving
		// "Portlets|News"; an invoker with no cached name gets no blame point.
		ASingleInstanceTracerFactoryHC blamePoint = new PortletNameAwareBlamePointTracer(agent,
				params(NAMEFORMATTER, PortletNameNameFormatter.class.getName()), probe("Portlets|{PortletName}"), null);
		// Renders of standard portlets, reported per URL, page and portlet.
		ASingleInstanceTracerFactoryHC stdRender = new StdPortletRenderOnPageTracer(agent, params(),
				probe("WebSphere Portal|{URLTitle}|{PageTitle}|{PortletName}|Render"), null);
		// The same for legacy portlets, under a metric name of its own.
		ASingleInstanceTracerFactoryHC legacyRender = new LegacyPortletRenderOnPageTracer(agent, params(),
				probe("WebSphere Portal|{URLTitle}|{PageTitle}|{PortletName}|Legacy Render"), null);
		// Sets the last portlet name from the invoker's cached name, so each render tracer in the
		// group below runs first for its portlet.
		ASingleInstanceTracerFactoryHC render = new PortletInvokerRenderTracer(agent, params(), probe("Render"), null);
		// News goes through the standard render tracer, and Weather through the legacy one further
		// down.
		call(render, newsInvoker);
		call(blamePoint, newsInvoker);
		call(stdRender, newsInvoker);
		call(render, weatherInvoker);
		call(blamePoint, weatherInvoker);
		call(legacyRender, weatherInvoker);

		// an action of News that sends a C2A event to Weather, through the standard tracers
		call(new PortletActionOnPageTracer(agent, params(),
				probe("WebSphere Portal|{URLTitle}|{PageTitle}|{PortletName}|Action"), null), newsInvoker);
		// Reports once per source and target pair, here "...|Pages|Home(my.home)|C2A|News to
		// Weather".
		ASingleInstanceTracerFactoryHC stdAction = new StdPortletInvokerActionTracer(agent, params(),
				probe(PAGE + "|C2A|{PortletName} to {TargetPortletName}"), null);
		// The source tracer runs inside News's action, so News is recorded as the C2A source.
		InvocationData newsAction = start(stdAction, newsInvoker);
		call(new C2AStdSourceTracer(agent, params(), probe("C2A Source"), null), newsInvoker);
		stdAction.ITracer_finishTrace(0, newsAction);
		// Weather's action wraps the target tracer; the pair is reported when this action
		// finishes.
		InvocationData weatherAction = start(stdAction, weatherInvoker);
		call(new C2AStdTargetTracer(agent, params(), probe("C2A Target"), null), weatherInvoker);
		stdAction.ITracer_finishTrace(0, weatherAction);

		// the same through the legacy tracers
		ASingleInstanceTracerFactoryHC legacyAction = new LegacyPortletInvokerActionTracer(agent, params(),
				probe(PAGE + "|Legacy C2A|{TargetPortletName}"), null);
		// The legacy action reports under the target name only, read from the event's portlet
		// window and, with no window, falling back to the acting portlet.
		newsAction = start(legacyAction, newsInvoker);
		call(new C2ALegacySourceTracer(agent, params(), probe("C2A Source"), null), newsInvoker);
		// The portlet window titled "Weather" is what the local target tracer takes as the target.
		PortletRequest weatherRequest = new PortletRequest(request, new PortletWindow("Weather"), Locale.ENGLISH);
		call(new C2ALegacyLocalTargetTracer(agent, params(), probe("C2A Local Target"), null), weatherInvoker,
				new C2AEvent(weatherRequest));
		// Finished after the local target is recorded, giving "...|Legacy C2A|Weather".
		legacyAction.ITracer_finishTrace(0, newsAction);
		// The target is read from the PortletWrapper in the fourth parameter and the source from
		// what the legacy source tracer recorded, giving "...|Legacy Target|News to Weather".
		call(new C2ALegacyTargetTracer(agent, params(), probe(PAGE + "|Legacy Target|{PortletName} to {TargetPortletName}"),
				null), weatherInvoker, new C2AEvent(weatherRequest), "News", "showForecast", new PortletWrapper("Weather"));

		// cache accesses, each with its cache name
		Object pageCache = new Object();
		Object userCache = new Object();
		// The name is the second parameter; ':' is replaced by '-', so pageCache is named
		// "portal-pages".
		call(new DistributedMapCacheNameTracerDist(agent, params(), probe("Cache Name"), null), pageCache,
				"content", "portal:pages");
		// The name is the third parameter; '|' is replaced by '-', so userCache is named
		// "portal-users".
		call(new ThreadlessObjectCacheNameTracerDist(agent, params(), probe("Cache Name"), null), userCache,
				"user", "profile", "portal|users");
		// Counts each access under the name stored for the cache object; an object with no stored
		// name counts nothing.
		ASingleInstanceTracerFactoryHC cacheGets = new CacheNameInsertingTracer(agent, params(),
				probe("WebSphere Portal|Cache|{CacheName}:Gets"), null);
		// pageCache is counted twice and userCache once.
		call(cacheGets, pageCache);
		call(cacheGets, pageCache);
		call(cacheGets, userCache);

		// a WSRP consumer action, the producer side of it, and a remote portlet call
		Portlet remoteQuotes = new Portlet(new PortletDefinition("Stock Quotes", "com.example.QuotesPortlet"));
		PortletRequest quotesRequest = new PortletRequest(request, new PortletWindow("Stock Quotes"), Locale.ENGLISH);
		// The proxy portlet's name is formatted by the WSRP formatter named through the
		// nameformatter parameter, for the action metric under the page.
		call(new WsrpPortletActionOnPageTracer(agent, params(NAMEFORMATTER, WsrpPortletNameNameFormatter.class.getName()),
				probe("WebSphere Portal|{URLTitle}|{PageTitle}|WSRP|{PortletName}"), null),
				new WsrpConsumerInvoker("Quotes Proxy", remoteQuotes, null), quotesRequest);
		// The producer side of the WSRP call, reported under its own metric name.
		call(new WsrpProducerTracer(agent, params(), probe("WebSphere Portal|WSRP Producer|{remote_portlet}"), null),
				new Object());
		// A plain blame point tracer gets its name from the formatter class given in the
		// parameters.
		call(new BlamePointTracer(agent, params(NAMEFORMATTER, ConsumerRPortletNameFormatter.class.getName()),
				probe("WSRP Consumer|{remote_portlet}"), null), new WsrpConsumerService("Stock Quotes Service"),
				quotesRequest, new User());
		// Passed the request, the user and the remote portlet, the latter last.
		call(new ConsumerRpBlamePointTracer(agent, params(), probe("WebSphere Portal|Remote Portlets|{remote_portlet}"), null),
				new Object(), quotesRequest, new User(), remoteQuotes);

		// one portal method that throws
		ASingleInstanceTracerFactoryHC errors = new PortalMethodThrewErrorReportingTracer(agent, params(),
				probe("WebSphere Portal|Errors|Page Render:Errors Per Interval"), engine);
		// The exception is set between start and finish because the tracer looks for it when the
		// trace finishes.
		InvocationData failed = start(errors, engine, request);
		failed.setInvocationThrownException(new IllegalStateException("layout template missing"));
		errors.ITracer_finishTrace(0, failed);

		// the end of the page request
		pageTracer.ITracer_finishTrace(0, page);

		// The page trace finished just above reports its metrics and clears the page state, so
		// print runs after it to include them.
		print();
	}

	/**
	 * Shows what the agent holds: every metric with its value as a string, each blame point with
	 * its time in ms, the extra parameters, the boundary error count and the error snapshots.
	 */
	private static void print() {
		System.out.println("Metrics:");
		for (Map.Entry<String, String> metric : agent.IAgent_getDataAccumulatorFactory().getMetricValues().entrySet()) {
			System.out.println("  " + metric.getKey() + " = " + metric.getValue());
		}
		System.out.println("Blame points:");
		for (Map.Entry<String, Integer> blamePoint : agent.IAgent_getComponentTracer().getBlamePoints()) {
			System.out.println("  " + blamePoint.getKey() + " (" + blamePoint.getValue() + " ms)");
		}
		System.out.println("Extra parameters: " + agent.IAgent_getComponentTracer().getExtraParameters());
		System.out.println("Boundary errors: " + agent.IAgent_getComponentTracer().getBoundaryErrorCount());
		System.out.println("Error snapshots: " + ErrorSnapshotFeatureFactory.getErrorSnapshots());
	}

	/**
	 * Returns the data so the caller can set a thrown exception or finish the trace after inner
	 * calls.
	 */
	private static InvocationData start(ASingleInstanceTracerFactoryHC tracer, Object invoked, Object... parameters) {
		InvocationData data = new InvocationData(invoked, parameters);
		tracer.ITracer_startTrace(0, data);
		return data;
	}

	/**
	 * For tracers that enclose no other traced call: start and finish right away on the same data.
	 */
	private static void call(ASingleInstanceTracerFactoryHC tracer, Object invoked, Object... parameters) {
		tracer.ITracer_finishTrace(0, start(tracer, invoked, parameters));
	}

	/**
	 * Takes names and values in alternating order, so an even count is expected; no arguments give
	 * an empty listing.
	 */
	private static AttributeListing params(String... namesAndValues) {
		AttributeListing parameters = new AttributeListing();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.setAttribute(namesAndValues[i], namesAndValues[i + 1]);
		}
		return parameters;
	}

	/**
	 * The metric name may hold placeholders in braces that the tracer fills in.
	 */
	private static ProbeIdentification probe(String metricName) {
		return new ProbeIdentification(metricName);
	}
}
