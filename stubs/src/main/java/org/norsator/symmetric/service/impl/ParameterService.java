/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;

/**
 * The engine's parameters: the defaults of the host ({@value #HOST_DEFAULTS}) and of the
 * project ({@value #PROJECT_DEFAULTS}), overridden by the engine properties, overridden by the
 * parameters saved for all nodes, for the node's group and for the node itself. Saved parameters
 * are kept in the parameter table and apply once the engine's tables are installed.
 */
public class ParameterService implements IParameterService {

    public static final String HOST_DEFAULTS = "/symmetric-default.properties";

    public static final String PROJECT_DEFAULTS = "/symmetric-console-default.properties";

    public static final String ALL = "ALL";

    protected IDatabasePlatform platform;

    protected ITypedPropertiesFactory factory;

    protected String tablePrefix;

    protected TypedProperties parameters;

    protected Map<String, DatabaseParameter> databaseParameters = new ModelTable<>(() -> platform.getSqlTemplate(), this::getTablePrefix,
            "parameter", DatabaseParameter.class, DatabaseParameter::new, null)
            .asMap(parameter -> id(parameter.getExternalId(), parameter.getNodeGroupId(), parameter.getKey()));

    protected boolean databaseHasBeenInitialized;

    public ParameterService(IDatabasePlatform platform, ITypedPropertiesFactory factory, String tablePrefix) {
        this.platform = platform;
        this.factory = factory;
        this.tablePrefix = tablePrefix;
        rereadParameters();
    }

    public void setDatabasePlatform(IDatabasePlatform platform) {
        this.platform = platform;
    }

    public void setDatabaseHasBeenInitialized(boolean databaseHasBeenInitialized) {
        this.databaseHasBeenInitialized = databaseHasBeenInitialized;
    }

    @Override
    public synchronized void rereadParameters() {
        TypedProperties properties = new TypedProperties();
        for (String resource : new String[] { HOST_DEFAULTS, PROJECT_DEFAULTS }) {
            try (InputStream in = ParameterService.class.getResourceAsStream(resource)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + resource, e);
            }
        }
        TypedProperties engineProperties = factory.reload();
        properties.putAll(engineProperties);
        String groupId = engineProperties.getProperty("group.id");
        String externalId = engineProperties.getProperty("external.id");
        applyDatabaseParameters(properties, ALL, ALL);
        applyDatabaseParameters(properties, ALL, groupId);
        applyDatabaseParameters(properties, externalId, groupId);
        this.parameters = properties;
    }

    protected void applyDatabaseParameters(TypedProperties properties, String externalId, String groupId) {
        if (platform == null || !databaseHasBeenInitialized) {
            return;
        }
        for (DatabaseParameter parameter : databaseParameters.values()) {
            if (parameter.getExternalId().equals(externalId) && parameter.getNodeGroupId().equals(groupId) && parameter.getValue() != null) {
                properties.setProperty(parameter.getKey(), parameter.getValue());
            }
        }
    }

    @Override
    public String getString(String key) {
        return parameters.getProperty(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = parameters.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    @Override
    public boolean is(String key) {
        return parameters.is(key, false);
    }

    @Override
    public boolean is(String key, boolean defaultValue) {
        return parameters.is(key, defaultValue);
    }

    @Override
    public int getInt(String key) {
        return parameters.getInt(key, 0);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return parameters.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key) {
        return parameters.getLong(key, 0);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return parameters.getLong(key, defaultValue);
    }

    @Override
    public String getTablePrefix() {
        return getString("sync.table.prefix", "sym");
    }

    @Override
    public String getEngineName() {
        return getString("engine.name", getNodeGroupId() + "-" + getExternalId());
    }

    @Override
    public String getNodeGroupId() {
        return getString("group.id");
    }

    @Override
    public String getExternalId() {
        return getString("external.id");
    }

    @Override
    public String getSyncUrl() {
        return getString("sync.url");
    }

    @Override
    public String getRegistrationUrl() {
        return getString("registration.url");
    }

    @Override
    public String getTempDirectory() {
        return getString("temporary.dir", System.getProperty("java.io.tmpdir"));
    }

    @Override
    public boolean isRegistrationServer() {
        String registrationUrl = getRegistrationUrl();
        return StringUtils.isBlank(registrationUrl) || registrationUrl.equals(getSyncUrl());
    }

    @Override
    public boolean isRemoteNodeRegistrationServer(Node remoteNode) {
        return remoteNode != null && remoteNode.getSyncUrl() != null && remoteNode.getSyncUrl().equals(getRegistrationUrl());
    }

    @Override
    public Map<String, String> getReplacementValues() {
        Map<String, String> values = new HashMap<>();
        values.put("engineName", getEngineName());
        values.put("nodeGroupId", getNodeGroupId());
        values.put("externalId", getExternalId());
        return values;
    }

    @Override
    public TypedProperties getAllParameters() {
        return new TypedProperties(parameters);
    }

    @Override
    public TypedProperties getDatabaseParameters(String externalId, String nodeGroupId) {
        TypedProperties properties = new TypedProperties();
        for (DatabaseParameter parameter : databaseParameters.values()) {
            if (parameter.getExternalId().equals(externalId) && parameter.getNodeGroupId().equals(nodeGroupId)
                    && parameter.getValue() != null) {
                properties.setProperty(parameter.getKey(), parameter.getValue());
            }
        }
        return properties;
    }

    @Override
    public List<DatabaseParameter> getDatabaseParametersForAll() {
        return new ArrayList<>(databaseParameters.values());
    }

    @Override
    public List<DatabaseParameter> getDatabaseParametersFor(String paramKey) {
        List<DatabaseParameter> list = new ArrayList<>();
        for (DatabaseParameter parameter : databaseParameters.values()) {
            if (parameter.getKey().equals(paramKey)) {
                list.add(parameter);
            }
        }
        return list;
    }

    protected static String id(String externalId, String nodeGroupId, String key) {
        return externalId + "\u0000" + nodeGroupId + "\u0000" + key;
    }

    @Override
    public void saveParameter(String key, Object paramValue, String lastUpdateBy) {
        saveParameter(getExternalId(), getNodeGroupId(), key, paramValue, lastUpdateBy);
    }

    @Override
    public synchronized void saveParameter(String externalId, String nodeGroupId, String key, Object paramValue, String lastUpdateBy) {
        DatabaseParameter parameter = databaseParameters.get(id(externalId, nodeGroupId, key));
        if (parameter == null) {
            parameter = new DatabaseParameter(key, null, externalId, nodeGroupId);
            parameter.setCreateTime(new Date());
        }
        parameter.setValue(paramValue == null ? null : paramValue.toString());
        parameter.setLastUpdateBy(lastUpdateBy);
        parameter.setLastUpdateTime(new Date());
        databaseParameters.put(id(externalId, nodeGroupId, key), parameter);
        rereadParameters();
    }

    @Override
    public void saveParameters(String externalId, String nodeGroupId, Map<String, Object> parameters, String lastUpdateBy) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            saveParameter(externalId, nodeGroupId, entry.getKey(), entry.getValue(), lastUpdateBy);
        }
    }

    @Override
    public synchronized void deleteParameter(String key) {
        databaseParameters.values().removeIf(parameter -> key.equals(parameter.getKey()));
        rereadParameters();
    }

    @Override
    public synchronized void deleteParameter(String externalId, String nodeGroupId, String key) {
        databaseParameters.remove(id(externalId, nodeGroupId, key));
        rereadParameters();
    }

    @Override
    public void deleteParameterWithUpdate(String externalId, String nodeGroupId, String key) {
        deleteParameter(externalId, nodeGroupId, key);
    }
}
