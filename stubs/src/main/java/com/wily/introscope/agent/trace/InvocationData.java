package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the monitoring agent's API: one traced call, with the invoked object, its
 * parameters, the exception it threw, its wall-clock start, a component name per tracer index and
 * values kept for the call's lifetime.
 */
public class InvocationData {
	private final Object invocationObject;
	private final Object[] parameters;
	private Throwable thrownException;
	private long wallClockStart;
	private final Map<Integer, String> componentNames = new HashMap<Integer, String>();
	private final Map<Object, Object> values = new HashMap<Object, Object>();

	public InvocationData(Object invocationObject, Object... parameters) {
		this.invocationObject = invocationObject;
		this.parameters = parameters;
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public boolean hasInvocationParametersAvailable() {
		return parameters != null;
	}

	public int getInvocationParameterCount() {
		return parameters.length;
	}

	public Object getInvocationParameterAsObject(int index) {
		return parameters[index];
	}

	/**
	 * Set by the host when the traced call ends with an exception.
	 */
	public void setInvocationThrownException(Throwable thrownException) {
		this.thrownException = thrownException;
	}

	public boolean hasInvocationThrownException() {
		return thrownException != null;
	}

	public Throwable getInvocationThrownException() {
		return thrownException;
	}

	public void storeWallClockStartTime() {
		wallClockStart = System.currentTimeMillis();
	}

	public int getWallClockElapsedTimeAsInt() {
		return (int) (System.currentTimeMillis() - wallClockStart);
	}

	public void setComponentNameAt(String componentName, int tracerIndex) {
		componentNames.put(tracerIndex, componentName);
	}

	public String getComponentNameAt(int tracerIndex) {
		return componentNames.get(tracerIndex);
	}

	public Object get(Object key) {
		return values.get(key);
	}

	public void put(Object key, Object value) {
		values.put(key, value);
	}
}
