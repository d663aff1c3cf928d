// Part of the Facebook SDK 3.x stand-in: the GraphUser that /me answers with, read from a properties
// file (stubs/facebook-user.properties, or the file that the system property facebook.user.properties
// names). Keys: id, name, first_name, middle_name, last_name, username, email, birthday (MM/DD/YYYY),
// gender, location.id, location.name; a missing key reads as null.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Gives the /me user from the file, read again at each load() rather than from a Graph response.
 */
class PropertiesGraphUser implements GraphUser {

	static final String FILE_PROPERTY = "facebook.user.properties";
	static final String DEFAULT_FILE = "stubs/facebook-user.properties";

	private final Properties properties;

	private PropertiesGraphUser(Properties properties) {
		this.properties = properties;
	}

	static GraphUser load() throws IOException {
		Properties properties = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(System.getProperty(FILE_PROPERTY, DEFAULT_FILE)), StandardCharsets.UTF_8);
		try {
			properties.load(reader);
		} finally {
			reader.close();
		}
		return new PropertiesGraphUser(properties);
	}

	@Override
	public Object getProperty(String propertyName) {
		// Values are Strings or null; getProperty("location") finds only a literal "location" key,
		// unlike the SDK, which gives a nested GraphObject.
		return properties.getProperty(propertyName);
	}

	@Override
	public String getId() {
		return properties.getProperty("id");
	}

	@Override
	public String getName() {
		return properties.getProperty("name");
	}

	@Override
	public String getFirstName() {
		return properties.getProperty("first_name");
	}

	@Override
	public String getMiddleName() {
		return properties.getProperty("middle_name");
	}

	@Override
	public String getLastName() {
		return properties.getProperty("last_name");
	}

	@Override
	public String getUsername() {
		return properties.getProperty("username");
	}

	@Override
	public String getBirthday() {
		return properties.getProperty("birthday");
	}

	@Override
	public GraphObject getLocation() {
		final String id = properties.getProperty("location.id");
		final String name = properties.getProperty("location.name");
		if (id == null && name == null) {
			return null;
		}
		return new GraphObject() {
			@Override
			public Object getProperty(String propertyName) {
				if (propertyName.equals("id")) {
					return id;
				} else if (propertyName.equals("name")) {
					return name;
				}
				return null;
			}

			@Override
			public String toString() {
				return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}";
			}
		};
	}
}
