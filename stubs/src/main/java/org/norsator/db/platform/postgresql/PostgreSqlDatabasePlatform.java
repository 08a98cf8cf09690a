/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.postgresql;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * PostgreSQL.
 */
public class PostgreSqlDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public PostgreSqlDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "postgres";
    }

    /**
     * PostgreSQL tables have no catalog qualifier.
     */
    @Override
    public String getDefaultCatalog() {
        return null;
    }

    /**
     * Reads tables as the driver reports them, less the catalog (the driver names the database) of
     * the table and of the parents its foreign keys name, and offers no catalogs: the driver lists
     * every database, whose tables a connection can't read.
     */
    @Override
    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
            @Override
            public List<String> getCatalogNames() {
                return new ArrayList<>();
            }

            @Override
            public Table readTable(String catalog, String schema, String tableName) {
                Table table = super.readTable(null, schema, tableName);
                if (table != null) {
                    table.setCatalog(null);
                    for (ForeignKey fk : table.getForeignKeys()) {
                        fk.setForeignTableCatalog(null);
                    }
                }
                return table;
            }
        };
    }

    /**
     * Creates a trigger function and a trigger on the test table that calls it.
     */
    @Override
    public PermissionResult getCreateSymTriggerPermission() {
        String function = "create or replace function " + PERMISSION_TEST_TRIGGER
                + "_FN() returns trigger as $$ begin return new; end $$ language plpgsql";
        String trigger = "create trigger " + PERMISSION_TEST_TRIGGER + " after update on " + PERMISSION_TEST_TABLE
                + " for each row execute procedure " + PERMISSION_TEST_TRIGGER + "_FN()";
        PermissionResult result = new PermissionResult(PermissionType.CREATE_TRIGGER, function + ";\n" + trigger);
        try {
            getSqlTemplate().update(function);
            getSqlTemplate().update(trigger);
            result.setStatus(PermissionResult.Status.PASS);
        } catch (RuntimeException e) {
            result.setException(e);
            result.setSolution("Grant CREATE TRIGGER and CREATE FUNCTION permissions");
        }
        return result;
    }

    @Override
    protected PermissionResult getDropSymTriggerPermission() {
        return runPermissionTest(PermissionType.DROP_TRIGGER, "drop trigger " + PERMISSION_TEST_TRIGGER + " on "
                + PERMISSION_TEST_TABLE + ";\ndrop function " + PERMISSION_TEST_TRIGGER + "_FN()",
                "Grant DROP TRIGGER permission");
    }

    /**
     * Mining the write-ahead log needs wal_level logical.
     */
    @Override
    public PermissionResult getLogMinePermission() {
        String sql = "show wal_level";
        PermissionResult result = new PermissionResult(PermissionType.LOG_MINE, sql);
        try {
            if ("logical".equalsIgnoreCase(getSqlTemplate().queryForString(sql))) {
                result.setStatus(PermissionResult.Status.PASS);
            } else {
                result.setSolution("Set wal_level = logical and restart the server");
            }
        } catch (RuntimeException e) {
            result.setException(e);
            result.setSolution("Grant permission to read wal_level");
        }
        return result;
    }
}
