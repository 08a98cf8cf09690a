/*
 * Java-driver SQL template that names its database product "cosmos".
 */
package com.norsator.symmetric.db.cosmos;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class CosmosSqlTemplate extends AbstractJavaDriverSqlTemplate {

    @Override
    public String getDatabaseProductName() {
        return "cosmos";
    }

}
