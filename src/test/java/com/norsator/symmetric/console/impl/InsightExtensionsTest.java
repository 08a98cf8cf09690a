/*
 * Each test builds a fresh engine in setUp and destroys it afterwards, looks one extension up
 * through the engine's extension service, and checks what it does. Insights are found by monitor
 * type and handed an approved event. File conflict resolvers are checked by running their commands
 * in a BeanShell interpreter. The reload thread assigner is given three extract requests and a set
 * of queue names.
 */
package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.model.MonitorEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ext.IReloadQueueThreadAssigner;
import org.norsator.symmetric.file.IFileConflictResolver;
import org.norsator.symmetric.file.IFileSyncScriptCreator;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;

/**
 * The engine extensions that the extension list registers: the stranded-or-expired-data insight,
 * the unknown-certificate-authority insight, the file conflict resolvers, the
 * reload thread assigner and the file sync zip script creator.
 */
class InsightExtensionsTest {

    private ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() {
        // The nanoTime suffix gives every setUp call a different last argument, so no two tests
        // pass the same value.
        Properties p = H2Engines.properties("insight-000", "corp", "000", "insight" + System.nanoTime());
        engine = new ClientSymmetricEngine(p, false);
        engine.setup();
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, pairing each setup with a destroy.
        engine.destroy();
    }

    private MonitorEventFilter insight(String name) {
        // get() throws NoSuchElementException when no registered filter has that monitor type,
        // which fails the test.
        return engine.getExtensionService().getExtensionPointList(MonitorEventFilter.class).stream()
                .filter(filter -> filter.getMonitorType().equals(name)).findFirst().get();
    }

    /**
     * Only the approver is set.
     */
    private static MonitorEvent approvedEvent() {
        MonitorEvent event = new MonitorEvent();
        event.setApprovedBy("admin");
        return event;
    }

    @Test
    void strandedDataInsightRaisesTheStaleGapByTwentyMinutes() {
        // The expected value below is this reading plus 1200000, so the test holds whatever value
        // the parameter starts with.
        int before = engine.getParameterService().getInt("routing.stale.dataid.gap.time.ms", 1200000);
        MonitorEventFilter insight = insight("strandedOrExpiredData");
        assertTrue(insight.isAutoApproved());
        assertTrue(insight.handleMonitorEvent(approvedEvent(), new Recommendation("problem", "action", true)));
        // Rereads parameters so the getInt below reflects the change the handler made.
        engine.getParameterService().rereadParameters();
        assertEquals(before + 1200000, engine.getParameterService().getInt("routing.stale.dataid.gap.time.ms"));
    }

    @Test
    void unknownAuthorityInsightRefusesAnUnknownNode() {
        Recommendation recommendation = new Recommendation("problem", "action", true);
        // The set names only node 999, which this fresh engine has never stored.
        recommendation.put("nodeIdSet", List.of("999"));
        assertFalse(insight("unknownCa").handleMonitorEvent(approvedEvent(), recommendation));
    }

    @Test
    void zipScriptCreatorMakesTheZipScript() {
        IFileSyncScriptCreator creator = engine.getExtensionService().getExtensionPoint(IFileSyncScriptCreator.class);
        assertInstanceOf(ZipFileSyncScript.class, creator.create("001"));
    }


    /**
     * Each resolver's command, run in the file sync script as the engine runs it, keeps the
     * incoming file only when the target file is older (NEWER_WINS) or newer (OLDER_WINS).
     */
    @Test
    void fileConflictResolversKeepTheNewerOrTheOlderFile() throws Exception {
        FileSnapshot snapshot = new FileSnapshot();
        snapshot.setFileModifiedTime(2000L);
        List<IFileConflictResolver> resolvers = engine.getExtensionService().getExtensionPointList(IFileConflictResolver.class);
        // Equality of sets ignores order, so this only demands exactly these two names.
        assertEquals(Set.of("NEWER_WINS", "OLDER_WINS"), new TreeSet<>(resolvers.stream().map(IFileConflictResolver::getName).toList()));
        for (IFileConflictResolver resolver : resolvers) {
            bsh.Interpreter script = new bsh.Interpreter();
            File target = File.createTempFile("target", ".txt");
            try {
                // The target file's time of 3000 is after the snapshot's 2000, so the target is
                // the newer file.
                target.setLastModified(3000L);
                script.set("targetFile", target);
                // Starts as true, so a command that never assigns processFile leaves it true.
                script.set("processFile", true);
                script.eval(resolver.getResolveCommand(snapshot));
                // With the target newer, OLDER_WINS expects true and NEWER_WINS expects false.
                assertEquals(resolver.getName().equals("OLDER_WINS"), script.get("processFile"), resolver.getName());
            } finally {
                target.delete();
            }
        }
    }

    /** Reload extract threads are shared out by rows, and the reload queue gets one per thread. */
    @Test
    void reloadRequestsAreSpreadOverTheExtractThreadsAndTheirQueues() {
        // Use all threads for the reload queue, with two extract threads per server.
        engine.getParameterService().saveParameter("initial.load.queue.use.all.threads", "true", "test");
        engine.getParameterService().saveParameter("initial.load.extract.thread.per.server.count", 2, "test");
        engine.getParameterService().rereadParameters();
        IReloadQueueThreadAssigner assigner = engine.getExtensionService().getExtensionPoint(IReloadQueueThreadAssigner.class);
        Channel reload = new Channel("reload", 1);
        reload.setMaxBatchSize(1000);
        reload.setMaxBatchToSend(10);
        List<ExtractRequest> requests = new ArrayList<>();
        // Each request's row count also serves as its request id.
        for (long rows : new long[] { 500, 300, 100 }) {
            ExtractRequest request = new ExtractRequest();
            request.setRequestId(rows);
            request.setNodeId("001");
            request.setLoadId(1);
            request.setRows(rows);
            request.setStatus(ExtractRequest.ExtractStatus.NE);
            requests.add(request);
        }
        assertEquals(3, assigner.assignThreadsToExtractRequests(requests, reload).size());
        // The 500-row request fills thread 0. The 300-row and 100-row requests share thread 1,
        // which gives 400 rows against 500.
        assertEquals(0, requests.get(0).getThreadId());
        assertEquals(1, requests.get(1).getThreadId());
        assertEquals(1, requests.get(2).getThreadId());

        Set<String> queues = new TreeSet<>(List.of("default", "reload"));
        // Adds one queue per extract thread, named from the reload channel as reload!0 and
        // reload!1, and keeps the queues already in the set.
        assigner.addDynamicQueues(queues, CommunicationType.EXTRACT);
        assertEquals(new TreeSet<>(List.of("default", "reload", "reload!0", "reload!1")), queues);
    }
}
