package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.DocumentClientException;
import com.microsoft.azure.documentdb.DocumentCollection;
import com.microsoft.azure.documentdb.bulkexecutor.DocumentBulkExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;

/**
 * SymmetricDS tables go through the default writer path. Updates and deletes for other tables go
 * to the engine's default writer, and their other rows are buffered as JSON documents and sent in
 * one bulk import when the table ends.
 */
public class CosmosBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

    protected CosmosClient client = null;
    protected CosmosContainer container = null;
    protected CosmosDatabase database = null;
    protected DocumentClient documentClient = null;
    protected DocumentCollection documentCollection = null;
    protected DocumentBulkExecutor bulkExecutor = null;

    protected List<String> pendingDocuments = new ArrayList<>();

    public CosmosBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
        // Both clients are obtained once, at construction, and are the ones cached on the
        // platform. The legacy DocumentClient is kept because the bulk executor is built from it.
        this.client = ((CosmosPlatform)targetPlatform).getOrCreateSyncClient(false);
        this.documentClient = ((CosmosPlatform)targetPlatform).getOrCreateLegacyClient(false);
    }

    @Override
    public boolean start(Table table) {
        if (isSymmetricTable(table)) {
            return super.start(table);
        }

        // Without a catalog the database name falls back to "symmetricds". Container names are
        // lower-cased, so table "Orders" maps to container "orders".
        this.database = this.client.getDatabase(table.getCatalog() == null ? "symmetricds" : table.getCatalog());
        this.container = this.database.getContainer(table.getName().toLowerCase());

        // Drops documents left from an earlier table so they are never imported into this table's
        // container.
        pendingDocuments.clear();
        try {
            // The collection and executor are rebuilt for each table. The partition key path is
            // "/" plus the key name, for example "/region". Any failure is rethrown unchecked,
            // before any row is buffered.
            this.documentCollection = CosmosUtils.getDocumentCollection(this.documentClient, this.database.getId(), this.container.getId(),
                    "/" + CosmosUtils.getPartitionKeyName(this.container, table), 1_000_000);

            DocumentBulkExecutor.Builder bulkExecutorBuilder = DocumentBulkExecutor.builder()
                    .from(
                    this.documentClient, this.database.getId(), this.container.getId(),
                    this.documentCollection.getPartitionKey(), 1_000_000);

            if (this.bulkExecutor != null) {
                this.bulkExecutor.close();
            }
            this.bulkExecutor = bulkExecutorBuilder.build();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return super.start(table);
    }

    @Override
    public void end(Table table) {
        super.end(table);

        // Flushing happens after super.end, so one import call covers every row buffered for the
        // table since its last update or delete.
        if (!isSymmetricTable(targetTable)) {
            flushDocuments();
        }
    }

    protected void bulkWrite(CsvData data) {
        if (isSymmetricTable(targetTable)) {
            super.writeDefault(data);
        } else if (data.getDataEventType() == DataEventType.UPDATE || data.getDataEventType() == DataEventType.DELETE) {
            // updates and deletes go to the engine's default writer, after the documents buffered
            // before them
            flushDocuments();
            context.put("bulkWriterToUse", "default");
            super.write(data);
        } else {
            // other rows are buffered as documents and imported together when the table ends
            Map<String, Object> newMap = new HashMap<>(data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA));
            pendingDocuments.add(CosmosUtils.toJson(newMap));
        }
    }
    /**
     * Imports all buffered documents in one call. The buffer is cleared only after a successful
     * import, so after a failure the documents remain buffered.
     */
    protected void flushDocuments() {
        try {
            this.bulkExecutor.importAll(pendingDocuments, false, true, null);
        } catch (DocumentClientException ex) {
            throw new RuntimeException(ex);
        }
        pendingDocuments.clear();
    }
}
