/*
 * Dashboard card that tracks setup progress and offers shortcut rows to the Connect Database, Add
 * Table(s) and Load Data wizards. The constructor builds a row only when the user has write
 * privilege for it, and while the state flags still hold their defaults. setEngine then derives
 * the node count, trigger presence and load status from the engine. reload turns that state into a
 * percentage in quarters and swaps the first component of each row between a check icon and a
 * spacer. Clicking a row header checks license violations, then opens the wizard or shows a
 * notification.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class SetupPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    private ProgressBar progressBar;
    private Span progressText;
    
    private HorizontalLayout connectDatabaseRow;
    private HorizontalLayout addTablesRow;
    private HorizontalLayout loadDataRow;
    
    /**
     * Number of node security entries found by setEngine; one entry counts toward progress, and
     * more than one also marks the database as connected.
     */
    private int nodeCount;
    /**
     * True when setEngine finds at least one trigger router.
     */
    private boolean hasTriggers;
    /**
     * True when setEngine finds a node, created by another node, that has an initial load time.
     */
    private boolean hasLoadedData;

    public SetupPanel(final ConsoleController controller) {
        
        super("Setup", controller);
        contentLayout.setSpacing(false);
        
        // Initialize Components
        VerticalLayout shortcutLayout = new VerticalLayout();
        // Rows are created before setEngine has run, so they start with spacers; reload later sets
        // their icons. A row the user lacks privilege for leaves its field null.
        addConnectDatabase(shortcutLayout);
        addAddTables(shortcutLayout);
        addLoadData(shortcutLayout);
        shortcutLayout.addClassName("shortcut-layout");
        shortcutLayout.setPadding(false);
        shortcutLayout.setSpacing(false);
        shortcutLayout.setMargin(false);
        shortcutLayout.getStyle().set("padding", "1em 0 0 0");
        
        // Add Progress Bar
        HorizontalLayout columnHeader = new HorizontalLayout();
        columnHeader.setWidth("100%");
        HorizontalLayout header = createInfoHeader("Setup", new Span("Setup progress and wizard shortcuts"), new Icon(VaadinIcon.MAGIC));
        columnHeader.add(header);
        columnHeader.setSpacing(false);
        progressBar = new ProgressBar();
        progressText = new Span();
        progressText.getStyle().set("min-width", "108px");
        HorizontalLayout progressBarLayout = new HorizontalLayout(progressText, progressBar);
        progressBarLayout.setWidthFull();
        progressBarLayout.getStyle().set("margin-top", "10px");
        progressBarLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        
        // Align Components
        contentLayout.add(columnHeader, progressBarLayout, shortcutLayout);
        contentLayout.expand(shortcutLayout);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, columnHeader);

    }
    
    public void addConnectDatabase(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
            connectDatabaseRow = new HorizontalLayout();
            connectDatabaseRow.setWidthFull();
            connectDatabaseRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            HorizontalLayout headerLayout = createInfoHeader("Connect Database", new Span("Setup a database to sync"), new Icon(VaadinIcon.DATABASE));
            // Slot 0 of the row holds either the check icon or a spacer, and setRowIcon relies on
            // that position when it swaps them later.
            if (nodeCount > 1) {
                Icon icon = createCheckIcon();
                connectDatabaseRow.add(icon, headerLayout);
            } else {
                Span spacer = new Span();
                // The spacer takes the icon's slot so that row headers stay aligned whether or not
                // a check is shown.
                spacer.setWidth("33px");
                connectDatabaseRow.add(spacer, headerLayout);
            }
            connectDatabaseRow.expand(headerLayout);
            layout.add(connectDatabaseRow);
            // Only the header reacts to clicks, not the icon or spacer beside it.
            headerLayout.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>>) (event) -> openConnectDatabaseWizard(event));
        }
    }

    public void addAddTables(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Add Table(s) Wizard")) {
            addTablesRow = new HorizontalLayout();
            addTablesRow.setWidthFull();
            addTablesRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            HorizontalLayout headerLayout = createInfoHeader("Add Table(s)", new Span("Configure table(s) to sync"), new Icon(VaadinIcon.TABLE));
            if (hasTriggers) {
                Icon icon = createCheckIcon();
                addTablesRow.add(icon, headerLayout);
            } else {
                Span spacer = new Span();
                spacer.setWidth("33px");
                addTablesRow.add(spacer, headerLayout);
            }
            addTablesRow.expand(headerLayout);
            layout.add(addTablesRow);
            headerLayout.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>>) (event) -> openAddTablesWizard(event));
        }
    }

    public void addLoadData(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
            loadDataRow = new HorizontalLayout();
            loadDataRow.setWidthFull();
            loadDataRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            HorizontalLayout headerLayout = createInfoHeader("Load Data", new Span("Get in sync with a data load"), new Icon(VaadinIcon.EXCHANGE));
            if (hasLoadedData) {
                Icon icon = createCheckIcon();
                loadDataRow.add(icon, headerLayout);
            } else {
                Span spacer = new Span();
                spacer.setWidth("33px");
                loadDataRow.add(spacer, headerLayout);
            }
            loadDataRow.expand(headerLayout);
            layout.add(loadDataRow);
            headerLayout.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>>) (event) -> openLoadDataWizard(event));
        }
    }
    
    private Icon createCheckIcon() {
        Icon icon = new Icon(VaadinIcon.CHECK);
        icon.setColor("#81C784");
        icon.getStyle().set("margin-right", "8px").set("min-height", "18px").set("min-width", "18px");
        return icon;
    }
    
    /**
     * Appends each violation message after a space; with an empty list, only the prefix message is
     * shown.
     */
    private void notifyViolations(String message, List<Violation> violationList) {
        for (Violation violation : violationList) {
            message += " " + violation.getMessage();
        }
        CommonUiUtils.notify(message);
    }
    
    @Override
    public void refresh() {
        // nothing
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        // The false argument is passed through to getTriggerRouters; any result at all sets the
        // flag.
        hasTriggers = engine.getTriggerRouterService().getTriggerRouters(false).size() > 0;
        hasLoadedData = false;
        // nodeCount is the number of map entries returned for the true argument.
        Map<String, NodeSecurity> nodeSecurities = engine.getNodeService().findAllNodeSecurity(true);
        nodeCount = nodeSecurities.size();
        for (Map.Entry<String, NodeSecurity> entry : nodeSecurities.entrySet()) {
            NodeSecurity ns = entry.getValue();
            // A node counts as loaded only when its created-at id is non-blank, differs from its
            // own id (compared null-safely and case-sensitively), and it has an initial load time.
            // For example, node n2 created at n1 with a load time counts, while a node created at
            // itself never does. The loop stops at the first match.
            if (!StringUtils.isBlank(ns.getCreatedAtNodeId()) &&
                    !Strings.CS.equals(ns.getNodeId(), ns.getCreatedAtNodeId()) &&
                    ns.getInitialLoadTime() != null) {
                hasLoadedData = true;
                break;
            }
        }
    }

    @Override
    public void reload() {
        // Each condition adds a quarter: one node with triggers and no load gives 0.25 + 0.25 =
        // 0.5, shown as 50%; two or more nodes with triggers and a load give 1.0.
        float progress = 0f;
        if (nodeCount > 0) {
            progress += 0.25f;
        }
        if (nodeCount > 1) {
            progress += 0.25f;
        }
        if (hasTriggers) {
            progress += 0.25f;
        }
        if (hasLoadedData) {
            progress += 0.25f;
        }
        // Quarter steps are exact in float, so the rounded value is always 0, 25, 50, 75 or 100.
        int progressValue = Math.round(progress * 100f);
        progressText.setText("Progress: " + progressValue + "%");
        progressBar.setValue(progress);
        // At 100% the bar is hidden while the text still reads "Progress: 100%"; any lower value
        // shows it again.
        if (progressValue == 100) {
            progressBar.setVisible(false);
        } else {
            progressBar.setVisible(true);
        }
        // The connect row uses nodeCount > 1, the same test the constructor applied, so a single
        // node scores 25% but gets no check.
        setRowIcon(connectDatabaseRow, nodeCount > 1);
        setRowIcon(addTablesRow, hasTriggers);
        setRowIcon(loadDataRow, hasLoadedData);
    }
    
    private void setRowIcon(HorizontalLayout layout, boolean showIcon) {
        // A row the user lacks privilege for is null and is skipped.
        if (layout != null) {
            if (showIcon) {
                // A new icon or spacer is created on each call to replace whatever currently sits
                // at index 0.
                layout.replace(layout.getComponentAt(0), createCheckIcon());
            } else {
                Span spacer = new Span();
                spacer.setWidth("33px");
                layout.replace(layout.getComponentAt(0), spacer);
            }
        }
    }

    private void openLoadDataWizard(ClickEvent<HorizontalLayout> event) {
        List<Violation> violationList = new ArrayList<>();
        // A true result means violations were collected into the list, which are then reported
        // instead of opening the wizard.
        if (!controller.checkLicenseViolations(0, 0, null, violationList)) {
            LoadDataWizard wizard = new LoadDataWizard(
                controller, null, null, null, false);
            // The wizard is registered with the controller before it is opened.
            controller.setLoadDataWizard(wizard);
            wizard.open();
        } else {
            notifyViolations(controller.getMessage("Cannot open the Load Data Wizard:"), violationList);
        }
    }

    private void openAddTablesWizard(ClickEvent<? extends Component> event) {
        List<Violation> violationList = new ArrayList<>();
        if (!controller.checkLicenseViolations(0, 1, null, violationList)) {
            // Passes this panel as the wizard's outer reference, with both mode flags off.
            AddTablesWizard window = new AddTablesWizardWindow(this, controller, false, false);
            window.open();
        } else {
            notifyViolations(controller.getMessage("Cannot open the Add Table(s) Wizard:"), violationList);
        }
    }

    private void openConnectDatabaseWizard(ClickEvent<HorizontalLayout> event) {
        List<Violation> violationList = new ArrayList<>();
        // The wizard is opened directly, without being stored on the controller or the panel.
        if (!controller.checkLicenseViolations(1, 0, null, violationList)) {
            new ConnectDatabaseWizard(
                controller, null, false, false).open();
        } else {
            notifyViolations(controller.getMessage("Cannot open the Connect Database Wizard:"), violationList);
        }
    }

}
