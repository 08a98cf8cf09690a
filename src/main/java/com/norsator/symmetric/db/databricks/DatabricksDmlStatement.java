/*
 * Databricks DML statement that behaves exactly as DmlStatement with the given options.
 */
package com.norsator.symmetric.db.databricks;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

public class DatabricksDmlStatement extends DmlStatement {
    public DatabricksDmlStatement(DmlStatementOptions options) {
        super(options);
    }
}
