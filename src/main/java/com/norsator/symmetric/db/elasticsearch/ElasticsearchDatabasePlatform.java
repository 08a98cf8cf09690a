/*
 * Describes Elasticsearch to the replication framework as a database platform. It installs the
 * Elasticsearch DDL builder and reader, keeps the contact point URL that writers parse to build a
 * REST client, and holds that client once built so later writers reuse it. It reports no default
 * schema, catalog or data source, treats no column as a LOB, and returns a new SQL template on
 * each request.
 */
package com.norsator.symmetric.db.elasticsearch;

import org.elasticsearch.client.RestHighLevelClient;
import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class ElasticsearchDatabasePlatform extends AbstractDatabasePlatform {

    protected String contactPoint;
    protected RestHighLevelClient client;

    public ElasticsearchDatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
        super(settings);
        ddlBuilder = new ElasticsearchDdlBuilder();
        ddlReader = new ElasticsearchDdlReader(this);
        this.contactPoint = contactPoint;
    }

    /**
     * Both accessors are synchronized, so a client stored by one writer is visible to writers
     * running on other threads.
     */
    public synchronized void setClient(RestHighLevelClient client) {
        this.client = client;
    }

    public synchronized RestHighLevelClient getClient() {
        return this.client;
    }

    @Override
    public String getName() {
        return "elasticsearch";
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
        return new ElasticsearchSqlTemplate();
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return new ElasticsearchSqlTemplate();
    }

    public void setContactPoint(String contactPoint) {
        this.contactPoint = contactPoint;
    }

    public String getContactPoint() {
        return contactPoint;
    }
}
