/*
 * SQL template for the S3 target that reports "s3" as its product name, in lower case, unlike the
 * platform name "S3".
 */
package com.norsator.symmetric.db.s3;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class S3SqlTemplate extends AbstractJavaDriverSqlTemplate {
    @Override
    public String getDatabaseProductName() {
        return "s3";
    }

}
