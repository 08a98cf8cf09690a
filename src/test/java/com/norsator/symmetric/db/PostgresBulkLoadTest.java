package com.norsator.symmetric.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.db.bulk.BulkValueException;
import com.norsator.symmetric.db.bulk.MySqlBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.PgCopyWriter;
import com.norsator.symmetric.db.bulk.RedshiftBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.SnowflakeBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.PostgresBulkDataLoaderFactory.PostgresBulkDatabaseWriter;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.redshift.RedshiftDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.JdbcBatchBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * A batch on a channel of loader type "bulk" reaches a PostgreSQL target through COPY, without a
 * licence key; updates and deletes in the same batch go through the default writer, and the
 * batch override parameter switches to the JDBC batch writer. On MariaDB the LOAD DATA loader,
 * which the bulk dispatcher hands a licensed node, loads a batch the same way. A batch that
 * fails as its writer ends it is in error, with no failed row. A load-only engine on
 * H2 loads into the PostgreSQL database that its target.db.* keys name, and the rows of its
 * own tables into H2, neither kept when PostgreSQL refuses the batch at its commit.
 */
class PostgresBulkLoadTest {

    private ClientSymmetricEngine engine;

    private ISqlTemplate template;

    @BeforeEach
    void setUp() {
        Properties properties = TestDatabases.engine(TestDatabases.postgres(), "pgbulk");
        properties.setProperty("cloud.bulk.load.s3.bucket", "rd2-bucket");
        properties.setProperty("cloud.bulk.load.s3.access.key", "AKIDTEST");
        properties.setProperty("cloud.bulk.load.s3.secret.key", "secret");
        properties.setProperty("cloud.bulk.load.s3.region", "us-east-1");
        properties.setProperty("snowflake.staging.type", "AWS_S3");
        engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
        // Parameters are kept in the shared database, so the override an earlier run saved is removed.
        engine.getParameterService().deleteParameter("000", "corp", "db.jdbc.bulk.execute.batch.override");
        template = engine.getSqlTemplate();
        template.update("drop table if exists bulk_item");
        template.update("create table bulk_item (id integer primary key, name varchar(50), amount numeric(10,2), created timestamp)");
        engine.getDatabasePlatform().resetCachedTableModel();
        Channel channel = new Channel("bulkchannel", 1);
        channel.setDataLoaderType("bulk");
        engine.getConfigurationService().saveChannel(channel, true);
    }

    @AfterEach
    void tearDown() {
        if (template != null) {
            template.update("drop table if exists bulk_item");
        }
        engine.stop();
    }

    @Test
    void loadsThousandRowsWithCopyWithoutKey() {
        IDataLoaderFactory bulk = engine.getExtensionService().getExtensionPointList(IDataLoaderFactory.class).stream()
                .filter(f -> "bulk".equals(f.getTypeName())).findFirst().get();
        assertInstanceOf(PostgresBulkDatabaseWriter.class,
                bulk.getDataWriter("001", null, engine.getTargetDialect(), null, null, null, null, null));

        StringBuilder batch = new StringBuilder("nodeid,001\nchannel,bulkchannel\nbatch,42\n");
        batch.append("table,bulk_item\nkeys,id\ncolumns,id,name,amount,created\n");
        for (int i = 1; i <= 1000; i++) {
            String name = i == 7 ? "" : i == 8 ? "say \"\"hi\"\", 'you'" : "item " + i;
            batch.append("insert,\"").append(i).append("\",").append(i == 5 ? "" : "\"" + name + "\"")
                    .append(",\"").append(i).append(".25\",\"2024-01-02 03:04:05.123\"\n");
        }
        batch.append("update,\"3\",\"changed\",\"3.25\",\"2024-01-02 03:04:05.123\"\n");
        batch.append("delete,\"4\"\ncommit,42\n");

        List<IncomingBatch> loaded = engine.getDataLoaderService().loadDataBatch(batch.toString());

        assertEquals(AbstractBatch.Status.OK, loaded.get(0).getStatus());
        assertEquals(999, template.queryForInt("select count(*) from bulk_item"));
        assertEquals("changed", template.queryForString("select name from bulk_item where id = ?", 3));
        Row row = template.queryForRow("select name, amount from bulk_item where id = ?", 1000);
        assertEquals("item 1000", row.getString("name"));
        assertEquals("1000.25", row.getBigDecimal("amount").toPlainString());
        assertEquals(null, template.queryForString("select name from bulk_item where id = ?", 5));
        assertEquals("", template.queryForString("select name from bulk_item where id = ?", 7));
        assertEquals("say \"hi\", 'you'", template.queryForString("select name from bulk_item where id = ?", 8));

        engine.getParameterService().saveParameter("db.jdbc.bulk.execute.batch.override", "true", "test");
        assertInstanceOf(JdbcBatchBulkDatabaseWriter.class,
                bulk.getDataWriter("001", null, engine.getTargetDialect(), null, null, null, null, null));
    }

    /** With postgres.bulk.copy.binary the rows go in COPY's binary format, NULLs among them. */
    @Test
    void loadsBatchWithBinaryCopy() {
        engine.getParameterService().saveParameter("postgres.bulk.copy.binary", "true", "test");
        try {
            List<IncomingBatch> loaded = engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,bulkchannel\nbatch,50\n"
                    + "table,bulk_item\nkeys,id\ncolumns,id,name,amount,created\ninsert,\"1\",,\"1.50\",\"2024-01-02 03:04:05.123\"\n"
                    + "insert,\"2\",\"two\",,\ncommit,50\n");

            assertEquals(AbstractBatch.Status.OK, loaded.get(0).getStatus());
            assertEquals("1||1.50|2024-01-02 03:04:05.123,2|two||", template.queryForString("select string_agg(concat_ws('|', id, "
                    + "coalesce(name, ''), coalesce(amount::text, ''), coalesce(created::text, '')), ',' order by id) from bulk_item"));
        } finally {
            engine.getParameterService().deleteParameter("000", "corp", "postgres.bulk.copy.binary");
        }
    }

    /**
     * A COPY that got no rows ends keeping the transaction's earlier work; one that the server refuses
     * at its commit (a deferred key) gives the connection back with auto-commit on, as it came.
     */
    @Test
    void copyWriterEndsCleanWithoutRowsAndAfterARefusedCommit() throws Exception {
        template.update("drop table if exists bulk_defer");
        template.update("create table bulk_defer (id integer, constraint bulk_defer_pk primary key (id) deferrable initially deferred)");
        JdbcSqlTransaction transaction = (JdbcSqlTransaction) template.startSqlTransaction();
        try {
            transaction.execute("insert into bulk_item (id) values (1)");
            new PgCopyWriter(transaction, engine.getDatabasePlatform().getTableFromCache("bulk_item", true),
                    engine.getDatabasePlatform().getDatabaseInfo(), false, null).close();
            assertEquals(1, template.queryForInt("select count(*) from bulk_item"));

            transaction.getConnection().setAutoCommit(true);
            Table table = engine.getDatabasePlatform().getTableFromCache("bulk_defer", true);
            PgCopyWriter writer = new PgCopyWriter(transaction, table, engine.getDatabasePlatform().getDatabaseInfo(), false, null);
            writer.writeRow(table.getColumns(), new String[] { "1" });
            writer.writeRow(table.getColumns(), new String[] { "1" });
            assertThrows(BulkValueException.class, writer::close);
            assertTrue(transaction.getConnection().getAutoCommit());
        } finally {
            transaction.getConnection().setAutoCommit(false);
            transaction.close();
            template.update("drop table if exists bulk_defer");
        }
    }

    /**
     * A batch whose commit the server refuses as the writer ends it (a deferred key) is in error
     * with the server's message and an error row, as Manage › Incoming Batches shows it. The JDBC
     * batch writer's batch refused for a missing parent keeps the server's SQL state. A COPY refused
     * at its table's end names no failed row; the JDBC batch writer's duplicate in a unique column that
     * isn't the key keeps the server's SQL state and message.
     */
    @Test
    void batchRefusedAtItsEndIsInError() {
        template.update("drop table if exists bulk_late");
        template.update("create table bulk_late (id integer, parent_id integer references bulk_item (id), code varchar(10) "
                + "constraint bulk_late_code unique, constraint bulk_late_pk primary key (id) deferrable initially deferred)");
        try {
            engine.getDatabasePlatform().resetCachedTableModel();
            List<IncomingBatch> loaded = engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,46\n"
                    + "table,bulk_late\nkeys,id\ncolumns,id\ninsert,\"1\"\ninsert,\"1\"\ncommit,46\n");
            assertEquals(AbstractBatch.Status.ER, loaded.get(0).getStatus());
            IncomingBatch batch = engine.getIncomingBatchService().findIncomingBatch(46, "001");
            assertEquals(AbstractBatch.Status.ER, batch.getStatus());
            assertTrue(batch.getSqlMessage().contains("bulk_late_pk"), batch.getSqlMessage());
            assertEquals("bulk_late", engine.getDataLoaderService().getCurrentIncomingError(46, "001").getTargetTableName());

            template.update("insert into bulk_item (id) values (1)");
            engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,bulkchannel\nbatch,48\ntable,bulk_late\nkeys,id\n"
                    + "columns,id,parent_id\ninsert,\"3\",\"1\"\ninsert,\"4\",\"9\"\ninsert,\"5\",\"1\"\ncommit,48\n");
            batch = engine.getIncomingBatchService().findIncomingBatch(48, "001");
            assertEquals(AbstractBatch.Status.ER, batch.getStatus());
            // Incoming Batches offers Change › Ignore Row only for a failed line number above 0
            assertEquals(0, batch.getFailedLineNumber());

            engine.getParameterService().saveParameter("db.jdbc.bulk.execute.batch.override", "true", "test");
            engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,bulkchannel\nbatch,47\n"
                    + "table,bulk_late\nkeys,id\ncolumns,id,parent_id\ninsert,\"2\",\"9\"\ncommit,47\n");
            assertEquals("23503", engine.getIncomingBatchService().findIncomingBatch(47, "001").getSqlState());
            template.update("insert into bulk_late (id, code) values (6, 'a')");
            engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,bulkchannel\nbatch,49\n"
                    + "table,bulk_late\nkeys,id\ncolumns,id,code\ninsert,\"7\",\"a\"\ncommit,49\n");
            batch = engine.getIncomingBatchService().findIncomingBatch(49, "001");
            assertEquals(AbstractBatch.Status.ER + "/23505", batch.getStatus() + "/" + batch.getSqlState());
            assertTrue(batch.getSqlMessage().contains("bulk_late_code"), batch.getSqlMessage());
        } finally {
            template.update("drop table if exists bulk_late");
        }
    }

    /**
     * A load-only engine on an H2 runtime database loads a batch into the PostgreSQL database
     * that its target.db.* keys name (the password encrypted), and keeps the batch in its own tables.
     */
    @Test
    void loadOnlyEngineLoadsIntoItsTargetDatabase() {
        Properties properties = loadOnlyEngine("target-load");
        properties.setProperty("target.db.password", "enc:" + SecurityServiceFactory.create().encrypt(TestDatabases.PASSWORD));
        ClientSymmetricEngine loadOnly = new ClientSymmetricEngine(properties, false);
        try {
            loadOnly.setup();
            List<IncomingBatch> loaded = loadOnly.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,66\n"
                    + "table,bulk_item\nkeys,id\ncolumns,id,name\ninsert,\"1\",\"one\"\ninsert,\"2\",\"two\"\ncommit,66\n");

            assertEquals(AbstractBatch.Status.OK, loaded.get(0).getStatus());
            assertEquals("one,two", template.queryForString("select string_agg(name, ',' order by id) from bulk_item"));
            assertEquals(1, loadOnly.getSqlTemplate().queryForInt("select count(*) from sym_incoming_batch where batch_id = ? and status = ?",
                    66, "OK"));
        } finally {
            loadOnly.stop();
        }
    }

    /**
     * On that load-only engine, started, a configuration batch's sym_monitor row goes to its H2
     * runtime database, where the monitor service finds it once the batch is committed, and the
     * user's row of the same batch goes to the PostgreSQL target.
     */
    @Test
    void loadOnlyEngineWritesItsOwnTablesToItsRuntimeDatabase() {
        Properties properties = loadOnlyEngine("runtime-load");
        ClientSymmetricEngine loadOnly = new ClientSymmetricEngine(properties, false);
        try {
            loadOnly.start();
            IMonitorService monitors = loadOnly.getExtensionService().getExtensionPoint(IMonitorService.class);
            int before = monitors.getActiveMonitorsForNode("corp", "000").size();
            List<IncomingBatch> loaded = loadOnly.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,config\nbatch,67\n"
                    + "table,sym_monitor\nkeys,monitor_id\ncolumns,monitor_id,external_id,node_group_id,type,threshold,enabled\n"
                    + "insert,\"Runtime Loader\",\"ALL\",\"corp\",\"batchError\",\"5\",\"1\"\n"
                    + "table,bulk_item\nkeys,id\ncolumns,id,name\ninsert,\"3\",\"three\"\ncommit,67\n");

            assertEquals(AbstractBatch.Status.OK, loaded.get(0).getStatus());
            assertEquals(before + 1, monitors.getActiveMonitorsForNode("corp", "000").size());
            assertEquals(5L, monitors.getActiveMonitorsForNode("corp", "000").stream()
                    .filter(m -> m.getMonitorId().equals("Runtime Loader")).findFirst().get().getThreshold());
            assertEquals("three", template.queryForString("select name from bulk_item where id = ?", 3));
        } finally {
            loadOnly.stop();
        }
    }

    /**
     * On that load-only engine, a batch that PostgreSQL refuses only at its commit (a deferred key
     * to a missing parent) is in error and leaves its sym_monitor row in neither database; with the
     * parent there, the same batch loads each row into its own database.
     */
    @Test
    void loadOnlyEngineKeepsNoRowOfABatchRefusedAtCommit() {
        template.update("drop table if exists bulk_kid");
        template.update("create table bulk_kid (id integer primary key, parent_id integer references bulk_item (id) deferrable initially deferred)");
        ClientSymmetricEngine loadOnly = new ClientSymmetricEngine(loadOnlyEngine("commit-load"), false);
        try {
            loadOnly.setup();
            String batch = "nodeid,001\nchannel,config\nbatch,68\n"
                    + "table,sym_monitor\nkeys,monitor_id\ncolumns,monitor_id,external_id,node_group_id,type,threshold,enabled\n"
                    + "insert,\"Commit Loader\",\"ALL\",\"corp\",\"batchError\",\"76\",\"1\"\n"
                    + "table,bulk_kid\nkeys,id\ncolumns,id,parent_id\ninsert,\"1\",\"9\"\ncommit,68\n";
            String monitors = "select count(*) from sym_monitor where monitor_id = ?";

            assertEquals(AbstractBatch.Status.ER, loadOnly.getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
            assertEquals(0, loadOnly.getSqlTemplate().queryForInt(monitors, "Commit Loader"));
            assertEquals(0, template.queryForInt("select count(*) from bulk_kid"));

            template.update("insert into bulk_item (id) values (9)");
            assertEquals(AbstractBatch.Status.OK, loadOnly.getDataLoaderService().loadDataBatch(batch).get(0).getStatus());
            assertEquals(1, loadOnly.getSqlTemplate().queryForInt(monitors, "Commit Loader"));
            assertEquals(0, template.queryForInt(monitors, "Commit Loader"));
            assertEquals(9, template.queryForInt("select parent_id from bulk_kid where id = ?", 1));
        } finally {
            loadOnly.stop();
            template.update("drop table if exists bulk_kid");
        }
    }

    /**
     * As ProBulkDataLoaderFactory does past its licence check, the Redshift and Snowflake
     * loaders load the inserts staged before an update, uploading them to S3 (here a local proxy).
     */
    @Test
    void redshiftAndSnowflakeLoadStagedRowsBeforeAnUpdate() throws Exception {
        DataSource dataSource = engine.getDatabasePlatform().getDataSource();
        IDataLoaderFactory[] factories = { new RedshiftBulkDataLoaderFactory(engine), new SnowflakeBulkDataLoaderFactory(engine) };
        IDatabasePlatform[] targets = { new RedshiftDatabasePlatform(dataSource, new SqlTemplateSettings()),
                new SnowflakeDatabasePlatform(dataSource, new SqlTemplateSettings()) };
        Table table = new Table(null, null, "bulk_item", new String[] { "id", "name", "amount", "created" }, new String[] { "id" });
        for (int i = 0; i < factories.length; i++) {
            ISymmetricDialect dialect = mock(ISymmetricDialect.class);
            when(dialect.getPlatform()).thenReturn(engine.getDatabasePlatform());
            when(dialect.getTargetPlatform()).thenReturn(targets[i]);
            when(dialect.getTablePrefix()).thenReturn(engine.getTablePrefix());
            IDataWriter writer = factories[i].getDataWriter("001", null, dialect, null, null, null, null, null);
            Batch batch = new Batch(Batch.BatchType.LOAD, 45, "default", BinaryEncoding.NONE, "001", "000", false);
            try (LocalProxy proxy = new LocalProxy()) {
                assertThrows(RuntimeException.class, () -> {
                    writer.open(new DataContext(batch));
                    writer.start(batch);
                    writer.start(table);
                    writer.write(new CsvData(DataEventType.INSERT, new String[] { "1", "one", "1.50", null }));
                    writer.write(new CsvData(DataEventType.UPDATE, new String[] { "1", "uno", "2.00", null }));
                });
                assertEquals("CONNECT rd2-bucket.s3.amazonaws.com:443 HTTP/1.1", proxy.getRequests().get(0));
            } finally {
                writer.close();
            }
        }
    }

    @Test
    void mariaDbLoadsBatchWithLoadData() {
        ClientSymmetricEngine maria = new ClientSymmetricEngine(TestDatabases.engine(TestDatabases.mariadb(), "rd2bulk"), false);
        try {
            maria.setup();
            ISqlTemplate sql = maria.getSqlTemplate();
            sql.update("drop table if exists rd2_bulk");
            sql.update("create table rd2_bulk (id int primary key, name varchar(50), amount decimal(10,2))");
            maria.getDatabasePlatform().resetCachedTableModel();
            // as ProBulkDataLoaderFactory does past its licence check for a MySQL/MariaDB target
            MySqlBulkDataLoaderFactory factory = new MySqlBulkDataLoaderFactory(maria);
            maria.getExtensionService().addExtensionPoint(factory);
            assertInstanceOf(MySqlBulkDataLoaderFactory.MySqlBulkWriter.class,
                    factory.getDataWriter("001", null, maria.getTargetDialect(), null, null, null, null, null));
            assertEquals(true, factory.isPlatformSupported(maria.getTargetDialect().getPlatform()));
            Channel channel = new Channel("rd2bulk", 1);
            channel.setDataLoaderType("mysql_bulk");
            maria.getConfigurationService().saveChannel(channel, true);
            sql.update("insert into rd2_bulk values (3, 'old', 1)");

            // the inserts staged before the update and the delete are loaded first
            String batch = "nodeid,001\nchannel,rd2bulk\nbatch,43\ntable,rd2_bulk\nkeys,id\ncolumns,id,name,amount\n"
                    + "insert,\"1\",\"it's \"\"one\"\", ok\",\"1.50\"\ninsert,\"2\",,\ninsert,\"3\",\"back\\slash\",\"3\"\n"
                    + "update,\"1\",\"uno\",\"2.00\"\ndelete,\"2\"\ncommit,43\n";
            List<IncomingBatch> loaded = maria.getDataLoaderService().loadDataBatch(batch);

            assertEquals(AbstractBatch.Status.OK, loaded.get(0).getStatus());
            assertEquals(2, sql.queryForInt("select count(*) from rd2_bulk"));
            assertEquals("uno|2.00", sql.queryForString("select concat(name, '|', amount) from rd2_bulk where id = ?", 1));
            assertEquals("back\\slash|3.00", sql.queryForString("select concat(name, '|', amount) from rd2_bulk where id = ?", 3));

            loaded = maria.getDataLoaderService().loadDataBatch(batch.replace("\"1.50\"", "\"x1\"").replace("43", "44"));
            assertEquals(AbstractBatch.Status.ER, loaded.get(0).getStatus());
            assertEquals(0, maria.getDataLoaderService().loadDataBatch(batch.replace("\"1.50\"", "\"x1\"").replace("43", "48")
                    .replaceAll("(update|delete),.*\n", "")).get(0).getFailedLineNumber());
        } finally {
            maria.getSqlTemplate().update("drop table if exists rd2_bulk");
            maria.stop();
        }
    }

    /**
     * A load, table created first, of a table that a load-only engine on H2 captures in its
     * PostgreSQL target, queued and extracted by the load jobs, counts the target table's rows, and
     * its batch, extracted as the batch window extracts it, carries them.
     */
    @Test
    void loadOnlyEngineExtractsALoadFromItsTargetDatabase() {
        Properties properties = loadOnlyEngine("extract-load");
        properties.remove("registration.url");
        ClientSymmetricEngine loadOnly = new ClientSymmetricEngine(properties, false);
        try {
            loadOnly.setup();
            template.update("insert into bulk_item (id, name) values (1, 'one'), (2, 'two')");
            loadOnly.getRegistrationService().openRegistration("store", "001");
            Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
            Trigger trigger = new Trigger("bulk_item", "default");
            loadOnly.getTriggerRouterService().saveTrigger(trigger);
            loadOnly.getTriggerRouterService().saveRouter(router);
            loadOnly.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
            loadOnly.getTriggerRouterService().syncTriggers();
            TableReloadRequest request = new TableReloadRequest();
            request.setTriggerId("ALL");
            request.setRouterId("ALL");
            request.setSourceNodeId("000");
            request.setTargetNodeId("001");
            request.setCreateTime(new Date());
            request.setCreateTable(true);
            loadOnly.getDataService().insertTableReloadRequest(request);
            loadOnly.getJobManager().getJob("Initial Load Queue").invoke(true);
            loadOnly.getJobManager().getJob("Initial Load Extract").invoke(true);

            ExtractRequest extract = loadOnly.getDataExtractorService().getTablesForExtractByLoadId(
                    loadOnly.getDataService().getOutgoingTableReloadStatus().get(0).getLoadId()).get(0);
            assertEquals(2, extract.getRows());
            StringWriter batch = new StringWriter();
            loadOnly.getDataExtractorService().extractOnlyOutgoingBatch("001", extract.getEndBatchId(), batch);
            assertTrue(batch.toString().contains("insert,\"1\",\"one\",,\ninsert,\"2\",\"two\",,\n"), batch.toString());
        } finally {
            loadOnly.stop();
        }
    }

    /** An H2 engine's properties, load-only, whose target.db.* keys name the PostgreSQL test database. */
    private static Properties loadOnlyEngine(String name) {
        Properties properties = TestDatabases.engine(TestDatabases.h2(), name);
        properties.setProperty("load.only", "true");
        TestDatabases.postgres().forEach((key, value) -> properties.setProperty("target." + key, (String) value));
        return properties;
    }
}
