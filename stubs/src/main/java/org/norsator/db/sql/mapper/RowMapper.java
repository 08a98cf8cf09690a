/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql.mapper;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;

/**
 * Hands on the row itself.
 */
public class RowMapper implements ISqlRowMapper<Row> {

    @Override
    public Row mapRow(Row row) {
        return row;
    }
}
