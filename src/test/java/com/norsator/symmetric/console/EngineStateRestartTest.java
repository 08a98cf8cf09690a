package com.norsator.symmetric.console;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.console.impl.GroupEditPanel;
import com.norsator.symmetric.console.impl.JobEditPanel;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.common.SideMenuLayout;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.stream.Collectors;

import de.f0rce.ace.AceEditor;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.util.PropertiesUtil;

/**
 * What the console saves (an extension and a custom job included), a load and what symconsole reports of them:
 * the engine keeps them in its database, so a restarted engine and symconsole's own
 * engine on the same database see them.
 */
class EngineStateRestartTest {

    @TempDir
    Path home;

    /** symconsole as execute() runs it, with its own engine, without the System.exit of its error paths. */
    static class Console extends SymmetricConsole {

        Console() {
            super("symconsole", "<subcommand> [options] [args]", "SymConsole.Option.");
        }

        String run(String... args) throws Exception {
            PrintStream systemOut = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            try {
                Options options = new Options();
                buildOptions(options);
                CommandLine line = new DefaultParser().parse(options, args);
                configurePropertiesFile(line);
                executeWithOptions(line);
            } finally {
                if (engine != null) {
                    engine.stop();
                }
                System.setOut(systemOut);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void savedConfigurationAndLoadOutliveARestartAndSymconsoleSeesThem() throws Exception {
        ConsoleWindow c = new ConsoleWindow().engine("corp-000", "db.url=jdbc:h2:file:" + home.resolve("db"));
        Path engines = c.engines;
        long loadId;
        String routerId;
        try {
            c.start().login();
            ISymmetricEngine engine = c.engine();
            // The engine's own group is saved first, so Auto Create can link a new group to it.
            c.tab("Configure");
            _click(_get(HorizontalLayout.class, s -> s.withPredicate(h -> h.getChildren()
                    .anyMatch(child -> child instanceof Span && "Details".equals(((Span) child).getText())))));
            SideMenuLayout menu = _find(SideMenuLayout.class).stream().filter(m -> m.isVisible() && m.isAttached()).findFirst().get();
            _click(_get(menu, Button.class, s -> s.withPredicate(b -> "Groups".equals(b.getElement().getProperty("innerHTML")))));
            GroupEditPanel groups = _get(GroupEditPanel.class);
            _click(_get(groups, Button.class, s -> s.withText("New")));
            _setValue(_get(TextField.class, s -> s.withId("nodeGroupId")), "corp");
            _click(_get(Button.class, s -> s.withText("Save")));
            _click(_get(groups, Button.class, s -> s.withText("Auto Create...")));
            TextField groupField = _get(TextField.class, s -> s.withLabel("Node Group"));
            Component dialog = groupField;
            while (!(dialog instanceof Dialog)) {
                dialog = dialog.getParent().get();
            }
            _setValue(groupField, "store");
            _click(_get(dialog, Button.class, s -> s.withText("Next")));
            _click(_get(dialog, Button.class, s -> s.withText("Finish")));
            // A Java job with a period and auto start; its script counts the forced runs.
            engine.getSqlTemplate().update("create table tick (id int)");
            _click(_get(menu, Button.class, s -> s.withPredicate(b -> "Jobs".equals(b.getElement().getProperty("innerHTML")))));
            JobEditPanel jobs = _get(JobEditPanel.class);
            _click(_get(jobs, Button.class, s -> s.withText("New")));
            for (Object[] field : new Object[][] { { "jobName", "Tick" }, { "jobType", JobDefinition.JobType.JAVA },
                    { "nodeGroupId", "ALL" }, { "schedule", "60000" }, { "automaticStartup", true } }) {
                _setValue((HasValue<?, Object>) _get(Component.class, s -> s.withId((String) field[0]).withPredicate(f -> f instanceof HasValue)),
                        field[1]);
            }
            _click(_get(Button.class, s -> s.withText("Save")));
            Grid<JobDefinition> grid = _get(jobs, Grid.class);
            grid.select(grid.getListDataView().getItems().filter(j -> j.getJobName().equals("Tick")).findFirst().get());
            _click(_get(jobs, Button.class, s -> s.withText("Edit Script")));
            _get(AceEditor.class).setValue("if (force) engine.getSqlTemplate().update(\"insert into tick values (1)\");");
            _click(_get(Button.class, s -> s.withText("Save")));

            Channel channel = new Channel("sales", 20);
            engine.getConfigurationService().saveChannel(channel, true);
            Trigger trigger = new Trigger();
            trigger.setTriggerId("orders");
            trigger.setSourceTableName("orders");
            trigger.setChannelId("sales");
            engine.getTriggerRouterService().saveTrigger(trigger);
            routerId = engine.getTriggerRouterService().getRoutersByGroupLink(new NodeGroupLink("corp", "store")).get(0).getRouterId();
            engine.getTriggerRouterService().saveTriggerRouter(
                    new TriggerRouter(trigger, engine.getTriggerRouterService().getRouterById(routerId)), true);
            // A renamed trigger keeps its routing.
            trigger.setTriggerId("orders_2");
            engine.getTriggerRouterService().renameTrigger("orders", trigger);
            TableReloadRequest request = new TableReloadRequest();
            request.setTriggerId("ALL");
            request.setRouterId("ALL");
            request.setSourceNodeId("000");
            request.setTargetNodeId("001");
            request.setCreateTime(new Date());
            request.setLastUpdateBy("admin");
            request.setLoadId(7);
            engine.getDataService().insertTableReloadRequest(null, request);
            loadId = request.getLoadId();
            Extension extension = new Extension();
            extension.setExtensionId("restart_marker");
            extension.setExtensionType(Extension.EXTENSION_TYPE_BSH);
            extension.setInterfaceName(ISymmetricEngineLifecycle.class.getName());
            extension.setExtensionText("void started(engine) { System.setProperty(\"restart.marker\", \"started\"); }\n"
                    + "void stopped(engine) { }");
            engine.getExtensionService().saveExtension(extension);
            TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
            transform.setTransformId("orders_to_store");
            transform.setNodeGroupLink(new NodeGroupLink("corp", "store"));
            transform.setSourceTableName("orders");
            transform.getTransformColumns().add(new TransformColumn("id", "order_id", true, "copy", null));
            engine.getTransformService().saveTransformTable(transform, true);
        } finally {
            c.close();
        }

        ClientSymmetricEngine restarted = new ClientSymmetricEngine(engines.resolve("corp-000.properties").toFile(), false);
        try {
            System.clearProperty("restart.marker");
            restarted.start();
            assertEquals("started", System.getProperty("restart.marker"));
            assertEquals("[corp, store]", restarted.getConfigurationService().getNodeGroups().stream().map(NodeGroup::getNodeGroupId)
                    .sorted().collect(Collectors.toList()).toString());
            assertNotNull(restarted.getConfigurationService().getNodeGroupLinkFor("store", "corp", false));
            assertEquals(20, restarted.getConfigurationService().getChannel("sales").getProcessingOrder());
            assertEquals(1, restarted.getTriggerRouterService().getTriggerRouters(false).size());
            TriggerRouter triggerRouter = restarted.getTriggerRouterService().findTriggerRouterById("orders_2", routerId, false);
            assertEquals("sales", triggerRouter.getTrigger().getChannelId());
            assertEquals("store", triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId());
            assertEquals(1, restarted.getDataService().getTableReloadStatus().size());
            TransformTableNodeGroupLink transform = restarted.getTransformService().getTransformTables(true).get(0);
            assertEquals("store", transform.getNodeGroupLink().getTargetNodeGroupId());
            assertEquals("order_id", transform.getTransformColumns().get(0).getTargetColumnName());
            IJob tick = restarted.getJobManager().getJob("Tick");
            assertTrue(tick.isStarted());
            assertEquals("Tick", restarted.getJobManager().getCustomJobDefinitions().get(0).getJobName());
            assertTrue(tick.invoke(true));
            assertEquals(1, restarted.getSqlTemplate().queryForInt("select count(*) from tick"));
        } finally {
            restarted.stop();
        }

        System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
        try {
            String loads = new Console().run("load-list", "--engine", "corp-000");
            assertTrue(loads.contains("Load ID: " + loadId) && loads.contains("Target Node ID: 001"), loads);
            new Console().run("load-cancel", String.valueOf(loadId), "000", "--engine", "corp-000");
            loads = new Console().run("load-list", "--engine", "corp-000");
            assertTrue(loads.contains("Cancelled: true"), loads);
            String usage = new Console().run("license-usage", "--engine", "corp-000");
            assertTrue(usage.contains("Tables: 1 of"), usage);
        } finally {
            System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
        }
    }
}
