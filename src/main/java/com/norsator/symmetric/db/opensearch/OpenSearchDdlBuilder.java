/*
 * Builds DDL through the base builder under the name "opensearch", adding no rules of its own.
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.platform.AbstractDdlBuilder;

public class OpenSearchDdlBuilder extends AbstractDdlBuilder {
    public OpenSearchDdlBuilder() {
    	super("opensearch");
    }
}
