/*
 * Supplies the OpenEdge behaviour of the JDBC platform: the matching SQL template, DDL builder and
 * reader, schema and catalog lookups, and paging through OFFSET/FETCH clauses. Schema and catalog
 * are queried from the single-row system table and cached in inherited fields once they are
 * non-blank. Failed table and trigger permission results carry a hint to grant DBA privilege.
 * Trigger permission is tested by actually issuing a Java-bodied CREATE TRIGGER.
 */
package com.norsator.symmetric.console.impl;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * The OpenEdge platform implementation.
 *
 */
public class OpenEdgeDatabasePlatform extends AbstractJdbcDatabasePlatform {

    /**
     * Tokens for rewriting SQL scripts, mapping current_timestamp to now(). The getter returns
     * this same map, so changes a caller makes affect later lookups.
     */
    private Map<String, String> sqlScriptReplacementTokens = new HashMap<String, String>();

    public OpenEdgeDatabasePlatform(DataSource dataSource, SqlTemplateSettings sqlTemplateSettings) {
        super(dataSource, sqlTemplateSettings);
        this.sqlScriptReplacementTokens.put("current_timestamp", "now()");
    }

    @Override
    public String getName() {
        return "openedge";
    }

    @Override
    public String getDefaultSchema() {
        // The default schema is the connected user's name, fetched only while the cached field is
        // null, empty or whitespace.
        if (StringUtils.isBlank(defaultSchema)) {
            defaultSchema = getSqlTemplate().queryForObject("select user() from sysprogress.syscalctable", String.class);
        }
        return defaultSchema;
    }
    
    @Override
    public String getDefaultCatalog() {
        if (StringUtils.isBlank(defaultCatalog)) {
            defaultCatalog = getSqlTemplate().queryForObject("select database() from sysprogress.syscalctable", String.class);
        }
        return defaultCatalog;
    }

    @Override
    public boolean canColumnBeUsedInWhereClause(Column column) {
        // LOB columns are never used in WHERE clauses, whatever the superclass decides.
        return !isLob(column) && super.canColumnBeUsedInWhereClause(column);
    }

    public Map<String, String> getSqlScriptReplacementTokens() {
        return sqlScriptReplacementTokens;
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        // This template is given no LOB handler.
        return new OpenEdgeJdbcSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new OpenEdgeDdlBuilder(getName());
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new OpenEdgeDdlReader(this);
    }
    
    @Override
    protected PermissionResult getCreateSymTablePermission(Database database) {
        return withDbaSolution(super.getCreateSymTablePermission(database));
    }

    @Override
    protected PermissionResult getDropSymTablePermission() {
        return withDbaSolution(super.getDropSymTablePermission());
    }
    
    @Override
    protected PermissionResult getAlterSymTablePermission(Database database) {
        return withDbaSolution(super.getAlterSymTablePermission(database));
    }

    @Override
    protected PermissionResult getDropSymTriggerPermission() {
        return withDbaSolution(super.getDropSymTriggerPermission());
    }

    private PermissionResult withDbaSolution(PermissionResult result) {
        // Only results that did not pass get the solution text; the same object is changed and
        // returned.
        if (!PermissionResult.Status.PASS.equals(result.getStatus())) {
            result.setSolution("Grant DBA privilege");
        }
        return result;
    }
    
    @Override
    public PermissionResult getCreateSymTriggerPermission() {
        String triggerSql = "create trigger TEST_TRIGGER after update on SYM_PERMISSION_TEST for each row \n" +
                "IMPORT\n" +
                " import java.sql.*; \n" +
                "BEGIN\n " +
                "new SQLIStatement(\"insert into SYM_PERMISSION_TEST values(NULL,NULL)\").execute(); \n" +
                "END";
        PermissionResult result = new PermissionResult(PermissionType.CREATE_TRIGGER, triggerSql);
        // Success means the server accepted the trigger DDL; only a SqlException marks failure,
        // and any other exception propagates to the caller.
        try {
            getSqlTemplate().update(triggerSql);
            result.setStatus(PermissionResult.Status.PASS);
        } catch (SqlException e) {
            result.setException(e);
            result.setSolution("Grant DBA privilege");
        }
        return result;
    }

    @Override
    public boolean supportsLimitOffset() {
        return true;
    }
    
    @Override
    public String massageForLimitOffset(String sql, int limit, int offset) {
        // A trailing semicolon is removed so the paging clause stays inside the statement: "select
        // * from t;" with limit 10 and offset 20 becomes "select * from t offset 20 rows fetch
        // next 10 rows only".
        if (sql.endsWith(";")) {
            sql = sql.substring(0,sql.length()-1);
        }
        return sql + " offset " + offset + " rows fetch next " + limit + " rows only";
    }
    
    @Override
    public boolean supportsParametersInSelect() {
        return false;
    }
}
