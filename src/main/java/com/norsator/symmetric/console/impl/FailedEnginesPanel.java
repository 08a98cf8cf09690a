/*
 * Shows the engines that failed to start as a console panel, with a summary of how many started, a
 * grid of each failure and a per-row button that opens a detail dialog. The grid and summary are
 * rebuilt by onRefresh from the engine holder's failed-engine map, dropping any failure whose
 * message names a node id the panel has dismissed. When a failure message reports a lost
 * exclusive-ownership claim, the dialog lists the competing node hosts and offers to take
 * ownership. Taking ownership deletes the stored node hosts, restarts the matching engine and
 * refreshes the panel with that node id, so its row disappears.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

/**
 * Single-screen panel; its layout is built once in the constructor, and onRefresh replaces only
 * the summary and the grid items.
 */
public class FailedEnginesPanel extends PanelLayout implements TitleKeyed, ConsoleView {
    private static final long serialVersionUID = 1L;
    private VerticalLayout mainLayout;
    private Grid<FailedEngineInfo> failedEnginesGrid;
    private Span summary;
    /**
     * Values of the failed-engine map as last passed to the grid, after dismissed entries were
     * removed.
     */
    private Collection<FailedEngineInfo> failedEngines;
    /**
     * Node ids whose failures are hidden. Stays null until the first onRefresh call with an
     * argument, then only grows; nothing here clears it.
     */
    private Set<String> dismissedNodeIds;
    private SymmetricEngineHolder engineHolder;
    
    public Button continueButton;
    
    @SuppressWarnings("serial")
    public FailedEnginesPanel(ConsoleController controller, SymmetricEngineHolder engineHolder) {
        super(controller, null, "The following engine(s) failed to start.");
        this.engineHolder = engineHolder;
        Scroller panel = new Scroller();
        panel.setClassName("form");
        panel.setHeight("100%");
        panel.setWidth("100%");
        mainLayout = new VerticalLayout();
        mainLayout.add(new Span("Failed Engines"));
        
        summary = new Span();
        summary.setWidth("100%");
        mainLayout.add(summary);
        
        Span message = new Span("The following engines failed to start. Please make the appropriate changes and restart SymmetricDS.");
        message.setWidth("100%");
        mainLayout.add(message);
        mainLayout.add(new Span());
        // The bean-typed grid is created and then stripped of all columns, so only the columns
        // added below appear.
        failedEnginesGrid = new Grid<>(FailedEngineInfo.class);
        failedEnginesGrid.removeAllColumns();
        // The intersection cast makes each lambda Serializable, so the grid can be serialized with
        // the UI session.
        failedEnginesGrid.addColumn((ValueProvider<FailedEngineInfo, String> & Serializable)(engine -> engine.getPropertyFileName())).setKey("propertyFileName").setHeader("File");
        failedEnginesGrid.addColumn((ValueProvider<FailedEngineInfo, String> & Serializable)(engine -> engine.getEngineName())).setKey("engineName").setHeader("Engine Name");
        failedEnginesGrid.addColumn((ValueProvider<FailedEngineInfo, String> & Serializable)(engine -> engine.getErrorMessage())).setKey("errorMessage").setHeader("Failure Message");
        failedEnginesGrid.addComponentColumn((ValueProvider<FailedEngineInfo, Button> & Serializable)(engine -> createMoreInfoButton(controller, engine)));
        // Flex grow values of 2, 1 and 5 share the width roughly as 25%, 12.5% and 62.5% among the
        // three text columns.
        failedEnginesGrid.getColumnByKey("propertyFileName").setFlexGrow(2);
        failedEnginesGrid.getColumnByKey("engineName").setFlexGrow(1);
        failedEnginesGrid.getColumnByKey("errorMessage").setFlexGrow(5);
        failedEnginesGrid.setWidth("100%");
        failedEnginesGrid.setHeight("100%");
        for (Grid.Column<?> column : failedEnginesGrid.getColumns()) {
            column.setResizable(true);
        }
        mainLayout.add(failedEnginesGrid);
        mainLayout.setFlexGrow(7, failedEnginesGrid);
        
        continueButton = new Button("Continue");
        mainLayout.addAndExpand(continueButton);
        mainLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, continueButton);

        panel.setContent(mainLayout);
        this.content.add(panel);
        
        // Must run after summary is added to mainLayout, because onRefresh finds the summary's
        // position by index and reinserts the new one there.
        onRefresh();
    }

    @Override
    public void init() {
    }

    @Override
    public String getTitleKey() {
        return "Failed Engines";
    }
    
    @Override
    public void onRefresh(Object... params) {
        // The summary Span is replaced rather than updated, keeping its slot between the title and
        // the message.
        int index = mainLayout.indexOf(summary);
        mainLayout.remove(summary);
        Map<String, FailedEngineInfo> failedEngines = engineHolder.getEnginesFailed();
        // Only the first argument is read, as a node id to dismiss; a no-argument call just
        // reapplies earlier dismissals.
        if (params.length > 0) {
            if (dismissedNodeIds == null) {
                dismissedNodeIds = new HashSet<String>();
            }
            dismissedNodeIds.add((String) params[0]);
        }
        if (dismissedNodeIds != null) {
            // Keys are collected first and removed afterwards, because removing from the map while
            // iterating its keySet would throw ConcurrentModificationException.
            List<String> keysToRemove = new ArrayList<>();
            for (String nodeId : dismissedNodeIds) {
                for (String key : failedEngines.keySet()) {
                    // The node id is the text between "node_id = '" and the closing restart marker
                    // in the error message. For a message containing "node_id = 'n1' and restart
                    // …", the id is n1. A message without both markers yields null and never
                    // matches.
                    if (nodeId.equals(StringUtils.substringBetween(failedEngines.get(key).getErrorMessage(), "node_id = '", "' and restart SymmetricDS.]"))) {
                        keysToRemove.add(key);
                    }
                }
            }
            for (String key : keysToRemove) {
                failedEngines.remove(key);
            }
        }
        // With 3 engines and 1 remaining failure, the summary reads "2 of 3 engines were
        // successfully started"; dismissing that failure makes it "3 of 3".
        int successfulEnginesCount = engineHolder.getEngineCount() - failedEngines.size();
        summary = new Span(successfulEnginesCount + " of " + engineHolder.getEngineCount() + " engines were successfully started.");
        mainLayout.addComponentAtIndex(index, summary);
        this.failedEngines = failedEngines.values();
        failedEnginesGrid.setItems(this.failedEngines);
    }

    @Override
    public boolean onExit(Runnable nextExitOperation) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    private Button createMoreInfoButton(final ConsoleController controller, final FailedEngineInfo item) {
        // Each row gets its own button whose listener captures that row's FailedEngineInfo.
        Button button = new Button(controller.getMessage("More Information"), (ComponentEventListener<ClickEvent<Button>> & Serializable)(event -> showFailureMessage(item, event)));
        button.addThemeVariants(ButtonVariant.LUMO_SMALL);
        return button;
    }
    
    private void showFailureMessage(final FailedEngineInfo item, final ClickEvent<Button> event) {
        new FailureMessageDialog(item.getErrorMessage()).open();
    }
    
    /**
     * Inner, non-static class, so it reaches the outer panel's controller and can call the panel's
     * onRefresh after ownership changes.
     */
    class FailureMessageDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;
        
        public FailureMessageDialog(String message) {
            super(controller.getMessage("More Information"));
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            setModal(true);
            setResizable(true);
            
            innerContent.getStyle().set("margin", "0");

            VerticalLayout layout = new VerticalLayout();
            layout.getStyle().set("padding", "0");
            TextArea messageArea = new TextArea("Failure Message");
            messageArea.setSizeFull();
            messageArea.setValue(message);
            messageArea.setReadOnly(true);
            layout.addAndExpand(messageArea);
            // The node-host grid and the Take Ownership button are added only for ownership-claim
            // failures; other messages show just the text and a Close button.
            if (message != null && message.contains("failed to claim exclusive ownership")) {
                Grid<NodeHost> nodeHostGrid = new Grid<NodeHost>();
                nodeHostGrid.setSelectionMode(Grid.SelectionMode.NONE);
                nodeHostGrid.setSizeFull();
                nodeHostGrid.addColumn((ValueProvider<NodeHost, Object> & Serializable) (item -> instanceId(item))).setHeader(controller.getMessage("Instance Id"));
                nodeHostGrid.addColumn((ValueProvider<NodeHost, Object> & Serializable) (item -> hostName(item))).setHeader(controller.getMessage("Hostname"));
                nodeHostGrid.addColumn((ValueProvider<NodeHost, Object> & Serializable) (item -> ipAddress(item))).setHeader(controller.getMessage("IP Address"));
                nodeHostGrid.addColumn((ValueProvider<NodeHost, Object> & Serializable) (item -> formatHeartbeat(item))).setHeader(controller.getMessage("Last Heartbeat Time"));
                for (Grid.Column<?> column : nodeHostGrid.getColumns()) {
                    column.setResizable(true);
                }
                // Uses the same markers as onRefresh, so the id shown here is the one later passed
                // to onRefresh to dismiss the row.
                String nodeId = StringUtils.substringBetween(message, "node_id = '", "' and restart SymmetricDS.]");
                String instanceId = controller.getSymmetricEngine().getClusterService().getInstanceId();
                List<NodeHost> nodeHosts = controller.getSymmetricEngine().getNodeService().findNodeHosts(nodeId);
                // The row for this instance is built in memory from the cluster instance id and
                // local host details. It is not saved here.
                NodeHost currentHost = new NodeHost(nodeId, instanceId);
                // The host name is cut to at most 60 characters.
                currentHost.setHostName(StringUtils.left(AppUtils.getHostName(), 60));
                currentHost.setIpAddress(AppUtils.getIpAddress());
                Calendar cal = Calendar.getInstance();
                // Milliseconds are zeroed, so this row's heartbeat time is whole seconds.
                cal.set(Calendar.MILLISECOND, 0);
                currentHost.setHeartbeatTime(cal.getTime());
                // Placed at index 0 so this instance is the grid's first row, above the hosts read
                // from the node service.
                nodeHosts.add(0, currentHost);
                nodeHostGrid.setItems(nodeHosts);
                layout.addAndExpand(nodeHostGrid);
                Button takeOwnershipButton = new Button(controller.getMessage("Take Ownership"), (ComponentEventListener<ClickEvent<Button>> & Serializable) (event -> confirmTakeOwnership(instanceId, nodeId, event)));
                getFooter().add(takeOwnershipButton);
            }
            getFooter().add(buildCloseButton());
            this.add(layout);
            // Window size arrives from the browser asynchronously, so the dialog is resized once
            // the details come back.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)(this::applyDialogSize));
        }
        
        private void applyDialogSize(ExtendedClientDetails details) {
            // For a 900 by 1400 pixel window, the dialog becomes 600px high and 800px wide.
            setHeight(details.getWindowInnerHeight() - 300 + "px");
            setWidth(details.getWindowInnerWidth() - 600 + "px");
        }
        
        private void confirmTakeOwnership(String instanceId, String nodeId, ClickEvent<Button> event) {
            // The dialog's escape shortcut is off while the confirmation is open. onCancel turns
            // it back on; the Yes path closes the dialog instead.
            enableEscapeShortcut(false);
            new ConfirmDialog(controller.getMessage("Confirm Take Ownership"), 
                    controller.getMessage("This will give exclusive ownership of the SymmetricDS database to instance ID '%s'.  Are you sure?", instanceId), 
                    controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable)(confirmEvent -> takeOwnership(nodeId, confirmEvent)),
                    controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable)(cancelEvent -> onCancel(cancelEvent)))
                .open();
        }

        private void onCancel(ConfirmDialog.CancelEvent e) {
            enableEscapeShortcut(true);
        }

        /**
         * Acts on the first registered engine whose node id matches. If none matches, nothing
         * changes and the dialog stays open.
         */
        private void takeOwnership(String nodeId, ConfirmDialog.ConfirmEvent e) {
            Map<String, ServerSymmetricEngine> engines = controller.getSymmetricEngineHolder().getEngines();
            for (ISymmetricEngine engine : engines.values()) {
                if (nodeId.equals(engine.getNodeId())) {
                    // Removes the stored node host entries for this node before the restart, so
                    // the engine claims ownership again on start.
                    engine.getNodeService().deleteNodeHost(nodeId);
                    engine.stop();
                    engine.start();
                    // Passing nodeId adds it to the panel's dismissed ids, so this failure's row
                    // and its count leave the summary.
                    FailedEnginesPanel.this.onRefresh(nodeId);
                    close();
                    // Stops after the first match, so one engine is restarted per confirmation.
                    break;
                }
            }
        }

        /**
         * Date formatting is delegated to ButtonFactory with the controller.
         */
        private Object formatHeartbeat(NodeHost item) {
            return ButtonFactory.formatDate(controller, item.getHeartbeatTime());
        }
        
        /**
         * Static column value helpers, so the grid lambdas only call a method reference on each
         * row.
         */
        private static Object ipAddress(NodeHost item) {
            return item.getIpAddress();
        }
        
        private static Object hostName(NodeHost item) {
            return item.getHostName();
        }
        
        private static Object instanceId(NodeHost item) {
            return item.getInstanceId();
        }
    }
}
