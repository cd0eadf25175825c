package com.privomex.ics.client.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The project's settings, loaded from ics.properties on the class path at construction.
 */
public class ICSProperties extends Properties {

	public ICSProperties() throws IOException {
		try (InputStream stream = ICSProperties.class.getClassLoader().getResourceAsStream("ics.properties")) {
			load(stream);
		}
	}
}
