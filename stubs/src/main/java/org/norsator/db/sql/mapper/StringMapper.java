/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql.mapper;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;

/**
 * The first column of the row as a string.
 */
public class StringMapper implements ISqlRowMapper<String> {

    @Override
    public String mapRow(Row row) {
        return row.stringValue();
    }
}
