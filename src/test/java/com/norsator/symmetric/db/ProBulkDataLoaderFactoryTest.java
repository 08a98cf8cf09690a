package com.norsator.symmetric.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.norsator.symmetric.console.impl.RabbitMqDatabasePlatform;
import com.norsator.symmetric.db.bulk.OracleBulkDataLoaderFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.io.JdbcBatchBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.service.IParameterService;

/**
 * Without a licence key the bulk loader of a MariaDB target is the host's JDBC batch writer, and
 * an engine whose target platform is one of the project's (MongoDB) is refused at start.
 */
class ProBulkDataLoaderFactoryTest {

    @Test
    void fallsBackWithoutKeyAndRefusesProjectTargets() {
        ClientSymmetricEngine engine = new ClientSymmetricEngine(TestDatabases.engine(TestDatabases.mariadb(), "mariabulk"), false);
        try {
            engine.setup();
            IDataLoaderFactory bulk = engine.getExtensionService().getExtensionPointList(IDataLoaderFactory.class).stream()
                    .filter(f -> "bulk".equals(f.getTypeName())).findFirst().get();
            assertEquals(JdbcBatchBulkDatabaseWriter.class,
                    bulk.getDataWriter("001", null, engine.getTargetDialect(), null, null, null, null, null).getClass());
            assertFalse(bulk.isPlatformSupported(new RabbitMqDatabasePlatform(new SqlTemplateSettings(), "amqp://localhost", null, null)));

            SqlTemplateSettings settings = new SqlTemplateSettings();
            settings.setProperties(TestDatabases.typed(TestDatabases.connection("mongodb", "mongodb://localhost:27017/sym", null, null)));
            IDatabasePlatform mongo = ProDatabasePlatformFactory.getInstance().create(null, settings, true, false, false, false);
            ISymmetricEngine mongoEngine = mock(ISymmetricEngine.class);
            ISymmetricDialect dialect = mock(ISymmetricDialect.class);
            IParameterService parameterService = mock(IParameterService.class);
            when(mongoEngine.isRegistered()).thenReturn(true);
            when(mongoEngine.getSymmetricDialect()).thenReturn(dialect);
            when(dialect.getTargetPlatform()).thenReturn(mongo);
            when(mongoEngine.getParameterService()).thenReturn(parameterService);
            List<ISymmetricEngineLifecycle> lifecycles = engine.getExtensionService().getExtensionPointList(ISymmetricEngineLifecycle.class);
            assertTrue(lifecycles.stream().anyMatch(lifecycle -> {
                try {
                    lifecycle.started(mongoEngine);
                    return false;
                } catch (RuntimeException e) {
                    return e.getMessage().contains("MongoPlatform");
                }
            }));
        } finally {
            engine.stop();
        }
    }

    /**
     * As ProBulkDataLoaderFactory does past its licence check for an Oracle target, the SQL*Loader
     * writer stages inserts one record a line for the loader command (here a script that reads the
     * password and exits 0), and writes a row whose text holds the line terminator through the
     * default writer, after the rows staged before it.
     */
    @Test
    void oracleBulkWriterWritesRowWithLineTerminatorThroughDefaultWriter(@TempDir Path dir) throws Exception {
        Path loader = Files.writeString(dir.resolve("loader.sh"), "#!/bin/sh\ncat > /dev/null\n");
        loader.toFile().setExecutable(true);
        Properties properties = TestDatabases.engine(TestDatabases.h2(), "orabulk");
        properties.setProperty("staging.dir", dir.resolve("staging").toString());
        properties.setProperty("oracle.bulk.load.sqlldr.cmd", loader.toString());
        properties.setProperty("dataloader.bulk.keep.staging.files", "true");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        try {
            engine.setup();
            engine.getSqlTemplate().update("create table ora_item (id integer primary key, name varchar(50))");
            engine.getDatabasePlatform().resetCachedTableModel();
            IDataWriter writer = new OracleBulkDataLoaderFactory(engine).getDataWriter("001", null, engine.getTargetDialect(),
                    null, null, null, null, null);
            Batch batch = new Batch(Batch.BatchType.LOAD, 51, "default", BinaryEncoding.NONE, "001", "000", false);
            Table table = new Table(null, null, "ora_item", new String[] { "id", "name" }, new String[] { "id" });
            try {
                writer.open(new DataContext(batch));
                writer.start(batch);
                writer.start(table);
                writer.write(new CsvData(DataEventType.INSERT, new String[] { "1", "one" }));
                writer.write(new CsvData(DataEventType.INSERT, new String[] { "2", null }));
                writer.write(new CsvData(DataEventType.INSERT, new String[] { "3", "line one\nline two" }));
                writer.end(table);
                writer.end(batch, false);
            } finally {
                writer.close();
            }
            try (Stream<Path> files = Files.walk(dir.resolve("staging"))) {
                assertEquals("\"1\"|\"one\"\n\"2\"|\n",
                        Files.readString(files.filter(file -> file.getFileName().toString().matches(".*\\.dat(\\.\\w+)?")).findFirst().get()));
            }
            assertEquals("line one\nline two", engine.getSqlTemplate().queryForString("select name from ora_item where id = ?", 3));
        } finally {
            engine.stop();
        }
    }
}
