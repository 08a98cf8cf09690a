package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.console.model.MonitorEvent;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.file.IFileSyncScriptCreator;

/**
 * The engine extensions that the extension list registers: the stranded-or-expired-data insight
 * (M24), the unknown-certificate-authority insight (M25) and the file sync zip script creator
 * (M32).
 */
class InsightExtensionsTest {

    private ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() {
        Properties p = new Properties();
        p.setProperty("engine.name", "insight-000");
        p.setProperty("group.id", "corp");
        p.setProperty("external.id", "000");
        p.setProperty("sync.url", "http://localhost:1/sync/insight-000");
        p.setProperty("db.driver", "org.h2.Driver");
        p.setProperty("db.url", "jdbc:h2:mem:insight" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        p.setProperty("db.user", "sa");
        p.setProperty("db.password", "");
        engine = new ClientSymmetricEngine(p, false);
        engine.setup();
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
    }

    private MonitorEventFilter insight(String name) {
        return engine.getExtensionService().getExtensionPointList(MonitorEventFilter.class).stream()
                .filter(filter -> filter.getName2().equals(name)).findFirst().get();
    }

    private static MonitorEvent approvedEvent() {
        MonitorEvent event = new MonitorEvent();
        event.setApprovedBy("admin");
        return event;
    }

    @Test
    void strandedDataInsightRaisesTheStaleGapByTwentyMinutes() {
        int before = engine.getParameterService().getInt("routing.stale.dataid.gap.time.ms", 1200000);
        MonitorEventFilter insight = insight("strandedOrExpiredData");
        assertTrue(insight.isAutoApproved());
        assertTrue(insight.handleMonitorEvent(approvedEvent(), new Recommendation("problem", "action", true)));
        engine.getParameterService().rereadParameters();
        assertEquals(before + 1200000, engine.getParameterService().getInt("routing.stale.dataid.gap.time.ms"));
    }

    @Test
    void unknownAuthorityInsightRefusesAnUnknownNode() {
        Recommendation recommendation = new Recommendation("problem", "action", true);
        recommendation.put("nodeIdSet", List.of("999"));
        assertFalse(insight("unknownCa").handleMonitorEvent(approvedEvent(), recommendation));
    }

    @Test
    void zipScriptCreatorMakesTheZipScript() {
        IFileSyncScriptCreator creator = engine.getExtensionService().getExtensionPoint(IFileSyncScriptCreator.class);
        assertInstanceOf(ZipFileSyncScript.class, creator.create("001"));
    }

}
