/*
 * Chooses a DDL builder by database name: db2zos, db2as400, snowflake and tibero, compared
 * ignoring case, get their own builders, and any other name is left to the inherited factory.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2As400DdlBuilder;
import com.norsator.symmetric.console.impl.Db2ZosDdlBuilder;
import com.norsator.symmetric.console.impl.TiberoDdlBuilder;
import com.norsator.symmetric.db.snowflake.SnowflakeDdlBuilder;

import org.norsator.db.platform.DdlBuilderFactory;
import org.norsator.db.platform.IDdlBuilder;

public class ProDdlBuilderFactory extends DdlBuilderFactory {

    @Override
    public IDdlBuilder create(String databaseName) {
        if ("db2zos".equalsIgnoreCase(databaseName)) {
            return new Db2ZosDdlBuilder();
        } else if ("db2as400".equalsIgnoreCase(databaseName)) {
            return new Db2As400DdlBuilder();
        } else if ("snowflake".equalsIgnoreCase(databaseName)) {
            return new SnowflakeDdlBuilder();
        } else if("tibero".equalsIgnoreCase(databaseName)) {
            return new TiberoDdlBuilder();
        }
 
        // A null name also ends up here, since each equalsIgnoreCase call is made on the literal.
        return super.create(databaseName);
    }

}
