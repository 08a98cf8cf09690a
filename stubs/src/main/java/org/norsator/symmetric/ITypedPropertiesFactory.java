/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.norsator.properties.TypedProperties;

/**
 * Reads and writes engine properties files.
 */
public interface ITypedPropertiesFactory {

    TypedProperties reload();

    TypedProperties reload(File propertiesFile);

    TypedProperties reload(Properties properties);

    void save(Properties properties, File propertiesFile, String comments) throws IOException;
}
