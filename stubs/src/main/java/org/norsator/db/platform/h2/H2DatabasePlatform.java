/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.h2;

import java.sql.Connection;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * The H2 database.
 */
public class H2DatabasePlatform extends AbstractJdbcDatabasePlatform {

    public H2DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "h2";
    }

    /**
     * Creates a trigger that calls {@link PermissionTestTrigger} on the test table.
     */
    @Override
    public PermissionResult getCreateSymTriggerPermission() {
        return runPermissionTest(PermissionType.CREATE_TRIGGER, "create trigger " + PERMISSION_TEST_TRIGGER
                + " after update on " + PERMISSION_TEST_TABLE + " for each row call \""
                + PermissionTestTrigger.class.getName() + "\"", "Grant CREATE TRIGGER permission");
    }

    /**
     * A trigger that does nothing, to test that triggers can be created.
     */
    public static class PermissionTestTrigger implements org.h2.api.Trigger {

        @Override
        public void fire(Connection connection, Object[] oldRow, Object[] newRow) {
        }
    }
}
