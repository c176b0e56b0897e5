package org.objectweb.jasmine.jade.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The platform's settings, read from jade.properties on the class path. A system property of the
 * same name overrides each key.
 */
public class JadeProperties {

    private static JadeProperties instance = null;
    private Properties properties = new Properties();

    private JadeProperties() {
	try (InputStream in = JadeProperties.class.getResourceAsStream("/jade.properties")) {
	    properties.load(in);
	} catch (IOException e) {
	    throw new IllegalStateException("Could not read jade.properties", e);
	}
    }

    public static synchronized JadeProperties getInstance() {
	if (instance == null) {
	    instance = new JadeProperties();
	}
	return instance;
    }

    public String getJadeRegistryHost() {
	return get("jade.registry.host");
    }

    public String getJadeRegistryPort() {
	return get("jade.registry.port");
    }

    private String get(String key) {
	return System.getProperty(key, properties.getProperty(key));
    }
}
