package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.NodeSelectionGrid;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.server.Command;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists nodes and hosts the "Send ..." wizard, which offers SQL, BSH, table schema, configuration
 * and CA certificate sends to nodes other than this one.
 */
public class NodesPanel extends PanelLayout
        implements TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>>,
        SelectionListener<Grid<Object>, Object> {
    final Logger logger = LoggerFactory.getLogger(getClass());

    protected static final String stoppedStatus = "Stopped";
    protected static final String startingStatus = "Starting";
    protected static final String offlineStatus = "Offline";
    protected static final String STATUS_UNREGISTERED = "Unregistered";
    protected static final String missingNodeSecurityStatus = "Missing Node Security";
    protected static final String STATUS_NOT_ENABLED = "Not Enabled";
    protected static final String openStatus = "Open";
    protected static final String scheduledStatus = "Scheduled";
    protected static final String closedState = "Closed";
    protected static final String STATUS_REGISTRATION_ERROR = "Registration Error";
    protected static final String STATUS_BATCH_ERROR = "Batch Error";
    protected static final String STATUS_PAUSED = "Paused";
    protected static final String lockedOutStatus = "Locked Out";
    protected static final String STATUS_REGISTRATION_PENDING = "Registration Pending";

    protected static final int DEFAULT_REFRESH_INTERVAL = 1000;

    private List<Node> allNodes;

    private Span statusLabel;

    private boolean autoRefresh;

    private MenuItem refreshItem;

    private Anchor helpLink;

    private void onExportNodesClick(ClickEvent event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Export Nodes",
                nodeId, nodeId, null, null));
    }

    private void onRefreshClick(ClickEvent event) {
        onRefresh();
    }

    class ChildRange {
        private String parentId;
        private int firstIndex;
        private int lastIndex;
        private String firstChildId;
        private String lastChildId;

        public ChildRange(String parentId) {
            this.parentId = parentId;
            this.lastIndex = -1;
            this.firstIndex = -1;
        }

        public ChildRange(String parentId, int firstIndex) {
            this.parentId = parentId;
            this.firstIndex = firstIndex;
            this.lastIndex = -1;
        }

        public ChildRange(String parentId, int firstIndex, int lastIndex,
                String firstChildId, String lastChildId) {
            this.parentId = parentId;
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.firstChildId = firstChildId;
            this.lastChildId = lastChildId;
        }

        public String getParentId() {
            return parentId;
        }

        public int getFirstIndex() {
            return this.firstIndex;
        }

        public int getLastIndex() {
            return this.lastIndex;
        }

        public String getFirstChildId() {
            return firstChildId;
        }

        public String getLastChildId() {
            return lastChildId;
        }

        /**
         * A lastIndex of -1, set by the one- and two-argument constructors, marks a range with no
         * known end.
         */
        public boolean isUnbounded() {
            return this.lastIndex == -1;
        }

        /**
         * firstChildId and lastChildId are left out of hashing and equality, so two ranges with
         * the same parent and indices are equal even when their child ids differ.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The enclosing panel is part of the hash and equality, so ranges built by different
            // NodesPanel instances never compare equal.
            result = prime * result + getOwner().hashCode();
            result = prime * result + firstIndex;
            result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
            result = prime * result + lastIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ChildRange other = (ChildRange) obj;
            if (!getOwner().equals(other.getOwner()))
                return false;
            if (firstIndex != other.firstIndex)
                return false;
            if (parentId == null) {
                if (other.parentId != null)
                    return false;
            } else if (!parentId.equals(other.parentId))
                return false;
            if (lastIndex != other.lastIndex)
                return false;
            return true;
        }

        private NodesPanel getOwner() {
            return NodesPanel.this;
        }

    }

    /**
     * A four-step wizard driven by selectedIndex, where 0 is type, 1 is target, 2 is node
     * selection and 3 is content. Steps 2 and 3 are skipped in some paths.
     */
    class SendDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;

        private VerticalLayout leftLayout;
        private VerticalLayout currentPanel;
        // wizard step: 0 = type, 1 = target, 2 = node selection, 3 = content to send
        private int selectedIndex = 0;

        private RadioButtonGroup<String> typeGroup;
        private String selectedType;

        private RadioButtonGroup<String> targetGroup;
        private String selectedTarget;

        private Select<NodeGroup> groupSelect;

        private NodeSelectionGrid nodeSelector;

        private Button nextButton = new Button(controller.getMessage("Next"));

        private Button previousButton = new Button(controller.getMessage("Previous"));

        private Button finishButton = new Button(controller.getMessage("Finish"));

        private Button validateButton = new Button(controller.getMessage("Validate"));

        private Span headerSpan = ButtonFactory.createSubHeader(controller,
                controller.getMessage("Choose what to send:"));

        private Set<Node> preselectedNodes;

        public SendDialog(Set<Node> preselectedNodes) {
            super(message("Send ..."));
            this.preselectedNodes = preselectedNodes;
            setWidth("1000px");
            setHeight("800px");
            // Keeps a stray click outside the dialog from discarding choices made in earlier
            // steps.
            setCloseOnOutsideClick(false);
            leftLayout = new VerticalLayout();
            leftLayout.setSizeFull();
            innerContent.add(headerSpan);
            // Step 0 has nothing before it.
            previousButton.setEnabled(false);
            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            // The intersection cast makes each lambda Serializable, so the listeners can be
            // serialized along with the dialog and its session state.
            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onNextClick(element);
            });
            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onPreviousClick(element);
            });
            finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onFinishClick(element);
            });
            finishButton.setVisible(false);
            Button cancelButton = new Button(message("Cancel"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                        onCancelClick(element);
                    });
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) element -> {
                onValidateClick(element);
            });
            validateButton.setVisible(false);
            innerContent.add(leftLayout);
            innerContent.expand(leftLayout);
            buildButtonFooter(new Component[] { validateButton, cancelButton, previousButton,
                    nextButton, finishButton });
            showTypeStep();
        }

        /**
         * selectedType and selectedTarget are saved before each step is rebuilt, so going back
         * shows the earlier choice again.
         */
        private void goNext() {
            if (selectedIndex == 0) {
                selectedType = typeGroup.getValue();
                showTargetStep();
                previousButton.setEnabled(true);
            } else if (selectedIndex == 1) {
                selectedTarget = targetGroup.getValue();
                // All three radio values are localized labels, so every comparison goes through
                // message() with the same key used when the items were set.
                if (targetGroup.getValue().equals(message("Select specific nodes"))) {
                    showNodeStep();
                    // Configuration and CA certificate sends have no content step, so Finish
                    // replaces Next once nodes are picked. The index then ends at 2.
                    if (typeGroup.getValue().equals(message("Configuration")) || typeGroup.getValue().equals(message("CA Certificate"))) {
                        nextButton.setVisible(false);
                        finishButton.setVisible(true);
                    }
                } else {
                    // Group-wide and all-node targets skip the node step and go straight to step
                    // 3. If the group link or node checks fail, the dialog stays at step 1 and the
                    // index is left unchanged.
                    if (prepareSendPanel()) {
                        validateButton
                                .setVisible(typeGroup.getValue().equals(message("BSH Script")));
                        nextButton.setVisible(false);
                        finishButton.setVisible(true);
                        selectedIndex = 3;
                    }
                    return;
                }
            } else if (selectedIndex == 2) {
                if (!prepareSendPanel()) {
                    return;
                }
                validateButton.setVisible(typeGroup.getValue().equals(message("BSH Script")));
                nextButton.setVisible(false);
                finishButton.setVisible(true);
            }
            selectedIndex++;
        }

        /**
         * Next, Finish and Validate are reset first, because any step reached by going back has a
         * later step.
         */
        private void goBack() {
            nextButton.setVisible(true);
            finishButton.setVisible(false);
            validateButton.setVisible(false);
            if (selectedIndex == 1) {
                // Saved here so the target step shows the same choice when reopened after
                // returning to the type step.
                selectedTarget = targetGroup.getValue();
                showTypeStep();
                previousButton.setEnabled(false);
            } else if (selectedIndex == 2) {
                showTargetStep();
            } else if (selectedIndex == 3) {
                // For group-wide and all-node targets, step 3 was reached directly from step 1, so
                // going back must also skip the node step.
                if (targetGroup.getValue().equals(message("Select specific nodes"))) {
                    showNodeStep();
                } else {
                    showTargetStep();
                    selectedIndex = 1;
                    return;
                }
            }
            selectedIndex--;
        }

        private void finish() {
            if (typeGroup.getValue().equals(message("Configuration"))) {
                sendConfiguration(getSelectedNodes(), (Command & Serializable) this::sendConfigurationCommand);
            } else if (typeGroup.getValue().equals(message("CA Certificate"))) {
                // Every node is checked before anything is sent. One node outside the allowed
                // tiers aborts the whole send.
                Set<Node> selectedNodes = getSelectedNodes();
                Node identity = getIdentityNode();
                for (Node node : selectedNodes) {
                    if (!isWithinTiers(identity, node)) {
                        notification("The CA certificate can only be sent to nodes that are running SymmetricDS 3.12.2 or newer and are no more than two tiers below the current node.");
                        return;
                    }
                }
                sendCaCertificate(selectedNodes, (Command & Serializable) this::sendCaCertificateCommand);
            } else if (currentPanel instanceof EnterSqlToSendLayout) {
                ((EnterSqlToSendLayout) currentPanel).confirmSend();
            } else if (currentPanel instanceof EnterBshToSendLayout) {
                ((EnterBshToSendLayout) currentPanel).confirmSend();
            } else if (currentPanel instanceof ChooseTablesToSyncSchemasLayout) {
                ((ChooseTablesToSyncSchemasLayout) currentPanel).confirmSyncSchemaEvents();
            }
        }

        private void cancel() {
            this.close();
        }

        /**
         * Only a BSH content panel reacts. It runs script validation and does not close the
         * dialog.
         */
        private void cancelCurrentPanel() {
            if (currentPanel instanceof EnterBshToSendLayout) {
                ((EnterBshToSendLayout) currentPanel).validateScript();
            }
        }

        private void showTypeStep() {
            leftLayout.removeAll();
            headerSpan.setText(message("Choose what to send:"));
            typeGroup = new RadioButtonGroup<>();
            typeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            List<String> itemList = new ArrayList<>();
            ConsoleUser user = controller.getConsoleUser();
            if (user.hasPrivilegeWrite("Send SQL Scripts")) {
                itemList.add(message("SQL Script"));
            }
            if (user.hasPrivilegeWrite("Send BSH Scripts")) {
                itemList.add(message("BSH Script"));
            }
            if (user.hasPrivilegeWrite("Table Schema")) {
                itemList.add(message("Table Schema"));
            }
            if (user.hasPrivilegeWrite("Configuration")) {
                itemList.add(message("Configuration"));
            }
            if (user.hasPrivilegeWrite("Send CA Certificate")) {
                itemList.add(message("CA Certificate"));
            }
            typeGroup.setItems(itemList);
            // The user must hold at least one of these write privileges, because the first
            // permitted item is the default when nothing was chosen yet.
            if (selectedType != null) {
                typeGroup.setValue(selectedType);
            } else {
                typeGroup.setValue(itemList.get(0));
            }
            leftLayout.add(typeGroup);
        }

        private void showTargetStep() {
            leftLayout.removeAll();
            headerSpan.setText(message("Choose target for send:"));
            targetGroup = new RadioButtonGroup<>();
            targetGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            targetGroup.setItems(message("All nodes"), message("All nodes in group"),
                    message("Select specific nodes"));
            if (selectedTarget != null) {
                targetGroup.setValue(selectedTarget);
            } else {
                targetGroup.setValue(message("Select specific nodes"));
            }
            targetGroup.addValueChangeListener(
                    (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) element -> {
                        onTargetChanged(element);
                    });
            groupSelect = new Select<>();
            groupSelect.setLabel(message("Node Group"));
            List<NodeGroup> nodeGroupList = controller.getSymmetricEngine()
                    .getConfigurationService().getNodeGroups();
            // Groups are sorted by display text ignoring case, and the first one becomes the
            // default. At least one node group must exist.
            nodeGroupList.sort(Comparator.comparing(NodeGroup::toString, String.CASE_INSENSITIVE_ORDER));
            groupSelect.setItems(nodeGroupList);
            groupSelect.setValue(nodeGroupList.get(0));
            // Rebuilding the step resets the group to the first one. Only the target radio choice
            // survives navigation.
            groupSelect.setVisible(targetGroup.getValue().equals(message("All nodes in group")));
            leftLayout.add(targetGroup, groupSelect);
        }

        private void showNodeStep() {
            leftLayout.removeAll();
            headerSpan.setText(message("Choose target nodes:"));
            // Rows passed in when the dialog was opened start out checked in the grid.
            nodeSelector = new NodeSelectionGrid(controller, preselectedNodes.stream().collect(Collectors.toList()),
                    message("Target Nodes"), false);
            leftLayout.add(nodeSelector);
        }

        /**
         * Builds the content panel for step 3 and returns false, leaving the current step in
         * place, when the selection can't be sent.
         */
        private boolean prepareSendPanel() {
            Set<Node> nodes = getSelectedNodes();
            if (nodes.size() == 0) {
                notification("You must select at least one node (not including the current node).");
                return false;
            }
            String sourceNodeGroupId = getIdentityNode().getNodeGroupId();
            Set<String> targetNodeGroupIds = new HashSet<>();
            for (Node node : nodes) {
                targetNodeGroupIds.add(node.getNodeGroupId());
            }
            // Each distinct target group needs a link from this node's group. For example, nodes
            // in groups "store" and "region" need two links, and the first missing one stops the
            // send.
            for (String targetNodeGroupId : targetNodeGroupIds) {
                NodeGroupLink nodeGroupLink = controller.getSymmetricEngine()
                        .getConfigurationService().getNodeGroupLinkFor(
                                sourceNodeGroupId, targetNodeGroupId, false);
                if (nodeGroupLink == null) {
                    notification("There is no group link configured to send data from '%s' to '%s'.",
                            sourceNodeGroupId, targetNodeGroupId);
                    return false;
                }
            }
            if (typeGroup.getValue().equals(message("SQL Script"))) {
                headerSpan.setText(message("Enter SQL to send:"));
                // The anonymous subclasses close the whole wizard once their own send or sync
                // completes.
                currentPanel = new EnterSqlToSendLayout(nodes, null) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void onSent() {
                        SendDialog.this.close();
                    }
                };
            } else if (typeGroup.getValue().equals(message("BSH Script"))) {
                headerSpan.setText(message("Enter BSH script to send:"));
                currentPanel = new EnterBshToSendLayout(nodes, null) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void onSendComplete() {
                        SendDialog.this.close();
                    }
                };
            } else if (targetNodeGroupIds.size() != 1) {
                notification("You selected nodes that are in different node groups.  You must select only nodes that belong to the same node group.");
                return false;
            } else {
                headerSpan.setText(message("Select tables to sync schemas:"));
                currentPanel = new ChooseTablesToSyncSchemasLayout(nodes,
                        targetNodeGroupIds.iterator().next()) {

                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void onSyncConfirmed() {
                        SendDialog.this.close();
                    }
                };
            }
            // The panel is swapped in only after every check has passed, so a rejected selection
            // leaves the current step on screen.
            leftLayout.removeAll();
            leftLayout.add(currentPanel);
            leftLayout.expand(currentPanel);
            return true;
        }

        /**
         * Can only be called once the target step has created targetGroup.
         */
        private Set<Node> getSelectedNodes() {
            Set<Node> nodes;
            if (targetGroup.getValue().equals(message("All nodes"))) {
                // Copies are made so that removing the identity node below changes only this set
                // and leaves allNodes and the grid selection as they were.
                nodes = new HashSet<>(allNodes.stream().collect(Collectors.toSet()));
            } else if (targetGroup.getValue().equals(message("All nodes in group"))) {
                nodes = new HashSet<>(allNodes.stream()
                        .filter(node -> node.getNodeGroupId()
                                .equals(groupSelect.getValue().getNodeGroupId()))
                        .collect(Collectors.toSet()));
            } else {
                nodes = new HashSet<>(nodeSelector.getSelectedItems());
            }
            // This node is never a target. A selection holding only this node comes back empty and
            // is rejected by prepareSendPanel.
            nodes.remove(getIdentityNode());
            return nodes;
        }

        private void onTargetChanged(
                AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> element) {
            // Mirrors goNext: a configuration or CA certificate send to a whole group or all nodes
            // can finish straight from the target step.
            if (!element.getValue().equals(message("Select specific nodes")) &&
                    (typeGroup.getValue().equals(message("Configuration")) || typeGroup.getValue().equals(message("CA Certificate")))) {
                nextButton.setVisible(false);
                finishButton.setVisible(true);
            } else {
                nextButton.setVisible(true);
                finishButton.setVisible(false);
            }
            groupSelect.setVisible(
                    element.getValue().equals(message("All nodes in group")));
        }
    }
}
