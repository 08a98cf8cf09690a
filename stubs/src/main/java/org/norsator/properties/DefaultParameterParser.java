/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.properties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads the default parameters and their descriptions from a class path resource. Each parameter
 * is a block of comment lines followed by one key=value line (Properties syntax); a blank line
 * ends a block that has no key:
 *
 * <pre>
 * # How many rows are read at a time.
 * # The description may take several comment lines.
 * #
 * # DatabaseOverridable: true
 * # Tags: load, extract
 * # Type: integer
 * some.parameter.key=100
 * </pre>
 *
 * The tag lines are "# DatabaseOverridable: true|false" (default false), "# Tags:" followed by a
 * comma-separated list, and "# Type:" followed by one of boolean, integer, password (an encrypted
 * value), code, sql, xml or textbox. Every other comment line adds to the description.
 */
public class DefaultParameterParser {

    private final String resource;

    public DefaultParameterParser(String resource) {
        this.resource = resource;
    }

    /**
     * Keys in sorted order; an empty map when the resource is missing.
     */
    public Map<String, ParameterMetaData> parse() {
        Map<String, ParameterMetaData> map = new TreeMap<>();
        try (InputStream in = DefaultParameterParser.class.getResourceAsStream(resource)) {
            if (in == null) {
                return map;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            ParameterMetaData current = new ParameterMetaData();
            StringBuilder description = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    current = new ParameterMetaData();
                    description.setLength(0);
                } else if (trimmed.startsWith("#")) {
                    String text = trimmed.substring(1).trim();
                    int colon = text.indexOf(':');
                    String tag = colon > 0 ? text.substring(0, colon).trim() : "";
                    String value = colon > 0 ? text.substring(colon + 1).trim() : "";
                    if (tag.equalsIgnoreCase("DatabaseOverridable")) {
                        current.setDatabaseOverridable(Boolean.parseBoolean(value));
                    } else if (tag.equalsIgnoreCase("Tags")) {
                        for (String t : value.split(",")) {
                            if (!t.isBlank()) {
                                current.getTags().add(t.trim());
                            }
                        }
                    } else if (tag.equalsIgnoreCase("Type")) {
                        current.setType(value);
                    } else if (!text.isEmpty()) {
                        description.append(description.length() > 0 ? " " : "").append(text);
                    }
                } else {
                    Properties one = new Properties();
                    one.load(new StringReader(line));
                    for (String key : one.stringPropertyNames()) {
                        current.setKey(key);
                        current.setDefaultValue(one.getProperty(key));
                        current.setDescription(description.toString());
                        map.put(key, current);
                    }
                    current = new ParameterMetaData();
                    description.setLength(0);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + resource, e);
        }
        return map;
    }

    public static class ParameterMetaData {

        private String key;

        private String defaultValue;

        private String description;

        private String type;

        private boolean databaseOverridable;

        private Set<String> tags = new LinkedHashSet<>();

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isDatabaseOverridable() {
            return databaseOverridable;
        }

        public void setDatabaseOverridable(boolean databaseOverridable) {
            this.databaseOverridable = databaseOverridable;
        }

        public Set<String> getTags() {
            return tags;
        }

        private boolean isType(String name) {
            return name.equalsIgnoreCase(type);
        }

        public boolean isBooleanType() {
            return isType("boolean");
        }

        public boolean isIntType() {
            return isType("integer");
        }

        public boolean isEncryptedType() {
            return isType("password");
        }

        public boolean isCodeType() {
            return isType("code");
        }

        public boolean isSqlType() {
            return isType("sql");
        }

        public boolean isXmlType() {
            return isType("xml");
        }

        public boolean isTextBoxType() {
            return isType("textbox");
        }
    }
}
