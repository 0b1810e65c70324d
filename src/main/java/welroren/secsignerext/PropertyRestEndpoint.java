/*
 * Reads the server configuration file into a PropertyUtil and turns each string property into a
 * small map of name, value and enabled flag. The maps are keyed by property name. A missing file
 * gives an empty result, and a read failure is only logged, never thrown.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import welroren.common.PropertyUtil;

/**
 * The server properties the setup wizard shows: each property of the configuration file by name, with its value and
 * whether it is set (a non-empty value).
 */
public final class PropertyRestEndpoint {

    private PropertyRestEndpoint() {
    }

    public static Map<String, Map<String, Object>> getProperties() {
        PropertyUtil settings = new PropertyUtil();
        // The path comes from the system property when it is set, else from the default config
        // file name.
        File file = new File(System.getProperty(RequestContext.CONFIG_FILE_PROPERTY, RequestContext.DEFAULT_CONFIG_FILE));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                Logger.logWarning("Cannot read the configuration file " + file.getAbsolutePath() + ": " + e.getMessage());
            }
        }
        // A TreeMap so that the wizard gets the properties sorted by name.
        Map<String, Map<String, Object>> result = new TreeMap<>();
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name);
            Map<String, Object> property = new HashMap<>();
            property.put("name", name);
            property.put("value", value);
            // A property written as "key=" has an empty value and so is reported with enabled
            // false.
            property.put("enabled", Boolean.valueOf(!value.isEmpty()));
            result.put(name, property);
        }
        return result;
    }
}
