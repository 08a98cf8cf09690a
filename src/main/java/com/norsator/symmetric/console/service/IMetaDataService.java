/*
 * Declares the console's table metadata cache: refreshing it for a set of engines, synchronously
 * or not, or for local tables matching a catalog, schemas and pattern, and reading tables, default
 * schema and default catalog per engine name. isReady gives a per-engine flag.
 */
package com.norsator.symmetric.console.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;

public interface IMetaDataService extends IExtensionPoint {

    public void refreshMetaDataInBackground(Set<ISymmetricEngine> enginesToRefresh, boolean async);

    public void refreshLocalTables(ISymmetricEngine engine, String catalog, Set<String> schemas,
            String tablePattern, String tablePrefix, String publicUserName);

    public void refreshMetaData(Set<ISymmetricEngine> enginesToRefresh, boolean async);

    public void refreshLocalMetaData(Set<ISymmetricEngine> enginesToRefresh);

    public Map<String, Map<String, List<String>>> getTables(String engineName);

    public String getDefaultSchema(String engineName);

    public String getDefaultCatalog(String engineName);

    public boolean isReady(String engineName);
}
