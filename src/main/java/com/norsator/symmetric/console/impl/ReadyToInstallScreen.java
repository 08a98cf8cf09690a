/*
 * Final wizard step that shows the detected database type, node group and external ID, and starts
 * the installation when the wizard asks it for the previous step. The wizard is closed and a
 * WorkerDialog runs an InstallWorker. Its doWork merges the schema and table settings into the
 * shared nodeProperties and installs the node. When an engine for the node's group is found, it
 * also saves parameters, requests initial loads, records console events and may install a module.
 * doUI then takes the returned Node and either logs out on first initialization or refreshes the
 * node views and moves on to the next console prompt.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.html.Span;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.ModuleException;
import org.norsator.symmetric.util.ModuleManager;

public class ReadyToInstallScreen extends BaseWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Created only in getPreviousStep; it stays null until the install has been started.
     */
    WorkerDialog<Node> installDialog;

    public ReadyToInstallScreen(ConsoleController controller, WizardSettings properties) {
        super(controller,
                "Ready to Install",
                "This node is ready to be installed.  A SymmetricDS node will be created to represent this database connection and the database will be configured for SymmetricDS.  This might take a few minutes.  Please be patient.",
                properties);
        // The labels read group.id and external.id from nodeProperties as they are when the screen
        // is built, so later changes to those keys are not shown here.
        String type = detectDatabaseType();
        add(new Span(controller.getMessage("Database: %s", type)));
        add(new Span(controller.getMessage("Node Group: %s", nodeProperties.getProperty("group.id"))));
        add(new Span(controller.getMessage("Name (External ID): %s", nodeProperties.getProperty("external.id"))));
    }

    @Override
    public WizardScreen getPreviousStep() {

        // Going back from this screen is what launches the install: the dialog gets a new
        // InstallWorker and the failure text, and returning null yields no screen to show.
        installDialog = new WorkerDialog<>("Installing Node...", new InstallWorker(), controller.getBackgroundRefresherService(),
                "The installation of the node failed.  Please check the log files for details about the failure.", !nodeProperties.isFirstInitialization(), false);
        // The join-existing flag is cleared before the worker reads nodeProperties.
        nodeProperties.setJoinExisting(false);
        // The wizard is closed before the dialog is shown, so the dialog carries on after the
        // wizard is gone.
        nodeProperties.closeWizard();
        installDialog.show();

        return null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        // Returns false, as canGoNext does, so neither direction is reported as available from
        // this screen.
        return false;
    }

    @Override
    public boolean canGoNext() {
        return false;
    }

    /**
     * Inner class that works directly on the outer screen's nodeProperties and controller.
     */
    class InstallWorker implements WorkerDialog.Worker {

        public Node performInstall() {

            // Schema and table properties are copied in before installNode reads them; a key
            // present in both maps ends with the table value because it is put last.
            nodeProperties.putAll(nodeProperties.getSchemaProperties());
            nodeProperties.putAll(nodeProperties.getTableProperties());
            Node node = null;
            // A null engine skips every step below, and the worker returns a null node.
            ISymmetricEngine engine = installNode();
            if (engine != null) {
                // All parameter, load and event work needs the engine serving the node's group;
                // without it nothing is saved and node stays null.
                ISymmetricEngine parentEngine = findEngineForGroup(nodeProperties);
                if (parentEngine != null) {
                    // The admin user is saved first, and the current user id is attached to every
                    // change below.
                    saveAdminUser();
                    String userId = currentUserId();
                    if (nodeProperties.isInitialLoadCreateFirst()) {
                        // Scoped to all nodes in the parent's own node group, unlike the reverse
                        // case, which targets the new node's group.
                        parentEngine.getParameterService().saveParameter("ALL", parentEngine.getParameterService().getNodeGroupId(), "initial.load.create.first", true, userId);
                        addConsoleEvent("Edit Parameter", "initial.load.create.first");
                    }

                    if (nodeProperties.isInitialLoad()) {
                        // The new node is looked up on the parent by its group and external ID,
                        // and a forward reload is requested; the console event is written only
                        // when the result text starts with "Success".
                        String result = parentEngine.getDataService().reloadNode(parentEngine.getNodeService().findNodeByExternalId(engine.getParameterService().getNodeGroupId(), engine.getParameterService().getExternalId()).getNodeId(), false, userId);
                        if (result.startsWith("Success")) {
                            sendInitialLoad(parentEngine, engine, false);
                        }
                    }

                    if (nodeProperties.isReverseInitialLoadCreateFirst()) {
                        parentEngine.getParameterService().saveParameter("ALL", engine.getParameterService().getNodeGroupId(), "initial.load.create.first", true, userId);
                        addConsoleEvent("Edit Parameter", "initial.load.create.first");
                    }

                    if (nodeProperties.getDatabaseType().equals(DatabaseTypes.MONGO)) {
                        // The value is copied unchanged from mongodb.use.mongo.ids and must be a
                        // String for this cast.
                        parentEngine.getParameterService().saveParameter("dataloader.use.primary.keys.from.source", (String) nodeProperties.get("mongodb.use.mongo.ids"), userId);
                        addConsoleEvent("Edit Parameter", "dataloader.use.primary.keys.from.source");
                    }

                    if (nodeProperties.isReverseInitialLoad()) {
                        // Same lookup as the forward load, but with reverse set to true, so the
                        // event records the new node as the source.
                        String result = parentEngine.getDataService().reloadNode(parentEngine.getNodeService().findNodeByExternalId(engine.getParameterService().getNodeGroupId(), engine.getParameterService().getExternalId()).getNodeId(), true, userId);
                        if (result.startsWith("Success")) {
                            sendInitialLoad(parentEngine, engine, true);
                        }
                    }

                    // The password policy is saved only when an admin user was entered; each rule
                    // is stored for all nodes and all groups.
                    if (nodeProperties.getAdminUser() != null) {
                        boolean passwordRequiresAlphanumeric = nodeProperties.isPasswordAlphanum();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.require.alphanum",
                                passwordRequiresAlphanumeric,
                                userId);

                        boolean passwordProhibitsCommonWords = nodeProperties.isPasswordContainsCommonWords();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.prohibit.common.words",
                                passwordProhibitsCommonWords,
                                userId);

                        boolean passwordRequiresMixedCase = nodeProperties.isPasswordMixedCase();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.require.mixed.case",
                                passwordRequiresMixedCase,
                                userId);

                        boolean passwordRequiresSymbol = nodeProperties.isPasswordSymbol();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.require.symbol",
                                passwordRequiresSymbol,
                                userId);

                        int minimumPasswordLength = nodeProperties.getPasswordLength();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.min.length",
                                minimumPasswordLength,
                                userId);

                        int prohibitedPreviousPasswordCount = nodeProperties.getPrevPasswords();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.prohibit.previous",
                                prohibitedPreviousPasswordCount,
                                userId);

                        // Example: true, false, true, false, 8 and 1 give "Require alphanumeric:
                        // true, prohibit common words: false, require mixed case: true, require
                        // symbol: false, minimum length: 8, prohibit 1 previous password".
                        StringBuilder requirementsStringBuilder = new StringBuilder("Require alphanumeric: ")
                                .append(passwordRequiresAlphanumeric)
                                .append(", prohibit common words: ")
                                .append(passwordProhibitsCommonWords)
                                .append(", require mixed case: ")
                                .append(passwordRequiresMixedCase)
                                .append(", require symbol: ")
                                .append(passwordRequiresSymbol)
                                .append(", minimum length: ")
                                .append(minimumPasswordLength)
                                .append(", prohibit ")
                                .append(prohibitedPreviousPasswordCount)
                                .append(" previous password");
                        // Plural for every count but one, so 0 gives "prohibit 0 previous
                        // passwords".
                        if (prohibitedPreviousPasswordCount != 1) {
                            requirementsStringBuilder.append("s");
                        }
                        addConsoleEvent("Console Password Requirements Changed", requirementsStringBuilder.toString());

                    }

                    if (nodeProperties.isInstallOracleToolsModule()) {
                        // Linux gives "oracle-tools-linux-x64"; any other OS gives
                        // "oracle-tools-windows-x64".
                        String moduleId = "oracle-tools-" + (SystemUtils.IS_OS_LINUX ? "linux" : "windows") + "-x64";
                        try {
                            ModuleManager.getInstance().install(moduleId);
                            addConsoleEvent("Install Module", moduleId);
                        } catch (ModuleException e) {
                            // An "already installed" message is ignored; other module errors are
                            // only logged, so the install still completes and returns a node.
                            if (!Strings.CS.equals(e.getMessage(), "Module is already installed")) {
                                log.error("Failed to install oracle-tools module", e);
                            }
                        }
                    }
                }

                if (parentEngine != null && nodeProperties.getNodeScreen() != null) {
                    // A node is returned only when a node screen is registered; it is the parent
                    // engine's own node, which refreshAfterInstall expands in the tree.
                    node = parentEngine.getNodeService().findNode(parentEngine.getNodeId());
                }
            }
            return node;
        }

        /**
         * Records a console event for a full load. reverse chooses whose parameters supply the
         * source external ID and the create, delete and SQL settings: forward makes the parent the
         * source and the new node the target, and reverse swaps them.
         */
        private void sendInitialLoad(ISymmetricEngine parentEngine, ISymmetricEngine engine, boolean reverse) {

            String eventNodeExternalId = nodeProperties.getProperty("external.id");
            String eventNodeGroup = nodeProperties.getProperty("group.id");
            IParameterService params = reverse ? engine.getParameterService() : parentEngine.getParameterService();

            String sourceNodeExternalId = params.getExternalId();
            String targetNodeExternalId = reverse ? parentEngine.getParameterService().getExternalId() : engine.getParameterService().getExternalId();

            boolean createFirst =
                    params.is("initial.load.create.first");
            boolean deleteFirst =
                    params.is("initial.load.delete.first");
            String customSql =
                    params.getString("initial.load.before.sql");

            // Example: "Full Load, Tables[ALL], Create First[true], Delete First[false],
            // customSQL[null]"; a null SQL string is appended as the text null.
            StringBuilder value = new StringBuilder()
                    .append("Full Load, Tables[ALL]").append(", Create First[")
                    .append(createFirst).append("], Delete First[")
                    .append(deleteFirst).append("], customSQL[")
                    .append(customSql).append("]");

            // The event is keyed by the new node's group and external ID joined with a hyphen.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(currentUserId(),
                    "Send initial load",
                    eventNodeGroup + "-" + eventNodeExternalId,
                    sourceNodeExternalId, targetNodeExternalId,
                    value.toString()));
        }

        /**
         * On first initialization the user is logged out. Otherwise the node screen is refreshed
         * and the node expanded, the node list is refreshed, and the load-data prompt opens only
         * when displayAddTables returns false.
         */
        public void refreshAfterInstall(Node node) {
            if (nodeProperties.isFirstInitialization()) {
                controller.logout();
            } else {
                if (nodeProperties.getNodeScreen() != null && node != null) {
                    nodeProperties.getNodeScreen().onRefresh();
                    nodeProperties.getNodeScreen().getTreeGrid().expand(node);
                }
                controller.refreshNodeList();

                if (!controller.displayAddTables(false)) {
                    controller.displayLoadData(false);
                }
            }
        }

        @Override
        public void doUI(Object node) {
            // The cast accepts null, which refreshAfterInstall tolerates by skipping the tree
            // expansion.
            refreshAfterInstall((Node) node);
        }

        @Override
        public Object doWork() {
            return performInstall();
        }
    }

}
