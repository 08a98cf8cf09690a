/*
 * Two tests exercise document-style writers. The first points a RabbitMQ platform and writer at an
 * amqp URL on a port from LocalProxy.closedPort(), drives the writer through open, start of the
 * batch, start of a table and then write, and expects the write to fail with a refused connection.
 * The second registers a CUSTOMER to ORDERS hierarchy and feeds one row of each table through
 * TableGroupHierBuilder, parent before child. It then reads back the nested document built from
 * the first root hierarchy.
 */
package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.db.LocalProxy;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;

/**
 * The RabbitMQ writer runs a row of a user table to the client's connect (refused on a closed
 * local port), and the table-group builder nests a child under its parent keeping the child's own
 * key while dropping its foreign key.
 */
class DocumentWritersTest {

    @Test
    void rabbitMqWriterPublishesThroughTheClient() throws Exception {
        // The expected ConnectException depends on nothing accepting connections on this port, so
        // the URL built from it cannot reach a broker.
        int port = LocalProxy.closedPort();
        String url = "amqp://localhost:" + port;
        RabbitMqDatabasePlatform target = new RabbitMqDatabasePlatform(new SqlTemplateSettings(), url, null, null);
        RabbitMqDatabaseWriter writer = new RabbitMqDatabaseWriter(null, target, "sym", null, new DatabaseWriterSettings(),
                "JSON", null, url, "ROW", "TABLE", "guest", "guest", false, "test");
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "000", "001", false);
        // The writer is opened with a context for the batch, then started for the batch and the
        // table, in that order, before any row is written.
        writer.open(new DataContext(batch));
        writer.start(batch);
        writer.start(new Table(null, null, "customer", new String[] { "id", "name" }, new String[] { "id" }));
        // The write is the step expected to reach the client. Checking that the cause is a
        // ConnectException separates a refused connection from other runtime failures.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> writer.write(new CsvData(DataEventType.INSERT, new String[] { "1", "Ann" })));
        assertInstanceOf(ConnectException.class, e.getCause());
        // End and close still run after the failed write. Any exception thrown here would fail the
        // test.
        writer.end(batch, true);
        writer.close();
    }

    @Test
    void childKeepsItsOwnKeyAndLosesItsForeignKey() {
        TableGroupHier customer = new TableGroupHier();
        customer.setSourceTableName("CUSTOMER");
        customer.setPrimaryColumnNames("ID");
        TableGroupHier order = new TableGroupHier();
        order.setSourceTableName("ORDERS");
        order.setPrimaryColumnNames("ID");
        // ORDERS hangs under CUSTOMER as an ARRAY, joined from its CUSTOMER_ID to the parent's ID.
        // Row 70 carries CUSTOMER_ID 7, which matches customer 7, so it nests there.
        order.setParent(customer);
        order.setRelationType(TableGroupHier.RelationType.ARRAY);
        order.setLocalColumnNames("CUSTOMER_ID");
        order.setParentColumnNames("ID");
        Table customerTable = new Table(null, null, "CUSTOMER", new String[] { "ID", "NAME" }, new String[] { "ID" });
        Table orderTable = new Table(null, null, "ORDERS", new String[] { "ID", "CUSTOMER_ID", "TOTAL" }, new String[] { "ID" });
        Map<String, List<TableGroupHier>> hiers = new HashMap<>();
        hiers.put(customerTable.getFullyQualifiedTableNameLowerCase(), List.of(customer));
        hiers.put(orderTable.getFullyQualifiedTableNameLowerCase(), List.of(order));

        TableGroupHierBuilder builder = new TableGroupHierBuilder(hiers);
        // Each addData follows a matchTable for the table its values belong to. The values are
        // positional against that table's columns, for example 70, 7 and 9.50 for ID, CUSTOMER_ID
        // and TOTAL.
        builder.matchTable(customerTable);
        builder.addData(new CsvData(DataEventType.INSERT, new String[] { "7", "Ann" }));
        builder.matchTable(orderTable);
        builder.addData(new CsvData(DataEventType.INSERT, new String[] { "70", "7", "9.50" }));
        // These keys use the upper-case source table names set on the hierarchies, while the
        // hierarchy map above is keyed by the tables' lower-case fully qualified names.
        Map<String, Table> tables = Map.of("CUSTOMER", customerTable, "ORDERS", orderTable);
        // Only customer is expected as a root, with the order nested beneath it.
        CsvDataHier root = builder.getRootHiers().get(0);
        Map<String, Object> document = builder.buildDataMap(hiers, tables, root, null);

        assertEquals("Ann", document.get("NAME"));
        @SuppressWarnings("unchecked")
        Map<String, Object> child = ((List<Map<String, Object>>) document.get("ORDERS")).get(0);
        assertEquals("70", child.get("ID"));
        assertEquals("9.50", child.get("TOTAL"));
        // The local join column is dropped, while the child's ID stays, even though it shares the
        // name of the parent's key column.
        assertFalse(child.containsKey("CUSTOMER_ID"));
    }
}
