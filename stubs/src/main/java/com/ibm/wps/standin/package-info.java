/**
 * Stand-in of the portal server's objects that the extension reaches only through method names:
 * page nodes, portlets and their definitions, portlet requests, C2A events, WSRP consumer services
 * and invokers. Each one gives back what its maker put in.
 */
package com.ibm.wps.standin;
