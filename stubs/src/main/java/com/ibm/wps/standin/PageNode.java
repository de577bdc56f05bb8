package com.ibm.wps.standin;

import com.ibm.wps.datastore.id.ObjectIDBaseImpl;

import java.util.Locale;

/**
 * Stand-in of the portal server's page node: a page with its id and title.
 */
public class PageNode {
	private final String title;
	private final ObjectIDBaseImpl objectID;

	public PageNode(String title, ObjectIDBaseImpl objectID) {
		this.title = title;
		this.objectID = objectID;
	}

	public ObjectIDBaseImpl getObjectID() {
		return objectID;
	}

	public String getTitle(Locale locale) {
		return title;
	}
}
