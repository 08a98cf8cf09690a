/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.exception.IoException;

public class TypedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public TypedProperties() {
    }

    public TypedProperties(Properties properties) {
        putAll(properties);
    }

    /**
     * Loads the file when it exists.
     */
    public TypedProperties(File file) {
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                load(in);
            } catch (IOException e) {
                throw new IoException(e);
            }
        }
    }

    public String get(String key) {
        return getProperty(key);
    }

    public String get(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    public boolean is(String key) {
        return is(key, false);
    }

    public boolean is(String key, boolean defaultValue) {
        String value = getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getLong(String key, long defaultValue) {
        String value = getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : Long.parseLong(value.trim());
    }

    public void setProperty(String key, long value) {
        setProperty(key, String.valueOf(value));
    }
}
