package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.ScriptConstants;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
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
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.selection.SelectionListener;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;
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
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;

    /**
     * Console panel for nodes. It acts as the click listener for its menu items and the selection
     * listener for its grid.
     */
    public class NodesPanel extends PanelLayout
            implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

        protected final static String stoppedStatus = "Stopped";

        protected final static String startingStatus = "Starting";

        protected final static String offlineStatus = "Offline";

        protected final static String STATUS_UNREGISTERED = "Unregistered";

        protected final static String missingNodeSecurityStatus = "Missing Node Security";

        protected final static String closedState = "Closed";

        private Span statusLabel;

        private boolean autoRefresh;

        private Anchor helpLink;

        class SendDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;

        private VerticalLayout leftLayout;
        
        private VerticalLayout currentPanel;
        
        private int selectedIndex = 0;
        
        private Select<NodeGroup> groupSelect;

    

        private void onDismiss() {
            close();
        }

        private void onDismissAlt() {
            close();
        }

        private void onCancelCurrentPanel(ClickEvent event) {
            cancelCurrentPanel();
        }

        private void onCancel(ClickEvent event) {
            cancel();
        }

        private void onFinish(ClickEvent event) {
            finish();
        }

        private void onBack(ClickEvent event) {
            goBack();
        }

        private void onNext(ClickEvent event) {
            goNext();
        }

        
            
    }
    
    /**
     * Modal dialog that collects SQL for the given nodes and closes itself once the events are
     * queued.
     */
    class EnterSqlToSendDialog extends com.vaadin.flow.component.dialog.Dialog {

        private static final long serialVersionUID = 1L;

        public EnterSqlToSendDialog(Set<Node> nodes, String targetNodeGroupId) {

            this.setModal(true);
            // Escape is not handled by the dialog itself. It is bound to the Cancel button's click
            // shortcut instead.
            this.setCloseOnEsc(false);
            this.setCloseOnOutsideClick(false);
            this.setResizable(true);
            this.setWidth("500px");

            this.setHeaderTitle(message("Enter SQL to Send"));

            EnterSqlToSendLayout content = new EnterSqlToSendLayout(nodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void onSent() {
                    close();
                }
            };
            this.add(content);

            Button cancelButton = new Button(message("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(e -> onCancel(e));

            Button sendButton = ButtonFactory.createPrimaryButton(message("Send"), e -> onSend(e, content), false);

            this.getFooter().add(cancelButton, sendButton);

        }

        private void onCancel(ClickEvent<?> event) {
            close();
        }

        private void onSend (ClickEvent<?> event, EnterSqlToSendLayout content) {
            content.confirmSend();
            
        }

    }
    
    /**
     * Editor layout for the SQL to send. It offers command and variable menus that insert text at
     * the cursor, and a choice of whether the SQL's changes are captured.
     */
    class EnterSqlToSendLayout extends VerticalLayout {
        private static final long serialVersionUID = 1L;
        
        private AceEditor sqlEditor;
        private Checkbox captureChangesCheckbox;
        Set<Node> nodes;
        
        public EnterSqlToSendLayout( Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            
            this.setMargin(false);
            
            this.setSpacing(true);

            // The message has two %s slots, for the node count and the group.
            String message = "SQL events will be sent to %s nodes in the %s group.  <br>Multiple SQL statements may be specified.  Use the ';' character to deliminate statements.  <br>To change the delimiter, set the first line of the script to the word \"delimiter\" followed by a space then the new delimiter and old delimiter.";
            Label instructions;
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message,
                        nodes.size(), targetNodeGroupId));
            } else {
                // With no target group, the group phrase and its %s are removed, leaving a single
                // slot for the node count. For example, 3 nodes gives "SQL events will be sent to
                // 3 nodes."
                instructions = new Label(message(message.replace(" in the %s group", ""),
                        nodes.size()));
            }
            instructions.setWidthFull();
            this.add(instructions);
            HorizontalLayout dropDownLayout = new HorizontalLayout();
            Map<String, Class<?>> commandMap = new HashMap<String, Class<?>>();
            // Only the keys are used, as menu labels. The String.class values are never read.
            for (String command : ScriptConstants.COMMANDS) {
                commandMap.put(command, String.class);
            }
            MenuBar commandMenu = createMenuBar("Commands", commandMap);
            
            dropDownLayout.add(commandMenu);
            
            Map<String, Class<?>> variableMap = new HashMap<String, Class<?>>();
            for (String variable : ScriptConstants.VARIABLES) {
                variableMap.put(variable, String.class);
            }
            MenuBar variableMenu = createMenuBar("Variables", variableMap);
            dropDownLayout.add(variableMenu);
            
            this.add(dropDownLayout);
            
            sqlEditor = ButtonFactory.createAceEditor();
            sqlEditor.setMode(AceMode.sql);
            sqlEditor.setWidthFull();
            sqlEditor.setHeight("100px");
            add(sqlEditor);
            // let the script editor take up the remaining space
            this.expand(sqlEditor);
            captureChangesCheckbox = new Checkbox();
            captureChangesCheckbox.setLabel(message("Allow changes from SQL to be captured?"));
            add(captureChangesCheckbox); 
            
        }

        protected MenuBar createMenuBar(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new com.vaadin.flow.component.menubar.MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(ButtonFactory.getDropdownIcon());

            List<String> variables = new ArrayList<>(menuMap.keySet());
            // Sorts the labels so the submenu order does not depend on HashMap iteration order.
            Collections.sort(variables);
            for (String variable : variables) {
                menuItems.getSubMenu().addItem(variable, e -> onClick(e));   
            }
            return menu;
        }
        
        public void confirmSend() {
            // Blank or whitespace-only SQL opens no confirmation and sends nothing.
            if (StringUtils.isNotBlank(sqlEditor.getValue())) {
                ConfirmDialog dialog =  new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        message(
                                "The following SQL is to be sent to %s nodes.  Are you sure?\n\n%s",
                                nodes.size(), sqlEditor.getValue()),
                        controller.getMessage("Ok"), e -> onConfirm(e),
                        controller.getMessage("Cancel"), e -> onCancel(e));
                dialog.open();
            }
        }
        
        /**
         * On failure the user is notified and the error is logged. onSent is not called, so the
         * dialog stays open with the SQL still in the editor.
         */
        private void onConfirm (ConfirmDialog.ConfirmEvent e) {
            try {
                sendSqlEvents();
                onSent();
            } catch (Exception ex) {
                CommonUiUtils
                        .notify("Failed to queue up the data events to send.  Please check the log file for more details");
                log.error(ex.getMessage(), ex);
            }
        }
        
        /**
         * Cancelling the confirmation leaves the editor unchanged so the SQL can be edited and
         * sent again.
         */
        private void onCancel (ConfirmDialog.CancelEvent e) {
        }
        

        
        /**
         * Queues one SQL event per selected node. The trigger history and channel are resolved
         * inside the overridden insertSqlEvent.
         */
        public void sendSqlEvents() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            DataService dataService = new DataService(engine, engine.getExtensionService()) {
                @Override
                public void insertSqlEvent(ISqlTransaction transaction,
                        TriggerHistory history, String channelId,
                        Node targetNode, String sql, boolean isLoad,
                        long loadId, String createBy, AbstractBatch.Status outgoingBatchStatus) {
                    Trigger trigger = engine.getTriggerRouterService()
                            .getTriggerById(history.getTriggerId(), false);
                    String reloadChannelId = getReloadChannelIdForTrigger(
                            trigger, engine.getConfigurationService()
                                    .getChannels(false));
                    // The statement is CSV-escaped so it can be stored as the first column of the
                    // row data, with the capture flag as a second column.
                    sql = CsvUtils.escapeCsvData(sql);
                    // Adds surrounding quotes only when the escaped value does not already start
                    // with one, so the column is never quoted twice.
                    if (sql.charAt(0) != '\"') {
                        sql = "\"" + sql + "\"";
                    }
                    
                    // The second column is "1" when the checkbox asks for changes made by this SQL
                    // to be captured, and "0" otherwise. For example, a statement of "delete from
                    // t" with the box unticked ends up as that escaped, quoted statement followed
                    // by ,"0".
                    if (captureChangesCheckbox.getValue()) {
                        sql = sql + ",\"1\"";
                    } else {
                        sql = sql + ",\"0\"";
                    }
                    Data data = new Data(history.getSourceTableName(),
                            DataEventType.SQL, sql, null, history,
                            isLoad ? reloadChannelId : channelId, null, null);
                    
                    data.setNodeList(targetNode.getNodeId());
                    // Only a load writes the data event and outgoing batch here, with status NE.
                    // Any other event stores just the data row.
                    if (isLoad) {
                        insertDataAndDataEventAndOutgoingBatch(transaction,
                                data, targetNode.getNodeId(), isLoad, loadId,
                                createBy, AbstractBatch.Status.NE, null, -1L);
                    } else {
                        insertData(transaction, data);
                    }
                }
            };

            ISqlTransaction transaction = null;
            try {
                transaction = platform.getSqlTemplate()
                        .startSqlTransaction();
                String createBy = controller.getConsoleUser()
                        .getUserId();
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : nodes) {
                    dataService.insertSqlEvent(transaction, targetNode,
                            sqlEditor.getValue(), false, -1,
                            createBy);
                    // Puts a comma before every id except the first, so the list has no leading or
                    // trailing separator.
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    // Commits after each node, so a failure on a later node rolls back only that
                    // node's work. Events already committed for earlier nodes stay queued.
                    transaction.commit();
                }
                // The audit event is recorded only after every node has been processed. Its node
                // list is comma-separated, e.g. "n1,n2".
                controller.getConsoleEventService().addEvent(
                        new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send sql",
                                getIdentityNode().getNodeId(),
                                getIdentityNode().getNodeId(),
                                null, "Target Nodes: " + nodeIds.toString() + " SQL: "
                                        + sqlEditor.getValue()));
            } catch (Error ex) {
                // Both Error and RuntimeException roll back the open transaction and are rethrown
                // unchanged. The finally block closes the transaction on every path.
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

        /**
         * This is a hook that runs after all events are queued. EnterSqlToSendDialog overrides it
         * to close itself.
         */
        protected void onSent () {
            
        }
        
        protected void onClick(ClickEvent<?> e) {
            String text = sqlEditor.getValue();
            MenuItem item = (MenuItem) e.getSource();
            String replacement = item.getText();

            if (replacement.startsWith("comment")) {
                if (replacement.contains("begin")) {
                    replacement = "/*";
                } else if (replacement.contains("end")) {
                    replacement = "*/";
                } else {
                    replacement = replacement.substring(
                            replacement.length() - 2, replacement.length());
                }
            }
            
            // A null editor value is handled by setting the value instead of replacing text at the
            // current selection.
            if (text != null) {
                sqlEditor.replaceTextAtCurrentSelection(replacement);
            } else {
                sqlEditor.setValue(replacement);                
            }
        }
    }

    /**
     * Modal dialog for sending a BSH script to the given nodes, with Validate, Cancel and Send
     * buttons in its footer.
     */
    class BshScriptDialog extends Dialog {

        private static final long serialVersionUID = 1L;
        
        Button cancelButton;
        
        ShortcutRegistration escapeShortcut;
    
        public BshScriptDialog(Set<Node> nodes, String targetNodeGroupId) {
    
            this.setModal(true);
            // Escape-to-close is turned off here so that the Cancel button's shortcut, which can
            // be added and removed, is the only thing Escape triggers.
            this.setCloseOnEsc(false);
            this.setCloseOnOutsideClick(false);
            this.setResizable(true);
            this.setHeight("600px");
            this.setWidth("640px");
    
            EnterBshToSendLayout content = new EnterBshToSendLayout(nodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void setSendEnabled (boolean enable) {
                    // Keeps Escape tied to Cancel only while sending is enabled. The null checks
                    // stop the shortcut from being registered twice or removed twice.
                    if (enable && escapeShortcut == null) {
                        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                    } else if (!enable && escapeShortcut != null) {
                        escapeShortcut.remove();
                        // Clearing the reference lets a later enable register the shortcut again.
                        escapeShortcut = null;
                    }
                }

                @Override
                protected void onSendComplete () {
                    close();                        
                }
            };
            this.add(content);
    
            this.setHeaderTitle(message("Enter BSH Script to Send"));

            Button validateButton = new Button(message("Validate"));
            validateButton.addClickListener(e -> content.validateScript());

            cancelButton = new Button(message("Cancel"));
            // Escape starts out bound to Cancel. The registration is stored so setSendEnabled can
            // remove it.
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(e -> this.close());

            Button sendButton = ButtonFactory.createPrimaryButton(message("Send"), false);
            sendButton.addClickListener(e-> content.confirmSend());

            this.getFooter().add(validateButton, cancelButton, sendButton);
    
        }
    }


    }
