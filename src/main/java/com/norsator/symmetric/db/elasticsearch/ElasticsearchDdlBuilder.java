/*
 * Gives the Elasticsearch platform a DDL builder registered under the name elasticsearch.
 */
package com.norsator.symmetric.db.elasticsearch;

import org.norsator.db.platform.AbstractDdlBuilder;

public class ElasticsearchDdlBuilder extends AbstractDdlBuilder {

    public ElasticsearchDdlBuilder() {
        super("elasticsearch");
    }
}
