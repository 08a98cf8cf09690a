/*
 * JDBC platform for Databricks that supplies its own DDL builder, DDL reader and SQL template. The
 * default schema and catalog are read from the current session the first time they are needed and
 * cached in the inherited fields.
 */
package com.norsator.symmetric.db.databricks;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class DatabricksPlatform extends AbstractJdbcDatabasePlatform {
    public DatabricksPlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "databricks";
    }

    @Override
    public String getDefaultSchema() {
        // The value is cached after the first query. A blank or null result leaves the field
        // blank, so the next call queries again.
        if (StringUtils.isBlank(defaultSchema)) {
            defaultSchema = getSqlTemplate().queryForObject("select current_schema()", String.class);
        }
        return defaultSchema;
    }

    @Override
    public String getDefaultCatalog() {
        // Uses the same lazy caching as getDefaultSchema, but queries current_catalog().
        if (StringUtils.isBlank(defaultCatalog)) {
            defaultCatalog = getSqlTemplate().queryForObject("select current_catalog();", String.class);
        }
        return defaultCatalog;
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new DatabricksDdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new DatabricksDdlReader(this);
    }

    @Override
    public ISqlTemplate getSqlTemplate() {
        // A new DatabricksSqlTemplate is built on each call, so two calls never return the same
        // instance.
        return new DatabricksSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        // Identical to getSqlTemplate: no separate dirty-read template is set up.
        return new DatabricksSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }
}
