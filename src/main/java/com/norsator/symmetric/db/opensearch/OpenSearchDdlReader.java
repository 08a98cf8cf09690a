package com.norsator.symmetric.db.opensearch;

import com.norsator.symmetric.db.elasticsearch.ElasticsearchDdlReader;

/**
 * Reads schema from an OpenSearch endpoint the way the Elasticsearch reader does: indexes are
 * tables and mapping fields VARCHAR columns.
 */
public class OpenSearchDdlReader extends ElasticsearchDdlReader {

    public OpenSearchDdlReader(OpenSearchDatabasePlatform platform) {
        super(platform, platform::getContactPoint);
    }

}
