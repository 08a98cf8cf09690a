/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

/**
 * Reads mapped rows one at a time.
 */
public interface ISqlReadCursor<T> {

    /**
     * The next mapped row; null after the last.
     */
    T next();

    void close();
}
