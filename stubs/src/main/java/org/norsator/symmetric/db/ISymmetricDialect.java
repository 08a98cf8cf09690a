/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.service.IParameterService;

/**
 * What the engine needs to know about its database beyond the platform: its own tables, ids and
 * capture triggers.
 */
public interface ISymmetricDialect {

    IDatabasePlatform getPlatform();

    IDatabasePlatform getTargetPlatform();

    ISymmetricDialect getTargetDialect();

    String getName();

    String getTablePrefix();

    IParameterService getParameterService();

    BinaryEncoding getBinaryEncoding();

    int getSqlTypeForIds();

    String getInitialLoadTableAlias();

    boolean escapesTemplatesForDatabaseInserts();

    String getTransactionId(ISqlTransaction transaction);

    PermissionType[] getSymTablePermissions();

    String getDriverVersion();

    long getDatabaseTime();

    void initTablesAndDatabaseObjects();

    void removeTrigger(StringBuilder sqlBuffer, String catalogName, String schemaName, String triggerName, String tableName);
}
