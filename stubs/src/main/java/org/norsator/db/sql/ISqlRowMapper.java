/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

/**
 * Turns one result row into an object.
 */
public interface ISqlRowMapper<T> {

    T mapRow(Row row);
}
