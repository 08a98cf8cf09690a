package com.norsator.symmetric.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.norsator.symmetric.console.impl.RabbitMqDatabasePlatform;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.io.JdbcBatchBulkDatabaseWriter;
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
}
