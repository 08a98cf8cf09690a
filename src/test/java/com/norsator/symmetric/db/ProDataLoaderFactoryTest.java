package com.norsator.symmetric.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.s3.AmazonS3;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosContainerResponse;
import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.CosmosQueryRequestOptions;
import com.azure.cosmos.models.PartitionKey;
import com.azure.cosmos.util.CosmosPagedIterable;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.DocumentCollection;
import com.microsoft.azure.documentdb.ResourceResponse;
import com.microsoft.azure.documentdb.bulkexecutor.DocumentBulkExecutor;
import com.norsator.symmetric.console.impl.RabbitMqDatabaseWriter;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.db.bigquery.BigQueryDataLoaderFactory;
import com.norsator.symmetric.db.bigquery.BigQueryDataWriter;
import com.norsator.symmetric.db.bulk.AzureBulkLoader;
import com.norsator.symmetric.db.bulk.MsSqlAzureBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.StagedDataCursor;
import com.norsator.symmetric.db.cosmos.CosmosDatabaseWriter;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticsearchDatabaseWriter;
import com.norsator.symmetric.db.mongo.MongoBulkDatabaseWriter;
import com.norsator.symmetric.db.mongo.MongoDatabaseWriter;
import com.norsator.symmetric.db.mongo.MongoDocumentConverter;
import com.norsator.symmetric.db.mongo.MongoSelectFromTableSource;
import com.norsator.symmetric.db.opensearch.OpenSearchDatabaseWriter;
import com.norsator.symmetric.db.s3.S3DatabaseWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2008DatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.extract.ExtractDataReaderFactory;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.extract.SelectFromSymDataSource;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableOptions;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.service.impl.DataLoaderService;

/**
 * The default data loader of an H2 engine whose target is one of the document stores hands a row
 * of a user table through the chosen writer to the store's client, which finds a closed local port
 * (or, for the S3 and BigQuery services, calls their host through a local proxy that refuses it),
 * as does the Azure SQL bulk loader through the SQL Server driver; the engine's extract of an
 * outgoing batch runs through the project's table-group reader, which sends a parent change with
 * its child rows and deletes a child moved away from the node in an ASSIGNMENT group, and
 * whose initial-load source follows the target platform.
 */
class ProDataLoaderFactoryTest {

    private static ClientSymmetricEngine engine;

    private static ProDataLoaderFactory factory;

    private static int closedPort;

    @BeforeAll
    static void start() throws Exception {
        Properties properties = TestDatabases.engine(TestDatabases.h2(), "pdlf");
        properties.setProperty("registration.url", properties.getProperty("sync.url"));
        properties.setProperty("opensearch.load.aws.access.key", "AKIDTEST");
        properties.setProperty("opensearch.load.aws.secret.key", "secret");
        properties.setProperty("target.db.aws.region", "us-east-1");
        properties.setProperty("target.db.aws.bucket", "cl5-bucket");
        properties.setProperty("target.db.aws.folder", "out");
        properties.setProperty("s3.load.aws.access.key", "AKIDTEST");
        properties.setProperty("s3.load.aws.secret.key", "secret");
        engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
        engine.getRegistrationService().openRegistration("corp", "001");
        factory = (ProDataLoaderFactory) engine.getExtensionService().getExtensionPointList(IDataLoaderFactory.class).stream()
                .filter(f -> f instanceof ProDataLoaderFactory).findFirst().get();
        closedPort = LocalProxy.closedPort();
    }

    @AfterAll
    static void stop() {
        engine.stop();
    }

    private static IDatabasePlatform platform(Properties connection) {
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(TestDatabases.typed(connection));
        return ProDatabasePlatformFactory.getInstance().create(null, settings, true, false, false, false);
    }

    /** Gets the writer's dialect as the engine's data loader hands it over, for the target. */
    private static ISymmetricDialect dialect(IDatabasePlatform target) {
        ISymmetricDialect dialect = mock(ISymmetricDialect.class);
        when(dialect.getPlatform()).thenReturn(engine.getSymmetricDialect().getPlatform());
        when(dialect.getTargetPlatform()).thenReturn(target);
        when(dialect.getTablePrefix()).thenReturn(engine.getTablePrefix());
        return dialect;
    }

    /** Saves a JSON table group on the corp-to-corp link whose one table is its root document, keyed by "id". */
    private static void saveJsonTableGroup(String groupId, String catalog, String table) {
        NodeGroupLink link = new NodeGroupLink("corp", "corp", NodeGroupLinkAction.W);
        engine.getConfigurationService().saveNodeGroupLink(link);
        ITableGroupService groups = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
        TableGroup group = new TableGroup();
        group.setId(groupId);
        group.setNodeGroupLink(link);
        group.setWriterType(TableGroup.WriterType.JSON);
        groups.saveTableGroup(group);
        TableGroupHier doc = new TableGroupHier();
        doc.setId(table);
        doc.setTableGroupId(groupId);
        doc.setSourceCatalogName(catalog);
        doc.setSourceTableName(table);
        doc.setPrimaryColumnNames("id");
        groups.saveTableGroupHier(doc);
        groups.clearCache();
    }

    /** Gets the writer as the engine's data loader would for the target, and writes one row through it. */
    private static Throwable writeRow(IDatabasePlatform target, Class<?> writerClass) {
        return writeRow(factory, target, writerClass, null, new CsvData(DataEventType.INSERT, new String[] { "1", "Ann" }));
    }

    /** As above, into a table of the given schema, with the given rows. */
    private static Throwable writeRow(IDataLoaderFactory factory, IDatabasePlatform target, Class<?> writerClass, String schema,
            CsvData... rows) {
        ISymmetricDialect dialect = dialect(target);
        IDataWriter writer = factory.getDataWriter("001", null, dialect, null, List.of(), null, null, null);
        assertInstanceOf(writerClass, writer);
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
        return assertThrows(Throwable.class, () -> {
            writer.open(new DataContext(batch));
            writer.start(batch);
            writer.start(new Table(null, schema, "customer", new String[] { "id", "name" }, new String[] { "id" }));
            for (CsvData row : rows) {
                writer.write(row);
            }
            writer.end(new Table(null, schema, "customer", new String[] { "id", "name" }, new String[] { "id" }));
            writer.end(batch, false);
        });
    }

    private static void assertRefused(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (String.valueOf(t).contains("Connection refused") || t instanceof java.net.ConnectException) {
                return;
            }
        }
        throw new AssertionError("not refused by the client", e);
    }

    /** The client called the host through the local proxy, and failed on its answer. */
    private static void assertProxied(Throwable e, LocalProxy proxy, String host) {
        assertTrue(String.valueOf(e).contains("502"), String.valueOf(e));
        assertEquals("CONNECT " + host + ":443 HTTP/1.1", proxy.getRequests().get(0));
    }

    /** Queues a captured change of the table for node 001, as routing would, and returns the extracted batch. */
    private static String queueAndExtract(String table, DataEventType type, String row, String pk, String old) {
        Data data = new Data(table, type, row, pk, engine.getTriggerRouterService().findTriggerHistory(null, null, table), "default",
                null, null);
        data.setOldData(old);
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        long dataId = engine.getDataService().insertDataAndDataEventAndOutgoingBatch(transaction, data, "001", false, -1, "test",
                OutgoingBatch.Status.NE, null, -1);
        transaction.commit();
        transaction.close();
        long batchId = engine.getSqlTemplate().queryForLong("select batch_id from " + engine.getTablePrefix() + "_data_event where data_id = ?",
                dataId);
        StringWriter out = new StringWriter();
        assertTrue(engine.getDataExtractorService().extractOnlyOutgoingBatch("001", batchId, out));
        return out.toString();
    }

    /** A parent change brings its child rows; in an ASSIGNMENT group a child moved away is removed from the node. */
    @Test
    void extractSendsTableGroupsThroughTheTableGroupReader() {
        ISqlTemplate sql = engine.getSqlTemplate();
        sql.update("create table tg_cust (id integer primary key, node_id varchar(10), name varchar(20))");
        sql.update("create table tg_ord (id integer primary key, cust_id integer, item varchar(20))");
        sql.update("insert into tg_cust values (1, '001', 'Ann'), (2, 'zzz', 'Bob')");
        sql.update("insert into tg_ord values (10, 1, 'pen'), (11, 1, 'ink')");
        engine.getDatabasePlatform().resetCachedTableModel();
        NodeGroupLink link = new NodeGroupLink("corp", "corp", NodeGroupLinkAction.W);
        engine.getConfigurationService().saveNodeGroupLink(link);
        Router byNode = new Router("tg_by_node", link);
        byNode.setRouterType("column");
        byNode.setRouterExpression("NODE_ID=:EXTERNAL_ID");
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        triggers.saveRouter(byNode);
        for (String table : new String[] { "TG_CUST", "TG_ORD" }) {
            Trigger trigger = new Trigger(table, "default");
            triggers.saveTrigger(trigger);
            triggers.saveTriggerRouter(new TriggerRouter(trigger, byNode), false);
        }
        triggers.syncTriggers();
        ITableGroupService groups = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
        TableGroup group = new TableGroup();
        group.setId("tg_orders");
        group.setNodeGroupLink(link);
        group.setWriterType(TableGroup.WriterType.DEFAULT);
        groups.saveTableGroup(group);
        // named as the group editor names them, from the tables' trigger histories
        TriggerHistory history = triggers.findTriggerHistory(null, null, "TG_CUST");
        TableGroupHier customer = new TableGroupHier();
        customer.setId("tg_cust");
        customer.setTableGroupId("tg_orders");
        customer.setSourceCatalogName(history.getSourceCatalogName());
        customer.setSourceSchemaName(history.getSourceSchemaName());
        customer.setSourceTableName("TG_CUST");
        customer.setPrimaryColumnNames("ID");
        groups.saveTableGroupHier(customer);
        TableGroupHier order = new TableGroupHier();
        order.setId("tg_ord");
        order.setTableGroupId("tg_orders");
        order.setSourceCatalogName(history.getSourceCatalogName());
        order.setSourceSchemaName(history.getSourceSchemaName());
        order.setSourceTableName("TG_ORD");
        order.setParentId("tg_cust");
        order.setRelationType(TableGroupHier.RelationType.ARRAY);
        order.setPrimaryColumnNames("ID");
        order.setLocalColumnNames("CUST_ID");
        order.setParentColumnNames("ID");
        groups.saveTableGroupHier(order);
        groups.clearCache();

        Node source = engine.getNodeService().findIdentity();
        Node target = engine.getNodeService().findNode("001");
        OutgoingBatch outgoingBatch = new OutgoingBatch("001", "default", OutgoingBatch.Status.NE);
        engine.getOutgoingBatchService().insertOutgoingBatch(outgoingBatch);
        SelectFromSymDataSource hostSource = new SelectFromSymDataSource(engine, outgoingBatch, source, target, null, false);
        ExtractDataReader reader = engine.getExtensionService().getExtensionPoint(ExtractDataReaderFactory.class)
                .getReader(engine.getSymmetricDialect().getPlatform(), hostSource, source, target, engine.getTargetDialect().getPlatform());
        assertInstanceOf(TableGroupDataReader.class, reader);

        sql.update("update tg_cust set name = 'Anne' where id = 1");
        String parentChange = queueAndExtract("TG_CUST", DataEventType.UPDATE, "\"1\",\"001\",\"Anne\"", "\"1\"",
                "\"1\",\"001\",\"Ann\"");
        assertTrue(parentChange.contains("table,\"TG_CUST\"\nkeys,\"ID\"\ncolumns,\"ID\",\"NODE_ID\",\"NAME\"\nupdate,\"1\",\"001\",\"Anne\"\n"
                + "table,\"TG_ORD\"\nkeys,\"ID\"\ncolumns,\"ID\",\"CUST_ID\",\"ITEM\"\nupdate,\"10\",\"1\",\"pen\"\nupdate,\"11\",\"1\",\"ink\"\n"),
                parentChange);

        group.setWriterType(TableGroup.WriterType.ASSIGNMENT);
        groups.saveTableGroup(group);
        groups.clearCache();
        sql.update("update tg_ord set cust_id = 2 where id = 10");
        String moved = queueAndExtract("TG_ORD", DataEventType.UPDATE, "\"10\",\"2\",\"pen\"", "\"10\"", "\"10\",\"1\",\"pen\"");
        assertTrue(moved.contains("table,\"TG_ORD\"\nkeys,\"ID\"\ncolumns,\"ID\",\"CUST_ID\",\"ITEM\"\ndelete,\"10\"\n"
                + "table,\"TG_CUST\"\nkeys,\"ID\"\ncolumns,\"ID\",\"NODE_ID\",\"NAME\"\ndelete,\"2\"\n"), moved);
    }

    /**
     * The initial-load source that the extract reader factory puts in place of the host's reads
     * an H2 table through the host's table source, and a MongoDB target's collections through the
     * Mongo source.
     */
    @Test
    void initialLoadSourceFollowsTheTargetPlatform() {
        TriggerHistory nodes = engine.getTriggerRouterService().findTriggerHistoryForGenericSync();
        String load = queueAndExtract(nodes.getSourceTableName(), DataEventType.RELOAD, null, null, null);
        assertTrue(load.contains("insert,\"000\"\n"), load);

        ClientSymmetricEngine mongoTarget = spy(engine);
        ISymmetricDialect dialect = mock(ISymmetricDialect.class);
        when(dialect.getTargetPlatform()).thenReturn(platform(TestDatabases.connection("mongodb",
                "mongodb://localhost:" + closedPort + "/sym", null, null)));
        doReturn(dialect).when(mongoTarget).getTargetDialect();
        OutgoingBatch outgoingBatch = new OutgoingBatch("001", "default", OutgoingBatch.Status.NE);
        ProSelectFromSymDataSource source = new ProSelectFromSymDataSource(mongoTarget, outgoingBatch,
                engine.getNodeService().findIdentity(), engine.getNodeService().findNode("001"), null, false);
        assertInstanceOf(MongoSelectFromTableSource.class, source.createSelectFromTableSource(new SelectFromTableEvent(null, nodes, null)));
    }

    /** A row of a bcp unload that ends in empty fields keeps one value for each column. */
    @Test
    void bulkExtractRowKeepsTrailingEmptyFields() throws Exception {
        IStagedResource file = engine.getStagingManager().create("bulkextract", "pdlf", "0000000001.dat");
        file.getOutputStream().write("1||Ann||\r\n".getBytes(StandardCharsets.US_ASCII));
        file.close();
        StagedDataCursor cursor = new StagedDataCursor(new Batch(Batch.BatchType.EXTRACT, 1, "default", BinaryEncoding.HEX, "000", "001", false),
                null, file, new SelectFromTableOptions().triggerHistory(engine.getTriggerRouterService().findTriggerHistoryForGenericSync()),
                "||", "\r\n");
        try {
            assertEquals(List.of("1", "Ann", ""), List.of(cursor.next().toParsedRowData()));
        } finally {
            cursor.close();
            file.delete();
        }
    }

    /** A Mongo document that cannot be read into a row (here an array of plain values) fails, not a row without data. */
    @Test
    void mongoDocumentThatCannotBeReadFailsItsRow() {
        TriggerHistory history = new TriggerHistory("customer", "_id", "_id,name,tags");
        assertThrows(RuntimeException.class, () -> MongoDocumentConverter.jsonToCsvRow(
                "{\"_id\": {\"$oid\": \"65a1b2c3d4e5f60718293a4b\"}, \"name\": \"Ann\", \"tags\": [\"a\", \"b\"]}", history, false, false));
    }

    /** A row with a null value goes to the client as a document. */
    @Test
    void mongoWriterReachesTheClient() {
        Throwable e = writeRow(factory, platform(TestDatabases.connection("mongodb",
                "mongodb://localhost:" + closedPort + "/sym?serverSelectionTimeoutMS=500", null, null)), MongoDatabaseWriter.class,
                null, new CsvData(DataEventType.INSERT, new String[] { "1", null }));
        assertTrue(String.valueOf(e).contains("localhost:" + closedPort), String.valueOf(e));
    }

    /** The project's loader factory of the given type, as the engine's data loader finds it for a channel. */
    private static IDataLoaderFactory loaderFactory(String type) {
        return engine.getExtensionService().getExtensionPointList(IDataLoaderFactory.class).stream()
                .filter(f -> type.equals(f.getTypeName())).findFirst().get();
    }

    /** A row with a null value is queued like the others, and the table's rows go to the client. */
    @Test
    void mongoBulkWriterReachesTheClient() {
        Throwable e = writeRow(loaderFactory("mongo_bulk"), platform(TestDatabases.connection("mongodb",
                "mongodb://localhost:" + closedPort + "/sym?serverSelectionTimeoutMS=500", null, null)), MongoBulkDatabaseWriter.class,
                null, new CsvData(DataEventType.INSERT, new String[] { "1", "Ann" }), new CsvData(DataEventType.INSERT, new String[] { "2", null }));
        assertTrue(String.valueOf(e).contains("localhost:" + closedPort), String.valueOf(e));
    }

    /**
     * The Mongo bulk writer queues only a table's inserts: its update and delete go to the writer of the
     * engine's default loader, and a SQL row that is no truncate writes no document.
     */
    @Test
    void mongoBulkWriterHandsUpdatesAndDeletesToTheDefaultWriter() {
        ISymmetricDialect dialect = dialect(platform(TestDatabases.connection("mongodb",
                "mongodb://localhost:" + closedPort + "/sym?serverSelectionTimeoutMS=500", null, null)));
        IDataWriter writer = loaderFactory("mongo_bulk").getDataWriter("001", null, dialect, null, List.of(), null, null, null);
        IDataWriter defaultWriter = mock(IDataWriter.class);
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
        DataContext context = new DataContext(batch);
        context.put(AbstractBulkDatabaseWriter.DEFAULT_WRITER, (Supplier<IDataWriter>) () -> defaultWriter);
        Table table = new Table(null, null, "customer", new String[] { "id", "name" }, new String[] { "id" });
        CsvData update = new CsvData(DataEventType.UPDATE, new String[] { "1", "Anne" }, new String[] { "1", "Ann" });
        CsvData delete = new CsvData(DataEventType.DELETE, null, new String[] { "2", "Bob" });
        writer.open(context);
        writer.start(batch);
        writer.start(table);
        writer.write(update);
        writer.write(delete);
        writer.write(new CsvData(DataEventType.SQL, new String[] { "delete from customer where id = 3" }));
        writer.end(table);
        writer.end(batch, false);
        verify(defaultWriter).write(update);
        verify(defaultWriter).write(delete);
        verify(defaultWriter, times(2)).write(any());
    }

    /** A batch that ends in error sends none of its table group's documents to the client, by either Mongo writer. */
    @Test
    void mongoWritersWriteNoTableGroupOfABatchInError() {
        saveJsonTableGroup("mongo_docs", null, "mongo_doc");
        ISymmetricDialect dialect = dialect(platform(TestDatabases.connection("mongodb",
                "mongodb://localhost:" + closedPort + "/sym?serverSelectionTimeoutMS=500", null, null)));
        Table table = new Table(null, null, "mongo_doc", new String[] { "id", "name" }, new String[] { "id" });
        for (IDataLoaderFactory loader : List.of(factory, loaderFactory("mongo_bulk"))) {
            IDataWriter writer = loader.getDataWriter("001", null, dialect, null, List.of(), null, null, null);
            Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
            writer.open(new DataContext(batch));
            writer.start(batch);
            writer.start(table);
            writer.write(new CsvData(DataEventType.INSERT, new String[] { "1", "Ann" }));
            writer.end(table);
            writer.end(batch, true);
        }
    }

    /**
     * The engine's loader (on the engine, with the search platform as its target) loads a
     * batch of a channel whose loader is the search bulk loader into a local listener that keeps the
     * documents it is sent, standing for the server: the inserts go up as one _bulk request under
     * the rows' keys as ids, before the update and delete go through the writer of the engine's
     * default loader.
     */
    private static void loadSearchBulkBatch(String client, String loaderType) throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        Map<String, JsonNode> docs = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            List<JsonNode> in = new ObjectMapper().readerFor(JsonNode.class).<JsonNode>readValues(exchange.getRequestBody()).readAll();
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (path.endsWith("/_bulk")) {
                for (int i = 0; i < in.size(); i += 2) {
                    docs.put(in.get(i).at("/index/_id").asText(UUID.randomUUID().toString()), in.get(i + 1));
                }
            } else if (path.contains("/_update/") && docs.containsKey(id)) {
                ((ObjectNode) docs.get(id)).setAll((ObjectNode) in.get(0).at("/script/params"));
            } else if (path.contains("/_update/") && in.get(0).has("upsert")) {
                docs.put(id, in.get(0).get("upsert"));
            } else if (path.endsWith("/_delete_by_query")) {
                docs.values().removeIf(doc -> StreamSupport.stream(in.get(0).at("/query/bool/must").spliterator(), false).allMatch(must -> {
                    Map.Entry<String, JsonNode> match = must.get("match").properties().iterator().next();
                    return doc.path(match.getKey()).asText().equals(match.getValue().get("query").asText());
                }));
            }
            boolean missing = path.contains("/_update/") && !docs.containsKey(id);
            String body = path.equals("/") ? "{\"name\": \"n\", \"cluster_name\": \"c\", \"cluster_uuid\": \"u\", \"version\": {\"number\": \"7.17.29\", "
                    + "\"build_flavor\": \"default\", \"build_type\": \"tar\", \"build_hash\": \"h\", \"build_date\": \"2025-01-01T00:00:00Z\", "
                    + "\"build_snapshot\": false, \"lucene_version\": \"8.11.3\", \"minimum_wire_compatibility_version\": \"6.8.0\", "
                    + "\"minimum_index_compatibility_version\": \"6.0.0\"}, \"tagline\": \"You Know, for Search\"}"
                    : path.endsWith("/_bulk") ? "{\"took\": 1, \"errors\": false, \"items\": []}"
                    : missing ? "{\"error\": {\"type\": \"document_missing_exception\", \"reason\": \"[" + id + "]: document missing\"}, \"status\": 404}"
                    : path.contains("/_update/") ? "{\"_index\": \"customer\", \"_type\": \"_doc\", \"_id\": \"3\", \"_version\": 2, "
                            + "\"result\": \"updated\", \"_shards\": {\"total\": 1, \"successful\": 1, \"failed\": 0}, \"_seq_no\": 1, \"_primary_term\": 1}"
                    : "{\"took\": 1, \"timed_out\": false, \"total\": 1, \"deleted\": 1, \"batches\": 1, \"version_conflicts\": 0, \"noops\": 0, "
                            + "\"retries\": {\"bulk\": 0, \"search\": 0}, \"throttled_millis\": 0, \"requests_per_second\": -1.0, "
                            + "\"throttled_until_millis\": 0, \"failures\": []}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(missing ? 404 : 200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        try {
            Channel channel = new Channel("d48", 1);
            channel.setDataLoaderType(loaderType);
            engine.getConfigurationService().saveChannel(channel, true);
            ClientSymmetricEngine searchTarget = spy(engine);
            IDatabasePlatform platform = platform(TestDatabases.connection(client, "http://127.0.0.1:" + server.getAddress().getPort(), null, null));
            ISymmetricDialect dialect = mock(ISymmetricDialect.class);
            when(dialect.getPlatform()).thenReturn(platform);
            when(dialect.getTargetPlatform()).thenReturn(platform);
            when(dialect.getTablePrefix()).thenReturn(engine.getTablePrefix());
            doReturn(dialect).when(searchTarget).getTargetDialect();
            doReturn(dialect).when(searchTarget).getSymmetricDialect();
            List<IncomingBatch> loaded = new DataLoaderService(searchTarget).loadDataBatch("nodeid,001\nchannel,d48\nbatch,4800\n"
                    + "table,CUSTOMER\nkeys,ID\ncolumns,ID,NAME\ninsert,\"1\",\"Ann\"\ninsert,\"2\",\"Bob\"\ninsert,\"3\",\"Cy\"\n"
                    + "old,\"1\",\"Ann\"\nupdate,\"1\",\"Anne\"\ndelete,\"2\"\ncommit,4800\n");
            engine.getIncomingBatchService().deleteIncomingBatch(loaded.get(0));
            assertEquals(AbstractBatch.Status.OK, loaded.get(0).getStatus(), loaded.get(0).getSqlMessage());
            assertEquals(1, requests.stream().filter(r -> r.equals("POST /_bulk")).count(), String.valueOf(requests));
            assertEquals(Set.of("1", "3"), docs.keySet());
            assertEquals("Anne", docs.get("1").get("name").asText());
            assertEquals("Cy", docs.get("3").get("name").asText());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void elasticsearchBulkBatchKeepsItsOrder() throws Exception {
        loadSearchBulkBatch("org.elasticsearch.client.RestClient", "elasticsearch_bulk");
    }

    @Test
    void openSearchBulkBatchKeepsItsOrderAndKeys() throws Exception {
        loadSearchBulkBatch("org.opensearch.client.RestClient", "opensearch_bulk");
    }

    @Test
    void elasticsearchWriterReachesTheClient() {
        assertRefused(writeRow(platform(TestDatabases.connection("org.elasticsearch.client.RestClient",
                "http://localhost:" + closedPort, null, null)), ElasticsearchDatabaseWriter.class));
    }

    @Test
    void openSearchWriterReachesTheClient() {
        assertRefused(writeRow(platform(TestDatabases.connection("org.opensearch.client.RestClient",
                "http://localhost:" + closedPort, null, null)), OpenSearchDatabaseWriter.class));
    }

    /** Either OpenSearch writer closes the client it made, with its connection pool and I/O threads, when it is closed after its batch. */
    @Test
    void openSearchWritersCloseTheirClient() throws Exception {
        ISymmetricDialect dialect = dialect(platform(TestDatabases.connection("org.opensearch.client.RestClient",
                "http://localhost:" + closedPort, null, null)));
        for (IDataLoaderFactory loader : List.of(factory, loaderFactory("opensearch_bulk"))) {
            IDataWriter writer = loader.getDataWriter("001", null, dialect, null, List.of(), null, null, null);
            Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
            writer.open(new DataContext(batch));
            writer.start(batch);
            writer.end(batch, false);
            writer.close();
            Field client = writer.getClass().getDeclaredField("client");
            client.setAccessible(true);
            assertFalse(((RestHighLevelClient) client.get(writer)).getLowLevelClient().isRunning(), writer.getClass().getSimpleName());
        }
    }

    /** A contact point without its scheme fails both Elasticsearch writers on the URL, not on a null pointer. */
    @Test
    void elasticsearchWritersNameABadUrl() {
        for (IDataLoaderFactory loader : List.of(factory, loaderFactory("elasticsearch_bulk"))) {
            Throwable e = assertThrows(RuntimeException.class, () -> writeRow(loader, platform(TestDatabases.connection(
                    "org.elasticsearch.client.RestClient", "localhost:9200", null, null)), Object.class, null));
            assertInstanceOf(java.net.MalformedURLException.class, e.getCause(), String.valueOf(e));
        }
    }

    @Test
    void cosmosWriterReachesTheClient() {
        Properties cosmos = TestDatabases.connection("com.azure.cosmos.CosmosClient", "http://localhost:" + closedPort, "u", "a2V5");
        assertRefused(writeRow(platform(cosmos), CosmosDatabaseWriter.class));
    }

    /**
     * A Cosmos target as the platform factory makes it for the URL, whose clients stand for the
     * account: its database of the given name holds the given container, which has a partition
     * key "/id" and documents with the fields "id" and "name".
     */
    @SuppressWarnings("unchecked")
    private static IDatabasePlatform cosmos(String database, CosmosContainer container) throws Exception {
        CosmosContainerResponse read = mock(CosmosContainerResponse.class);
        when(read.getProperties()).thenReturn(new CosmosContainerProperties("customer", "/id"));
        when(container.read()).thenReturn(read);
        CosmosPagedIterable<JsonNode> firstDocument = mock(CosmosPagedIterable.class);
        when(firstDocument.iterator()).thenAnswer(call -> List.of(new ObjectMapper().readTree("{\"id\": \"1\", \"name\": \"Ann\"}")).iterator());
        when(container.queryItems(anyString(), any(CosmosQueryRequestOptions.class), eq(JsonNode.class))).thenReturn(firstDocument);
        CosmosDatabase cosmosDatabase = mock(CosmosDatabase.class);
        when(cosmosDatabase.getContainer(anyString())).thenReturn(container);
        CosmosClient client = mock(CosmosClient.class);
        when(client.getDatabase(database)).thenReturn(cosmosDatabase);
        ResourceResponse<DocumentCollection> collection = mock(ResourceResponse.class);
        when(collection.getResource()).thenReturn(new DocumentCollection());
        DocumentClient legacyClient = mock(DocumentClient.class);
        when(legacyClient.readCollection(anyString(), any())).thenReturn(collection);
        IDatabasePlatform target = platform(TestDatabases.connection("com.azure.cosmos.CosmosClient", "http://localhost:" + closedPort, "u", "a2V5"));
        for (Map.Entry<String, Object> field : Map.<String, Object>of("syncClient", client, "legacyClient", legacyClient).entrySet()) {
            Field clientField = CosmosPlatform.class.getDeclaredField(field.getKey());
            clientField.setAccessible(true);
            clientField.set(target, field.getValue());
        }
        return target;
    }

    /** A deleted root row of a table group is deleted from its container when the batch ends. */
    @Test
    void cosmosWriterDeletesATableGroupRoot() throws Exception {
        saveJsonTableGroup("cosmos_docs", "sales", "cosmos_doc");
        CosmosContainer container = mock(CosmosContainer.class);
        IDatabasePlatform target = cosmos("sales", container);
        ISymmetricDialect dialect = dialect(target);
        IDataWriter writer = factory.getDataWriter("001", null, dialect, null, List.of(), null, null, null);
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
        Table table = new Table("sales", null, "cosmos_doc", new String[] { "id", "name" }, new String[] { "id" });
        writer.open(new DataContext(batch));
        writer.start(batch);
        writer.start(table);
        writer.write(new CsvData(DataEventType.DELETE, null, new String[] { "1", "Ann" }));
        writer.end(table);
        writer.end(batch, false);
        writer.close();
        verify(container).deleteItem(eq("1"), eq(new PartitionKey("1")), any(CosmosItemRequestOptions.class));
    }

    /** The Cosmos bulk writer imports a table's inserts, and hands its update and delete to the writer of the engine's default loader. */
    @Test
    void cosmosBulkWriterHandsUpdatesAndDeletesToTheDefaultWriter() throws Exception {
        IDatabasePlatform target = cosmos("symmetricds", mock(CosmosContainer.class));
        ISymmetricDialect dialect = dialect(target);
        List<String> imported = new CopyOnWriteArrayList<>();
        DocumentBulkExecutor executor = mock(DocumentBulkExecutor.class);
        when(executor.importAll(any(), anyBoolean(), anyBoolean(), any())).thenAnswer(call -> {
            imported.addAll(call.getArgument(0));
            return null;
        });
        DocumentBulkExecutor.Builder builder = mock(DocumentBulkExecutor.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(executor);
        try (MockedStatic<DocumentBulkExecutor> executors = mockStatic(DocumentBulkExecutor.class)) {
            executors.when(DocumentBulkExecutor::builder).thenReturn(builder);
            IDataWriter writer = loaderFactory("cosmos_bulk").getDataWriter("001", null, dialect, null, List.of(), null, null, null);
            IDataWriter defaultWriter = mock(IDataWriter.class);
            Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
            DataContext context = new DataContext(batch);
            context.put(AbstractBulkDatabaseWriter.DEFAULT_WRITER, (Supplier<IDataWriter>) () -> defaultWriter);
            Table table = new Table(null, null, "customer", new String[] { "id", "name" }, new String[] { "id" });
            CsvData update = new CsvData(DataEventType.UPDATE, new String[] { "1", "Anne" }, new String[] { "1", "Ann" });
            CsvData delete = new CsvData(DataEventType.DELETE, null, new String[] { "2", "Bob" });
            writer.open(context);
            writer.start(batch);
            writer.start(table);
            writer.write(new CsvData(DataEventType.INSERT, new String[] { "3", "Cy" }));
            writer.write(update);
            writer.write(delete);
            writer.end(table);
            writer.end(batch, false);
            assertEquals(List.of("{\"name\":\"Cy\",\"id\":\"3\"}"), imported);
            verify(defaultWriter).write(update);
            verify(defaultWriter).write(delete);
        }
    }

    /** The batch's rows of a table go up as one object when the batch ends. */
    @Test
    void s3WriterReachesTheClient() throws Exception {
        try (LocalProxy proxy = new LocalProxy()) {
            Throwable e = writeRow(platform(TestDatabases.connection("s3", "s3://cl5-bucket", null, null)), S3DatabaseWriter.class);
            assertProxied(e, proxy, "cl5-bucket.s3.amazonaws.com");
        }
    }

    /** A failed upload leaves no staging file of the table behind. */
    @Test
    void s3FailedUploadRemovesTheStagingFile() throws Exception {
        try (LocalProxy proxy = new LocalProxy()) {
            Throwable e = writeRow(platform(TestDatabases.connection("s3", "s3://cl5-bucket", null, null)), S3DatabaseWriter.class);
            assertProxied(e, proxy, "cl5-bucket.s3.amazonaws.com");
        }
        assertTrue(Files.notExists(Path.of(engine.getStagingManager().getStagingDirectory(), "bulkloaddir", "0000000001-customer.csv.create")));
    }

    /** Answers a RabbitMQ client's greeting with Connection.Start and returns its Start-Ok frame, which carries the sign-in. */
    private static String signIn(ServerSocket broker) throws IOException {
        try (Socket socket = broker.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(new byte[8]);
            ByteArrayOutputStream start = new ByteArrayOutputStream();
            DataOutputStream method = new DataOutputStream(start);
            method.writeInt(10 << 16 | 10);
            method.writeShort(9);
            method.writeInt(0);
            method.writeInt(5);
            method.writeBytes("PLAIN");
            method.writeInt(5);
            method.writeBytes("en_US");
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(1);
            out.writeShort(0);
            out.writeInt(start.size());
            start.writeTo(out);
            out.writeByte(0xCE);
            out.flush();
            byte[] header = new byte[7];
            in.readFully(header);
            byte[] startOk = new byte[ByteBuffer.wrap(header, 3, 4).getInt()];
            in.readFully(startOk);
            return new String(startOk, StandardCharsets.ISO_8859_1);
        }
    }

    /** The writer for a RabbitMQ target signs in with the target's password: the default when unset, else as saved, decrypted when encrypted. */
    @Test
    void rabbitMqWriterSignsInWithTheTargetPassword() throws Exception {
        IParameterService parameters = engine.getParameterService();
        String encrypted = "enc:" + engine.getSecurityService().encrypt("s3cret");
        try (ServerSocket broker = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            parameters.saveParameter("target.db.url", "amqp://127.0.0.1:" + broker.getLocalPort(), "test");
            for (String[] password : new String[][] { { null, "guest" }, { "s3cret", "s3cret" }, { encrypted, "s3cret" } }) {
                parameters.saveParameter("target.db.password", password[0], "test");
                CompletableFuture<String> startOk = CompletableFuture.supplyAsync(() -> {
                    try {
                        return signIn(broker);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                writeRow(platform(TestDatabases.connection("com.rabbitmq.client.ConnectionFactory", "amqp://127.0.0.1", null, null)),
                        RabbitMqDatabaseWriter.class);
                assertTrue(startOk.get(10, TimeUnit.SECONDS).contains("\0guest\0" + password[1] + "\5en_US"), password[1]);
            }
        } finally {
            parameters.deleteParameter("target.db.url");
            parameters.deleteParameter("target.db.password");
        }
    }

    /** The S3 writer shuts down the client it made, with its connection pool, when it is closed after its batch. */
    @Test
    void s3WriterShutsItsClientDown() {
        ISymmetricDialect dialect = dialect(platform(TestDatabases.connection("s3", "s3://cl5-bucket", null, null)));
        int pools = IdleConnectionReaper.getRegisteredConnectionManagers().size();
        IDataWriter writer = factory.getDataWriter("001", null, dialect, null, List.of(), null, null, null);
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
        writer.open(new DataContext(batch));
        writer.start(batch);
        writer.end(batch, false);
        assertEquals(pools + 1, IdleConnectionReaper.getRegisteredConnectionManagers().size());
        writer.close();
        assertEquals(pools, IdleConnectionReaper.getRegisteredConnectionManagers().size());
    }

    /** A table whose rows come in two runs of a batch, another table's between, goes up as one object with all its rows. */
    @Test
    void s3UploadHoldsAllRowsOfATableInTheBatch() throws Exception {
        ISymmetricDialect dialect = dialect(platform(TestDatabases.connection("s3", "s3://cl5-bucket", null, null)));
        IDataWriter writer = factory.getDataWriter("001", null, dialect, null, List.of(), null, null, null);
        Map<String, String> objects = new ConcurrentHashMap<>();
        AmazonS3 s3 = mock(AmazonS3.class);
        when(s3.putObject(anyString(), anyString(), any(File.class))).thenAnswer(call -> {
            objects.put(call.getArgument(1), Files.readString(call.<File>getArgument(2).toPath()));
            return null;
        });
        Field client = S3DatabaseWriter.class.getDeclaredField("s3Client");
        client.setAccessible(true);
        client.set(writer, s3);
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "001", "000", false);
        writer.open(new DataContext(batch));
        writer.start(batch);
        for (String[] row : new String[][] { { "customer", "1" }, { "item", "2" }, { "customer", "3" } }) {
            Table table = new Table(null, null, row[0], new String[] { "id" }, new String[] { "id" });
            writer.start(table);
            writer.write(new CsvData(DataEventType.INSERT, new String[] { row[1] }));
            writer.end(table);
        }
        writer.end(batch, false);
        writer.close();
        assertEquals(Map.of("out/customer/0000000001.csv", "\"1\"\n\"3\"\n", "out/item/0000000001.csv", "\"2\"\n"), objects);
    }

    /** A BigQuery target as the platform factory makes it for a bigquery:// URL, signing in with a throwaway service-account key. */
    private static IDatabasePlatform bigQuery(Path dir, LocalProxy proxy) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        Path keyFile = dir.resolve("key.json");
        Files.writeString(keyFile, "{\"type\": \"service_account\", \"project_id\": \"cl5-project\", \"private_key_id\": \"k1\", "
                + "\"private_key\": \"-----BEGIN PRIVATE KEY-----\\n" + key.replace("\n", "\\n") + "\\n-----END PRIVATE KEY-----\\n\", "
                + "\"client_email\": \"cl5@cl5-project.iam.gserviceaccount.com\", \"client_id\": \"1\", "
                + "\"token_uri\": \"http://127.0.0.1:" + proxy.getPort() + "/token\"}");
        Properties connection = TestDatabases.connection("bigquery", "bigquery://cl5-project", null, null);
        connection.setProperty("google.bigquery.project.id", "cl5-project");
        connection.setProperty("google.bigquery.security.credentials.path", keyFile.toString());
        return platform(connection);
    }

    /** The bulk loader streams the inserted rows when the table ends. */
    @Test
    void bigQueryBulkLoaderReachesTheClient(@TempDir Path dir) throws Exception {
        try (LocalProxy proxy = new LocalProxy()) {
            Throwable e = writeRow(new BigQueryDataLoaderFactory(engine), bigQuery(dir, proxy), BigQueryDataWriter.class, "sales",
                    new CsvData(DataEventType.INSERT, new String[] { "1", "Ann" }));
            assertProxied(e, proxy, "bigquery.googleapis.com");
        }
    }

    /** The row writer runs a delete as a query job. */
    @Test
    void bigQueryWriterReachesTheClient(@TempDir Path dir) throws Exception {
        try (LocalProxy proxy = new LocalProxy()) {
            Throwable e = writeRow(factory, bigQuery(dir, proxy), BigQueryDataWriter.class, "sales",
                    new CsvData(DataEventType.DELETE, new String[] { "1", "Ann" }));
            assertProxied(e, proxy, "bigquery.googleapis.com");
        }
    }

    /** As ProBulkDataLoaderFactory does past its licence check for an Azure SQL target (engine edition 8). */
    @Test
    void azureBulkLoaderReachesTheDriver() {
        Properties azure = TestDatabases.connection("com.microsoft.sqlserver.jdbc.SQLServerDriver",
                "jdbc:sqlserver://localhost:" + closedPort + ";encrypt=false;loginTimeout=2", "sa", "x");
        IDatabasePlatform target = new MsSql2008DatabasePlatform(TestDatabases.dataSource(azure), new SqlTemplateSettings());
        assertRefused(writeRow(new MsSqlAzureBulkDataLoaderFactory(engine), target, AzureBulkLoader.class, null,
                new CsvData(DataEventType.INSERT, new String[] { "1", "Ann" })));
    }
}
