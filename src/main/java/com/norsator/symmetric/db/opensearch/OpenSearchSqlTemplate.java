/*
 * Java-driver SQL template that only changes the reported product name to "opensearch".
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class OpenSearchSqlTemplate extends AbstractJavaDriverSqlTemplate {
    @Override
	public String getDatabaseProductName() {
		return "opensearch";
	}

}
