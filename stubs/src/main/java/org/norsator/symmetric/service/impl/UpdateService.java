/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.service.IUpdateService;

/**
 * Checks for a newer version. No update server is reachable from this stand-in, so the check
 * gathers the properties it would send and reports that no newer version is known.
 */
public class UpdateService implements IUpdateService {

    protected ISymmetricEngine engine;

    protected String latestVersion;

    public UpdateService(ISymmetricEngine engine) {
        this.engine = engine;
    }

    protected Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("version", Version.version());
        properties.put("java", System.getProperty("java.version"));
        properties.put("os", System.getProperty("os.name"));
        addUsageProperties(properties);
        return properties;
    }

    protected void addUsageProperties(Map<String, Object> properties) {
        properties.put("nodes", engine.getNodeService().findAllNodes().size());
    }

    @Override
    public boolean isNewVersionAvailable() {
        getProperties();
        latestVersion = Version.version();
        return false;
    }

    @Override
    public String getLatestVersion() {
        return latestVersion == null ? Version.version() : latestVersion;
    }

    @Override
    public String getDownloadUrl() {
        return null;
    }
}
