// Stand-in for the Facebook SDK 3.x GraphUser: the user that a /me request answers with.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getMiddleName();

	String getLastName();

	String getUsername();

	/** MM/DD/YYYY, as the Graph API gives it. */
	String getBirthday();

	/** The user's place; the SDK's GraphLocation, read here only through getProperty("id"/"name"). */
	GraphObject getLocation();
}
