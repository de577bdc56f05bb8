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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reports C2A actions under three names: the formatted trace name and two fixed "C2A Actions"
 * names below the page. Each name gets a per-interval count and an average response time. The
 * reflective Method handles are static, so the first resolved handle is shared by every instance.
 */
@SuppressWarnings("unchecked")
public class C2ALegacyTargetTracer extends ASingleInstanceTracerFactoryHC{
	private static final String PAGETITLE = "{PageTitle}"; 
	private static final String URLTITLE = "{URLTitle}";
	private static final String PORTLETNAME = "{PortletName}";
	private static final String TARGETPORTLETNAME = "{TargetPortletName}";
	private static final String METRICDIVIDER = ":";
	
	/**
	 * With URL title "home" and page "News" this becomes "WebSphere Portal|home|Pages|News|C2A
	 * Actions".
	 */
	private static final String BONUSMETRIC1 = "WebSphere Portal|" + URLTITLE + "|Pages|" + PAGETITLE + "|C2A Actions";
	/**
	 * Same as BONUSMETRIC1 plus the target portlet, e.g. "...|C2A Actions|Weather".
	 */
	private static final String BONUSMETRIC2 = "WebSphere Portal|" + URLTITLE + "|Pages|" + PAGETITLE + "|C2A Actions" + '|' +
												TARGETPORTLETNAME;

	private static final String RESPMETRIC = "responsetimemetric";
	private static final String AVERAGERESPONSETIME = "Average Response Time (ms)";
	private static final String INTERVALMETRIC = "perintervalmetric";
	private static final String RESPONSESPERINTERVAL = "Responses Per Interval";
	
	protected String responseTimeMetric;
	protected String perIntervalMetric;
	
	protected static final Class [] kEmptyClassArray = new Class[0]; 
	protected static final Object [] emptyObjectArray = new Object[0];
	
	private static final String PORTLETWINDOW = "getPortletWindow";
	private static Method getWindowMethod;
	
	private static final String PORTLETLOCALE = "getLocale";
	private static Method fGetLocaleMethod;
	
	/**
	 * The portlet wrapper holding the target is the fourth invocation parameter.
	 */
	private static final int PORTLETPARAMINDEX = 3;
	
	private static final String TRACERNAME = "C2ALegacyTargetTracer";
	
	private static final String PORTLETUTILS = "com.ibm.wps.pb.utils.portlet.PortletUtils";
	private static final String PORTLETWINDOWCLASS = "com.ibm.wps.pe.om.window.PortletWindow";
	private static final String UTILLOCALE = "java.util.Locale";
	private static final String PORTLETTITLE = "getPortletTitle";
	private static final String PORTLET_NAME_FIELD = "portletName";
	private static Method fGetPortletTitleMethod;
	
	
	private final boolean debug = false;
	protected final IAgent agent;
	private static final String CLASS_NAME = C2ALegacyTargetTracer.class.getSimpleName();
	private static final Module module = new Module(CLASS_NAME);
	private IModuleFeedbackChannel logger;
	public C2ALegacyTargetTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		logger = agent.IAgent_getModuleFeedback();
		this.agent = agent;
		// The "responsetimemetric" and "perintervalmetric" parameters choose the metric leaf
		// names; missing ones fall back to the defaults.
		responseTimeMetric = getParameter(RESPMETRIC);
		
		if (responseTimeMetric == null){
			responseTimeMetric = AVERAGERESPONSETIME;
		}
		perIntervalMetric = getParameter(INTERVALMETRIC);
		
		if (perIntervalMetric == null){
			perIntervalMetric = RESPONSESPERINTERVAL;
		}
		
	}
	
	/**
	 * The start time goes to PortalInfo and is read and reset in finishTrace.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		
		//Record the current time for response time calculations
		PortalInfo.setStartTime(System.currentTimeMillis());
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		logger.debug(module,"C2ALegacyTargetTracer ITracer_finishTrace Start");
		/**
		 * Rapidly generate dynamic C2A "Actions" groups so we can see which
		 * portlet is targeting another in a C2A interaction We review and
		 * report metrics on this group automatically
		 */

		// Grab the present URL title
		String portalUrlTitle = PortalInfo.getUrl();	

		//Calculate response time in ms
		long prevTime = PortalInfo.getStartTime();
		// -1 means no start time was recorded. reportMetric then skips the response time but still
		// counts the response. A start of 1000 and a finish at 1250 give 250.
		int responseTime = -1;
		if (prevTime > 0){
			responseTime = (int) (System.currentTimeMillis() - prevTime);
		}
		// Reset so a later finish without its own start cannot reuse this start time.
		PortalInfo.resetStartTime();
	
		//Set up the named metric				
		String component;
		// Start with the pre-formatted name of the trace method
		component = formatParameterizedName(invocationData);

		// String substitutes for component names
		component = componentSubsitute(component, URLTITLE, portalUrlTitle);

		// Grab the present Page title
		String pageTitle = PortalInfo.getPageTitle();
		// Substitute portlet names by name
		component = componentSubsitute(component, PAGETITLE, pageTitle);

		// Grab the name of the C2A source portlet - the portlet we are
		// currently on during this run

		String source = PortalInfo.getC2Asource();

		// Substitute portlet names by name
		component = componentSubsitute(component, PORTLETNAME, source);

		// Grab the parameter with the target portlet in it
		Object portletWrapperObject = invocationData.getInvocationParameterAsObject(PORTLETPARAMINDEX);

		// from it, grab (deep inside it) the name of the C2A target portlet

		String target = (String) getFieldValueInClassHierarchy(PORTLET_NAME_FIELD, portletWrapperObject);

		// Substitute portlet names by name
		component = componentSubsitute(component, TARGETPORTLETNAME, target);
		
		//report the actual metric based on this one
		reportMetric(component, responseTime);

		// Now prepare & report two being crudely hardcoded and generated
		// too as named, dynamic, "Actions" metrics, with the same tools
		// Freshly parameterize the constants here and report just as specified
		// above

		// bonus1 does not contain portlet names
		component = BONUSMETRIC1;

		// Substitute URL names by name
		component = componentSubsitute(component, URLTITLE, portalUrlTitle);

		// Substitute page names by name
		component = componentSubsitute(component, PAGETITLE, pageTitle);

		reportMetric(component, responseTime);

		// bonus2 does contain portlet names
		component = BONUSMETRIC2;

		// Substitute URL names by name
		component = componentSubsitute(component, URLTITLE, portalUrlTitle);

		// Substitute page names by name
		component = componentSubsitute(component, PAGETITLE, pageTitle);

		// Substitute portlet names by name
		component = componentSubsitute(component, TARGETPORTLETNAME, target);

		reportMetric(component, responseTime);
		logger.debug(module,"C2ALegacyTargetTracer ITracer_finishTrace Complete");
	}
	
	/*
	 * Handle whole business of report a metric
	 */

	protected void reportMetric(String component, int responseTime) {
		logger.debug(module,"C2ALegacyTargetTracer reportMetric Start");
		// A null component comes from an unresolved placeholder and reports nothing.
		if (component != null) {
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

			// Names are component + ":" + leaf, e.g. "...|C2A Actions:Responses Per Interval".
			ILongIntervalCounterDataAccumulator accumIntervalCnt = 
				factory.safeGetLongIntervalCounterDataAccumulator(component + METRICDIVIDER + perIntervalMetric);
			
			if (!accumIntervalCnt.IDataAccumulator_isShutOff()){
				accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}

			// The count is recorded on every call; the response time only when it was measured (>=
			// 0).
			if (responseTime >= 0) {
				IIntegerAverageDataAccumulator accumRespTime =
					factory.safeGetIntegerAverageDataAccumulator(component + METRICDIVIDER + responseTimeMetric);
				
				if (!accumRespTime.IDataAccumulator_isShutOff()){
					accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
				}
			}
		}
	}

	/*
	 * Method to extract portlet title
	 */
	protected String getTargetPortletName(Object portletRequest) {
		// Returns null when any reflective step fails, because executeMethod turns failures into
		// null.
		logger.debug(module,"C2ALegacyTargetTracer getTargetPortletName Start");
		// Get the PortletWindow from the PortletRequest
		getWindowMethod = getMethod(portletRequest, getWindowMethod,
				PORTLETWINDOW);
		Object window = executeMethod(portletRequest, PORTLETWINDOW,
				getWindowMethod, emptyObjectArray);

		// Get the Locale from the PortletRequest
		fGetLocaleMethod = getMethod(portletRequest, fGetLocaleMethod,
				PORTLETLOCALE);
		Object locale = executeMethod(portletRequest, PORTLETLOCALE,
				fGetLocaleMethod, emptyObjectArray);

		// Get the PortletUtils method getPortletTitle from:
		// public class PortletUtils
		// public static String getPortletTitle(PortletWindow portletWindow,
		// Locale locale)
		fGetPortletTitleMethod = getPortletTitleMethod(portletRequest);

		// Invoke that getPortletTitle method
		Object[] paramObjects = new Object[2];
		paramObjects[0] = window;
		paramObjects[1] = locale;
		// getPortletTitle is static, so no target object is passed.
		return (String) executeMethod(null, PORTLETTITLE,
				fGetPortletTitleMethod, paramObjects);

	}

		/**
		 * Returns null if component or placeholder is null, or if the placeholder occurs and
		 * theStr is null. If the placeholder is absent, component is returned unchanged even when
		 * theStr is null.
		 */
		protected String componentSubsitute(String component, String placeholder, String theStr) {			
			logger.debug(module,"C2ALegacyTargetTracer componentSubsitute Start");
			if ((component == null) || (placeholder == null))
				return null;
			if (component.indexOf(placeholder,0) >= 0) {
				if (theStr == null)
					return null;
				component = StringUtils.replace(component,placeholder, theStr);
		 
			}
			return component;
		}

	/**
	 * Looks up a public no-arg method on obj's runtime class only while the cached handle is null.
	 * The caller stores the result, so the first class seen fixes the handle. A null result is
	 * looked up again on the next call.
	 */
	protected Method getMethod(Object obj, Method method, String methodName) {
		if (method == null)
			method = getMethodSigniture(obj.getClass(), methodName,
					kEmptyClassArray, true);
		return method;
	}

	/**
	 * Returns null if the lookup fails or the method is abstract. publicMethod true uses getMethod
	 * (public, inherited members); false uses getDeclaredMethod (any access, this class only).
	 */
	protected Method getMethodSigniture(Class theClass, String methodName,
			Class[] paramArray, boolean publicMethod) {
		logger.debug(module,"C2ALegacyTargetTracer getMethodSigniture Start");
		Method method = null;

		try {
			if (publicMethod)
				method = theClass.getMethod(methodName, paramArray);
			else
				method = theClass.getDeclaredMethod(methodName, paramArray);
		} catch (Exception theException) {
			return null;
		}

		if (method == null) {
			return null;
		}

		int modifiers = method.getModifiers();
		if (Modifier.isAbstract(modifiers)) {
			return null;
		}

		return method;
	}

	protected Object executeMethod(Object theObject, String methodName,
			Method theMethod, Object[] parameters) {
		logger.debug(module,"C2ALegacyTargetTracer executeMethod Start");
		if ((theObject == null) && (theMethod == null))
			return null;

		try {
			// Any invocation failure, including a null method, returns null.
			return theMethod.invoke(theObject, parameters);
		} catch (Exception theException) {
			return null;
		}
	}

	/**
	 * Resolved once through the invoked object's class loader and cached. If a class fails to
	 * load, the handle stays null and loading is retried on the next call.
	 */
	protected Method getPortletTitleMethod(Object invokedObject) {
		logger.debug(module,"C2ALegacyTargetTracer getPortletTitleMethod Start");
		// public class PortletUtils
		// public static String getPortletTitle(PortletWindow portletWindow,
		// Locale locale)

		if (fGetPortletTitleMethod == null) {
			// fetch a class loader

			ClassLoader classLoader = invokedObject.getClass().getClassLoader();

			// get the and other classes we need running getPortletTitle()

			Class utilsClass = null;
			Class windowClass = null;
			Class localeClass = null;

			try {
				utilsClass = classLoader.loadClass(PORTLETUTILS);
				windowClass = classLoader.loadClass(PORTLETWINDOWCLASS);
				localeClass = classLoader.loadClass(UTILLOCALE);
			} catch (ClassNotFoundException theException) {
					agent.IAgent_getModuleFeedback().error(TRACERNAME + " a problem loading" + "class: " + PORTLETUTILS);
				theException.printStackTrace();
			}

			if ((utilsClass != null) && (windowClass != null)
					&& (localeClass != null)) {
				// Get the class signature

				Class[] paramArray = new Class[2];
				paramArray[0] = windowClass;
				paramArray[1] = localeClass;
				fGetPortletTitleMethod = getMethodSigniture(utilsClass,
						PORTLETTITLE, paramArray, false);
			}
		}

		return fGetPortletTitleMethod;
	}

	protected Object getFieldValueInClassHierarchy(String fieldName, Object object) {
		logger.debug(module,"C2ALegacyTargetTracer getFieldValueInClassHierarchy Start");
		Object result = null;

		Class theClass = object.getClass();

		// look for this field throughout the hierarchy of the target object

		while (theClass != null) {

			try {

				// grab the field

				Field field = theClass.getDeclaredField(fieldName);
				// Allows private fields to be read.
				field.setAccessible(true);

				// retrieve and return its value from the object

				result = field.get(object);
				break;

				// crude catches

			} catch (NoSuchFieldException e1) {
				
				agent.IAgent_getModuleFeedback().error("Error (getFieldValueInClassHierarchy):"
						                        + " NoSuchFieldException");
			} catch (IllegalArgumentException e1) {
				
				agent.IAgent_getModuleFeedback().error("Error (getFieldValueInClassHierarchy):"
						                           + " IllegalArgumentException");
			} catch (IllegalAccessException e1) {
				
				agent.IAgent_getModuleFeedback().error("Error (getFieldValueInClassHierarchy):"
						                           + " IllegalAccessException");
			} catch (Exception theException) {
				
				agent.IAgent_getModuleFeedback().error("Error (getFieldValueInClassHierarchy):"
						                                                         + " Unknown Exception");
			}

			theClass = theClass.getSuperclass();
		}

		return result;
	}

	/*
	 * Reads the portlet name field declared in the object's superclass
	 */
	protected Object getSimpleResult(Object object) {
		if (object != null) {
			Class theClass = object.getClass().getSuperclass();
			try {
				Field field = theClass.getDeclaredField(PORTLET_NAME_FIELD);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e1) {
				
				agent.IAgent_getModuleFeedback().error("Error (getSimpleResult):"
						                           + " NoSuchFieldException");
				return null;
			} catch (IllegalArgumentException e1) {
				
				agent.IAgent_getModuleFeedback().error("Error (getSimpleResult):"
						                           + " IllegalArgumentException");
				return null;
			} catch (IllegalAccessException e1) {
				
				agent.IAgent_getModuleFeedback().error("Error (getSimpleResult):"
						                           + " IllegalAccessException");
				return null;
			} catch (Exception theException) {
				
				agent.IAgent_getModuleFeedback().error("Error (getSimpleResult):"
						                            + " Unknown Exception");
				return null;
			}

		}

		return null;
	}

	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement stackElement) {
	}
}
