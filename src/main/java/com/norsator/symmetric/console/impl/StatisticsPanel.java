/*
 * Shows a throughput statistics dashboard with a header row and three dashboard panels: usage,
 * summary and channel breakdown. init builds the layout once, and onRefresh then asks the engine's
 * statistic manager for a 24-hour window. It sets the status text to say whether the figures were
 * extrapolated from a shorter period, and gives the engine to each panel. onRefresh relies on
 * statusLabel, which exists only after buildLayouts has run.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsPanel extends VerticalLayout implements TitleKeyed, ConsoleView {
	
  final Logger logger = LoggerFactory.getLogger(getClass());	         	
	
  private static final long serialVersionUID = 1L;	
  
  protected ConsoleController controller;
  
  /**
   * Holds the dashboard panels that onRefresh hands the engine to. init also treats an empty list
   * as a sign that the layout has not been built yet.
   */
  public List<AbstractDashboardPanel> panels = new CopyOnWriteArrayList<>();
  
  protected Span statusLabel;
  
  public StatisticsPanel(ConsoleController c) {
    controller = c;
  }

  @Override
  public void init() {
    // This guard means a repeated init keeps the existing layout and panels instead of rebuilding
    // them.
    if (panels.isEmpty()) {
      setHeight("100%");
      setWidth("99%");
      buildLayouts();
    }
  }
  
  public void buildLayouts() {
    // Clearing both the list and the child components lets this method run again and replace
    // everything, rather than adding duplicates.
    panels.clear();
    removeAll();
    
    Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
    refreshNow.getStyle().set("margin","4px");
    refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onRefresh());
    HorizontalLayout header = new HorizontalLayout();
    statusLabel = new Span("Stats based on the last 24 hours");
    header.add(refreshNow, statusLabel);
    add(header);
         
    AbstractDashboardPanel licensePanel = new LicensePanel("Usage", controller);
    licensePanel.setHeight("255px");
    licensePanel.setWidthFull();
    panels.add(licensePanel);
    
    AbstractDashboardPanel summaryPanel = new SummaryPanel("Summary", controller);
    summaryPanel.setHeight("255px");
    summaryPanel.setWidthFull();
    panels.add(summaryPanel);
    
    HorizontalLayout upperLayout = new HorizontalLayout();
    upperLayout.getStyle().set("max-width", "50%");
    upperLayout.setSpacing(false);
    upperLayout.setMargin(false);
    // addAndExpand makes the usage and summary panels share the row, which is capped at half the
    // view's width.
    upperLayout.addAndExpand(licensePanel, summaryPanel);
    upperLayout.setWidth("50%");
    
    AbstractDashboardPanel statsPanel = new ChannelBreakdownPanel("Stats", controller);
    statsPanel.setHeight("400px");
    statsPanel.getStyle().set("max-height", "400px");
    statsPanel.setWidthFull();
    panels.add(statsPanel);
    
    add(upperLayout, statsPanel);
  }
  
  public String getTitleKey() {
    return "Support";
  }  
  
  @Override
  public void onRefresh(Object...params) {
        
    IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager)controller.getSymmetricEngine().getStatisticManager();
    // 86400000 ms is 24 hours. The returned value is not used; only the extrapolation flag and the
    // minute count are read afterward.
    statisticsManager.getThroughput(86400000L);
    if (statisticsManager.isExtrapolated()) {
      String lastPeriod = "";
      long minutes = statisticsManager.getThroughputMinutes();
      // The comparison is strictly greater, so 60 shows as "60 minutes". With 150 minutes, integer
      // division gives "2 hours", and the remaining 30 minutes are dropped.
      if (minutes > 60L) {
        lastPeriod = (minutes / 60L) + " hours";
      } else {
        lastPeriod = minutes + " minutes";
      }
      statusLabel.setText(String.format("Stats based on the last %s, extrapolated to 24 hours", lastPeriod));
    } else {
      statusLabel.setText("Stats based on the last 24 hours");
    }
    // Each panel gets the engine again on every refresh, including one started by the header
    // button.
    for( AbstractDashboardPanel panel : panels ) {
      panel.setEngine(controller.getSymmetricEngine());
    }    
  }

  @Override
  public boolean onExit(Runnable exitClosure) {
    return true;
  }

  /**
   * Nothing needs releasing when the application closes.
   */
  @Override
  public void applicationClosing() {
        
  }
  
  public String getDocAnchor() {
    return null;
  }  
    
}
