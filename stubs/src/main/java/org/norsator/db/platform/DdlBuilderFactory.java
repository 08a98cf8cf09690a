/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.util.ServiceLoader;

import org.norsator.db.platform.db2.Db2DdlBuilder;
import org.norsator.db.platform.h2.H2DdlBuilder;
import org.norsator.db.platform.mysql.MySqlDdlBuilder;
import org.norsator.db.platform.postgresql.PostgreSqlDdlBuilder;

/**
 * Makes the DDL builder of a database by its platform name. The shared instance is the first
 * subclass that META-INF/services/org.norsator.db.platform.DdlBuilderFactory names, else this
 * class.
 */
public class DdlBuilderFactory {

    private static DdlBuilderFactory instance;

    public static synchronized DdlBuilderFactory getInstance() {
        if (instance == null) {
            instance = ServiceLoader.load(DdlBuilderFactory.class).findFirst().orElseGet(DdlBuilderFactory::new);
        }
        return instance;
    }

    /**
     * H2, PostgreSQL (and Greenplum, Redshift), MySQL and MariaDB, and DB2 have builders of their
     * own; any other name gets the generic one.
     */
    public IDdlBuilder create(String databaseName) {
        String name = databaseName == null ? "" : databaseName.toLowerCase();
        if (name.equals("h2")) {
            return new H2DdlBuilder();
        } else if (name.startsWith("postgres") || name.equals("greenplum") || name.equals("redshift")) {
            return new PostgreSqlDdlBuilder(name);
        } else if (name.equals("mysql") || name.equals("mariadb")) {
            return new MySqlDdlBuilder(name);
        } else if (name.equals("db2")) {
            return new Db2DdlBuilder();
        }
        return new AbstractDdlBuilder(databaseName) {
        };
    }
}
