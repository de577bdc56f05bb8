package com.ibm.wps.datastore.id;

/**
 * Stand-in of the portal server's object id: its string form and its unique name, if it has one.
 */
public class ObjectIDBaseImpl {
	private final String id;
	private final String uniqueName;

	public ObjectIDBaseImpl(String id, String uniqueName) {
		this.id = id;
		this.uniqueName = uniqueName;
	}

	public String write() {
		return id;
	}

	public String getUniqueName() {
		return uniqueName;
	}
}
