/*
 * Tests that run the engine's Monitor job on an H2 registration server, with a GreenMail SMTP
 * server receiving the email notifications. One engine and one mail server are started for the
 * whole class, and each test saves monitors or notifications and calls runMonitorJob, which
 * invokes the job directly. The outcome is read from the monitor service as the first event for a
 * monitor id. The out-of-memory test also captures the notification logger and writes a wrapper
 * log. The other tests raise insights, one from a logged warning and one from rows that Purge
 * Outgoing deletes. Messages received by the mail server add up across runs, so the counts
 * asserted depend on the order of runs within a test.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.impl.Recommendation;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.notification.NotificationLogger;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The engine's Monitor job on a registration server in H2: the console's monitor service checks
 * the monitors through their monitor types, records and resolves events and insights, and notifies
 * through the "log" and "email" channels.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MonitorJobTest {

    ClientSymmetricEngine engine;

    GreenMail greenMail;

    IMonitorService monitors;

    @BeforeAll
    void start() {
        // A dynamic port avoids clashing with a fixed SMTP port, and the engine is given that port
        // below.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        Properties props = H2Engines.properties("mon", "server", "000", "mon" + System.nanoTime());
        // The Monitor job is kept from starting with the engine, so it runs only when
        // runMonitorJob invokes it.
        props.setProperty("start.monitor.job", "false");
        props.setProperty("smtp.host", "localhost");
        props.setProperty("smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        props.setProperty("smtp.from", "console@example.com");
        engine = new ClientSymmetricEngine(props, true);
        engine.start();
        monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
    }

    @AfterAll
    void stop() {
        engine.uninstall();
        greenMail.stop();
    }

    void runMonitorJob() {
        assertTrue(engine.getJobManager().getJob("Monitor").invoke(true));
    }

    /**
     * Returns the first event for the monitor, or null when there is none.
     */
    MonitorEvent event(String monitorId) {
        List<MonitorEvent> events = monitors.getMonitorEventsByMonitorId(monitorId);
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * An OutOfMemoryError in the wrapper log fires the monitor, a log
     * and an email notification with their default templates report it once, and the event is
     * resolved and reported again when the log no longer has it.
     */
    @Test
    void outOfMemoryInTheWrapperLogFiresTheMonitorAndBothChannelsNotify() throws Exception {
        Monitor oom = Monitor.createSystemMonitor("oom", "ALL", "jvmOutOfMemoryMonitor", 1, 0, 1, 300, 1, false, false);
        monitors.saveMonitor(oom);
        Notification log = new Notification();
        log.setNotificationId("ops-log");
        log.setType("log");
        log.setExternalId("ALL");
        log.setNodeGroupId("ALL");
        log.setSeverityLevel(300);
        log.setEnabled(true);
        log.setExpression(log.getExpression());
        monitors.saveNotification(log);
        Notification mail = new Notification();
        mail.setNotificationId("ops-mail");
        mail.setType("email");
        mail.setExternalId("ALL");
        // The email notification is limited to the "server" node group, which is the group of this
        // engine.
        mail.setNodeGroupId("server");
        mail.setSeverityLevel(300);
        mail.setEnabled(true);
        Notification.EmailExpression expression = (Notification.EmailExpression) mail.getExpression();
        expression.setEmails(List.of("ops@example.com"));
        // The email notification covers only the oom monitor.
        expression.setMonitorIds(List.of("oom"));
        mail.setExpression(expression);
        monitors.saveNotification(mail);

        // A list appender on the notification logger captures what the log notification writes.
        Logger logger = (Logger) LoggerFactory.getLogger(NotificationLogger.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        File logs = new File("logs");
        // Records whether the logs directory already existed, so the finally block deletes it only
        // if the test created it.
        boolean existed = logs.exists();
        try {
            logs.mkdirs();
            // A line stamped with the current time, so the out-of-memory entry counts as recent.
            Files.writeString(new File(logs, "wrapper.log").toPath(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date()) + " ERROR java.lang.OutOfMemoryError: Java heap space\n");
            runMonitorJob();
            MonitorEvent fired = event("oom");
            assertEquals(1, fired.getValue());
            assertFalse(fired.isResolved());
            assertTrue(fired.isNotified());
            assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage()
                    .contains("eventMonitorId=oom eventType=jvmOutOfMemoryMonitor eventNodeId=000 eventValue=1")),
                    appender.list.toString());
            MimeMessage[] received = greenMail.getReceivedMessages();
            assertEquals(1, received.length);
            assertTrue(received[0].getSubject().contains("eventTypes=jvmOutOfMemoryMonitor"), received[0].getSubject());
            assertTrue(GreenMailUtil.getBody(received[0]).contains("eventMonitorId=oom"));

            // A second run while the error is still in the log raises the count to 2 without
            // sending another email.
            runMonitorJob();
            assertEquals(1, greenMail.getReceivedMessages().length);
            assertEquals(2, event("oom").getCount());

            // Once wrapper.log is removed, the next run resolves the event, which logs the
            // resolution and sends a second email.
            Files.delete(new File(logs, "wrapper.log").toPath());
            // Cleared so the check below sees only what this run logged.
            appender.list.clear();
            runMonitorJob();
            assertTrue(event("oom").isResolved());
            assertTrue(appender.list.stream().anyMatch(e -> e.getFormattedMessage().contains("eventIsResolved=true")));
            assertEquals(2, greenMail.getReceivedMessages().length);
        } finally {
            logger.detachAppender(appender);
            if (!existed) {
                FileUtils.deleteQuietly(logs);
            }
            monitors.deleteMonitor("oom");
            monitors.deleteNotification("ops-log");
            monitors.deleteNotification("ops-mail");
        }
    }

    /**
     * A logged warning that the form key limit was lowered makes the Monitor job record the
     * form key insight, whose recommendation offers that limit.
     */
    @Test
    void formKeyWarningRaisesTheFormKeyInsight() throws Exception {
        // Tags the warning with the engine's name "mon" and removes the tag afterwards, so it does
        // not leak into other logging on this thread.
        MDC.put("engineName", "mon");
        try {
            LoggerFactory.getLogger(MonitorJobTest.class)
                    .warn("Acknowledgments exceeded the form key limit, so it is lowered to 500 during the next attempt.");
        } finally {
            MDC.remove("engineName");
        }
        // The insight's run period of a second has passed since any earlier run
        Thread.sleep(1100);
        runMonitorJob();
        MonitorEvent insight = event("Too Many Form Keys");
        assertTrue(insight.isInsight());
        assertEquals(1, insight.getValue());
        Recommendation recommendation = ButtonFactory.getMonitorEventGson().fromJson(insight.getDetails(), Recommendation.class);
        // Option 1 carries the value 500 from the warning text.
        assertEquals(500, recommendation.getOptionValue(1));
        assertEquals(1, monitors.getRecommendations(false).size());
    }

    /**
     * Purge Outgoing deletes the unbatched data older than the stale-gap time (stranded) and the
     * data older than the purge retention (expired); the Monitor job raises the insight with both
     * counts, and none while the purge found no such rows.
     */
    @Test
    void purgedStrandedAndExpiredDataRaiseTheInsight() {
        // Checked on each run instead of every 4 hours, as a user may set it
        monitors.saveMonitor(Monitor.createSystemMonitor("Stranded or Expired Data", "ALL", "strandedOrExpiredData", 1, 0, 1, 200, 7,
                true, false));
        String insert = "insert into sym_data (table_name, event_type, trigger_hist_id, create_time) values ('item', 'I', 1, ?)";
        // One unbatched row only a minute old, which the first purge is expected to leave alone,
        // so no insight is raised.
        engine.getSqlTemplate().update(insert, new Date(System.currentTimeMillis() - 60000));
        assertTrue(engine.getJobManager().getJob("Purge Outgoing").invoke(true));
        runMonitorJob();
        assertNull(event("Stranded or Expired Data"));

        for (int i = 0; i < 3; i++) {
            // Three rows that are two days old, 172,800,000 ms.
            engine.getSqlTemplate().update(insert, new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        }
        // Links the newest row to batch 1, so of the three old rows two are unbatched and one is
        // batched.
        engine.getSqlTemplate().update("insert into sym_data_event (data_id, batch_id) select max(data_id), 1 from sym_data");
        assertTrue(engine.getJobManager().getJob("Purge Outgoing").invoke(true));
        // The purge removes the two unbatched old rows as stranded and the batched one as expired,
        // which leaves only the minute-old row.
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from sym_data"));
        runMonitorJob();
        MonitorEvent insight = event("Stranded or Expired Data");
        // The insight's value is the total, 2 stranded plus 1 expired, which is 3.
        assertEquals(3, insight.getValue());
        assertEquals("The Purge Outgoing job detected 2 rows of stranded data and 1 row of expired data.", ButtonFactory
                .getMonitorEventGson().fromJson(insight.getDetails(), Recommendation.class).getProblemDescription());
    }
}
