/*
 * A database platform for Cosmos DB that has no JDBC data source: it keeps the endpoint and key
 * and lazily builds a sync client, an async client and a legacy document client. Each client is
 * cached in its field and replaced with a fresh one when create is true. The DDL reader shares
 * this platform and its default catalog, and each SQL template request returns a new
 * CosmosSqlTemplate.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.ConsistencyLevel;
import com.azure.cosmos.CosmosAsyncClient;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosClientBuilder;
import com.microsoft.azure.documentdb.ConnectionPolicy;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.RetryOptions;

import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class CosmosPlatform extends AbstractDatabasePlatform {
    
    protected CosmosClient syncClient;
    
    protected DocumentClient legacyClient;
    
    protected CosmosAsyncClient asyncClient;
    
    protected String endpoint = null;

    protected String key = null;
    
    public CosmosPlatform(SqlTemplateSettings settings, String endpoint, String key, String defaultDatabase) {
        super(settings);
        this.ddlBuilder = new CosmosDdlBuilder("cosmos");
        // With no default database given, the catalog is "symmetricds".
        this.defaultCatalog = defaultDatabase == null ? "symmetricds" : defaultDatabase;
        // Built after defaultCatalog is set, because the reader keeps that value for null
        // catalogs.
        this.ddlReader = new CosmosDdlReader(this, this.defaultCatalog);
        this.key = key;
        this.endpoint = endpoint;
    }
    

    public CosmosClient getOrCreateSyncClient(boolean create) {
        // Passing true rebuilds and replaces the cached client even when one exists.
        if (create || syncClient == null) {
            syncClient = new CosmosClientBuilder()
                    .endpoint(endpoint)
                    .key(key)
                    .consistencyLevel(ConsistencyLevel.EVENTUAL)
                    .contentResponseOnWriteEnabled(true)
                    .buildClient();
        }
        return syncClient;
    }

    
    public CosmosAsyncClient getOrCreateAsyncClient(boolean create) {
        if (create || asyncClient == null) {
            asyncClient = new CosmosClientBuilder()
                    .endpoint(endpoint)
                    .key(key)
                    .consistencyLevel(ConsistencyLevel.SESSION)
                    .contentResponseOnWriteEnabled(true)
                    .buildAsyncClient();
        }
        return asyncClient;
    }

    public DocumentClient getOrCreateLegacyClient(boolean create) {
        if (create || legacyClient == null) {
            ConnectionPolicy policy = new ConnectionPolicy();
            RetryOptions retryOptions = new RetryOptions();
            // Zero retries on throttled requests, so throttling errors reach the caller at once.
            retryOptions.setMaxRetryAttemptsOnThrottledRequests(0);
            policy.setRetryOptions(retryOptions);
            legacyClient = new DocumentClient(endpoint, key, policy, com.microsoft.azure.documentdb.ConsistencyLevel.Session);
        }
        return legacyClient;
    }

    
    
    public String getName() {
        return "cosmos";
    }

    public String getDefaultSchema() {
        return null;
    }
    
    public String getDefaultCatalog() {
        return defaultCatalog;
    }
 
    @SuppressWarnings("unchecked")
    public <T> T getDataSource() {
        return null;
    }

    public ISqlTemplate getSqlTemplate() {
        return new CosmosSqlTemplate();
    }

    public ISqlTemplate getSqlTemplateDirty() {
        return new CosmosSqlTemplate();
    }

}
