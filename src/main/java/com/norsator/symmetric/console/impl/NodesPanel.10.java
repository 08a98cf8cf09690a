package com.norsator.symmetric.console.impl;

import bsh.Parser;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.ScriptConstants;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.selection.SelectionListener;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * Console panel for nodes; it also listens for menu item clicks and grid selection changes.
 */
public class NodesPanel extends PanelLayout
        implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    protected static final String STATUS_STOPPED = "Stopped";

    protected static final String STATUS_STARTING = "Starting";

    protected static final String STATUS_OFFLINE = "Offline";

    protected static final String STATUS_UNREGISTERED = "Unregistered";

    protected static final String STATUS_MISSING_NODE_SECURITY = "Missing Node Security";

    protected static final String OPEN = "Open";

    protected static final String SCHEDULED = "Scheduled";

    protected static final String CLOSED = "Closed";

    private Span span;

    private boolean flag;

    private Anchor anchor;

    class ChooseTablesToSyncSchemasLayout extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        Checkbox excludeIndicesCheckbox;

        Checkbox dataCheckbox;

        Checkbox excludeDefaultValuesCheckbox;

        private VerticalLayout contentLayout;

        private final Grid<TriggerHistory> tableGrid;

        private List<TriggerHistory> triggerHistories;

        private Set<TriggerHistory> selectedTriggerHistories;

        private TextField catalogFilterField;

        private TextField schemaFilterField;

        private TextField tableFilterField;

        Set<Node> targetNodes;

    }



    class ChooseTablesToSyncSchemasDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        public ChooseTablesToSyncSchemasDialog(Set<Node> targetNodes,
                String targetNodeGroupId) {
            setModal(true);
            // The dialog does not close itself on Esc or an outside click; Esc is bound to the
            // Cancel button, which closes it.
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setHeight("600px");
            setWidth("500px");
            // The anonymous subclass closes this dialog once the sync is confirmed.
            ChooseTablesToSyncSchemasLayout content = new ChooseTablesToSyncSchemasLayout(
                    targetNodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void onSyncConfirmed() {
                    close();
                }

            };
            setHeaderTitle(message("Select Tables to Sync Schemas"));

            Button selectAllLink = ButtonFactory.createLinkButton(message("Select All"));
            selectAllLink.addClickListener(event -> {
                content.selectAll();
            });
            Button selectNoneLink = ButtonFactory.createLinkButton(message("Select None"));
            // The auto right margin pushes Cancel and Send to the far end of the footer, away from
            // the selection links.
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener(event -> {
                content.deselectFiltered();
            });
            Button cancelButton = new Button(message("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(event -> closeDialog(event));
            Button sendButton = ButtonFactory.createPrimaryButton(message("Send"));
            sendButton.addClickListener(event -> content.confirmSyncSchemaEvents());
            getFooter().add(selectAllLink, selectNoneLink, cancelButton, sendButton);
            add(content);

        }

        private void closeDialog(ClickEvent event) {
            close();
        }

    }

    /**
     * Layout for entering a BeanShell script that is queued as a script event for each target
     * node. A null group id leaves the group out of the instructions.
     */
    class EnterBshToSendLayout extends VerticalLayout {
        private static final long serialVersionUID = 1L;

        private VerticalLayout contentLayout;

        private AceEditor scriptEditor;

        private HorizontalLayout variableMenuLayout;

        Set<Node> targetNodes;

        public EnterBshToSendLayout(Set<Node> targetNodes, String targetNodeGroupId) {
            this.targetNodes = targetNodes;
            setMargin(false);
            setSpacing(true);

            contentLayout = new VerticalLayout();
            contentLayout.setWidthFull();
            contentLayout.setPadding(false);
            contentLayout.setClassName("dialog-content");
            addAndExpand(contentLayout);

            String message = "BSH events will be sent to %s nodes in the %s group.  Please enter the BSH script to send below.";
            Label instructions;
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message, targetNodes.size(), targetNodeGroupId));
            } else {
                // With no group id, the group clause is cut from the template so only one %s
                // remains, filled by the node count.
                instructions = new Label(message(message.replace(" in the %s group", ""),
                        targetNodes.size()));
            }
            instructions.setWidthFull();
            // Setting the style to null removes the margin property from the label.
            instructions.getStyle().set("margin", null);

            contentLayout.add(instructions);

            scriptEditor = ButtonFactory.createAceEditor();
            scriptEditor.setMode(AceMode.java);
            scriptEditor.setHeight("100px");
            scriptEditor.setWidthFull();

            variableMenuLayout = new HorizontalLayout();

            // buildVariableMenu reads only the keys of this map; the class values are never read
            // there.
            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            for (String variables : ScriptConstants.BUILT_IN_VARIABLES) {
                builtInVariableMap.put(variables, String.class);
            }

            MenuBar builtInVariableMenu =
                    buildVariableMenu("Built-in Variables", builtInVariableMap);
            variableMenuLayout.add(builtInVariableMenu);

            Map<String, Class<?>> variableMap = new HashMap<>();
            for (String variable : ScriptConstants.DATA_VARIABLES) {
                variableMap.put(variable, String.class);
            }
            MenuBar variableMenu = buildVariableMenu("Data Variables", variableMap);
            variableMenuLayout.add(variableMenu);

            contentLayout.add(variableMenuLayout);
            contentLayout.add(scriptEditor);
            contentLayout.expand(scriptEditor);
        }

        protected MenuBar buildVariableMenu(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(ButtonFactory.getDropdownIcon());

            List<String> variables = new ArrayList<String>(menuMap.keySet());
            // HashMap key order is unspecified, so the names are sorted to give a stable
            // alphabetical menu.
            Collections.sort(variables);

            for (String variable : variables) {
                menuItems.getSubMenu().addItem(variable,
                        (ComponentEventListener<ClickEvent<MenuItem>> &Serializable) (e -> insertVariable(
                                e)));
            }

            return menu;
        }

        public void confirmSend() {
            // A blank script opens no confirmation and sends nothing.
            if (StringUtils.isNotBlank(scriptEditor.getValue())) {
                ConfirmDialog dialog = new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        message("About to send the BSH Script to %s nodes.  Are you sure?", targetNodes.size()),
                        controller.getMessage("Ok"), e -> onConfirmSend(e),
                        controller.getMessage("Cancel"), e -> ignoreCancel(e));
                dialog.open();
            }

        }

        /**
         * Queues the editor's script for every target node, then records one console event listing
         * the node ids and the script.
         */
        public void sendScriptEvents() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            IDataService dataService = engine.getDataService();
            ISqlTransaction transaction = null;
            try {
                // The transaction opened here is rolled back on any Error or RuntimeException and
                // always closed in the finally block.
                transaction = platform.getSqlTemplate().startSqlTransaction();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : targetNodes) {
                    dataService.insertScriptEvent(transaction, "config", targetNode,
                            scriptEditor.getValue(), false, -1L, createBy);
                    // Adds a comma only between ids, so two nodes give "n1,n2".
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    transaction.commit();
                }

                controller.getConsoleEventService()
                        .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Send bsh", getIdentityNode().getNodeId(),
                                getIdentityNode().getNodeId(), null,
                                "Target Nodes: " + nodeIds.toString() + " BSH: "
                                        + scriptEditor.getValue()));
            } catch (Error ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } catch (RuntimeException ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } finally {

                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        private static void ignoreCancel(ConfirmDialog.CancelEvent e) {
        }

        private void onConfirmSend(ConfirmDialog.ConfirmEvent event) {
            try {
                sendScriptEvents();
                onSendComplete();
            } catch (Exception ex) {
                CommonUiUtils.notify(
                        "Failed to queue up the data events to send.  Please check the log file for more details");
                log.error(ex.getMessage(), ex);
            }
        }

        public void validateScript() {
            // An empty script is neither parsed nor reported. A whitespace-only script is still
            // parsed, though confirmSend will not send it.
            if (StringUtils.isNotEmpty(scriptEditor.getValue())) {
                try {
                    // Wrap the script in a method body so it parses as one declaration
                    String source =
                            "test() { " + scriptEditor.getValue() + "}";
                    Reader reader = new StringReader(source);
                    Parser parser = new Parser(reader);
                    // Parse to the end of input; a syntax error throws
                    while (!parser.Line()) {
                    }

                    // Send is disabled while the notification is open and enabled again when it
                    // closes, whether the script parsed or not.
                    CommonUiUtils.notify(null, "Valid Bean Shell script.", opened -> {
                        setSendEnabled(!opened);
                    });

                } catch (Exception e) {
                    CommonUiUtils.notify(null, e.getMessage(), opened -> {
                        setSendEnabled(!opened);
                    });
                }
            }
        }

        private void insertVariable(ClickEvent<MenuItem> event) {
            String text = scriptEditor.getValue();
            MenuItem item = event.getSource();
            String var = item.getText();
            // A menu item label may carry extra text after its first space, so only the leading
            // token is inserted; a label "a b" inserts "a".
            if (var.contains(" ")) {
                var = item.getText().substring(0, item.getText().indexOf(" "));

            }
            // When the editor holds a value, the variable goes in at the cursor or replaces the
            // selection; a null value is replaced outright.
            if (text != null) {
                scriptEditor.replaceTextAtCurrentSelection(var);
            } else {
                scriptEditor.setValue(var);
            }
        }

        /**
         * Hook for subclasses to enable or disable their Send control; it does nothing by default.
         */
        protected void setSendEnabled(boolean i) {
        };

        /**
         * Hook run after the events are queued; it does nothing by default.
         */
        protected void onSendComplete() {
        };

        public void addContent(Component component) {
            contentLayout.add(component);
        }

    }


}
