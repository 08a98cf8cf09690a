/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.common;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;

/**
 * The host's parameters, described in its defaults resource ({@value #DEFAULTS_RESOURCE}).
 */
public class ParameterConstants {

    public static final String DEFAULTS_RESOURCE = "/symmetric-default.properties";

    private static Map<String, ParameterMetaData> parameterMetaData;

    public static synchronized Map<String, ParameterMetaData> getParameterMetaData() {
        if (parameterMetaData == null) {
            parameterMetaData = new DefaultParameterParser(DEFAULTS_RESOURCE).parse();
        }
        return new TreeMap<>(parameterMetaData);
    }

    public static Set<String> getAllParameterTags() {
        Set<String> tags = new TreeSet<>();
        for (ParameterMetaData metaData : getParameterMetaData().values()) {
            tags.addAll(metaData.getTags());
        }
        return tags;
    }
}
