/*
 * Builds a readable label for the portal page a servlet request has selected, using reflection
 * through the class loader given to the constructor. getPageTitle gets the content node from a
 * static helper, then reads the node's ObjectID, that ID's write() string and unique name, and the
 * node's getTitle(Locale). It caches the label per id string in PageNameUidHashMap's map.
 * getMethodSigniture and executeMethod log failures and return null, so each step only checks for
 * null.
 */
package com.ca.apm.agent.extension.websphereportal.wasportal.utils;

import com.wily.introscope.agent.IAgent;
import com.wily.util.heartbeat.IRegisteredBehavior;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;

public class PageTitleUtil
  {
    private static final boolean DEBUG = true;
    private static final String WPPHASEUTILS = "com.ibm.wps.engine.phases.WPPhaseUtils";
    private static final String HTTPSERVLETREQ = "javax.servlet.http.HttpServletRequest";
    private static final String CONTENTNODE = "getSelectedContentNode";
    /**
     * Resolved once and shared by all instances; while the helper class or method cannot be found
     * it stays null, and the lookup is retried on each request.
     */
    private static Method getContentNodeMethod = null;
    private static final String GETTITLE = "getTitle";
    private static final String GETOBJECTID = "getObjectID";
    private static final String GETOBJECTWRITE = "write";
    private static final String GETUNIQUENAME = "getUniqueName";
    private static Map getTitleMethods = null;
    private static ClassLoader fClassLoader = null;
    private static Map pageTitlemap = null;

    protected static IRegisteredBehavior cleanerBehavior = null;
    protected final IAgent agent;
    protected static Locale locale;

    public PageTitleUtil(IAgent agent, ClassLoader classLoader) {
      this.agent = agent;
      fClassLoader = classLoader;

      // Titles are always requested in English, whatever the request's own locale; the field is
      // static, so the last constructor call sets it for every instance.
      locale = Locale.ENGLISH;
    }

    // Returns "title(uniqueName)" or "title(uniqueId)" for the selected page, cached by the page's unique id
    public String getPageTitle(Object httpServletRequest)
    {
      String result = null;

      Object contentNode = getContentNode(httpServletRequest);

      if (contentNode != null) {
        Object[] parameters = new Object[1];
        parameters[0] = locale;

        // The page id string comes from write() on the node's ObjectID and is the cache key; a
        // node without an ObjectID gives no id.
        Method theMethodObjectId = getGetObjectIdMethod(contentNode, GETOBJECTID);
        Object obj = executeMethod(contentNode, GETOBJECTID, theMethodObjectId, new Object[0]);
        // With no ObjectID, both target and method are null, which executeMethod answers with
        // null.
        Method methodObjectid = (obj == null) ? null : getGetObjectIdImplMethod(obj, GETOBJECTWRITE);
        String pageuniqueId = (String)executeMethod(obj, GETOBJECTWRITE, methodObjectid, new Object[0]);
        if (pageuniqueId == null)
        {
          // The title is read here only to name the page in the error; nothing is cached and null
          // is returned.
          Method theMethod = getGetTitleMethod(contentNode, GETTITLE);
          String pageTitle = (String)executeMethod(contentNode, GETTITLE, theMethod, parameters);
          agent.IAgent_getModuleFeedback().error("Unable to retreive Page Unique ID for page with title : " + pageTitle);
        } else {
          pageTitlemap = PageNameUidHashMap.instance();
          // A hit returns the stored label with no further reflective calls.
          result = (String)pageTitlemap.get(pageuniqueId);

          if (result != null)
          {
            return result;
          }

          Method theMethod = getGetTitleMethod(contentNode, GETTITLE);
          String pageTitle = (String)executeMethod(contentNode, GETTITLE, theMethod, parameters);

          result = pageTitle;
          String pageUniqueName = null;
          try
          {
            Method theMethodObjectIdImpl = getGetObjectIdImplMethod(obj, GETUNIQUENAME);
            pageUniqueName = (String)executeMethod(obj, GETUNIQUENAME, theMethodObjectIdImpl, new Object[0]);
          } catch (Exception e) {
          }
          // For example, title Home with unique name site.home gives Home(site.home); Home with no
          // unique name gives Home followed by the id in parentheses; no title gives the unique
          // name alone, or else the bare id.
          if (result == null)
            result = pageUniqueName != null ? pageUniqueName : pageuniqueId;
          else if (pageUniqueName != null)
            result = new StringBuilder(result).append("(").append(pageUniqueName).append(")").toString();
          else {
            result = new StringBuilder(result).append("(").append(pageuniqueId).append(")").toString();
          }

          // Fallback labels are cached too, so later requests for the same id reuse them.
          pageTitlemap.put(pageuniqueId, result);
        }
      }
      return result;
    }

    /**
     * Resolves a public no-argument method on the object's runtime class, used for write and
     * getUniqueName on the ObjectID; nothing is cached, so each request repeats the lookup.
     */
    protected Method getGetObjectIdImplMethod(Object object, String methodName)
    {
      return getMethodSigniture(object.getClass(), methodName, new Class[0], true);
    }

    protected Method getGetObjectIdMethod(Object object, String methodName)
    {
      return getMethodSigniture(object.getClass(), methodName, new Class[0], true);
    }

    /**
     * Caches the public getTitle(Locale) per runtime class; a failed lookup is stored as null, and
     * since get then returns null, it is retried on the next request.
     */
    protected Method getGetTitleMethod(Object object, String methodName)
    {
      getTitleMethods = GetTitleMethodHashMap.instance();
      Class theClass = object.getClass();
      Method result = (Method)getTitleMethods.get(theClass);
      if (result == null) {
        Class[] paramArray = new Class[1];
        paramArray[0] = Locale.class;
        result = getMethodSigniture(theClass, methodName, paramArray, true);
        getTitleMethods.put(theClass, result);
      }
      return result;
    }

    protected Object getContentNode(Object httpServletRequest) {
      Object contentNode = null;

      Method theMethod = getGetContentNodeMethod();
      if (theMethod != null) {
        Object[] parameters = new Object[1];
        parameters[0] = httpServletRequest;
        // static method, so no target object
        contentNode = executeMethod(null, CONTENTNODE, theMethod, parameters);
      }
      return contentNode;
    }

    /**
     * Loads the helper class and the servlet request interface through the supplied class loader
     * and uses getDeclaredMethod, so the method must be declared on the helper class itself, not
     * inherited.
     */
    protected Method getGetContentNodeMethod()
    {
      if (getContentNodeMethod == null) {
        Class theClass = null;
        Class httpRequestClass = null;
        try {
          theClass = fClassLoader.loadClass(WPPHASEUTILS);
          httpRequestClass = fClassLoader.loadClass(HTTPSERVLETREQ);
        } catch (ClassNotFoundException e) {
          agent.IAgent_getModuleFeedback().error("Error: NewPageTitleTracer a problem loading" + "class: com.ibm.wps.engine.phases.WPPhaseUtils");
          e.printStackTrace();
        }

        if (theClass != null) {
          Class[] paramArray = new Class[1];
          paramArray[0] = httpRequestClass;
          getContentNodeMethod = getMethodSigniture(theClass, CONTENTNODE, paramArray, false);
        }
      }
      return getContentNodeMethod;
    }

    /**
     * publicMethod chooses getMethod, which finds public methods including inherited ones, or
     * getDeclaredMethod, which finds any access level but only on theClass itself; lookup failures
     * and abstract methods are logged and give null.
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
        agent.IAgent_getModuleFeedback().error("Error: NewPageTitleTracer a problem occurred" + "while getting signiture of method " + methodName);
        e.printStackTrace();
      }

      if (method == null) {
        agent.IAgent_getModuleFeedback().error("Error: NewPageTitleTracer no " + methodName + " method found");
        return null;
      }

      int modifiers = method.getModifiers();
      if (Modifier.isAbstract(modifiers)) {
        agent.IAgent_getModuleFeedback().error("Error: NewPageTitleTracer " + methodName + " is an abstract method");

        return null;
      }

      return method;
    }

    /**
     * Invokes theMethod on theObject, which is null for static methods, and returns its result;
     * any exception, including one thrown by the target method, is logged and turned into null.
     */
    private Object executeMethod(Object theObject, String methodName, Method theMethod, Object[] parameters)
    {
      if ((theObject == null) && (theMethod == null)) {
        agent.IAgent_getModuleFeedback().error("Error: NewPageTitleTracer Object or method is null:" + methodName);

        return null;
      }

      try
      {
        return theMethod.invoke(theObject, parameters);
      } catch (Exception e) {
        agent.IAgent_getModuleFeedback().error("Error: NewPageTitleTracer a problem occurred while accessing " + methodName);

        e.printStackTrace();
      }return null;
    }
  }
