/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the user's explorer properties from a file in the settings folder, if there is one.
 */
public class DefaultSettingsProvider implements ISettingsProvider {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(DefaultSettingsProvider.class);

    private final String dir;

    private final String user;

    private Settings settings;

    public DefaultSettingsProvider(String dir, String user) {
        this.dir = dir;
        this.user = user;
    }

    @Override
    public Settings get() {
        if (settings == null) {
            settings = load();
        }
        return settings;
    }

    @Override
    public Settings load() {
        Settings settings = new Settings();
        File file = new File(dir, "sql-explorer-" + user + ".properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.getProperties().load(in);
            } catch (IOException e) {
                log.warn("Could not read {}", file, e);
            }
        }
        return settings;
    }
}
