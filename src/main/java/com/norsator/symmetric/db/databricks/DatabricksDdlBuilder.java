/*
 * Builds DDL for the databricks platform with identifiers left unquoted.
 */
package com.norsator.symmetric.db.databricks;

import org.norsator.db.platform.AbstractDdlBuilder;

public class DatabricksDdlBuilder extends AbstractDdlBuilder {
    public DatabricksDdlBuilder() {
        super("databricks");
// Assume no delimited identifiers used
        databaseInfo.setDelimiterToken("");
        databaseInfo.setDelimitedIdentifiersSupported(false);
        // The database info and the builder's own mode flag are both switched off.
        delimitedIdentifierModeOn = false;
    }
}
