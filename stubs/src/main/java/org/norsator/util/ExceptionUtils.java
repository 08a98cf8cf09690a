/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.sql.SQLException;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The first SQLException in the chain of causes, or a new one that carries the message of the
     * throwable when the chain holds none.
     */
    public static SQLException unwrapSqlException(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException) {
                return (SQLException) cause;
            }
        }
        return new SQLException(e.getMessage(), e);
    }
}
