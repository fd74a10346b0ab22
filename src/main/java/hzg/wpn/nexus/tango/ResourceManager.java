/*
 * Reads a named class-path resource into a Properties object and fails with an IOException when
 * the resource is absent.
 */
package hzg.wpn.nexus.tango;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the settings and .mapping resources from the class path.
 */
public final class ResourceManager {
    private ResourceManager() {
    }

    public static Properties loadResource(String name) throws IOException {
        try (InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(name)) {
            // getResourceAsStream gives null for a missing name, and without this check load would
            // fail with a NullPointerException.
            if (in == null) {
                throw new IOException("Resource not found: " + name);
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        }
    }
}
