/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.norsator.symmetric.ITypedPropertiesFactory;

/**
 * Finds the engines folder and the engine properties files in it.
 */
public class PropertiesUtil {

    /**
     * The system property that names the engines folder; without it the folder is "engines" in
     * the working directory.
     */
    public static final String ENGINES_DIR_PROPERTY = "symmetric.engines.dir";

    public static String getEnginesDir() {
        String dir = System.getProperty(ENGINES_DIR_PROPERTY, "engines");
        new File(dir).mkdirs();
        return dir;
    }

    public static File findPropertiesFileForEngineWithName(String engineName) {
        File[] files = new File(getEnginesDir()).listFiles((dir, name) -> name.endsWith(".properties"));
        if (files != null) {
            for (File file : files) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    continue;
                }
                String name = properties.getProperty("engine.name");
                if (engineName.equals(name) || (name == null && file.getName().equals(engineName + ".properties"))) {
                    return file;
                }
            }
        }
        return null;
    }

    public static File findPropertiesFileForEngineWithName(String engineName, Map<String, String> replacementValues) {
        return findPropertiesFileForEngineWithName(engineName);
    }

    public static ITypedPropertiesFactory createTypedPropertiesFactory(File propertiesFile, Properties properties) {
        return new TypedPropertiesFactory(propertiesFile, properties);
    }
}
