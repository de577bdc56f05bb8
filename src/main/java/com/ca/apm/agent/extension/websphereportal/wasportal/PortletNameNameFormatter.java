/*
 * Fills the {PortletName} placeholder of a metric name with the portlet name cached for the
 * invoking object, using the cache that PortletNameTracer populates. Both constructors do the same
 * work, and the agent argument is not kept.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

import com.ca.apm.agent.extension.websphereportal.wasportal.utils.PortletNameCacheHashMap;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.util.Map;

public class PortletNameNameFormatter implements INameFormatter {
  private static final String PORTLETNAME = "{PortletName}";
  
  /**
   * Static and reassigned by each constructor from PortletNameCacheHashMap.instance().
   */
  protected static Map hashMap;
  
  public PortletNameNameFormatter() { 
      hashMap = PortletNameCacheHashMap.instance();
  }
  
  public PortletNameNameFormatter(final IAgent theAgent) {
      hashMap = PortletNameCacheHashMap.instance();
  }
  
  private String getPortletName(Object invokerObject){
	      return (String) hashMap.get(invokerObject);
    }
  
  
  /**
   * Returns null, not the unchanged name, when the name lacks the placeholder or no portlet name
   * is cached; "Portlets|{PortletName}" with News cached gives "Portlets|News".
   */
  public final String INameFormatter_format( String name, InvocationData invocationData ) {
    if( name == null ){
      return null;
    }
    
    String result = name;
    Object invokerObject = invocationData.getInvocationObject();
    
    // BEGIN: Replace '{PortletName}' metadata with actual portlet name
    if( result.indexOf( PORTLETNAME, 0 ) >= 0 && getPortletName(invokerObject) != null){
        result = StringUtils.replace(result, PORTLETNAME, getPortletName(invokerObject));
    }
    else{
    	return null;
    }
    // END: Replace '{PortletName}' metadata with actual portlet name
    
    return result;
  }
}
