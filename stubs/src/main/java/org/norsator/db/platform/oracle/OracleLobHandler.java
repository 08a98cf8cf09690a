/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.oracle;

import org.norsator.db.sql.SymmetricLobHandler;

/**
 * Binds large objects as the generic handler does, whatever the handling setting.
 */
public class OracleLobHandler extends SymmetricLobHandler {

    public OracleLobHandler(String jdbcLobHandling) {
    }
}
