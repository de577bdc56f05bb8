/*
 * Per-thread holder of portal request state that the tracers share: page title, request, URL,
 * current and last portlet name, click-to-action source and target, and two start times. One
 * instance holds a ThreadLocal that gives each thread its own InnerPageInfo, created on first
 * access. All static accessors go through it, so a value set by one tracer is visible to another
 * only on the same thread. clearInfo resets every field, with the start times going to -1.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal;

public class PortalInfo {
	/**
	 * Made when the class loads, so every thread shares this one instance and its thread-local store.
	 */
	private static final PortalInfo m_singleton = new PortalInfo();
	
    public static PortalInfo getInstance() {
        return m_singleton;
    }

    private PortalInfo() {
    }
    
    
    /**
     * initialValue creates a thread's record lazily on its first get; this class only clears the
     * record's fields and never removes it.
     */
    private ThreadLocal<InnerPageInfo> portletInfo = new ThreadLocal<InnerPageInfo>() {
		@Override
		public InnerPageInfo initialValue() {
            return new InnerPageInfo();
		}
    };
    
    private InnerPageInfo getInnerInfo()   {
    	return portletInfo.get();
    }

    /**
     * Fields are reset in place. The -1 for times matches the field initializers, which
     * LegacyPortletInvokerActionTracer treats as unset through its > 0 test.
     */
    private void clearInnerInfo()   {
    	InnerPageInfo innerInfo = getInnerInfo();
    	innerInfo.pageTitle = null;
    	innerInfo.httpReq = null;
    	innerInfo.lastPortletName = null;
    	innerInfo.currentPortletName = null;
    	innerInfo.c2aSource = null;
    	innerInfo.c2aTarget = null;
    	innerInfo.startTime = -1;
    	innerInfo.portletStartTime = -1;
    	innerInfo.url = null;
    }
    
	private static class InnerPageInfo {
		private String pageTitle;
		private Object httpReq;
		private String lastPortletName;
		private String currentPortletName;
		private String c2aSource;
		private String c2aTarget;
		/**
		 * -1 means no start time has been recorded.
		 */
		private long startTime = -1;
		private long portletStartTime = -1;
		private String url;
	}

	public static String getPageTitle() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.pageTitle;
	}

	public static void setPageTitle(String pageTitle) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.pageTitle = pageTitle;
	}

	public static Object getHttpReq() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.httpReq;
	}

	public static void setHttpReq(Object httpReq) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.httpReq = httpReq;
	}

	public static String getCurrentPortletName() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.currentPortletName;
	}

	public static void setCurrentPortletName(String portletName) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.currentPortletName = portletName;
	}

	public static String getLastPortletName() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.lastPortletName;
	}

	public static void setLastPortletName(String portletName) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.lastPortletName = portletName;
	}

	public static String getC2Asource() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.c2aSource;
	}

	public static void setC2Asource(String portletName) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.c2aSource = portletName;
	}

	public static String getC2Atarget() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.c2aTarget;
	}

	public static void setC2Atarget(String portletName) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.c2aTarget = portletName;
	}

	public static long getStartTime() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.startTime;
	}

	public static void setStartTime(long startTime) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.startTime = startTime;
	}
	
	public static void resetStartTime() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.startTime = -1;
	}
	public static long getPortletStartTime() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.portletStartTime;
	}

	public static void setPortletStartTime(long startTime) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.portletStartTime = startTime;
	}
	
	/**
	 * Reset to -1 so the > 0 check in LegacyPortletInvokerActionTracer skips the response time.
	 */
	public static void resetPortletStartTime() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.portletStartTime = -1;
	}
	
	/**
	 * Affects only the calling thread's record.
	 */
	public static void clearInfo() {
		getInstance().clearInnerInfo();
	}
	
	public static void setUrl(String url) {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		innerInfo.url = url;
	}

	public static String getUrl() {
		InnerPageInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.url;
	}
}
