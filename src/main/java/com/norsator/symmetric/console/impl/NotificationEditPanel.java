/*
 * Shows notifications from the monitor service in a grid and lets users with the right privileges
 * create, copy, edit and delete them. fillGrid loads the rows, optionally filtered by notification
 * id, and a computed Monitors column counts the monitors each notification would fire for. When
 * exactly one log or email notification is selected, the Edit Template button opens a modal
 * EditTemplateDialog. The dialog wraps a TemplatePanel, which has one tab per template part, each
 * an Editor around an Ace editor. Editor text is written back into the selected notification's
 * expression object in place, and then saved through the monitor service or rolled back to the
 * expression string captured when the dialog opened.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.events.AceSelectionChanged;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.TabSheet;

/**
 * Each override below is a hook declared by AbstractGridPanel, and together they fix this panel's
 * columns, filters, privileges and extra buttons.
 */
public class NotificationEditPanel extends AbstractGridPanel
        implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until addButtonsMiddle creates it, which is why the selection callbacks check for
     * null before touching it.
     */
    private Button editTemplateButton;
    /**
     * Assigned by each EditTemplateDialog constructor, so these fields hold the Cancel button and
     * Escape shortcut of the most recently built dialog.
     */
    protected Button cancelButton;
    protected ShortcutRegistration cancelShortcut;

    public NotificationEditPanel(ConsoleController controller) {
        super("Notifications send the user a message when a monitor finds a problem, such as logging an error or sending an email.",
                controller);
    }

    /**
     * Passes the grid's current selection, so edit and delete forms work on the selected rows; the
     * flags say whether the form is for a new item or a delete.
     */
    @Override
    protected AbstractEditForm<Notification> createForm(boolean newItemFlag,
            boolean deleteFlag) {
        return new NotificationForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public String getTitleKey() {
        return "Notifications";
    }

    @Override
    public String getEditTitle() {
        // The single %s is a format placeholder in the title text.
        return "Edit '%s' Notification";
    }

    @Override
    public String getNewTitle() {
        return "New Notification";
    }

    protected String getNotificationId(Notification notification) {
        return notification.getNotificationId();
    }

    /**
     * Template editing is offered only for a single selection whose type is exactly "log" or
     * "email", the two expression kinds TemplatePanel builds editors for. For example, selecting
     * two rows, or one row of any other type, disables the button.
     */
    @Override
    protected void itemSelected() {
        if (editTemplateButton != null) {
            if (grid.getSelectedItems().size() == 1) {
                Notification notification = (Notification) grid.getSelectedItems().iterator().next();
                editTemplateButton.setEnabled(
                        notification.getType().equals("log") ||
                        notification.getType().equals("email"));
            } else {
                editTemplateButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void noItemsSelected() {
        if (editTemplateButton != null) {
            editTemplateButton.setEnabled(false);
        }
    }

    /**
     * The button starts disabled and is turned on by itemSelected once a suitable row is selected.
     */
    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        editTemplateButton = new Button(controller.getMessage("Edit Template"));
        editTemplateButton.getStyle().set("margin", "4px");
        editTemplateButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) ompnentClickEvent -> onEditTemplateClicked(ompnentClickEvent));
        editTemplateButton.setEnabled(false);
        buttonLayout.add(editTemplateButton);
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(Notification.class);
    }

    /**
     * A blank search box shows the service's list as returned; otherwise every notification is
     * fetched and only those whose id passes CommonUiUtils.isFilteredOut against the search text
     * are kept.
     */
    @Override
    protected void fillGrid(Grid grid) {
        IMonitorService notificationService = controller.getMonitorService();

        // Clearing first keeps results from an earlier search from piling up in the filtered
        // branch, which appends to itemList.
        if (itemList != null) {
            itemList.clear();
        }
        
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<Notification> allNotifications = notificationService.getNotifications();
            for (Notification notification : allNotifications) {
                if (!CommonUiUtils.isFilteredOut(notification.getNotificationId(), searchValue)) {
                    itemList.add(notification);
                }
            }
        } else {
            itemList = notificationService.getNotifications();
        }
        updateItems(itemList);
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // The Monitors column is computed per row rather than read from a bean property, so it is
        // added here instead of in getVisibleGridColumns. It is registered with the column toggler
        // so users can hide it. Each cell calls countMatchingMonitors, which fetches the full
        // monitor list.
        columnVisibilityToggler.addColumn(grid.addColumn(item -> countMatchingMonitors((Notification) item)).setHeader(controller.getMessage("Monitors")).setKey("monitors").setResizable(true), controller.getMessage("Monitors"));
        // Sets the display order explicitly so the computed Monitors column sits between severity
        // and enabled instead of at the end.
        grid.setColumnOrder(Arrays.asList(new Grid.Column[] {
                grid.getColumnByKey("notificationId"),
                grid.getColumnByKey("targetNode"),
                grid.getColumnByKey("type"),
                grid.getColumnByKey("severityLevelName"),
                grid.getColumnByKey("monitors"),
                grid.getColumnByKey("enabled"),
                grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime"),
        }));
    }

    @Override
    protected String getKeyColumn() {
        return "notificationId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"notificationId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, so the entries appear in the order they are put
        // here, with property keys mapped to translated headers.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("notificationId", controller.getMessage("Notification Id"));
        columns.put("targetNode", controller.getMessage("Target Nodes"));
        columns.put("type", controller.getMessage("Notification Type"));
        columns.put("severityLevelName", controller.getMessage("Severity Level"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    /**
     * Deleting needs both a non-empty selection and write privilege on the Notifications Screen.
     * When it returns false, a reason naming the user's role is appended to buttonConfig. An empty
     * selection yields that same role message even if the user holds the privilege.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder buttonConfig) {
        if (grid.getSelectedItems().isEmpty()) {
            buttonConfig.append(
                    String.format(
                            "Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            return false;
        } else if (controller.getConsoleUser()
                .hasPrivilegeWrite("Notifications Screen")) {
            return true;
        }
        buttonConfig.append(
                String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
        return false;
    }

    /**
     * Only write privilege matters here. A null role is reported as "unknown" in the message, so a
     * user with no role sees "Your role 'unknown' ...".
     */
    @Override
    protected boolean isNewEnabled(StringBuilder buttonConfig) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            buttonConfig.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    /**
     * Uses the same rule as isNewEnabled: write privilege is enough, and a null role is shown as
     * "unknown".
     */
    @Override
    protected boolean isEditEnabled(StringBuilder buttonConfig) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            buttonConfig.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    /**
     * Read privilege alone is enough for this check; the write checks live in the is*Enabled
     * methods above.
     */
    @Override
    protected boolean gridCanBeModified() {
        boolean canModify = false;
        canModify = controller.getConsoleUser().hasPrivilegeRead("Notifications Screen");
        return canModify;
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    /**
     * The three audit columns start hidden, and the columns in getVisibleGridColumns not listed
     * here stay visible.
     */
    @Override
    protected void hideColumns() {
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_notifications";
    }

    /**
     * Delegates to getNotificationId, so the notification id is the item identity used by the base
     * panel.
     */
    @Override
    protected String getId(IModelObject item) {
        return getNotificationId((Notification)item);
    }

    // Counts the enabled, non-insight monitors whose events this notification would be sent for
    private Object countMatchingMonitors(Notification notification) {
        List<Monitor> monitors = controller.getMonitorService().getMonitors();
        int count = 0;
        // An empty id list means the notification is not restricted to particular monitors.
        List<String> filteredMonitorIds = notification.getExpression().getMonitorIds();
        for (Monitor monitor : monitors) {
            String notificationTarget = notification.getTargetNode();
            String monitorTarget = monitor.getTargetNode();
            // A monitor counts only if it is enabled, is not an insight monitor, has a severity at
            // or above the notification's, passes the id filter, and shares a target. Targets
            // match if either side is "ALL", if they are equal, or if one ends with " only" and
            // that side's node group id equals the other's target. For example, a notification
            // targeting "X only" with node group "corp" matches a monitor whose target is "corp".
            // A severity of 200 matches monitors at 200 or 300, but not at 100.
            if (monitor.isEnabled() &&
                    !monitor.isInsight() && 
                    notification.getSeverityLevel() <= monitor.getSeverityLevel() &&
                    (filteredMonitorIds.isEmpty() || filteredMonitorIds.contains(monitor.getMonitorId())) &&
                    (notificationTarget.equals("ALL") ||
                     monitorTarget.equals("ALL") ||
                     notificationTarget.equals(monitorTarget) ||
                     (notificationTarget.endsWith(" only") && notification.getNodeGroupId().equals(monitorTarget)) ||
                     (monitorTarget.endsWith(" only") && monitor.getNodeGroupId().equals(notificationTarget)))) {
                count++;
            }
        }
        // The count is returned as a boxed Integer because the grid's value provider takes any
        // Object.
        return count;
    }

    /**
     * Opens the template for the first selected item; the button is only enabled when exactly one
     * row is selected.
     */
    private void onEditTemplateClicked(ClickEvent event) {
        if (!grid.getSelectedItems().isEmpty()) {
            new EditTemplateDialog((Notification) grid.getSelectedItems().iterator().next()).open();
        }
    }

    class EditTemplateDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        private TemplatePanel templatePanel;
        private VerticalLayout contentLayout;
        /**
         * Snapshot of the expression string at open time. closeEditor compares against it to
         * detect unsaved edits, and onConfirmClose uses it to roll them back.
         */
        private String originalExpression;

        public EditTemplateDialog(Notification notification) {
            templatePanel = new TemplatePanel(notification);
            this.originalExpression = notification.getExpressionString();
            setModal(true);
            setResizable(true);
            setCloseOnOutsideClick(false);
            // The initial size waits for the browser to report its body size, then is set to that
            // width minus 200 px and height minus 100 px. For example, a 1400 by 900 body gives a
            // 1200 by 800 dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                    (Serializable & Page.ExtendedClientDetailsReceiver) this::resizeOnOpen);
            // Ctrl+M is registered on the whole UI rather than the dialog, and switches between
            // full screen and the client-sized layout.
            UI.getCurrent().addShortcutListener((Serializable & Command) this::toggleMaximized,
                    Key.KEY_M, KeyModifier.CONTROL);
            
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle(controller.getMessage("Template for '%s'", notification.getNotificationId()));

            contentLayout = new VerticalLayout();
            contentLayout.setSpacing(true);
            contentLayout.setWidthFull();
            contentLayout.setClassName("dialog-content");

            content.addAndExpand(contentLayout);
            // The fixed height gives the panel a starting size, and expand then lets it grow to
            // fill the content layout.
            templatePanel.setHeight("250px");
            contentLayout.add(templatePanel);
            contentLayout.expand(templatePanel);

            Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), false);
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) ompnentClickEvent -> onSaveClicked(notification, ompnentClickEvent));
            // Users without write privilege can open and edit the template but cannot save; Cancel
            // is always available.
            saveButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen"));
            cancelButton = new Button(controller.getMessage("Cancel"));
            // Escape clicks Cancel, so it goes through the same unsaved-changes prompt as the
            // Cancel button.
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) ompnentClickEvent -> onCancelClicked(ompnentClickEvent));
            getFooter().add(cancelButton, saveButton);
        }

        /**
         * Copies editor text into the notification before saving. Any exception is logged and
         * shown as a notification, and false keeps the dialog open so the user can correct the
         * settings.
         */
        protected boolean save() {
            try {
                templatePanel.applyChanges();
                controller.getMonitorService().saveNotification(templatePanel.notification);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }
        }

        /**
         * Sends every close() call on this dialog through closeEditor, so closing by any route
         * checks for unsaved edits first.
         */
        @Override
        public void close() {
            closeEditor(false);
        }

        /**
         * Editor text is applied before comparing, even on cancel; a confirmed discard then puts
         * the original text back. The comparison is case-sensitive and null-safe. force skips the
         * prompt; it is used after a confirmed close or a successful save.
         */
        public void closeEditor(boolean force) {
            templatePanel.applyChanges();
            String expression = templatePanel.notification.getExpressionString();
            if (!force && !Strings.CS.equals(originalExpression, expression)) {
                new ConfirmDialog(controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the template editor?"),
                        controller.getMessage("Yes"), (Serializable & ComponentEventListener<ConfirmDialog.ConfirmEvent>) e -> onConfirmClose(e),
                        controller.getMessage("No"), e -> ignoreCancel(e)).open();
            } else {
                // Only this call actually closes the dialog; the overridden close() would loop
                // back into closeEditor.
                super.close();
            }
        }

        /**
         * Choosing No leaves the dialog open with the edits still in the editors.
         */
        private static void ignoreCancel(ConfirmDialog.CancelEvent e) {
        }

        /**
         * applyChanges has already written the discarded text into the notification's expression
         * object in place. Restoring originalExpression afterwards keeps the in-memory
         * notification from carrying unsaved edits.
         */
        private void onConfirmClose(ConfirmDialog.ConfirmEvent e) {
            closeEditor(true);
            templatePanel.notification.setExpression(originalExpression);
        }

        private void onCancelClicked(ClickEvent event) {
            closeEditor(false);
        }

        /**
         * The event, refresh and close happen only after a successful save. Closing with force
         * skips the prompt, which would otherwise fire because the saved text differs from
         * originalExpression.
         */
        private void onSaveClicked(Notification notification, ClickEvent event) {
            if (save()) {
                addEvent("Notification Modified", notification.getNotificationId());
                onRefresh();
                closeEditor(true);
            }
        }

        /**
         * Only the width is checked: any width other than "100%" maximizes. Otherwise the browser
         * size is requested again and the dialog is shrunk to the same margins used on open.
         */
        private void toggleMaximized() {
            if (!"100%".equals(getWidth())) {
                setWidth("100%");
                setHeight("100%");
            } else {
                UI.getCurrent().getPage().retrieveExtendedClientDetails(
                        (Serializable & Page.ExtendedClientDetailsReceiver) this::resizeToClient);
            }
        }

        /**
         * Uses the same formula as on open: body width minus 200 px and height minus 100 px.
         */
        private void resizeToClient(ExtendedClientDetails details) {
            setWidth((details.getBodyClientWidth() - 200) + "px");
            setHeight((details.getBodyClientHeight() - 100) + "px");
        }

        /**
         * Runs once, in answer to the client-details request made in the constructor.
         */
        private void resizeOnOpen(ExtendedClientDetails details) {
            setWidth((details.getBodyClientWidth() - 200) + "px");
            setHeight((details.getBodyClientHeight() - 100) + "px");
        }
    }

    /**
     * Builds one tab per template part. Log expressions get Unresolved and Resolved. Email
     * expressions get Subject, Body Before, Body After, Unresolved, Resolved, Default, and one tab
     * per registered MonitorListener extension.
     */
    class TemplatePanel extends VerticalLayout {
        
        private static final long serialVersionUID = 1L;
        
        protected TabSheet tabSheet = new TabSheet();
        
        /**
         * Set on each tab change, and insertVariable writes into whichever editor it holds.
         */
        protected Editor currentEditor;
        /**
         * Each editor is created only for the expression kind that uses it, so the subject and
         * body editors stay null for log expressions.
         */
        protected Editor subjectEditor;
        protected Editor bodyBeforeEditor;
        protected Editor bodyAfterEditor;
        protected Editor unresolvedEditor;
        protected Editor resolvedEditor;
        protected Editor defaultEditor;
        protected List<Editor> monitorEditorList;
        /**
         * Keyed by the extension's monitor type name; applyChanges reuses these names as template
         * map keys.
         */
        protected Map<String, Editor> monitorEditorMap = new HashMap<>();

        protected Notification notification;

        protected HorizontalLayout variablesBar;

        public TemplatePanel(Notification notification) {
            setSpacing(true);
            setSizeFull();
            getStyle().set("margin", "0");
            this.notification = notification;
            
            // The variables bar is added before the tab sheet, so the variable menu appears above
            // the tabs.
            variablesBar = new HorizontalLayout();
            tabSheet.addThemeVariants(TabsVariant.LUMO_SMALL);
            tabSheet.setSizeFull();
            // Each selection change rebuilds the variables menu for the newly shown editor.
            tabSheet.addSelectedTabChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent>) e -> onTabChanged(e));
            add(variablesBar);

            Notification.Expression expression = notification.getExpression();
            if (expression instanceof Notification.LogExpression) {
                Notification.LogExpression logExpression = (Notification.LogExpression)expression;
                unresolvedEditor = createEditor(controller.getMessage("Unresolved"), logExpression.getUnresolved());
                resolvedEditor = createEditor(controller.getMessage("Resolved"), logExpression.getResolved());
            } else if (expression instanceof Notification.EmailExpression) {
                Notification.EmailExpression emailExpression = (Notification.EmailExpression)expression;
                subjectEditor = createEditor(controller.getMessage("Subject"), emailExpression.getSubject());
                bodyBeforeEditor = createEditor(controller.getMessage("Body Before"), emailExpression.getBodyBefore());
                bodyAfterEditor = createEditor(controller.getMessage("Body After"), emailExpression.getBodyAfter());
                unresolvedEditor = createEditor(controller.getMessage("Unresolved"), emailExpression.getUnresolved());
                resolvedEditor = createEditor(controller.getMessage("Resolved"), emailExpression.getResolved());
                Map<String, String> templateMap = emailExpression.getTemplateMap();
                // A missing "default" entry becomes an empty string, so the Default editor always
                // gets a non-null value.
                String defaultValue = templateMap.get("default");
                defaultEditor = createEditor(controller.getMessage("Default"), defaultValue != null ? defaultValue : "");
                
                // Every registered MonitorListener extension gets its own tab, whether or not a
                // template is stored for it. Types with no stored template start empty.
                for (MonitorListener monitorType : controller.getSymmetricEngine().getExtensionService().getExtensionPointList(MonitorListener.class)) {
                    String monitorName = monitorType.getMonitorType();
                    String templateValue = templateMap.get(monitorName);
                    if (templateValue != null) {
                        monitorEditorMap.put(monitorName, 
                                createEditor(ButtonFactory.formatMonitorType(monitorName), templateValue));
                    } else {
                        monitorEditorMap.put(monitorName, 
                                createEditor(ButtonFactory.formatMonitorType(monitorName), ""));
                    }
                }
                
            }

            tabSheet.setSelectedTab(subjectEditor);
            addAndExpand(tabSheet);
        }

        /**
         * Tabs appear in the order editors are created, since each call adds its editor to the tab
         * sheet immediately.
         */
        protected Editor createEditor(String caption, String value) {
            Editor editor = new Editor();
            editor.setValue(value);
            tabSheet.add(editor, caption);
            return editor;
        }

        /**
         * Writes the editor text back into the notification's existing expression object. For
         * email, the template map is rebuilt from scratch, so only "default" and the registered
         * monitor types are kept; stored keys with no matching editor are dropped.
         */
        protected void applyChanges() {
            Notification.Expression expression = notification.getExpression();
            if (expression instanceof Notification.LogExpression) {
                Notification.LogExpression logExpression = (Notification.LogExpression)expression;
                logExpression.setUnresolved(unresolvedEditor.getValue());
                logExpression.setResolved(resolvedEditor.getValue());
            } else if (expression instanceof Notification.EmailExpression) {
                Notification.EmailExpression emailExpression = (Notification.EmailExpression)expression;
                emailExpression.setSubject(subjectEditor.getValue());
                emailExpression.setBodyBefore(bodyBeforeEditor.getValue());
                emailExpression.setBodyAfter(bodyAfterEditor.getValue());
                emailExpression.setUnresolved(unresolvedEditor.getValue());
                emailExpression.setResolved(resolvedEditor.getValue());
                
                Map<String, String> templateMap = new HashMap<>();
                templateMap.put("default", defaultEditor.getValue());
                for (String name : monitorEditorMap.keySet()) {
                    templateMap.put(name, monitorEditorMap.get(name).getValue());
                }
                emailExpression.setTemplates(templateMap);
            }
            notification.setExpression(expression);
        }

        /**
         * The menu is rebuilt on every tab change so its entries fit the selected template.
         * engineName, eventCount and serverName are always offered. Per-event variables appear
         * only for a client-initiated switch to a tab other than Subject, Body Before or Body
         * After. In every other case the aggregate node and type variables are offered instead.
         */
        private void onTabChanged(Tabs.SelectedChangeEvent e) {
            TabSheet.EnhancedTab selectedTab = tabSheet.getSelectedTab();
            currentEditor = (Editor)selectedTab.getComponent();

            MenuBar builtInVariableMenu = new MenuBar();
            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            builtInVariables.add(ButtonFactory.getDropdownIcon());
            ComponentEventListener<ClickEvent<MenuItem>> addVariable = clickEvent -> insertVariable(clickEvent);
            SubMenu builtInVariablesSubMenu = builtInVariables.getSubMenu();
            builtInVariablesSubMenu.addItem("$(engineName)", addVariable);
            builtInVariablesSubMenu.addItem("$(eventCount)", addVariable);
            // For example, clicking the Resolved tab is a client event on a non-subject editor, so
            // it gets the per-event list. Selecting a tab from server code gets the aggregate list
            // even for Resolved.
            if (e.isFromClient() && !currentEditor.equals(subjectEditor)
                    && !currentEditor.equals(bodyBeforeEditor)
                    && !currentEditor.equals(bodyAfterEditor)) {
                builtInVariablesSubMenu.addItem("$(eventDetails)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventHostName)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventIsNotified)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventIsResolved)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventLastUpdateTime)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventMonitorId)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventNodeExternalId)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventNodeGroupId)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventNodeId)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventSeverityLevel)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventThreshold)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventTime)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventType)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventValue)", addVariable);
            } else {
                builtInVariablesSubMenu.addItem("$(eventNodeCount)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventNodeIds)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventTypes)", addVariable);
            }

            builtInVariablesSubMenu.addItem("$(serverName)", addVariable);
                    
            // Clearing first keeps a single menu in the bar, so repeated tab changes do not stack
            // menus.
            variablesBar.removeAll();
            variablesBar.add(builtInVariableMenu);
        }

        /**
         * The clicked item's label is the variable text itself, and it is inserted at the cursor
         * of the editor on the selected tab.
         */
        private void insertVariable(ClickEvent event) {
            currentEditor.aceEditor.addTextAtCurrentPosition(((MenuItem)event.getSource()).getText());
        }
    }

    /**
     * Puts an Ace editor in a full-size Div so it can be used as a tab's content, and exposes its
     * text through setValue and getValue.
     */
    class Editor extends Div {
        
        private static final long serialVersionUID = 1L;
        
        private AceEditor aceEditor;
        /**
         * Starts at 0 and follows the start index of each selection-change event from the Ace
         * editor.
         */
        private int selectionStart = 0;

        public Editor() {
            setSizeFull();
            aceEditor = ButtonFactory.createAceEditor();
            aceEditor.addSelectionChangeListener((Serializable & ComponentEventListener<AceSelectionChanged>) event -> onSelectionChanged(event));
            aceEditor.setSizeFull();
            add(aceEditor);
        }

        public void setValue(String text) {
            aceEditor.setValue(text);
        }

        public String getValue() {
            return aceEditor.getValue();
        }

        public int getSelectionStart() {
            return selectionStart;
        }

        private void onSelectionChanged(AceSelectionChanged event) {
            selectionStart = event.getSelection().getStartIndex();
        }

        public AceEditor getAceEditor() {
            return aceEditor;
        }
    }
}
