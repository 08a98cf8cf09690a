package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.azure.core.util.Configuration;
import com.norsator.symmetric.db.LocalProxy;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.service.IParameterService;

/**
 * File sync's cloud source trackers list the container or bucket that the file trigger's base
 * directory names through the storage client, which calls the service's host through a local
 * proxy that refuses it.
 */
class CloudFileSourceTrackerTest {

    private static ISymmetricEngine engine(String... parameters) {
        IParameterService parameterService = mock(IParameterService.class);
        for (int i = 0; i < parameters.length; i += 2) {
            when(parameterService.getString(parameters[i])).thenReturn(parameters[i + 1]);
        }
        ISymmetricEngine engine = mock(ISymmetricEngine.class);
        when(engine.getParameterService()).thenReturn(parameterService);
        return engine;
    }

    private static FileTriggerRouter trigger(String baseDir) {
        FileTrigger trigger = new FileTrigger();
        trigger.setBaseDir(baseDir);
        trigger.setRecurse(true);
        FileTriggerRouter router = new FileTriggerRouter();
        router.setFileTrigger(trigger);
        return router;
    }

    @Test
    void s3TrackerListsTheBucket() throws Exception {
        S3FileSourceTracker tracker = new S3FileSourceTracker();
        tracker.setSymmetricEngine(engine("file.sync.s3.account.key", "AKIDTEST", "file.sync.s3.secret.key", "secret",
                "file.sync.s3.region", "eu-west-1"));
        FileTriggerRouter router = trigger("s3://cl5-files/in");
        try (LocalProxy proxy = new LocalProxy()) {
            assertTrue(tracker.handlesDir("s3://cl5-files/in") && tracker.checkSourceDir("s3://cl5-files/in"));
            Exception e = assertThrows(Exception.class, () -> tracker.trackChanges(router, new DirectorySnapshot(router), null, false));
            assertTrue(String.valueOf(e).contains("502"), String.valueOf(e));
            assertEquals("CONNECT cl5-files.s3.eu-west-1.amazonaws.com:443 HTTP/1.1", proxy.getRequests().get(0));
        }
    }

    /**
     * The storage client retries a refused call four times, waiting 4, 12 and 28 s, and reads no
     * setting that lowers that: the listing runs on its own thread, and its retries find the local
     * port closed after the first call has been seen.
     */
    @Test
    void azureTrackerListsTheContainer() throws Exception {
        AzureFileSourceTracker tracker = new AzureFileSourceTracker();
        tracker.setSymmetricEngine(engine("file.sync.azure.account.name", "cl5account", "file.sync.azure.sas.token", "sv=2022-11-02&sig=x"));
        FileTriggerRouter router = trigger("azure://cl5-files");
        try (LocalProxy proxy = new LocalProxy()) {
            // the storage client takes its proxy from its own configuration (HTTPS_PROXY)
            Configuration.getGlobalConfiguration().put(Configuration.PROPERTY_HTTPS_PROXY, "http://127.0.0.1:" + proxy.getPort());
            assertTrue(tracker.handlesDir("azure://cl5-files") && tracker.checkSourceDir("azure://cl5-files"));
            Thread lister = new Thread(() -> tracker.trackChanges(router, new DirectorySnapshot(router), null, false));
            lister.setDaemon(true);
            lister.setUncaughtExceptionHandler((thread, e) -> { });
            lister.start();
            for (int i = 0; i < 100 && proxy.getRequests().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("CONNECT cl5account.blob.core.windows.net:443 HTTP/1.1", proxy.getRequests().get(0));
        } finally {
            Configuration.getGlobalConfiguration().remove(Configuration.PROPERTY_HTTPS_PROXY);
        }
    }
}
