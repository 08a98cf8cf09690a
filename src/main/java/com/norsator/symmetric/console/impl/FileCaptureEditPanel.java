/*
 * Shows the file triggers from the file sync service in a searchable grid, with an extra icon
 * column that shows, for each trigger, whether its routers send files out of the local node group,
 * load them into it, or both. buildMainTab puts the banner built by FileSyncUiHelper into the main
 * tab. updateDisplaySpan and the new/edit/delete checks then reuse that same helper, so they
 * depend on buildMainTab having run first. fillGrid reloads the shared itemList on every refresh,
 * and the search text narrows it. Create, edit and delete are allowed only when file sync is
 * licensed and enabled and the user has write privilege on "Create/Edit/Delete Files".
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Panel for edit file triggers.
 */
public class FileCaptureEditPanel extends AbstractGridPanel<FileTrigger> {

    private static final long serialVersionUID = 1L;

    // Hold the warning for FileSync.
    private HorizontalLayout fileSyncWarningLayout;
    /**
     * Created in buildMainTab and read by updateDisplaySpan and every isXxxEnabled check, so those
     * calls need buildMainTab to have run first or they dereference null.
     */
    private FileSyncUiHelper fileSyncWarningHelper;

    public FileCaptureEditPanel(ConsoleController controller) {
        super("File capture is a representation of the files monitored for changes to be captured and routed to another system.", controller);
    }

    @Override
    protected Component buildMainTab() {
        // The cast assumes the superclass builds its main tab as a VerticalLayout.
        VerticalLayout layout = (VerticalLayout) super.buildMainTab();
        fileSyncWarningHelper = new FileSyncUiHelper(controller);
        fileSyncWarningLayout = fileSyncWarningHelper.createFileSyncWarning();

        // Write privilege only enables or disables the banner, so its turn-on button can be used.
        // Read privilege decides whether the banner is added at all. For example, read without
        // write shows a disabled banner, and no read privilege leaves the banner out.
        if (controller.getConsoleUser().hasPrivilegeWrite("File Sync Control")) {
            fileSyncWarningLayout.setEnabled(true);
        } else {
            fileSyncWarningLayout.setEnabled(false);
        }

        if (controller.getConsoleUser().hasPrivilegeRead("File Sync Control")) {
            // Index 1 places the banner directly after the first component of the main tab.
            layout.addComponentAtIndex(1, fileSyncWarningLayout);
        }

        return layout;
    }

    @Override
    public String getEditTitle() {
        // Format string with one %s slot for the edited item.
        return "Edit '%s' File Capture";
    }

    @Override
    public String getNewTitle() {
        return "New File Capture";
    }

    @Override
    public String getTitleKey() {
        return "File Capture";
    }

    /**
     * getId delegates here, so the trigger id is the identity used for grid items.
     */
    protected String getFileTriggerId(FileTrigger item) {
        return item.getTriggerId();
    }

    /**
     * Selection changes need no extra handling in this panel.
     */
    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void updateDisplaySpan() {
        super.updateDisplaySpan();
        // Refreshes the banner after each display update, so it follows changes to the license or
        // the file.sync.enable parameter.
        fileSyncWarningHelper.updateWarningVisibility(fileSyncWarningLayout);
    }

    @Override
    protected AbstractEditForm<FileTrigger> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form gets the current grid selection together with the new/delete flags.
        return new FileTriggerForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected String getKeyColumn() {
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // fillGrid below matches the search text against the trigger id and base directory.
        return new String[] { "triggerId", "baseDir" };
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so headers come out in this order. Keys must match
        // FileTrigger property names, because the grid's columns are keyed by property.
        Map<String, String> visible = new LinkedHashMap<String, String>();
        visible.put("triggerId", controller.getMessage("Identifier"));
        visible.put("channelId", controller.getMessage("Channel Id"));
        visible.put("reloadChannelId", controller.getMessage("Reload Channel Id"));
        visible.put("baseDir", controller.getMessage("Base Directory"));
        visible.put("recurse", controller.getMessage("Recurse"));
        visible.put("includesFiles", controller.getMessage("Include Files"));
        visible.put("excludesFiles", controller.getMessage("Exclude Files"));
        visible.put("syncOnCreate", controller.getMessage("Sync on Create"));
        visible.put("syncOnModified", controller.getMessage("Sync on Modified"));
        visible.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        visible.put("beforeCopyScript", controller.getMessage("Before Copy Script"));
        visible.put("afterCopyScript", controller.getMessage("After Copy Script"));
        return visible;
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class creates one column per FileTrigger property, keyed
        // by property name. configureGridColumns and hideColumns look columns up by those keys.
        grid = new Grid<FileTrigger>(FileTrigger.class);
    }

    @Override
    protected void fillGrid(Grid<FileTrigger> grid) {
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        // Emptied before reloading so results from an earlier search do not pile up.
        if (itemList != null) {
            itemList.clear();
        }

        String searchValue = searchField.getValue();
        // A blank search takes the service list as is; otherwise only triggers whose id or base
        // directory passes isFilteredOut are kept.
        if (!StringUtils.isBlank(searchValue)) {
            // A trigger stays if either its id or its base directory passes the filter. For
            // example, searching "docs" keeps a trigger with id "t1" and base directory
            // "/data/docs" when the base directory matches.
            List<FileTrigger> allFileTriggers = fileSyncService.getFileTriggers();
            for (FileTrigger fileTrigger : allFileTriggers) {
                if (!CommonUiUtils.isFilteredOut(fileTrigger.getTriggerId(), searchValue)
                        || !CommonUiUtils.isFilteredOut(fileTrigger.getBaseDir(), searchValue)) {
                    itemList.add(fileTrigger);
                }
            }
        } else {
            // With a blank search, itemList becomes the list the service returns instead of being
            // refilled item by item.
            itemList = fileSyncService.getFileTriggers();
        }

        updateItems(itemList);
    }

    /**
     * Scans every router, keeps those whose trigger id equals fileTriggerId, and marks the trigger
     * as linked. Among the matches only enabled routers count for direction: a source group equal
     * to the local group means out, and a target group equal to it means in. Example: local group
     * "corp" with an enabled router corp→store gives out only, so the left arrow. A router
     * store→corp added as well gives both arrows. Only disabled routers give an empty image, and
     * no matching router gives the broken link.
     */
    protected Image createLinkIcon(String fileTriggerId, List<FileTriggerRouter> fileTriggerRouters) {
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        // The local node group is what each link's source and target are compared against.
        String nodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
            if (fileTriggerRouter.getFileTrigger().getTriggerId().equals(fileTriggerId)) {
                linked = true;
                NodeGroupLink link = fileTriggerRouter.getRouter().getNodeGroupLink();
                if (fileTriggerRouter.isEnabled()) {
                    if (link.getSourceNodeGroupId().equals(nodeGroupId)) {
                        syncingOut = true;
                    }
                    if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                        syncingIn = true;
                    }
                }
            }
        }

        // Default result for a trigger with no matching router. The branches below replace it.
        Image icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/link_break.png");
        icon.setTitle("The file capture has not been linked yet");
        if (syncingIn && syncingOut) {
            icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/arrow_left_right.png");
            icon.setTitle("Data is captured locally and being loaded");
        } else if (syncingIn) {
            icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/arrow_right.png");
            icon.setTitle("Data is being loaded locally");
        } else if (syncingOut) {
            icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/arrow_left.png");
            icon.setTitle("Data is captured locally");
        } else if (linked) {
            // Linked, but no enabled router touches the local group, so a blank image is shown.
            icon = new Image();
        }
        return icon;
    }

    /**
     * Linear search that returns the first history whose trigger id matches, or null when none
     * does.
     */
    protected TriggerHistory findTriggerHistory(String triggerId, List<TriggerHistory> histories) {
        for (TriggerHistory history : histories) {
            if (history.getTriggerId().equals(triggerId)) {
                return history;
            }
        }
        return null;
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // The renderer runs for each row and fetches the full router list each time before
        // deciding that row's icon.
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer<>(fileTrigger -> {
            IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
            return createLinkIcon(
                    fileTrigger.getTriggerId(),
                    fileSyncService.getFileTriggerRouters(false));
        })).setHeader("").setKey("icon").setWidth("50px").setFlexGrow(0), "");
        // Every key listed here must match a column that already exists. The last three come from
        // FileTrigger properties outside the visible map, and the icon column is put first.
        grid.setColumnOrder(Arrays.asList(
                /*0*/ grid.getColumnByKey("icon"),
                /*1*/ grid.getColumnByKey("triggerId"),
                /*2*/ grid.getColumnByKey("channelId"),
                /*3*/ grid.getColumnByKey("reloadChannelId"),
                /*4*/ grid.getColumnByKey("baseDir"),
                /*5*/ grid.getColumnByKey("recurse"),
                /*6*/ grid.getColumnByKey("includesFiles"),
                /*7*/ grid.getColumnByKey("excludesFiles"),
                /*8*/ grid.getColumnByKey("syncOnCreate"),
                /*9*/ grid.getColumnByKey("syncOnModified"),
                /*10*/grid.getColumnByKey("syncOnDelete"),
                /*11*/grid.getColumnByKey("beforeCopyScript"),
                /*12*/grid.getColumnByKey("afterCopyScript"),
                /*13*/grid.getColumnByKey("lastUpdateTime"),
                /*14*/grid.getColumnByKey("lastUpdateBy"),
                /*15*/grid.getColumnByKey("createTime")
                ));
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, delete is off and no tooltip reason is added.
        if (!grid.getSelectedItems().isEmpty()) {
            // Both conditions must hold. Otherwise the tooltip names the user's role, or "unknown"
            // when the role is null.
            if (fileSyncWarningHelper.isFileSyncEnabled() &&
                    controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
                return true;
            } else {
                String consoleRoleId="unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
                return false;
            }
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Same rule as delete, except that no selection is required.
        if (fileSyncWarningHelper.isFileSyncEnabled() &&
                controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId="unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Same rule and tooltip as new.
        if (fileSyncWarningHelper.isFileSyncEnabled() &&
                controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        } else {
            String consoleRoleId="unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // The grid can be changed if the user has read privilege on any one of the three areas,
        // and cannot only when all three are missing.
        if (!controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Files") &&
                !controller.getConsoleUser().hasPrivilegeRead("File Sync Control") &&
                !controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void hideColumns() {
        // These columns are hidden, not removed, so getColumnByKey still finds them later (as
        // setColumnOrder does).
        grid.getColumnByKey("reloadChannelId").setVisible(false);
        grid.getColumnByKey("includesFiles").setVisible(false);
        grid.getColumnByKey("excludesFiles").setVisible(false);
        grid.getColumnByKey("beforeCopyScript").setVisible(false);
        grid.getColumnByKey("afterCopyScript").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_file_triggers";
    }

    @Override
    protected String getId(FileTrigger item) {
        // Items are identified by trigger id.
        return getFileTriggerId(item);
    }
}
