/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds large text and binary values.
 */
public class SymmetricLobHandler {

    public void setClobAsString(PreparedStatement ps, int index, String content) throws SQLException {
        ps.setString(index, content);
    }

    public void setBlobAsBytes(PreparedStatement ps, int index, byte[] content) throws SQLException {
        ps.setBytes(index, content);
    }
}
