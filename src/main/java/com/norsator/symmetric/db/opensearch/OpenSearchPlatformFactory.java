/*
 * Builds an OpenSearchDatabasePlatform from template settings and the cluster contact point,
 * passing both straight through.
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.sql.SqlTemplateSettings;

public class OpenSearchPlatformFactory {

    public OpenSearchDatabasePlatform createDatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
        return new OpenSearchDatabasePlatform(settings, contactPoint);
    }

}
