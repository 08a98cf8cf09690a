/*
 * Describes an OpenSearch target as a database platform with no data source, default schema or
 * catalog, and no truncate support. It also holds the endpoint URL that the writer reads once to
 * build its client. Each call for a SQL template, dirty or not, returns a new
 * OpenSearchSqlTemplate, and no column is ever treated as a LOB.
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class OpenSearchDatabasePlatform extends AbstractDatabasePlatform {

    /**
     * Endpoint URL that the writer passes to HttpHost.create. Changing it through setContactPoint
     * does not affect a writer that has already built its client.
     */
    protected String contactPoint;

    public OpenSearchDatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
        super(settings);
        this.ddlBuilder = new OpenSearchDdlBuilder();
        this.ddlReader = new OpenSearchDdlReader(this);
        this.contactPoint = contactPoint;
        this.supportsTruncate = false;
    }

    @Override
    public String getName() {
        return "opensearch";
    }

    @Override
    public String getDefaultSchema() {
        return null;
    }

    @Override
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    public <T> T getDataSource() {
        return null;
    }

    @Override
    public boolean isLob(Column column) {
        return false;
    }

    @Override
    public ISqlTemplate getSqlTemplate() {
        return new OpenSearchSqlTemplate();
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return new OpenSearchSqlTemplate();
    }
    
    public void setContactPoint(String url) {
        contactPoint = url;
    }
    
    public String getContactPoint() {
        return contactPoint;
    }

	


    
}
