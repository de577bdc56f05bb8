package com.ibm.wps.standin;

/**
 * Stand-in of the portal server's engine: the object whose request handling the page tracers trace.
 */
public class PortalEngine {
}
