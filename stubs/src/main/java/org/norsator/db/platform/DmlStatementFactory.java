/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.util.ServiceLoader;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

/**
 * Makes DML statements by platform name. The shared instance is the first subclass that
 * META-INF/services/org.norsator.db.platform.DmlStatementFactory names, else this class.
 */
public class DmlStatementFactory {

    private static DmlStatementFactory instance;

    public static synchronized DmlStatementFactory getInstance() {
        if (instance == null) {
            instance = ServiceLoader.load(DmlStatementFactory.class).findFirst().orElseGet(DmlStatementFactory::new);
        }
        return instance;
    }

    /**
     * The generic statement, whatever the name.
     */
    public DmlStatement create(String databaseName, DmlStatementOptions options) {
        return new DmlStatement(options);
    }
}
