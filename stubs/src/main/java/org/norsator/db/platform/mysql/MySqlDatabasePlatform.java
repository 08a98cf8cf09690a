/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.mysql;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * MySQL.
 */
public class MySqlDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public MySqlDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "mysql";
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new MySqlDdlReader(this);
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        return new MySqlJdbcSqlTemplate(dataSource, settings, new SymmetricLobHandler(), getDatabaseInfo());
    }

    @Override
    public PermissionResult getCreateSymTriggerPermission() {
        return runPermissionTest(PermissionType.CREATE_TRIGGER, "create trigger " + PERMISSION_TEST_TRIGGER
                + " after update on " + PERMISSION_TEST_TABLE + " for each row set @sym_permission_test = 1",
                "Grant TRIGGER permission");
    }

    /**
     * Mining the binary log needs log_bin ON, binlog_format ROW and binlog_row_image FULL.
     */
    @Override
    public PermissionResult getLogMinePermission() {
        String sql = "show variables where variable_name in ('log_bin', 'binlog_format', 'binlog_row_image')";
        PermissionResult result = new PermissionResult(PermissionType.LOG_MINE, sql);
        try {
            int good = 0;
            for (Row row : getSqlTemplate().query(sql)) {
                String name = row.getString("Variable_name");
                String value = row.getString("Value");
                if ((name.equalsIgnoreCase("log_bin") && value.equalsIgnoreCase("ON"))
                        || (name.equalsIgnoreCase("binlog_format") && value.equalsIgnoreCase("ROW"))
                        || (name.equalsIgnoreCase("binlog_row_image") && value.equalsIgnoreCase("FULL"))) {
                    good++;
                }
            }
            if (good == 3) {
                result.setStatus(PermissionResult.Status.PASS);
            } else {
                result.setSolution("Set log_bin=ON, binlog_format=ROW and binlog_row_image=FULL");
            }
        } catch (RuntimeException e) {
            result.setException(e);
            result.setSolution("Grant permission to read the server variables");
        }
        return result;
    }
}
