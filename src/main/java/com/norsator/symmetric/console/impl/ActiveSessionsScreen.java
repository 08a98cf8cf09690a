/*
 * Lists the application sessions held by SessionRegistry in a sortable grid, with a manual refresh
 * button, an auto-refresh checkbox and a Disconnect button above it. init builds the toolbar and
 * grid once; refreshSessions then swaps in a fresh snapshot of the registry, and it runs on the
 * refresh button, on each checkbox toggle, on background UI refresh while auto refresh is checked,
 * and after a disconnect. Selecting a row enables Disconnect only for users with write privilege
 * on this screen. Confirming the dialog records a console event, invalidates the HTTP session when
 * one exists, unregisters the session and refreshes the grid. The fields set in init are used by
 * the refresh methods, so init must run before them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.norsator.symmetric.ISymmetricEngine;

public class ActiveSessionsScreen extends PanelLayout implements
        BackgroundRefreshListener<Object>, TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * Disabled until a row is selected by a user with write privilege; refreshSessions disables it
     * again before each reload.
     */
    protected Button disconnectButton;

    /**
     * Starts checked; onBackgroundUIRefresh reloads the grid only while it stays checked.
     */
    protected Checkbox autoRefreshCheckbox;

    /**
     * Also serves as the built-once marker: init creates the components only while this is still
     * null.
     */
    protected Grid<AppSession> sessionGrid;

    public ActiveSessionsScreen(final ConsoleController controller) {
        super(controller, null, "Active Sessions");
    }

    @Override
    public void init() {
        // The null guard makes a repeated init a no-op, so the existing components and listeners
        // are kept rather than duplicated.
        if (sessionGrid == null) {
            HorizontalLayout topLayout = new HorizontalLayout();
            topLayout.setSpacing(true);
            Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
            // The intersection cast with Serializable makes the lambda serializable, so the
            // listener can be serialized along with the component; the other listeners here use
            // the same cast.
            refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                onRefresh();
            });
            topLayout.add(refreshNow);
            topLayout.setVerticalComponentAlignment(
                    com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment.END, refreshNow);

            // An empty span styled "vrule" and fixed at 32px tall acts as a vertical divider
            // between the refresh button and Disconnect.
            Span separator = new Span("");
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("32px");
            topLayout.add(separator);
            topLayout.setVerticalComponentAlignment(
                    com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment.CENTER, separator);

            disconnectButton = new Button(controller.getMessage("Disconnect"));
            disconnectButton.setEnabled(false);
            
            disconnectButton.addClickListener(((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {                
                // getFirstSelectedItem returns an Optional, and get() unwraps the selected row;
                // the button is only enabled while the selection listener sees a selected row.
                final AppSession appSession = sessionGrid.getSelectionModel().getFirstSelectedItem().get();
                if (appSession != null) {  
                    // Confirm is handled by DisconnectConfirmListener, which reads the selection
                    // again when the user confirms; the cancel listener does nothing.
                    ConfirmDialog dialog = new ConfirmDialog("Disconnect User?", "Are you sure you want to disconnect user '"
                                    + appSession.getUserId() + "'?", controller.getMessage("Ok"), new DisconnectConfirmListener(),
                            controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) e -> {});
                    dialog.open();
                }
            }));
            
            topLayout.add(disconnectButton);
            topLayout.setVerticalComponentAlignment(
                    com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment.END, disconnectButton);

            // The expanding empty span takes up the free width, which pushes the checkbox to the
            // right edge of the toolbar.
            topLayout.addAndExpand(new Span());

            autoRefreshCheckbox = new Checkbox(controller.getMessage("Auto Refresh"));
            // The value is set before the change listener is attached, so this initial check does
            // not trigger a refresh.
            autoRefreshCheckbox.setValue(true);
            // Every toggle refreshes at once, including unchecking; only background refreshes
            // depend on the checked state.
            autoRefreshCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) changeEvent -> {
                onRefresh();
            });

            topLayout.add(autoRefreshCheckbox);
            topLayout.setVerticalComponentAlignment(
                    com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment.END, autoRefreshCheckbox);

            content.add(topLayout);
            // The registry's values are copied into a new list, so the grid shows a snapshot that
            // stays fixed until the next refresh.
            List<AppSession> usersList = new ArrayList<AppSession>();
            usersList.addAll(SessionRegistry.getSessions().values());
            ListDataProvider<AppSession> dataProvider = new ListDataProvider<AppSession>(usersList);
            // Building the grid from the bean class creates one column per property, keyed by
            // property name; the lookups and removals below depend on those keys.
            sessionGrid = new Grid<AppSession>(AppSession.class);
            sessionGrid.setSizeFull();
            sessionGrid.setItems(dataProvider);
            // Shows a USER icon on the row whose VaadinSession equals the current one, which marks
            // the viewer's own session, and a MINUS icon on every other row.
            sessionGrid.addColumn(new ComponentRenderer<Component, AppSession>(
                    (SerializableFunction<AppSession, Component> & Serializable)(appSessionItem) -> appSessionItem.getVaadinSession().equals(VaadinSession.getCurrent())
                            ? new Icon(VaadinIcon.USER)
                            : new Icon(VaadinIcon.MINUS)))
                            .setKey("icon")
                            .setWidth("56px")
                            .setFlexGrow(0);
            sessionGrid.getColumnByKey("userId")
                    .setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)userId -> {
                        return "align-center";
                    });
            
            // The generated date columns are removed so that formatted replacements can reuse the
            // keys "loginTime" and "lastActivity".
            sessionGrid.removeColumnByKey("loginTime");
            sessionGrid.removeColumnByKey("lastActivity");
            
            // The cell shows a formatted string, but the comparator sorts on the raw Date, so the
            // order is chronological rather than by text.
            sessionGrid.addColumn((ValueProvider<AppSession, String> & Serializable)session -> {
                return ButtonFactory.formatDate(controller, session.getLoginTime());
            }).setComparator((ValueProvider<AppSession, Date> & Serializable)session -> {
                return session.getLoginTime();
            }).setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)row -> {
                return "align-center";
            }).setHeader("Login Time").setKey("loginTime").setWidth("220px");
            
            sessionGrid.addColumn((ValueProvider<AppSession, String> & Serializable)session -> {
                VaadinSession vaadinSession = session.getVaadinSession();
                // Last activity belongs to another user's session, so it is read while holding
                // that session's lock when the lock is free; a held lock is not waited for.
                boolean locked = vaadinSession.getLockInstance().tryLock();
                // The finally block unlocks only when tryLock succeeded here, so a lock held by
                // another thread is never released by this column.
                try {
                    String date = ButtonFactory.formatDate(controller, session.getLastActivity());
                    return date;
                } finally {
                    if (locked) {
                        vaadinSession.unlock();
                    }
                }
            }).setComparator((Comparator<AppSession> & Serializable)(AppSession session1, AppSession session2) -> {
                // Each session is locked while its last activity is read, when its lock is free
                VaadinSession vaadinSession1 = session1.getVaadinSession();
                VaadinSession vaadinSession2 = session2.getVaadinSession();
                boolean locked1 = vaadinSession1.getLockInstance().tryLock();
                boolean locked2 = vaadinSession2.getLockInstance().tryLock();
                try {
                    // ObjectUtils.compare puts a null before any date, so under the default
                    // descending sort, sessions with no recorded activity end up last.
                    int result = ObjectUtils.compare(session1.getLastActivity(), session2.getLastActivity());
                    return result;
                } finally {
                    // Locks are released in the reverse order of acquisition, and each one only if
                    // its tryLock succeeded.
                    if (locked2) {
                        vaadinSession2.unlock();
                    }
                    if (locked1) {
                        vaadinSession1.unlock();
                    }
                }
            }).setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)row -> {
                return "align-center";
            }).setHeader("Last Activity").setKey("lastActivity").setWidth("220px");
            
            sessionGrid.getColumnByKey("user")
                .setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)row -> {
                    return "align-center";
                });          
            sessionGrid.getColumnByKey("userAgent")
                    .setHeader("User Agent")
                    .setWidth("250px")
                    .setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)row -> {
                        return "align-center";
                    }).setSortable(false);                        
            sessionGrid.getColumnByKey("remoteAddress")
                    .setHeader("Remote Address")
                    .setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)row -> {
                        return "align-center";
                    }).setSortable(false).setWidth("200px");  
            sessionGrid.getColumnByKey("remoteHost")
                    .setHeader("Remote Host")
                    .setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)row -> {
                        return "align-center";
                    }).setSortable(false).setWidth("200px");
            sessionGrid.getColumnByKey("name")
                .setPartNameGenerator((SerializableFunction<AppSession, String> & Serializable)row -> {
                    return "align-center";
                });
            
            // Removes the generated columns that should not be shown, including the raw
            // VaadinSession and the preformatted date strings.
            sessionGrid.removeColumnByKey("vaadinSession");            
            sessionGrid.removeColumnByKey("user");
            sessionGrid.removeColumnByKey("loginTimeString");
            sessionGrid.removeColumnByKey("lastActivityString");
            // The list must name every remaining column, so adding or removing a column also
            // requires updating this order.
            sessionGrid.setColumnOrder(Arrays.asList(sessionGrid.getColumnByKey("icon"),                    
                    sessionGrid.getColumnByKey("userId"),
                    sessionGrid.getColumnByKey("loginTime"),
                    sessionGrid.getColumnByKey("lastActivity"),
                    sessionGrid.getColumnByKey("userAgent"),
                    sessionGrid.getColumnByKey("remoteAddress"),
                    sessionGrid.getColumnByKey("remoteHost"),
                    sessionGrid.getColumnByKey("name")));                       

            // Applies to every column, including the icon column and the two added date columns.
            for (Grid.Column<AppSession> column : sessionGrid.getColumns()) {
                column.setResizable(true);
            }
                       
            sessionGrid.addSelectionListener((SelectionListener<Grid<AppSession>, AppSession> & Serializable)event -> {
                // The button is enabled only when a row is selected and the user's write privilege
                // check passes; otherwise a tooltip names the role that lacks it.
                if (!sessionGrid.getSelectedItems().isEmpty()) { 
                    if (controller.getConsoleUser().hasPrivilegeWrite("Active Sessions Screen")) {
                        disconnectButton.setEnabled(true);     
                        disconnectButton.getElement().removeAttribute("title");
                    } else {
                        disconnectButton.setEnabled(false); 
                        disconnectButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.",
                                        controller.getConsoleUser().getRole()));
                    }
                } else {                    
                    disconnectButton.setEnabled(false);
                    disconnectButton.getElement().removeAttribute("title");
                }
            });
                                  
            // The default sort shows the most recent activity first.
            List<GridSortOrder<AppSession>> sortOrder = new ArrayList<GridSortOrder<AppSession>>();
            sortOrder.add(new GridSortOrder<>(sessionGrid.getColumnByKey("lastActivity"), SortDirection.DESCENDING));
            sessionGrid.sort(sortOrder);
                        
            // addAndExpand lets the grid fill the height left below the toolbar.
            content.addAndExpand(sessionGrid);                   
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {     
        // With auto refresh unchecked, background ticks leave the grid unchanged until a manual
        // refresh or a checkbox toggle.
        if (autoRefreshCheckbox.getValue()) {
            refreshSessions(controller.getSymmetricEngine());
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public void onRefresh(Object... params) {
        // The params are ignored; every caller gets the same full reload.
        refreshSessions(controller.getSymmetricEngine());
    }

    protected void refreshSessions(ISymmetricEngine engine) {
        // Disabled first so no stale enabled state survives; the selection listener re-enables it
        // when a row is selected again below.
        disconnectButton.setEnabled(false);
        List<AppSession> usersList = new ArrayList<AppSession>();
        usersList.addAll(SessionRegistry.getSessions().values());
        ListDataProvider<AppSession> updatedDataProvider = new ListDataProvider<AppSession>(usersList);
        // The selection is read before setItems, because replacing the items clears it.
        Set<AppSession> selectedItems = sessionGrid.getSelectedItems();
        sessionGrid.setItems(updatedDataProvider);
        if (!selectedItems.isEmpty()) {
            // Only the first previously selected session is reselected, which fires the selection
            // listener and reapplies the privilege check to the button.
            sessionGrid.select(selectedItems.iterator().next());
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getTitleKey()
    {
        // Matches the title passed to the superclass constructor.
        return "Active Sessions";
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_active_users";
    }

    /**
     * An inner, non-static class, so it can reach sessionGrid, controller and onRefresh of the
     * enclosing screen.
     */
    class DisconnectConfirmListener implements ComponentEventListener<ConfirmDialog.ConfirmEvent> {
        
        private static final long serialVersionUID = 1L;
        
        public void disconnectUser(ConfirmDialog.ConfirmEvent event) {            
            
            // The selection is read at confirm time, not when the dialog was opened.
            final AppSession appSession = sessionGrid.getSelectionModel().getFirstSelectedItem().get();
            final ConsoleUser user = appSession.getUser();
            
            final String nodeId = controller.getSymmetricEngine().getNodeId();
            // Records the disconnect with the disconnected user's id, this engine's node id and
            // the session's remote address.
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(user.getUserId(), "Console User Disconnected", nodeId, nodeId, null,
                            appSession.getRemoteAddress()));
            
            // The underlying HTTP session is invalidated only when the VaadinSession still wraps
            // one.
            if (appSession.getVaadinSession().getSession() != null) {
                appSession.getVaadinSession().getSession().invalidate();   
            }
            // Unregistering removes the session from SessionRegistry, so the refresh that follows
            // no longer lists it.
            SessionRegistry.unregister(appSession.getVaadinSession());
            
            // Clearing the selection first means refreshSessions has nothing to reselect, so
            // Disconnect stays disabled after the row disappears.
            sessionGrid.deselectAll();
            onRefresh();
        }

        @Override
        public void onComponentEvent(ConfirmDialog.ConfirmEvent event) {
            // Delegates every confirm event to disconnectUser.
            disconnectUser(event);
        }
    }

}
