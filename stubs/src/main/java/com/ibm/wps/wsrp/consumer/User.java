package com.ibm.wps.wsrp.consumer;

/**
 * Stand-in of the portal server's WSRP consumer user: the user a remote portlet is described for.
 */
public class User {
}
