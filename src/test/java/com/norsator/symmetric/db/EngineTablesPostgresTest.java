/*
 * Runs two engines over one PostgreSQL database, sharing the same properties and the "pgt" table
 * prefix. The first engine sets up the tables and writes a row with raw SQL. It then saves a
 * channel and writes data, an event and an outgoing batch in one committed transaction. The second
 * engine is set up afterwards and reads that channel and batch back, so everything it checks must
 * already be committed.
 */
package com.norsator.symmetric.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * The engine's tables on PostgreSQL: data_id is generated, so rows written without it (as the
 * COPY of log-mined rows does) and the engine's own inserts get ids, and a second engine on the
 * same database sees the channels and batches that the first saved.
 */
class EngineTablesPostgresTest {

    @Test
    void dataIdIsGeneratedAndASecondEngineSeesTheFirstOnesState() {
        Properties properties = TestDatabases.engine(TestDatabases.postgres(), "pgtables");
        // The raw SQL below names pgt_data and pgt_data_event, so changing this prefix means
        // changing those queries too.
        properties.setProperty("sync.table.prefix", "pgt");
        ClientSymmetricEngine first = new ClientSymmetricEngine(properties, false);
        ClientSymmetricEngine second = null;
        try {
            first.setup();
            first.getSqlTemplate().update("insert into pgt_data (table_name, event_type, trigger_hist_id, create_time) "
                    + "values ('item', 'I', 1, current_timestamp)");
            // The raw insert gave no data_id, so max(data_id) is the value the database generated
            // for it.
            long copied = first.getSqlTemplate().queryForLong("select max(data_id) from pgt_data");
            first.getConfigurationService().saveChannel(new Channel("items", 5), true);
            TriggerHistory history = first.getTriggerRouterService().findTriggerHistoryForGenericSync();
            ISqlTransaction transaction = first.getSqlTemplate().startSqlTransaction();
            long dataId;
            try {
                dataId = first.getDataService().insertDataAndDataEventAndOutgoingBatch(transaction,
                        new Data("item", DataEventType.INSERT, "\"1\"", "\"1\"", history, "items", null, null), "001", false, -1, "test",
                        Status.NE, null, -1);
                // Committing before the second engine starts lets its separate connection see the
                // data, event and batch rows.
                transaction.commit();
            } finally {
                transaction.close();
            }
            // The engine's id must come after the raw one: for example copied 1 then dataId 2
            // passes, while dataId 1 fails.
            assertTrue(copied > 0 && dataId > copied, copied + " " + dataId);

            second = new ClientSymmetricEngine(properties, false);
            second.setup();
            assertEquals(5, second.getConfigurationService().getChannel("items").getProcessingOrder());
            // The batch id is reached only through the event row that links it to dataId.
            long batchId = second.getSqlTemplate().queryForLong("select batch_id from pgt_data_event where data_id = ?", dataId);
            OutgoingBatch batch = second.getOutgoingBatchService().findOutgoingBatch(batchId, "001");
            assertNotNull(batch);
            assertEquals(Status.NE, batch.getStatus());
            assertEquals("items", batch.getChannelId());
        } finally {
            // second is null when a step before its creation throws; first is uninstalled last,
            // after second has stopped.
            if (second != null) {
                second.stop();
            }
            first.uninstall();
        }
    }
}
