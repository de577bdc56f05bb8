/*
 * Tells whether a servlet request belongs to a virtual or a normal portal, and finds the virtual
 * portal's name, using reflection through the class loader given to the constructor. Each public
 * method resolves a helper that takes the request and calls it with no target object.
 * getVirtualPortalName then calls getUniqueName on the returned id object and strips a prefix.
 * Classes and methods are looked up afresh on each use; only finished names are cached, in a
 * static synchronized map with weak keys. Lookup and call failures are logged and become null.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal.utils;

import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.Module;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class PortalNameUtil
  {
    /**
     * Maps a virtual portal id to its name with the prefix already removed; synchronized, as every
     * request thread shares it, and keys are weak, so entries can vanish and are rebuilt.
     */
    private static Map<Object, String> virtualPortalIdToNameMap = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Passed with each feedback message from this class as its module label.
     */
    private static final Module module = new Module("PortalNameUtil");
    
    /**
     * Static yet set by every constructor call, so all instances load classes through the most
     * recently supplied loader.
     */
    private static ClassLoader fClassLoader = null;
    
    private static final String VPIDENTIFICATION = "com.ibm.wps.services.vpmapping.VirtualPortalIdentification";
    private static final String HTTPSERVLETREQ = "javax.servlet.http.HttpServletRequest";
    private static final String OBJECTIDBASEIMPL = "com.ibm.wps.datastore.id.ObjectIDBaseImpl";
    private static final String ISVPIDSET = "isVirtualPortalIDSet";
    private static final String GETVPID = "getVirtualPortalID";
    private static final String GETUNIQUENAME = "getUniqueName";
    private static final String VPPREFIX = "wps.vp.";
    protected final IAgent agent;
    
   
    public PortalNameUtil(IAgent agent, ClassLoader classLoader) {
        this.agent = agent;
        fClassLoader = classLoader;
    }
    
    public String getPortalType(Object httpServletRequest) {
    	Object isVirtual = isVirtualPortal(httpServletRequest);
		String portalType;
		
		// A null result, from a failed lookup or call, is reported as normal, the same as false.
		if ((isVirtual != null) && ((Boolean)isVirtual).booleanValue()) {
		   portalType = "virtual";
		} else {
			portalType = "normal";
		}
    	
    	return portalType;
    }
    
    private Object isVirtualPortal(Object httpServletRequest) {
        Object isVirtual = null;

        Method theMethod = isVirtualPortalMethod();
        if (theMethod != null) {
          Object[] parameters = new Object[1];
          parameters[0] = httpServletRequest;
          // Called with a null target, so the helper must be static; the request is its only
          // argument.
          isVirtual = executeMethod(null, ISVPIDSET, theMethod, parameters);
        }
        return isVirtual;
      }
    
    /**
     * Loads both classes and resolves the method again on every request, with nothing cached; a
     * missing class is logged and gives null, which getPortalType reports as normal.
     */
    private Method isVirtualPortalMethod()
    {
      Method isVirtualPortalIdSetMethod = null;
      Class theClass = null;
      Class httpRequestClass = null;
      try {
        theClass = fClassLoader.loadClass(VPIDENTIFICATION);
        httpRequestClass = fClassLoader.loadClass(HTTPSERVLETREQ);
      } catch (ClassNotFoundException e) {
        agent.IAgent_getModuleFeedback().error("Error: ClassNotFoundException When loading " + "the class:com.ibm.wps.services.vpmapping.VirtualPortalIdentification");
      }

      if (theClass != null) {
        Class[] paramArray = new Class[1];
        paramArray[0] = httpRequestClass;
        isVirtualPortalIdSetMethod = getMethodSigniture(theClass, ISVPIDSET, paramArray, false);
      }
      return isVirtualPortalIdSetMethod;
    }
    
    public String getVirtualPortalName(Object httpServletRequest) {
    	// This default is returned only when no id is found; once an id exists, portalName takes
    	// the cached value and then the lookup result, either of which can be null.
    	String portalName = "Unknown Portal";

        Object objectId = getVirtualPortalId(httpServletRequest);

        if (objectId != null) {
          // Keys are the id objects, so a hit depends on the id class's equals and hashCode, and
          // entries last only while the key is strongly referenced elsewhere.
          portalName = virtualPortalIdToNameMap.get(objectId);
          if (portalName == null) {
            portalName = (String)getVPortalName(objectId);

            if (portalName != null) {
              // strip the virtual portal prefix from the unique name
              if (portalName.startsWith(VPPREFIX))
              {
                // For example, wps.vp.sales is cached as sales; a name without the prefix is
                // cached unchanged.
                portalName = portalName.substring(VPPREFIX.length());
              }
              virtualPortalIdToNameMap.put(objectId, portalName);
            }
          }
        }
        else {
          agent.IAgent_getModuleFeedback().debug(module,"VirtualPortalID is null. Virtual Portal name is set to Unknown Portal");
        }

        return portalName;
      }
    
    /**
     * Null when the helper cannot be resolved, when the call fails, or when the helper itself
     * returns null.
     */
    private Object getVirtualPortalId(Object httpServletRequest) {
        Object objectId = null;

        Method theMethod = getVirtualPortalIdMethod();
        if (theMethod != null) {
          Object[] parameters = new Object[1];
          parameters[0] = httpServletRequest;
          objectId = executeMethod(null, GETVPID, theMethod, parameters);
        }
        return objectId;
      }
    
    /**
     * Same per-request loading as isVirtualPortalMethod, resolving the id getter instead.
     */
    private Method getVirtualPortalIdMethod()
    {
      Method getVirtualPortalIdMethod = null;
      Class theClass = null;
      Class httpRequestClass = null;
      try {
        theClass = fClassLoader.loadClass(VPIDENTIFICATION);
        httpRequestClass = fClassLoader.loadClass(HTTPSERVLETREQ);
      } catch (ClassNotFoundException e) {
        agent.IAgent_getModuleFeedback().error("Error: ClassNotFoundException when " + "loading the classcom.ibm.wps.services.vpmapping.VirtualPortalIdentification");
      }

      if (theClass != null) {
        Class[] paramArray = new Class[1];
        paramArray[0] = httpRequestClass;
        getVirtualPortalIdMethod = getMethodSigniture(theClass, GETVPID, paramArray, false);
      }
      return getVirtualPortalIdMethod;
    }
    
    /**
     * Calls getUniqueName with no arguments on the id object; because the method comes from the
     * base ID class, invoke fails and null results if objectId is not an instance of that class.
     */
    private Object getVPortalName(Object objectId)
    {
      Object portalName = null;
      Method theMethod = getVPortalNameMethod();
      if (theMethod != null) {
        Object[] parameters = new Object[0];
        portalName = executeMethod(objectId, GETUNIQUENAME, theMethod, parameters);
      }
      return portalName;
    }
    
    private Method getVPortalNameMethod()
    {
      Method getUniqueNameMethod = null;
      Class theClass = null;
      try {
        theClass = fClassLoader.loadClass(OBJECTIDBASEIMPL);
      } catch (ClassNotFoundException e) {
        agent.IAgent_getModuleFeedback().error("Error: ClassNotFoundException when loading " + "the class: com.ibm.wps.datastore.id.ObjectIDBaseImpl");
      }
      // getDeclaredMethod means getUniqueName must be declared on that base class itself, not
      // inherited.
      if (theClass != null) {
        Class[] paramArray = new Class[0];
        getUniqueNameMethod = getMethodSigniture(theClass, GETUNIQUENAME, paramArray, false);
      }
      return getUniqueNameMethod;
    }
    
    /**
     * publicMethod picks getMethod, for public and inherited methods, or getDeclaredMethod, for
     * any access but only on theClass; failures and abstract methods give null, with the exception
     * sent only at debug level.
     */
    protected Method getMethodSigniture(Class theClass, String methodName, Class[] paramArray, boolean publicMethod)
    {
      Method method = null;
      try
      {
        if (publicMethod)
          method = theClass.getMethod(methodName, paramArray);
        else {
          method = theClass.getDeclaredMethod(methodName, paramArray);
        }
      }
      catch (Exception e)
      {
        agent.IAgent_getModuleFeedback().error(module,"Error: PortalNameUtil a problem occurred" + "while getting signiture of method " + methodName);
        
        agent.IAgent_getModuleFeedback().debug(module,"Error: PortalNameUtil a problem occurred" + "while getting signiture of method " + methodName, e);
        }

      if (method == null) {
        agent.IAgent_getModuleFeedback().error(module,"Error: PortalNameUtil no " + methodName + " method found");
        return null;
      }

      int modifiers = method.getModifiers();
      if (Modifier.isAbstract(modifiers)) {
        agent.IAgent_getModuleFeedback().error(module,  "Error: PortalNameUtil " + methodName + " is an abstract method");

        return null;
      }

      return method;
    }
    
    /**
     * theObject is null for static helpers; any exception, including one thrown by the target, is
     * logged as an error, with its stack only at debug level, and becomes null.
     */
    private Object executeMethod(Object theObject, String methodName, Method theMethod, Object[] parameters)
    {
      if ((theObject == null) && (theMethod == null)) {
        agent.IAgent_getModuleFeedback().error(module,  "Error: PortalNameUtil Object or method is null:" + methodName);

        return null;
      }

      try
      {
        return theMethod.invoke(theObject, parameters);
      } catch (Exception e) {
        agent.IAgent_getModuleFeedback().error(module,  "Error: PortalNameUtil a problem occurred" + " while accessing " + methodName);
        
        agent.IAgent_getModuleFeedback().debug(module,  "Error: PortalNameUtil a problem occurred" + " while accessing " + methodName, e);
      }return null;
    }
  }
