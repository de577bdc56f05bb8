package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// Name slot formatter used to fill in a portlet name on portlet service calls
//   that are specific to RP
public class ConsumerRPortletNameFormatter implements INameFormatter {
	
	private static final boolean KDEBUG = false;
	
	/**
	 * Shared empty arrays for no-argument lookups and invocations.
	 */
	private static final Class[] kEmptyClassArray = new Class[0];
	private static final Object[] kEmptyObjectArray = new Object[0];
	
	private static final String  REMOTEPORTLET = "{remote_portlet}"; // name slot placeholder string
	private static final String  UNKNOWNPORTLET = "Unknown Portlet";
    private static final int     USERPARAMPOS   = 1;
	private static final String  WPUSERCLASSNAME = "com.ibm.wps.wsrp.consumer.User"; // current method signature
	
	/**
	 * Same method name as PORTLETDESC, told apart by signature. Here it is the two-argument (User,
	 * String[]) form on the service; PORTLETDESC is the no-argument form on the response.
	 */
	private static final String PORTLETDESCRESP = "getPortletDescription"; 
	/**
	 * These Method caches are static: each is resolved from the first object seen and reused by
	 * every formatter. While a lookup fails the cache stays null, and the lookup is tried again on
	 * the next call.
	 */
	private static Method getPortletDescriptionResponseMethod;
	
	private static final String PORTLETDESC = "getPortletDescription";
	private static Method getPortletDescriptionMethod;

	private static final String GETDISPLAYNAME = "getDisplayName";
	private static Method getLocalizedStringMethod;

	private static final String GETVALUE = "getValue";
	private static Method getPortletNameMethod;
	
	// working variables
	private IAgent agent;

	
	public ConsumerRPortletNameFormatter() {}

	public ConsumerRPortletNameFormatter(IAgent agent) {
		this.agent = agent;		
	}
	
	/**
	 * Returns a public, non-abstract method of the object's class, or null if it is missing or the
	 * lookup throws.
	 */
	private Method getMethodSigniture(Object object, String method, Class[] mClasses) {
		Method found = null;
		
		try {
			found = object.getClass().getMethod(method, mClasses);
		} catch (Exception e) {
		}
		if (found == null) {
			return null;
		}
		
		// If it's good, make sure it's not abstract
		int modifiers = found.getModifiers();
		if (Modifier.isAbstract(modifiers)) {
			return null;
		}
		return found;
	}
	
	/**
	 * Yields null for a null target, a null method or any exception from invoke, so one failed
	 * step just ends the chain.
	 */
	private Object getSimpleResult(Object object, Method method, String methodName, Object[] methodParmArray) {
		
		// fail fast
		if (object != null) {
			try {
				if (method != null) {
					return method.invoke(object, methodParmArray);
				}
				return null;
			} catch (Exception e) {
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * The user is parameter 1. Returns null when parameters are not available or there are fewer
	 * than two.
	 */
	private Object getUser(InvocationData iData) {
		if (!iData.hasInvocationParametersAvailable()) return null;
		if (iData.getInvocationParameterCount() <= USERPARAMPOS) return null;
		return iData.getInvocationParameterAsObject(USERPARAMPOS);
	}
	
	private Object getPortletDescriptionResponse(Object consumerWebServices, Object user) {
		
		// fail fast
		if (consumerWebServices == null) return null;
		
	    if (getPortletDescriptionResponseMethod == null) {
	        
	    	// Find Method - load the User class with the loader of the traced class
		    ClassLoader loader = consumerWebServices.getClass().getClassLoader();
		    Class[] mClasses = new Class[2];
		    try {
			  // Method lookup matches parameter types by Class identity, so User must come from
			  // the same loader the service class sees.
			  mClasses[0] = Class.forName(WPUSERCLASSNAME, true, loader);
		    } catch (Exception e) {
		    }
			mClasses[1] = String[].class;
			getPortletDescriptionResponseMethod = getMethodSigniture(consumerWebServices, PORTLETDESCRESP, mClasses);
	    }
	    
	    Object[] methodParmArray = new Object[2];
	    methodParmArray[0] = user;
	    // The second (String[]) argument is always passed as null.
	    methodParmArray[1] = null;
	    
		return getSimpleResult(consumerWebServices,getPortletDescriptionResponseMethod,PORTLETDESCRESP,methodParmArray);
	}
	
	private Object getPortletDescription(Object portletDescResp) {
		
		// fail fast
		if (portletDescResp == null) return null;
		
		if (getPortletDescriptionMethod == null) {
			getPortletDescriptionMethod = getMethodSigniture(portletDescResp, PORTLETDESC, kEmptyClassArray);
		}
		
		return getSimpleResult(portletDescResp,getPortletDescriptionMethod,PORTLETDESC,kEmptyObjectArray);
	}
	
	private Object getLocalizedString(Object portletDesc) {
		
		// fail fast
		if (portletDesc == null) return null;
		
		if (getLocalizedStringMethod == null) {
			getLocalizedStringMethod = getMethodSigniture(portletDesc, GETDISPLAYNAME, kEmptyClassArray);
		}
		return getSimpleResult(portletDesc,getLocalizedStringMethod,GETDISPLAYNAME,kEmptyObjectArray);
	}
	
	private String getPortletName(Object localizedStr) {
		
		// fail fast
		if (localizedStr == null) return UNKNOWNPORTLET;
		
		if (getPortletNameMethod == null) {
			getPortletNameMethod = getMethodSigniture(localizedStr, GETVALUE, kEmptyClassArray);
		}
		
		try {
		   // A result that is not a String fails the cast, which is caught below and also gives
		   // "Unknown Portlet".
		   String pName = (String)getSimpleResult(localizedStr,getPortletNameMethod,GETVALUE,kEmptyObjectArray);
		   // An empty name counts as unknown too.
		   if ((pName != null)&&(pName.length() > 0)) {
			   // valid result
			   return pName;
		   }
		} catch (Exception e) {
		}

		return UNKNOWNPORTLET;
	}

	/**
	 * Fills {remote_portlet} with the display name reached by service.getPortletDescription(user,
	 * null).getPortletDescription().getDisplayName().getValue(). Any broken step gives "Unknown
	 * Portlet". A null name is logged as an error and returns null.
	 */
	public final String INameFormatter_format(String name, InvocationData invocationData) {
		if (name == null) {
			agent.IAgent_getModuleFeedback().error("Error: ConsumerRPortletNameFormatter received null metric name");
			return null;
		}

		String tokenizedMetricStr = name;
				
		// there is only one replaceable token indicated by: {remote_portlet}
		if (tokenizedMetricStr.indexOf(REMOTEPORTLET, 0) >= 0) {

			// Start from the Invocation Object
			Object consumerWebServices = invocationData.getInvocationObject();
			
		    // get the user object from the list of parameters
			Object user = getUser(invocationData);
			
			// get the portlet Description Response Object from the ConsumerWebService Interface
		    Object portletDescResp = getPortletDescriptionResponse(consumerWebServices,user);
			
		    // get the portlet description from the response
		    Object portletDesc = getPortletDescription(portletDescResp);
			
		    // get the localized string from the porlet descrition
		    Object localizedStr = getLocalizedString(portletDesc);
			
		    // get the portlet name from the localized string
		    String portletName = getPortletName(localizedStr);
		    
			// For example, "RP|{remote_portlet}" with the display name "News" becomes "RP|News".
			tokenizedMetricStr = StringUtils.replace(tokenizedMetricStr, REMOTEPORTLET, portletName);
		}
		
	    return tokenizedMetricStr;
	}
}
