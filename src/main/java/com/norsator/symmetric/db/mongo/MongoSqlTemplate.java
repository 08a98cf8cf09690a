/*
 * Reports "mongo" as the database product name. Everything else, including queryForCursor, is
 * passed unchanged to AbstractJavaDriverSqlTemplate.
 */
package com.norsator.symmetric.db.mongo;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlRowMapper;

public class MongoSqlTemplate extends AbstractJavaDriverSqlTemplate {

    @Override
    public String getDatabaseProductName() {
        return "mongo";
    }

    @Override
    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper,
            boolean returnLobObjects) {
        return super.queryForCursor(sql, mapper, returnLobObjects);
    }


}
