/*
 * Sends each row of a batch either to the normal database writer, for the node's own tables, or to
 * publish, which formats the row and then sends it or buffers it by queue. A batch runs start,
 * then insert, update or delete for each row, then end. start clears the buffer, and end sends one
 * combined message per buffered queue, but only when the batch did not fail. The first send opens
 * the connection and channel, which are reused across batches while open and dropped by close.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.GsonBuilder;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes each changed row of a user table to RabbitMQ as CSV, JSON or XML text. Rows go to a
 * queue named after the table, the channel or the configured queue name ("queue by" TABLE,
 * CHANNEL or USER), one message per row or one per queue when the batch ends ("message by" ROW or
 * BATCH). The node's own tables are written through the superclass.
 */
public class RabbitMqDatabaseWriter extends DynamicDefaultDatabaseWriter {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqDatabaseWriter.class);

    protected String outputFormat;
    protected String queueName;
    protected String url;
    protected String messageBy;
    protected String queueBy;
    protected String username;
    protected String password;
    protected boolean useSSL;
    protected String connectionLabel;

    /**
     * Opened on demand by send and reused until found closed. close resets both to null.
     */
    protected Connection connection;
    protected Channel channel;
    /** Messages of the current batch by queue name, in arrival order, for "message by" BATCH. */
    protected Map<String, List<String>> pendingMessages = new LinkedHashMap<String, List<String>>();

    public RabbitMqDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings,
            String outputFormat, String queueName, String url, String messageBy, String queueBy, String username,
            String password, boolean useSSL, String connectionLabel) {
        super(symmetricPlatform, targetPlatform, tablePrefix, conflictResolver, settings);
        this.outputFormat = outputFormat;
        this.queueName = queueName;
        this.url = url;
        this.messageBy = messageBy;
        this.queueBy = queueBy;
        this.username = username;
        this.password = password;
        this.useSSL = useSSL;
        this.connectionLabel = connectionLabel;
    }

    @Override
    public void start(Batch batch) {
        super.start(batch);
        // Drops messages left from an earlier batch so they cannot be sent with this one.
        pendingMessages.clear();
    }

    /**
     * The node's own tables resolve through the normal lookup. Any other table is used as the
     * source table describes it: a queue has no table to read.
     */
    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        if (isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        }
        // The source table is returned as it is, so its columns name the message fields.
        return sourceTable;
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        if (isSymmetricTable(targetTable)) {
            return super.insert(data);
        }
        // Inserts and updates publish the full row.
        return publish(data, CsvData.ROW_DATA);
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable)) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }
        return publish(data, CsvData.ROW_DATA);
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable)) {
            return super.delete(data, useConflictDetection);
        }
        // Deletes publish only the primary key values, so their messages carry just the key
        // columns.
        return publish(data, CsvData.PK_DATA);
    }

    protected LoadStatus publish(CsvData data, String dataType) {
        // Queue choice: TABLE gives the table name, for example "orders"; USER gives the
        // configured queue name; any other value, null included, gives the batch's channel ID. The
        // comparison ignores case.
        String queue = "TABLE".equalsIgnoreCase(queueBy) ? targetTable.getName()
                : "USER".equalsIgnoreCase(queueBy) ? queueName : batch.getChannelId();
        String message = formatMessage(data, dataType);
        // Any messageBy other than ROW, null included, buffers the message for end. SUCCESS is
        // returned either way, so a buffered row counts as loaded before anything is sent.
        if ("ROW".equalsIgnoreCase(messageBy)) {
            send(queue, message);
        } else {
            pendingMessages.computeIfAbsent(queue, k -> new ArrayList<String>()).add(message);
        }
        return LoadStatus.SUCCESS;
    }

    protected String formatMessage(CsvData data, String dataType) {
        String[] values = getRowData(data, dataType);
        // Deletes pair their values with the key columns; other events pair them with all columns.
        Column[] columns = CsvData.PK_DATA.equals(dataType) ? targetTable.getPrimaryKeyColumns() : targetTable.getColumns();
        String eventType = data.getDataEventType().toString();
        if ("CSV".equalsIgnoreCase(outputFormat)) {
            // The CSV line puts the table name and event type ahead of the values, so a row of
            // three values becomes a five-field line.
            String[] line = new String[values.length + 2];
            line[0] = targetTable.getName();
            line[1] = eventType;
            System.arraycopy(values, 0, line, 2, values.length);
            return CsvUtils.escapeCsvData(line);
        } else if ("XML".equalsIgnoreCase(outputFormat)) {
            StringBuilder xml = new StringBuilder("<row entity=\"").append(StringEscapeUtils.escapeXml10(targetTable.getName()))
                    .append("\" dml=\"").append(eventType).append("\" batch=\"").append(batch.getBatchId()).append("\">");
            // Columns and values are paired by index up to the shorter array. A null value becomes
            // a self-closing element marked xsi:nil.
            for (int i = 0; i < columns.length && i < values.length; i++) {
                xml.append("<data key=\"").append(StringEscapeUtils.escapeXml10(columns[i].getName())).append("\"");
                if (values[i] == null) {
                    xml.append(" xsi:nil=\"true\"/>");
                } else {
                    xml.append(">").append(StringEscapeUtils.escapeXml10(values[i])).append("</data>");
                }
            }
            return xml.append("</row>").toString();
        } else {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 0; i < columns.length && i < values.length; i++) {
                row.put(columns[i].getName(), values[i]);
            }
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("table", targetTable.getName());
            json.put("eventType", eventType);
            json.put("batchId", batch.getBatchId());
            json.put("data", row);
            // serializeNulls keeps columns whose value is null as explicit nulls. For example, a
            // delete with key column id and value "7" gives "data":{"id":"7"}.
            return new GsonBuilder().serializeNulls().create().toJson(json);
        }
    }

    @Override
    public void end(Batch batch, boolean inError) {
        // A failed batch sends nothing from the buffer, but the buffer is still cleared and the
        // superclass still ends the batch.
        if (!inError) {
            for (Map.Entry<String, List<String>> entry : pendingMessages.entrySet()) {
                List<String> messages = entry.getValue();
                String body;
                if ("JSON".equalsIgnoreCase(outputFormat)) {
                    // Two buffered JSON objects {a} and {b} become one array [{a},{b}]. XML rows
                    // are wrapped in one batch element, and other formats are joined with no
                    // separator.
                    body = "[" + String.join(",", messages) + "]";
                } else if ("XML".equalsIgnoreCase(outputFormat)) {
                    body = "<batch id=\"" + batch.getBatchId() + "\">" + String.join("", messages) + "</batch>";
                } else {
                    body = String.join("", messages);
                }
                // Because the buffer is a LinkedHashMap, queues are sent in the order each first
                // received a row.
                send(entry.getKey(), body);
            }
        }
        pendingMessages.clear();
        super.end(batch, inError);
    }

    protected void send(String queue, String message) {
        try {
            // A closed channel is replaced after first rebuilding a missing or closed connection.
            // The username and password are set only when given; otherwise the connection factory
            // uses what the URI or its defaults supply.
            if (channel == null || !channel.isOpen()) {
                if (connection == null || !connection.isOpen()) {
                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setUri(url);
                    if (username != null) {
                        factory.setUsername(username);
                    }
                    if (password != null) {
                        factory.setPassword(password);
                    }
                    if (useSSL) {
                        factory.useSslProtocol();
                    }
                    connection = factory.newConnection(connectionLabel);
                }
                channel = connection.createChannel();
            }
            // Before each publish the queue is declared durable, not exclusive and not
            // auto-deleted. The default exchange "" then routes the message to the queue of that
            // name.
            channel.queueDeclare(queue, true, false, false, null);
            channel.basicPublish("", queue, null, message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, whether connecting or publishing, surfaces as an unchecked exception
            // naming the queue.
            throw new RuntimeException("Failed to publish to RabbitMQ queue " + queue, e);
        }
    }

    @Override
    public void close() {
        try {
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (Exception e) {
            log.warn("Failed to close the RabbitMQ connection", e);
        } finally {
            // These are reset in finally so the next send opens a new connection even if closing
            // failed, and the superclass is closed in every case.
            connection = null;
            channel = null;
            super.close();
        }
    }

}
