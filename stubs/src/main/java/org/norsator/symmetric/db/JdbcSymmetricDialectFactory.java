/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.mariadb.MariaDBSymmetricDialect;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.db.postgresql.PostgreSqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

/**
 * Picks the dialect for a platform by its name.
 */
public class JdbcSymmetricDialectFactory {

    private static JdbcSymmetricDialectFactory instance;

    public static synchronized JdbcSymmetricDialectFactory getInstance() {
        if (instance == null) {
            instance = new JdbcSymmetricDialectFactory();
        }
        return instance;
    }

    public ISymmetricDialect create(IParameterService parameterService, IDatabasePlatform platform) {
        String name = platform.getName() == null ? "" : platform.getName().toLowerCase();
        if (name.startsWith("mariadb")) {
            return new MariaDBSymmetricDialect(parameterService, platform);
        } else if (name.startsWith("mysql")) {
            return new MySqlSymmetricDialect(parameterService, platform);
        } else if (name.startsWith("postgres")) {
            return new PostgreSqlSymmetricDialect(parameterService, platform);
        }
        return new GenericSymmetricDialect(parameterService, platform);
    }
}
