package com.ca.apm.agent.extension.websphereportal.wasportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.ibm.wps.standin.Portlet;
import com.ibm.wps.standin.PortletDefinition;
import com.ibm.wps.standin.PortletRequest;
import com.ibm.wps.standin.WsrpConsumerInvoker;
import com.ibm.wps.standin.WsrpConsumerService;
import com.ibm.wps.wsrp.consumer.User;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * WSRP consumer, WSRP producer and remote portlets.
 */
class WsrpTracersTest {
	/**
	 * The consumer directive's metric name, with the placeholders the name formatter fills in.
	 * {PortletName} left unfilled means the call is not reported.
	 */
	private static final String CONSUMER = "WebSphere Portal|{URLTitle}|{PageTitle}|WSRP|{PortletName}";
	private static final String PRODUCER = "WSRP Producer|{remote_portlet}";
	/**
	 * The agent is per test instance, so each test starts with no metrics and no blame points.
	 */
	private final StandInAgent agent = new StandInAgent(System.out, false);
	/**
	 * The colon in the definition name shows how each tracer treats it: consumer metrics turn it
	 * into "Remote- News", while the remote portlet tracer keeps it as is.
	 */
	private final Portlet remoteNews = new Portlet(new PortletDefinition("Remote: News", "com.example.NewsPortlet"));

	@BeforeEach
	void onePage() {
		PortalInfo.clearInfo();
		PortalInfo.setUrl("Portal");
		PortalInfo.setPageTitle("Home");
	}

	/**
	 * Runs one traced call at tracer index 0, start then finish on the same InvocationData, as the
	 * agent would.
	 */
	private static void trace(ASingleInstanceTracerFactoryHC tracer, Object invoked, Object... parameters) {
		InvocationData data = new InvocationData(invoked, parameters);
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);
	}

	private Map<String, String> metrics() {
		return agent.IAgent_getDataAccumulatorFactory().getMetricValues();
	}

	/**
	 * Defines the WSRP consumer invoker's class itself and sees no portlet container utilities.
	 */
	private static class LoaderWithoutPortletUtils extends ClassLoader {
		/**
		 * Parent is the test's loader, so every class other than the two below resolves as usual.
		 */
		LoaderWithoutPortletUtils() {
			super(WsrpTracersTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Refused before any delegation, so neither this loader nor its parent can hand out
			// PortletUtils to code loaded here.
			if (name.equals("com.ibm.wps.pe.pc.std.core.PortletUtils")) {
				throw new ClassNotFoundException(name);
			}
			// Only the invoker class is defined here. Its instances then have this loader, and
			// lookups made through their class's loader cannot see PortletUtils.
			if (!name.equals(WsrpConsumerInvoker.class.getName())) {
				return super.loadClass(name, resolve);
			}
			try {
				// The class file must sit at a file: URL for Paths.get to read it. Any failure,
				// such as a jar URL, surfaces as ClassNotFoundException.
				byte[] bytes = Files.readAllBytes(Paths.get(getResource(name.replace('.', '/') + ".class").toURI()));
				return defineClass(name, bytes, 0, bytes.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/**
	 * Formats the consumer name with WsrpPortletNameNameFormatter, passing the invoker as the
	 * invoked object and the portlet request as its one parameter.
	 */
	private void consumerAction(Object invoker, PortletRequest request) throws Exception {
		trace(new WsrpPortletActionOnPageTracer(agent,
				new AttributeListing().setAttribute("nameformatter", WsrpPortletNameNameFormatter.class.getName()),
				new ProbeIdentification(CONSUMER), null), invoker, request);
	}

	@Test
	void consumerActionIsNamedAfterThePortletOfTheStateChangeProvider() throws Exception {
		// A non-null state-change provider makes the invoker return remoteNews, so the name comes
		// from its definition. The servlet request is not needed here.
		consumerAction(new WsrpConsumerInvoker("Invoker Name", remoteNews, "action provider"),
				new PortletRequest(null, null, Locale.ENGLISH));

		assertEquals("1", metrics().get("WebSphere Portal|Portal|Home|WSRP|Remote- News:Responses Per Interval"));
		assertTrue(metrics().get("WebSphere Portal|Portal|Home|WSRP|Remote- News:Average Response Time (ms)")
				.startsWith("count 1,"));
		assertEquals("Remote- News", PortalInfo.getLastPortletName());
	}

	@Test
	void consumerNameFallsBackToDynamicProviderThenToInvokersPortletName() throws Exception {
		// With a servlet request, the dynamic provider is that request, so getPortlet gives
		// remoteNews, reported once as "Remote- News".
		consumerAction(new WsrpConsumerInvoker("Invoker Name", remoteNews, null),
				new PortletRequest(new MockHttpServletRequest(), null, Locale.ENGLISH));
		// No servlet request gives a null dynamic provider and no portlet, so the name falls back
		// to the invoker's "Invoker Name".
		consumerAction(new WsrpConsumerInvoker("Invoker Name", remoteNews, null),
				new PortletRequest(null, null, Locale.ENGLISH));
		// Same servlet request as the first call, but PortletUtils cannot be found, so this also
		// falls back to "Invoker Name". That makes the count 2.
		consumerAction(new LoaderWithoutPortletUtils().loadClass(WsrpConsumerInvoker.class.getName())
				.getConstructor(String.class, Portlet.class, Object.class).newInstance("Invoker Name", remoteNews, null),
				new PortletRequest(new MockHttpServletRequest(), null, Locale.ENGLISH));

		assertEquals("1", metrics().get("WebSphere Portal|Portal|Home|WSRP|Remote- News:Responses Per Interval"));
		assertEquals("2", metrics().get("WebSphere Portal|Portal|Home|WSRP|Invoker Name:Responses Per Interval"));
	}

	@Test
	void consumerNameStillHoldingPlaceholderIsNotReported() throws Exception {
		// No provider and a null invoker name leave {PortletName} unresolved, so the formatter
		// drops the call and no metric exists.
		consumerAction(new WsrpConsumerInvoker(null, remoteNews, null), new PortletRequest(null, null, Locale.ENGLISH));

		assertTrue(metrics().isEmpty());
	}

	@Test
	void producerReportsUnderTheLastPortletName() {
		PortalInfo.setLastPortletName("Remote- News");
		trace(new WsrpProducerTracer(agent, new AttributeListing(), new ProbeIdentification(PRODUCER), null), this);

		assertEquals("1", metrics().get("WSRP Producer|Remote- News:Responses Per Interval"));
		assertTrue(metrics().get("WSRP Producer|Remote- News:Average Response Time (ms)").startsWith("count 1,"));
		// Finishing the trace leaves the portal start time at -1.
		assertEquals(-1, PortalInfo.getStartTime());
	}

	@Test
	void producerWithoutPortletNameReportsNothingAndResetsStart() {
		// onePage cleared the last portlet name, so there is nothing to report under.
		trace(new WsrpProducerTracer(agent, new AttributeListing(), new ProbeIdentification(PRODUCER), null), this);

		assertTrue(metrics().isEmpty());
		assertEquals(-1, PortalInfo.getStartTime());
	}

	@Test
	void remotePortletNameFormatterGivesDisplayNameOrUnknownPortlet() {
		BlamePointTracer tracer = new BlamePointTracer(agent,
				new AttributeListing().setAttribute("nameformatter", ConsumerRPortletNameFormatter.class.getName()),
				new ProbeIdentification("WSRP Consumer|{remote_portlet}"), null);
		WsrpConsumerService service = new WsrpConsumerService("Market News");

		// With a User, the service describes its portlet and the display name fills
		// {remote_portlet}. Without one, it gives null and the name becomes "Unknown Portlet".
		// Blame points keep call order, hence index 0 then 1.
		trace(tracer, service, "handle", new User());
		trace(tracer, service, "handle");

		assertEquals("WSRP Consumer|Market News", agent.IAgent_getComponentTracer().getBlamePoints().get(0).getKey());
		assertEquals("WSRP Consumer|Unknown Portlet", agent.IAgent_getComponentTracer().getBlamePoints().get(1).getKey());
	}

	@Test
	void remotePortletBlamePointReportsAndCachesTheDefinitionsName() {
		Object invoker = new Object();
		// The fourth parameter is the Portlet. Its definition name is reported unchanged, cached
		// under the invoker object and stored as both current and last portlet name.
		trace(new ConsumerRpBlamePointTracer(agent, new AttributeListing(),
				new ProbeIdentification("Remote Portlets|{remote_portlet}"), null), invoker, "request", "response", remoteNews);

		assertEquals("1", metrics().get("Remote Portlets|Remote: News:Responses Per Interval"));
		assertTrue(metrics().get("Remote Portlets|Remote: News:Average Response Time (ms)").startsWith("count 1,"));
		assertEquals("Remote: News", PortletNameCacheHashMap.instance().get(invoker));
		assertEquals("Remote: News", PortalInfo.getCurrentPortletName());
		assertEquals("Remote: News", PortalInfo.getLastPortletName());
	}

	@Test
	void remotePortletWithoutNameReportsNothing() {
		// A null portlet gives no name, so no metric is made and PortalInfo's last name stays as
		// onePage left it.
		trace(new ConsumerRpBlamePointTracer(agent, new AttributeListing(),
				new ProbeIdentification("Remote Portlets|{remote_portlet}"), null), new Object(), "request", "response", null);

		assertTrue(metrics().isEmpty());
		assertNull(PortalInfo.getLastPortletName());
	}
}
