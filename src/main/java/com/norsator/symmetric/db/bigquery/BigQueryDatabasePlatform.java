/*
 * Describes a BigQuery target to the rest of the engine: it holds the BigQuery client the writers
 * use, reports no default schema, catalog or data source, and treats no column as a LOB. Its SQL
 * templates only name the product, since rows are written through the client instead of JDBC.
 */
package com.norsator.symmetric.db.bigquery;

import com.google.cloud.bigquery.BigQuery;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.platform.AbstractDdlBuilder;
import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Platform for a BigQuery project. It has no JDBC data source; the writers work through the
 * BigQuery client, and a table's schema (or catalog) names its dataset.
 */
public class BigQueryDatabasePlatform extends AbstractDatabasePlatform {

    protected BigQuery bigQuery;

    public BigQueryDatabasePlatform(SqlTemplateSettings settings, BigQuery bigQuery) {
        super(settings);
        this.bigQuery = bigQuery;
        // An anonymous DDL builder carrying just the platform name; truncate is declared
        // unsupported.
        this.ddlBuilder = new AbstractDdlBuilder("bigquery") {
        };
        this.supportsTruncate = false;
    }

    public BigQuery getBigQuery() {
        return bigQuery;
    }

    @Override
    public String getName() {
        return "bigquery";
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
        // Builds a new template on every call; the dirty template is obtained the same way.
        return new AbstractJavaDriverSqlTemplate() {
            @Override
            public String getDatabaseProductName() {
                return "bigquery";
            }
        };
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return getSqlTemplate();
    }

}
