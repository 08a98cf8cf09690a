package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.PartitionKeyDefinition;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.DocumentClientException;
import com.microsoft.azure.documentdb.DocumentCollection;
import com.microsoft.azure.documentdb.RequestOptions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

/**
 * Helpers shared by the Cosmos writers: the legacy collection used by the bulk executor, the
 * partition key of a container, and documents as JSON text.
 */
public class CosmosUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CosmosUtils() {
    }

    /**
     * Reads the collection, and creates it with the given partition key path and throughput when
     * it does not exist (status 404).
     */
    public static DocumentCollection getDocumentCollection(DocumentClient client, String databaseId, String containerId,
            String partitionKeyPath, int throughput) throws DocumentClientException {
        String databaseLink = "dbs/" + databaseId;
        try {
            return client.readCollection(databaseLink + "/colls/" + containerId, null).getResource();
        } catch (DocumentClientException ex) {
            if (ex.getStatusCode() != 404) {
                throw ex;
            }
        }
        DocumentCollection collection = new DocumentCollection();
        collection.setId(containerId);
        com.microsoft.azure.documentdb.PartitionKeyDefinition keyDefinition = new com.microsoft.azure.documentdb.PartitionKeyDefinition();
        keyDefinition.setPaths(Collections.singletonList(partitionKeyPath));
        collection.setPartitionKey(keyDefinition);
        RequestOptions options = new RequestOptions();
        options.setOfferThroughput(throughput);
        return client.createCollection(databaseLink, collection, options).getResource();
    }

    /**
     * The container's first partition key path without its leading slash. A container without a
     * partition key gives the table's first primary key column, or null when no table is given.
     */
    public static String getPartitionKeyName(CosmosContainer container, Table table) {
        CosmosContainerProperties properties = container.read().getProperties();
        PartitionKeyDefinition keyDefinition = properties == null ? null : properties.getPartitionKeyDefinition();
        List<String> paths = keyDefinition == null ? null : keyDefinition.getPaths();
        if (paths != null && !paths.isEmpty()) {
            String path = paths.get(0);
            return path.startsWith("/") ? path.substring(1) : path;
        }
        if (table != null) {
            Column[] keyColumns = table.getPrimaryKeyColumns();
            return keyColumns != null && keyColumns.length > 0 ? keyColumns[0].getName() : "id";
        }
        return null;
    }

    public static String toJson(Map<String, Object> document) {
        try {
            return MAPPER.writeValueAsString(document);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Could not write the document as JSON", ex);
        }
    }

}
