package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.PpUtils;
import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.heartbeat.IRegisteredBehavior;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *  uses portletDefinition ("getName" method)
 */
public class PortletNameTracer extends ASingleInstanceTracerFactoryHC {

  /**
   * Empty arrays for looking up and invoking methods that take no arguments.
   */
  private static final Class[] kEmptyClassArray = new Class[]{};
  private static final Object[] kEmptyObjectArray = new Object[]{};
  private static final String PORTLETGETNAME = "getName";
  
  protected static final int PARAMINDEX = 0;
  private static final boolean DEBUG = true;
  private static final String PROXYPORTLETCLASS = "com.ibm.wps.wsrp.consumer.std.impl.ProxyPortlet";
  private static final String GETCLASSNAME = "getClassName";
  private static final String WSRPPROXYPORTLET = "WSRP proxy portlet";
  
  
  /**
   * Maps a class to its getName Method, one synchronized map shared by every instance and thread.
   * A class without a usable getName gets a null entry, so its lookup and error logging repeat on
   * every call.
   */
  protected static final Map classMethodHash = Collections.synchronizedMap(new HashMap());
  /**
   * The shared PortletNameCacheHashMap, read by the render and action tracers and by the name
   * formatter.
   */
  protected static Map hashMap;
  
  protected static IRegisteredBehavior cleanerBehavior;
    
  protected final IAgent agent;
  

  public PortletNameTracer(IAgent theAgent,
      AttributeListing parameters, 
      ProbeIdentification probeIdentification, 
      Object sampleTracedObject) {
    super(theAgent, parameters, probeIdentification, sampleTracedObject);
    agent = theAgent;
    // to hold the mapping b/w the invoking object and the portlet name
    hashMap = PortletNameCacheHashMap.instance();
  }
  
  /**
   * @see ITracer.finishTrace
   * Caches the portlet name of the traced portlet definition for the invoking object.
   */
  
  public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData) {
       
    // Parameter 0 is the portlet definition whose name is cached.
    Object portletDefinitionObject = invocationData.getInvocationParameterAsObject(PARAMINDEX);
    // This is null if the definition is null, has no public non-abstract getName, or getName
    // throws.
    String portletName = (String) this.getSimpleResult(portletDefinitionObject, PORTLETGETNAME);
    try {
        // getClassName is looked up again on every call and is not cached.
        String portletClass = (String) getMethod(portletDefinitionObject, GETCLASSNAME);
        // handle the case of the WSRP PortletDefinition
        if (portletClass.equals(PROXYPORTLETCLASS) && portletName.equals(WSRPPROXYPORTLET)){
            return;
        }
    } catch (Exception e) {
        // When this check throws, for example a NullPointerException from a null class name or a
        // null portletName, only an error is logged. Execution continues and any non-null name
        // below is still cached.
        agent.IAgent_getModuleFeedback().error("Unknown Exception while accessing method");
    }
    if (portletName != null){
        // The same validated name goes into the cache and into the last portlet name.
        portletName = PpUtils.validateForMetric(portletName);
        Object invokerObject = invocationData.getInvocationObject();
        // Keyed by the invoking object. A later definition for the same invoker replaces its
        // entry.
        hashMap.put(invokerObject, portletName);
        PortalInfo.setLastPortletName(portletName);
    }
  }
  
  /**
   * Always looks up "getName". methodName is used only in the error message. Returns null when the
   * method cannot be found or invoked.
   */
  protected Object getSimpleResult(final Object o, String methodName) {
    Object result = null;
    if (o != null)
    {
      Class theClass = o.getClass();
      Method theMethod = (Method)classMethodHash.get(theClass);
      
      // This is the first time that the method has been looked up
      if (theMethod == null)
      {
        theMethod = getMethodSigniture(o, PORTLETGETNAME);
        classMethodHash.put(theClass, theMethod);
      }
      
      // Only try invoking the method if we were able to find it
      if (theMethod != null) {
        try
        {
          // Invokes the method via reflection
          result = theMethod.invoke(o, kEmptyObjectArray);
        }
        catch (Exception e)
        {
        	 agent.IAgent_getModuleFeedback().error("Error (getSimpleResult): Unknown Exception while accessing the method:" + methodName);
        }

      }
    }
    return result;
  }

  /**
   * Uses reflection to invoke a parameterless method named <code>methodName</code> on object <code>o</code>.
  *
  * @param o The <code>Object</code> to invoke the <code>Method</code> on.
  * @param methodName The <code>String</code> name of the method.
  * @return The result of the <code>Method</code> invocation, which has no Method parameters.
  */
  protected Object getMethod(final Object o, String methodName){
   Object result = null;
   Method theMethod = null;
   if (o != null)
    {
   		theMethod = getMethodSigniture(o, methodName);
    
    		// Only try invoking the method if we were able to find it
    		if (theMethod != null)
    		{
      			try
      			{
        			// Invokes the method via reflection
        			result = theMethod.invoke(o, kEmptyObjectArray);
      			}
      			catch (Exception e)
      			{
      				agent.IAgent_getModuleFeedback().error("Error (getMethod): Unknown exception while accessing the method:"  + methodName);
      			}
    		}
    }
    return result;
  }
  
  /**
   * Class.getMethod finds only public methods, including inherited ones. A lookup failure is
   * logged twice, once in the catch and once below, and then null is returned.
   */
  protected Method getMethodSigniture(final Object o, String methodName)
  {
    Method mySignature = null;
    
    try{
      mySignature = o.getClass().getMethod(methodName, kEmptyClassArray);
      } catch(Exception e){
    		agent.IAgent_getModuleFeedback().error("Error (getMethodSignature): Unknown exception while accessing the method:" + methodName);
    		}
    
    // mySignature is null if the method couldn't be found on the object
    if (mySignature == null) {
      agent.IAgent_getModuleFeedback().error("Error: PortletNameTracer no " + methodName + " method found");
      return null;
    }
    
    int mods = mySignature.getModifiers();
    // An abstract method cannot be invoked, so it is treated the same as a missing one.
    if (Modifier.isAbstract(mods)) {
      agent.IAgent_getModuleFeedback().error("Error: PortletNameTracer " + methodName + " is an abstract method");
      return null;
    }
    return mySignature;
  }
  
  /**
   * @see ITracerFactory.getReentrancyLevel
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }
  


/**
   * @see ITracer.startTrace
   */

  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
	  // Nothing to do
  }
  
  /**
   * @see ITracerFactory.isShutoff
   */
  public final boolean ITracerFactory_isShutoff() {
    return false;
  }
  

  /**
   * @see ITracer
   */
  public void doOnStartTrace(final int tracerIndex,
    final IStackElement ste, final ITransactionElement te)
  {
    // Nothing to do
  }
  
  /**
   * @see ITracer
   */

  public void doOnEndTrace(final int tracerIndex,
    final IStackElement ste, final ITransactionElement te)
  {
    // Nothing to do
  }
  
  /**
   * @see ITracer
   */
  protected void doOnAbortedTransactionEndTrace(final int tracerIndex,
    final IStackElement ste)
  {
    // Nothing to do
  }
}
