/*
 * Builds a dashboard panel that sums up replication health as four status links, a donut chart
 * with a percentage, and an optional system-error notice. setEngine pulls counts from the engine
 * and monitor service into the panel's fields. reload turns those fields into link texts, CSS
 * classes, the percentage and the chart slices, so setEngine must run before reload for the
 * display to match the engine. Each check category adds its size to totalChecks, and its size
 * minus its failures to healthyChecks. The ratio of the two drives both the chart and the label.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.Label;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;

public class HealthPanel extends AbstractDashboardPanel {

   private static final long serialVersionUID = 1L;

   /**
    * Channel ids whose batch errors are reported in the separate system-error notice; incoming
    * errors on these channels are kept out of the incoming health count.
    */
   final Set<String> systemChannels = new HashSet<>(Arrays.asList("heartbeat", "config", "system", "monitor", "dynamic"));

   /**
    * Running totals for the health ratio; setEngine adds to them with +=, so they must be zeroed
    * before each fill.
    */
   int totalChecks = 0;
   int healthyChecks = 0;
   int outgoingErrorCount = 0;
   int outgoingSystemErrorCount = 0;
   int outgoingChannelCount = 0;
   int incomingErrorCount = 0;
   int incomingSystemErrorCount = 0;
   int incomingChannelCount = 0;
   /**
    * Failure counts that reload reads to choose icons, texts and classes for the matching link.
    */
   int offlineNodeCount = 0;
   int firedMonitorCount = 0;

   Span healthPercentLabel = new Span("");
   Label outgoingLink = new Label("");
   Label incomingLink = new Label("");
   Label offlineLink = new Label("");
   Label monitorLink = new Label("");
   Span systemErrorText = new Span("");
   Button moreButton;
   HorizontalLayout systemErrorLayout;

   /**
    * Percent formatter for the health label; with no fraction digits, 0.857 is shown as "86%".
    */
   NumberFormat percentFormat = NumberFormat.getPercentInstance();

   ChartJs chart;
   List<String> healthLabels = new ArrayList<>();
   /**
    * Holds two slices, healthy then unhealthy, in the same order as the chart labels; reload
    * replaces their values on every call.
    */
   PieDataset chartData = new PieDataset();

   /**
    * Lays out, top to bottom, the health header, the chart with its percentage label, the column
    * of status links, and the system-error row, which stays hidden until reload finds system
    * errors.
    */
   public HealthPanel(final ConsoleController controller) {
      super("Overview", controller);
      contentLayout.setSpacing(false);
      percentFormat.setMinimumFractionDigits(0);

      HorizontalLayout columnHeader = new HorizontalLayout();
      HorizontalLayout healthHeader = createInfoHeader("Health", new Span("Checks to monitor health"), new Icon(VaadinIcon.HEART));
      healthHeader.setWidth("100%");

      columnHeader.addAndExpand(healthHeader);
      columnHeader.setSpacing(false);

      HorizontalLayout columnHolder = new HorizontalLayout();
      columnHolder.setSizeFull();

      VerticalLayout linkColumn = new VerticalLayout();
      linkColumn.setSpacing(false);
      linkColumn.setSizeFull();
      linkColumn.getStyle().set("padding", "16px 16px 0 16px");

      outgoingLink.addClassName("health-link");
      incomingLink.addClassName("health-link");
      offlineLink.addClassName("health-link");
      monitorLink.addClassName("health-link");

      outgoingLink.addClassName("pseudo-link");
      incomingLink.addClassName("pseudo-link");
      offlineLink.addClassName("pseudo-link");
      monitorLink.addClassName("pseudo-link");

      // The listeners are cast to an intersection with Serializable so that the lambda can be
      // serialized along with the component.
      outgoingLink.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> onOutgoingLinkClick(controller, event));
      incomingLink.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> onIncomingLinkClick(controller, event));
      offlineLink.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> onOfflineLinkClick(controller, event));
      monitorLink.addClickListener((ComponentEventListener<ClickEvent<Label>> & Serializable) event -> onMonitorLinkClick(controller, event));

      linkColumn.add(outgoingLink);
      linkColumn.add(incomingLink);
      linkColumn.add(offlineLink);
      linkColumn.add(monitorLink);
      columnHolder.add(linkColumn);
      columnHolder.setSpacing(true);

      systemErrorText.getElement().getThemeList().add("font-size-xs");
      systemErrorText.addClassName("less-contrast");

      // The "more" button opens whichever batch screen has more system errors; see onMoreClick.
      moreButton = ButtonFactory.createLinkButton("more", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onMoreClick(controller, event));
      systemErrorLayout = new HorizontalLayout(systemErrorText, moreButton);
      systemErrorLayout.setPadding(false);
      systemErrorLayout.setVisible(false);
      systemErrorLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

      VerticalLayout chartLayout = new VerticalLayout();
      chartLayout.setPadding(false);

      contentLayout.add(columnHeader);
      contentLayout.add(chartLayout);
      contentLayout.add(columnHolder);
      contentLayout.add(systemErrorLayout);
      // The chart area gets twice the spare height that the link column gets.
      contentLayout.setFlexGrow(1, columnHolder);
      contentLayout.setFlexGrow(2, chartLayout);
      contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, systemErrorLayout);

      // The chart must exist before it is added to chartLayout below, since createChart is what
      // assigns the chart field.
      createChart();
      chartLayout.add(chart);
      chartLayout.add(healthPercentLabel);
      chartLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, chart);
      chartLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, healthPercentLabel);

   }

   /**
    * Zeroes the accumulators and most per-category counts; the system error counts are not reset
    * here because setEngine assigns them outright.
    */
   @Override
   public void refresh() {
      totalChecks = 0;
      healthyChecks = 0;
      outgoingErrorCount = 0;
      outgoingChannelCount = 0;
      incomingErrorCount = 0;
      incomingChannelCount = 0;
      offlineNodeCount = 0;
      firedMonitorCount = 0;
   }

   @Override
   public void setEngine(ISymmetricEngine engine) {
      // Resets the running totals first, because every category below adds onto totalChecks and
      // healthyChecks.
      refresh();
      int totalNodes = engine.getNodeService().findAllNodeSecurity(true).size();
      OutgoingBatches outgoingErrors = engine.getOutgoingBatchService().getOutgoingBatchErrors(-1);
      // Outgoing system errors are counted from the same error list, kept to the system channels
      // only.
      outgoingSystemErrorCount = outgoingErrors.filterBatchesForChannels(systemChannels).size();
      outgoingErrorCount = outgoingErrors.countBatches(true);
      // Each distinct outgoing channel of this node's group is one health check; each reported
      // outgoing error takes one away from the healthy total.
      outgoingChannelCount = getChannelNames(engine, true).size();
      totalChecks += outgoingChannelCount;
      healthyChecks += (outgoingChannelCount - outgoingErrorCount);
      incomingChannelCount = getChannelNames(engine, false).size();
      List<IncomingBatch> incomingErrors = engine.getIncomingBatchService().findIncomingBatchErrors(-1);
      List<IncomingBatch> systemIncomingErrors = new ArrayList<>();
      // Splits incoming errors into system and non-system lists, so that system-channel errors
      // feed only the notice and not the health ratio.
      for (IncomingBatch batch : incomingErrors) {
         if (systemChannels.contains(batch.getChannelId())) {
            systemIncomingErrors.add(batch);
         }
      }
      // Removes the system batches from incomingErrors, so that incomingErrorCount counts only
      // non-system channels.
      incomingErrors.removeAll(systemIncomingErrors);

      incomingSystemErrorCount = systemIncomingErrors.size();
      incomingErrorCount = incomingErrors.size();
      totalChecks += incomingChannelCount;
      healthyChecks += (incomingChannelCount - incomingErrorCount);
      // The offline threshold in minutes comes from the console.report.as.offline.minutes
      // parameter, with MINUTES_PER_DAY as the default.
      List<Node> offlineNodesList = engine.getNodeService().findOfflineNodes(engine.getParameterService().getInt("console.report.as.offline.minutes", ConsoleProperties.MINUTES_PER_DAY));
      // If the only node reported offline is the console's own identity, the list is emptied, so
      // that node alone never shows as offline.
      if(offlineNodesList.size() == 1
            && offlineNodesList.get(0).getNodeId()
            .equals(controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId())) {
         offlineNodesList.clear();
      }
      offlineNodeCount = offlineNodesList.size();
      // Each known node is one check; offline nodes are subtracted from the healthy total.
      totalChecks += totalNodes;
      healthyChecks += (totalNodes - offlineNodeCount);
      // Fired events and active monitors are both limited to non-insight entries, so the two
      // counts cover the same kind of monitor.
      List<MonitorEvent> monitorEvents = controller.getMonitorService().getMonitorEventsFiltered(-1, null, 0, engine.getNodeId(), false);
      monitorEvents = monitorEvents.stream()
            .filter(event -> !event.isInsight())
            .collect(Collectors.toList());
      List<Monitor> monitors = controller
            .getMonitorService()
            .getActiveMonitorsForNode(engine.getParameterService().getString("group.id"),
                    engine.getParameterService().getString("external.id"));
      monitors = monitors.stream()
            .filter(monitor -> !monitor.isInsight())
            .collect(Collectors.toList());
      // Each active monitor is a check, and each fired event counts against health; for example,
      // with 5 outgoing channels and 1 error, 4 incoming with none, 3 nodes with 1 offline and 2
      // monitors with none fired, the totals are 14 checks and 12 healthy.
      firedMonitorCount = monitorEvents.size();
      totalChecks += monitors.size();
      healthyChecks += (monitors.size() - firedMonitorCount);
   }

   @Override
   public void reload() {

      // Each link is rebuilt from scratch; the healthy and unhealthy classes are swapped so
      // exactly one stays on, and the click handlers later read them.
      outgoingLink.removeAll();
      if (outgoingErrorCount > 0) {
         outgoingLink.setLeftIcon(VaadinIcon.WARNING);
         // Adds an "s" only when the count is above one, so 1 gives "1 Outgoing Error" and 3 gives
         // "3 Outgoing Errors".
         String text = outgoingErrorCount + " Outgoing Error";
         if (outgoingErrorCount > 1) {
            text += "s";
         }
         outgoingLink.setText(text);
         outgoingLink.addClassName("unhealthy");
         outgoingLink.removeClassName("healthy");
      } else {
         outgoingLink.setLeftIcon(VaadinIcon.CHECK);
         outgoingLink.setText("Outgoing Batches OK");
         outgoingLink.addClassName("healthy");
         outgoingLink.removeClassName("unhealthy");
      }

      incomingLink.removeAll();
      if (incomingErrorCount > 0) {
         incomingLink.setLeftIcon(VaadinIcon.WARNING);
         String text = incomingErrorCount + " Incoming Error";
         if (incomingErrorCount > 1) {
            text += "s";
         }
         incomingLink.setText(text);
         incomingLink.addClassName("unhealthy");
         incomingLink.removeClassName("healthy");
      } else {
         incomingLink.setLeftIcon(VaadinIcon.CHECK);
         incomingLink.setText("Incoming Batches OK");
         incomingLink.addClassName("healthy");
         incomingLink.removeClassName("unhealthy");
      }

      offlineLink.removeAll();
      if (offlineNodeCount > 0) {
         offlineLink.setLeftIcon(VaadinIcon.WARNING);
         String text = offlineNodeCount + " Offline Node";
         if (offlineNodeCount > 1) {
            text += "s";
         }
         offlineLink.setText(text);
         offlineLink.addClassName("unhealthy");
         offlineLink.removeClassName("healthy");
      } else {
         offlineLink.setLeftIcon(VaadinIcon.CHECK);
         offlineLink.setText("All Nodes Online");
         offlineLink.addClassName("healthy");
         offlineLink.removeClassName("unhealthy");
      }

      monitorLink.removeAll();
      if (firedMonitorCount > 0) {
         monitorLink.setLeftIcon(VaadinIcon.WARNING);
         // Monitors need the plural on both words, so the whole text is rebuilt instead of adding
         // a suffix.
         String text = firedMonitorCount + " Monitor Fired";
         if (firedMonitorCount > 1) {
            text = firedMonitorCount + " Monitors Fired";
         }
         monitorLink.setText(text);
         monitorLink.addClassName("unhealthy");
         monitorLink.removeClassName("healthy");
      } else {
         monitorLink.setLeftIcon(VaadinIcon.CHECK);
         monitorLink.setText("All Monitors OK");
         monitorLink.addClassName("healthy");
         monitorLink.removeClassName("unhealthy");
      }

      // System errors from both directions share one notice, whose wording depends only on whether
      // the total is one or more.
      int systemErrorCount = outgoingSystemErrorCount + incomingSystemErrorCount;
      if (systemErrorCount > 0) {
         if (systemErrorCount == 1) {
            systemErrorText.setText("System batch in error.");
         } else {
            systemErrorText.setText("System batches in error.");
         }
         systemErrorLayout.setVisible(true);
      } else {
         systemErrorLayout.setVisible(false);
      }

      // Continuing the example above, 12 healthy of 14 checks gives about 0.857.
      double health = (double) healthyChecks / totalChecks;
      // Healthy checks can go below zero when the errors outnumber the channels, so negative
      // ratios are shown as 0%.
      String healthPercent = percentFormat.format(health < 0 ? 0 : health);
      healthPercentLabel.setText(healthPercent);
      // The healthy class is applied only at a full 100%.
      if (health >= 1) {
         healthPercentLabel.addClassName("healthy");
      } else {
         healthPercentLabel.removeClassName("healthy");
      }

      // Clears the old slice values before adding new ones, so the dataset always holds exactly
      // two entries.
      if (chartData.getData() != null) {
          chartData.getData().clear();
       }
      // Truncates rather than rounds, so 0.857 becomes the slices 85 and 15 while the label reads
      // 86%.
      int healthInt = (int) (health * 100);
       chartData.addData(healthInt);
       chartData.addData(100 - healthInt);
      chart.update();
   }

   private void createChart() {
      DonutChartConfig config = new DonutChartConfig();
      // Binds the shared chartData dataset to the two labels, so that later changes to chartData
      // show up on chart.update().
      config.data().labels("Healthy", "Unhealthy").addDataset(chartData).and();

      // Hides the legend and title, draws a full circle, and turns off animation with zero
      // duration, so each refresh redraws at once.
      config.options()
         .legend()
            .display(false)
         .and()
         .rotation(2 * Math.PI)
         .circumference(2 * Math.PI)
         .tooltips()
            .callbacks()
                .label("data.labels[tooltipItem.index] + ': '" +
                       "+ data.datasets[0].data[tooltipItem.index] + '%'").and()
         .and()
         .title()
            .display(false)
            .text("Health")
         .and()
         .animation()
              .animateScale(false)
              .animateRotate(false)
              .duration(0)
         .and()
         .cutoutPercentage(80)
         .maintainAspectRatio(false)
         .responsive(true)
         .done();

      // Colors are matched to slices by position: the first to Healthy, the second to Unhealthy.
      String[] colors = { "#81C784", "#F7464A" };
      chartData.backgroundColor(colors);
      // Starts fully healthy, so the donut is drawn before the first reload supplies real values.
      chartData.addData(100.0);
      chartData.addData(0.0);

      chart = new ChartJs(config);
   }

   /**
    * Collects the normal and reload channel ids of table and file trigger routers whose link has
    * this node's group as its source (outgoing) or its target (incoming); the set drops duplicates
    * shared between routers.
    */
   private Set<String> getChannelNames(ISymmetricEngine engine, boolean outgoing) {
      List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
      List<FileTriggerRouter> fileTriggerRouters = engine.getFileSyncService().getFileTriggerRouters(false);
      String groupId = engine.getParameterService().getString("group.id");
      Set<String> channels = new HashSet<>();
      for (TriggerRouter triggerRouter : triggerRouters) {
         String triggerRouterGroupId = outgoing
               ? triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId()
               : triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
         if (triggerRouterGroupId.equals(groupId)) {
            channels.add(triggerRouter.getTrigger().getChannelId());
            channels.add(triggerRouter.getTrigger().getReloadChannelId());
         }
      }
      for (FileTriggerRouter triggerRouter : fileTriggerRouters) {
         String triggerRouterGroupId = outgoing
               ? triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId()
               : triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
         if (triggerRouterGroupId.equals(groupId)) {
            channels.add(triggerRouter.getFileTrigger().getChannelId());
            channels.add(triggerRouter.getFileTrigger().getReloadChannelId());
         }
      }
      return channels;
   }

   private void onMoreClick(ConsoleController controller, ClickEvent<Button> event) {
      // Ties go to the outgoing screen; either way the view opens with the "system" argument.
      if (outgoingSystemErrorCount >= incomingSystemErrorCount) {
         controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), "system");
      } else {
         controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"), "system");
      }
   }

   /**
    * Navigation is skipped silently when the user lacks read privilege on the target screen.
    */
   private static void onMonitorLinkClick(ConsoleController controller, ClickEvent<Label> event) {
      if (controller.getConsoleUser().hasPrivilegeRead("Manage Monitors Screen")) {
         controller.goToView(controller.getMessage("Manage"), controller.getMessage("Monitors"));
      }
   }

   private static void onOfflineLinkClick(ConsoleController controller, ClickEvent<Label> event) {
      if (controller.getConsoleUser().hasPrivilegeRead("Nodes Screen")) {
         controller.goToView(controller.getMessage("Manage"), controller.getMessage("Nodes"));
      }
   }

   private void onIncomingLinkClick(ConsoleController controller, ClickEvent<Label> event) {
      if (controller.getConsoleUser().hasPrivilegeRead("Incoming Batches Screen")) {
         // Reads the class left by reload: when errors were shown, the batch view opens filtered
         // to the ER status, and otherwise it opens unfiltered.
         if (incomingLink.hasClassName("unhealthy")) {
            controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"), AbstractBatch.Status.ER);
         } else {
            controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"));
         }
      }
   }

   /**
    * Mirrors the incoming handler, using outgoingLink's class to decide whether to filter on the
    * ER status.
    */
   private void onOutgoingLinkClick(ConsoleController controller, ClickEvent<Label> event) {
      if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Batches Screen")) {
         if (outgoingLink.hasClassName("unhealthy")) {
            controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), AbstractBatch.Status.ER);
         } else {
            controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"));
         }
      }
   }

}
