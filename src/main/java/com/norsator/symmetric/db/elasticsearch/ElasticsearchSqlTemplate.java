/*
 * Supplies a Java-driver SQL template that reports elasticsearch as its database product name.
 */
package com.norsator.symmetric.db.elasticsearch;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class ElasticsearchSqlTemplate extends AbstractJavaDriverSqlTemplate {

    @Override
    public String getDatabaseProductName() {
        return "elasticsearch";
    }

}
