/*
 * Finds, through reflection, the name of the portlet behind a traced WSRP consumer call and puts
 * it in place of the {PortletName} placeholder in a metric name. INameFormatter_format calls
 * getPortletName, which first reuses a name already cached in the invocation data. Otherwise it
 * tries several routes in turn: it gets an information provider from
 * getStateChangeInformationProvider or, failing that, from getDynamicInformationProvider using the
 * HTTP request reached through PortletUtils; it then calls getPortlet, getPortletDefinition and
 * getName; as a last resort it calls getPortletName on the superclass. Each step catches and logs
 * its own failures, so a failure falls through to the next route. A found name is cleaned by
 * PpUtils.validateForMetric, cached in the invocation data and passed to PortalInfo, where
 * WsrpProducerTracer reads it back.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.PpUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WsrpPortletNameNameFormatter implements INameFormatter {
    /**
     * Empty argument and parameter-type arrays are shared by every reflective call to a
     * no-argument method.
     */
    private static final Class[] kEmptyClassArray = new Class[0];
    private static final Object[] kEmptyObjectArray = new Object[0];
    private static final String PORTLETNAMEMETHODNAME = "getName";
    private static final String PORTLETDEFMETHODNAME = "getPortletDefinition";
    /**
     * Invocation data index for portlet definition.
     */
    protected static final int PORTLETDEFINDEX = 0;
    /**
     * This token in the incoming name is replaced by the resolved portlet name.
     */
    private static final String REMOTEPORTLETPLACEHOLDER = "{PortletName}";
    private static final String FORMATTERNAME = "WSRPConsumerPortletNameNameFormatter";
    private static final String ERROR = "error:";
    private static final String PROBLEMMETHOD = "a problem loading method:";

    /**
     * The agent.
     */
    protected final IAgent agent;

    /**
     * Constructor.
     * 
     * @param theAgent The agent
     */
    public WsrpPortletNameNameFormatter(IAgent theAgent) {
        agent = theAgent;
    }

    /**
     * Attempts to retrieve the specified <code>Method</code> object of the supplied class if the <code>method</code>
     * param is null. <p/>
     * 
     * @param classWithMethod the class that the introspective method should be invoked on
     * @param method the <code>Method</code> to be returned. This is not returned if null.
     * @param methodName the name of the method to be returned
     * @return the <code>Method</code> object if it was found on the class, null otherwise
     */
    protected Method getMethod(Class classWithMethod, Method method, String methodName) {
        // Only methods declared on the class itself are searched, not inherited ones, and
        // parameter types are ignored. When several overloads share the name, the last one in
        // getDeclaredMethods order wins. A non-null method passed in is returned unchanged, and no
        // match returns null.
        if (method == null) {
            Method[] methods = classWithMethod.getDeclaredMethods();
            for (int ii = 0; ii < methods.length; ii++) {
                if (methods[ii].getName().equals(methodName)) {
                    method = methods[ii];
                }
            }
        }
        return method;
    }

    /**
     * Invokes the named no-argument method declared on the object's class, making it accessible first.
     * 
     * @param object the object to invoke the method on
     * @param methodName the methodName to be executed
     * @return the method's result, or null if the object is null or the call fails
     */
    protected Object executeMethod(Object object, String methodName) {
        Object ret = null;

        if (object != null) {
            Method method;
            try {
                // Finds only a no-argument method declared directly on the runtime class. An
                // inherited method gives NoSuchMethodException, which is logged, and the method
                // returns null.
                method = object.getClass().getDeclaredMethod(methodName, kEmptyClassArray);
                // Needed so that non-public methods of the portal classes can be invoked.
                method.setAccessible(true);
                ret = method.invoke(object, kEmptyObjectArray);
            } catch (IllegalArgumentException e1) {
                agent.IAgent_getModuleFeedback().error(ERROR + FORMATTERNAME + PROBLEMMETHOD + methodName);
                e1.printStackTrace();
                return null;
            } catch (SecurityException e1) {
                agent.IAgent_getModuleFeedback().error(ERROR + FORMATTERNAME + PROBLEMMETHOD + methodName);
                e1.printStackTrace();
                return null;
            } catch (IllegalAccessException e1) {
                agent.IAgent_getModuleFeedback().error(ERROR + FORMATTERNAME + PROBLEMMETHOD + methodName);
                e1.printStackTrace();
                return null;
            } catch (InvocationTargetException e1) {
                agent.IAgent_getModuleFeedback().error(ERROR + FORMATTERNAME + PROBLEMMETHOD + methodName);
                e1.printStackTrace();
                return null;
            } catch (NoSuchMethodException e1) {
                agent.IAgent_getModuleFeedback().error(ERROR + FORMATTERNAME + PROBLEMMETHOD + methodName);
                e1.printStackTrace();
                return null;
            }
        }
        // A null object returns null without logging, so chained calls such as
        // getPortletDefinition then getName pass a null along quietly.
        return ret;
    }

    private String getPortletName(InvocationData data) {
        // A name cached by an earlier call on the same invocation data skips all the reflection
        // below.
        String portletName = (String) data.get("PortletName");
        if (portletName == null) {
            // Parameter 0 of the traced method is the portlet definition, which is handed to each
            // provider and portlet lookup.
            Object portletDefinitionObject = data.getInvocationParameterAsObject(PORTLETDEFINDEX);
            Method method = null;
            Object informationProvider = null;
            try {
                // If the method is absent, getMethod returns null and setAccessible throws. The
                // broad catch logs that, and informationProvider stays null.
                method = getMethod(data.getInvocationObject().getClass(), null, "getStateChangeInformationProvider");
                method.setAccessible(true);
                Object[] stateArgs = { portletDefinitionObject };
                informationProvider = method.invoke(data.getInvocationObject(), stateArgs);

            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(
                        ERROR + FORMATTERNAME + " a problem loading method getStateChangeInformationProvider");
            }
            // Runs when getStateChangeInformationProvider is absent, fails or returns null.
            if (informationProvider == null) {
                // PortletUtils is loaded through the traced object's own class loader, so it
                // resolves in the same loader as the portal classes.
                ClassLoader classLoader = data.getInvocationObject().getClass().getClassLoader();
                Class portletUtilsClass = null;
                try {
                    portletUtilsClass = classLoader.loadClass("com.ibm.wps.pe.pc.std.core.PortletUtils");
                } catch (Exception ex) {
                    agent.IAgent_getModuleFeedback().error(
                            ERROR + FORMATTERNAME + " a problem loading com.ibm.wps.pe.pc.std.core.PortletUtils class");
                }
                Object httpServletRequest = null;
                Object secondparam = null;
                try {
                    Method getInternalRequest = getMethod(portletUtilsClass, null, "getInternalRequest");
                    getInternalRequest.setAccessible(true);
                    Object[] params = { portletDefinitionObject };
                    // The class object is passed as the target, which Method.invoke ignores when
                    // the method is static.
                    Object internalRequest = getInternalRequest.invoke(portletUtilsClass, params);
                    Method getHttpServletRequest = getMethod(internalRequest.getClass(), null, "getHttpServletRequest");
                    getHttpServletRequest.setAccessible(true);
                    httpServletRequest = getHttpServletRequest.invoke(internalRequest, kEmptyObjectArray);
                } catch (IllegalArgumentException e1) {
                    agent.IAgent_getModuleFeedback().error(
                            ERROR + FORMATTERNAME
                                    + " IllegalArgumentException while loading method: getHttpServletRequest");
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    agent.IAgent_getModuleFeedback().error(
                            ERROR + FORMATTERNAME
                                    + " IllegalAccessException while loading method: getHttpServletRequest");
                    e1.printStackTrace();
                } catch (InvocationTargetException e1) {
                    agent.IAgent_getModuleFeedback().error(
                            ERROR + FORMATTERNAME
                                    + " InvocationTargetException while loading method: getHttpServletRequest");
                    e1.printStackTrace();
                } catch (NullPointerException e1) {
                    // No PortletUtils class, getInternalRequest or getHttpServletRequest method, or
                    // no internal request: the fallbacks below still run.
                    agent.IAgent_getModuleFeedback().error(
                            ERROR + FORMATTERNAME
                                    + " NullPointerException while loading method: getHttpServletRequest");
                    e1.printStackTrace();
                }

                try
                {
                    // The HTTP request found above, or null if that lookup failed, is passed as
                    // the first argument. The second argument is null.
                    Method getDynamicInformationProvider = getMethod(data.getInvocationObject().getClass(), null, "getDynamicInformationProvider");
                    getDynamicInformationProvider.setAccessible(true);
                    Object[] dynamicArgs = {httpServletRequest, secondparam};
                    informationProvider = getDynamicInformationProvider.invoke(data.getInvocationObject(), dynamicArgs);


                }
                catch (Exception exc)
                {
                    agent.IAgent_getModuleFeedback().error(
                            ERROR + FORMATTERNAME + " a problem loading method getDynamicInformationProvider");
                }
            }
            try {
                method = getMethod(data.getInvocationObject().getClass(), null, "getPortlet");
                method.setAccessible(true);
                // The information provider may still be null here if both provider routes failed.
                Object[] portletArgs = { portletDefinitionObject, informationProvider };
                Object wsrpPortletObject = method.invoke(data.getInvocationObject(), portletArgs);
                // executeMethod returns null on any failure, so a missing definition leaves
                // portletName null. A non-String result from getName throws ClassCastException,
                // which the catch below logs.
                Object definitionObject = executeMethod(wsrpPortletObject, PORTLETDEFMETHODNAME);
                portletName = (String) executeMethod(definitionObject, PORTLETNAMEMETHODNAME);
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(
                        ERROR + FORMATTERNAME + " a problem loading method getPortlet");
            }
        }
        if (portletName == null) {
            try {
                // Last resort: getPortletName declared on the direct superclass of the traced
                // class, invoked on the traced object.
                Method getPortletName = getMethod(data.getInvocationObject().getClass().getSuperclass(), null, "getPortletName");
                getPortletName.setAccessible(true);
                portletName = (String) getPortletName.invoke(data.getInvocationObject(), kEmptyObjectArray);
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(
                        ERROR + FORMATTERNAME + " a problem loading class getPortletName");
            }
        }
        if (portletName == null) {
            agent.IAgent_getModuleFeedback().error(ERROR + FORMATTERNAME + " a problem getting the WSRP Consumer portlet name");
        } else {
            // The same cleaned name is returned, cached for this invocation and published to
            // PortalInfo.
            portletName = PpUtils.validateForMetric(portletName);
            PortalInfo.setLastPortletName(portletName);
            data.put("PortletName", portletName);
        }
        return portletName;
    }

    public String INameFormatter_format(String name, InvocationData data) {
        // A null name is returned as is, without any lookup.
        if (name == null) {
            return null;
        }
        String portletName = null;
        try {
            // getPortletName catches most of its own failures. This catch handles those raised
            // outside its try blocks, such as a null invocation object at the class-loader lookup.
            portletName = getPortletName(data);
        } catch (Exception e) {
            agent.IAgent_getModuleFeedback().error(
                    ERROR + FORMATTERNAME
                            + " a problem getting the WSRP Consumer portlet name. "
                            + "It could be because WAS Portal server version being used is 6.0."
                            + "Please comment WSRPProxyPortletForWAS61 tracer in the pbd and verify");
            e.printStackTrace();
        }
        // Example: name "Portlets|{PortletName}" with portletName "Weather" gives
        // "Portlets|Weather". Without a portlet name, the placeholder is left in place.
        if (portletName != null && ((name.indexOf(REMOTEPORTLETPLACEHOLDER, 0)) >= 0)) {
            name = StringUtils.replace(name, REMOTEPORTLETPLACEHOLDER, portletName);
        }
        return name;
    }

}
