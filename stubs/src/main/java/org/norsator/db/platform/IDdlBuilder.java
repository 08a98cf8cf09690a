/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

/**
 * Writes the DDL of one database. Statements end with ";" at the end of a line.
 */
public interface IDdlBuilder {

    DatabaseInfo getDatabaseInfo();

    boolean isDelimitedIdentifierModeOn();

    void setDelimitedIdentifierModeOn(boolean delimitedIdentifierModeOn);

    /**
     * The tables, then their foreign keys; with dropTables each table is dropped first.
     */
    String createTables(Database database, boolean dropTables);

    String createTable(Table table);

    /**
     * The DDL that turns the current model into the desired one. The changes found go through
     * each interceptor in turn before their DDL is written.
     */
    String alterDatabase(Database currentModel, Database desiredModel, IAlterDatabaseInterceptor... alterDatabaseInterceptors);
}
