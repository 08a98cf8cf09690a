/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.Node;

public interface IParameterService {

    String getString(String key);

    String getString(String key, String defaultValue);

    boolean is(String key);

    boolean is(String key, boolean defaultValue);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    long getLong(String key);

    long getLong(String key, long defaultValue);

    String getTablePrefix();

    String getEngineName();

    String getNodeGroupId();

    String getExternalId();

    String getSyncUrl();

    String getRegistrationUrl();

    String getTempDirectory();

    boolean isRegistrationServer();

    boolean isRemoteNodeRegistrationServer(Node remoteNode);

    Map<String, String> getReplacementValues();

    TypedProperties getAllParameters();

    TypedProperties getDatabaseParameters(String externalId, String nodeGroupId);

    List<DatabaseParameter> getDatabaseParametersForAll();

    List<DatabaseParameter> getDatabaseParametersFor(String paramKey);

    void saveParameter(String key, Object paramValue, String lastUpdateBy);

    void saveParameter(String externalId, String nodeGroupId, String key, Object paramValue, String lastUpdateBy);

    void saveParameters(String externalId, String nodeGroupId, Map<String, Object> parameters, String lastUpdateBy);

    void deleteParameter(String key);

    void deleteParameter(String externalId, String nodeGroupId, String key);

    void deleteParameterWithUpdate(String externalId, String nodeGroupId, String key);

    void rereadParameters();
}
