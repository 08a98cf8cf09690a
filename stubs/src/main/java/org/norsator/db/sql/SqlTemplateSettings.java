/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import org.norsator.properties.TypedProperties;

/**
 * Settings of a SQL template; the properties are those the platform was made from. Rows are
 * fetched 1000 at a time and sent in batches of 100 (10000 for bulk loaders); queries have no
 * time limit.
 */
public class SqlTemplateSettings {

    private int fetchSize = 1000;

    private TypedProperties properties = new TypedProperties();

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * In seconds; 0 for none.
     */
    public int getQueryTimeout() {
        return 0;
    }

    public int getBatchSize() {
        return 100;
    }

    public int getBatchBulkLoaderSize() {
        return 10000;
    }

    public String getJdbcLobHandling() {
        return "default";
    }

    public TypedProperties getProperties() {
        return properties;
    }

    public void setProperties(TypedProperties properties) {
        this.properties = properties == null ? new TypedProperties() : properties;
    }
}
