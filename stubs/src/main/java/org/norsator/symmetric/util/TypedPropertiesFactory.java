/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;

/**
 * Engine properties from a file or from given properties; ${name} in a value is replaced by the
 * system property or environment variable of that name.
 */
public class TypedPropertiesFactory implements ITypedPropertiesFactory {

    protected File propertiesFile;

    protected Properties properties;

    public TypedPropertiesFactory() {
    }

    public TypedPropertiesFactory(File propertiesFile, Properties properties) {
        this.propertiesFile = propertiesFile;
        this.properties = properties;
    }

    @Override
    public TypedProperties reload() {
        if (propertiesFile != null) {
            return reload(propertiesFile);
        }
        return reload(properties == null ? new Properties() : properties);
    }

    @Override
    public TypedProperties reload(File file) {
        Properties loaded = new Properties();
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        return reload(loaded);
    }

    @Override
    public TypedProperties reload(Properties source) {
        TypedProperties result = new TypedProperties();
        for (String name : source.stringPropertyNames()) {
            result.setProperty(name, resolve(source.getProperty(name)));
        }
        return result;
    }

    protected String resolve(String value) {
        if (value == null || !value.contains("${")) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < value.length()) {
            int start = value.indexOf("${", index);
            int end = start < 0 ? -1 : value.indexOf('}', start);
            if (start < 0 || end < 0) {
                result.append(value.substring(index));
                break;
            }
            result.append(value, index, start);
            String name = value.substring(start + 2, end);
            String replacement = System.getProperty(name, System.getenv(name));
            result.append(replacement != null ? replacement : value.substring(start, end + 1));
            index = end + 1;
        }
        return result.toString();
    }

    @Override
    public void save(Properties properties, File file, String comments) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, comments);
        }
    }
}
