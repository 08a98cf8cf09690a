/*
 * Lists console roles in a searchable grid and gates the new, edit, delete and privilege actions
 * on two things: the current user's "Roles Screen" privileges, and whether a built-in ADMIN, READ
 * or WRITE role is selected. The privileges button opens PrivilegesDialog for the first selected
 * role. The dialog merges the tab, screen and privilege tree from ConsoleSecurityRegistry with the
 * role's stored privileges into one flat list of ConsolePrivilegeEdit rows. Each row gets a radio
 * group tied to it through component data under the key "cpe". A change pushes the value to every
 * row it covers and recomputes the parent groups from their children's flags. Saving turns each
 * row with a read or write flag into a ConsolePrivilege, adds read entries for its parent screen
 * and tab, and hands the list to the user service.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsolePrivilegeEdit;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleScreen;
import com.norsator.symmetric.console.model.ConsoleTab;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

/**
 * Supplies the role-specific hooks of AbstractGridPanel: titles, grid columns, the query that
 * fills the grid, the enable rule for each action, and the form used for new and edited roles.
 */
public class RoleEditPanel extends AbstractGridPanel<ConsoleRole> implements TitleKeyed {

    protected Button editPrivilegesButton;

    protected Button deleteButton;

    protected Button copyButton;

    /**
     * Labels of the three radio options, also used as the values that setAccessFlags maps back to
     * flags: Visible sets only the read flag, Read/Write only the write flag, and Hidden neither.
     */
    private final static String VISIBLE_ACCESS = "Visible";

    private final static String HIDDEN_ACCESS = "Hidden";

    private final static String READ_WRITE_ACCESS = "Read/Write";

    private static final long serialVersionUID = 1L;

    protected VerticalLayout contentLayout;

    public RoleEditPanel(ConsoleController controller) {

        super("Role credentials are used to customize the SymmetricDS Pro user roles.",
                controller);
    }

    @Override
    public String getTitleKey() {
        return "Roles";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Role";
    }

    @Override
    public String getNewTitle() {
        return "New Role";
    }

    protected String roleIdOf(ConsoleRole item) {
        return item.getRoleId();
    }

    /**
     * Passes the current grid selection to RoleEditForm along with the new-item and delete flags
     * this method was called with.
     */
    @Override
    protected AbstractEditForm<ConsoleRole> createForm(boolean newItemFlag, boolean deleteFlag) {
        return new RoleEditForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    /**
     * Does nothing until addButtonsMiddle has created the button. With a non-empty selection, the
     * button is enabled only when the user has write on "Roles Screen" and exactly one role is
     * selected. The label chosen in addButtonsMiddle is not changed here.
     */
    @Override
    protected void itemSelected() {

        if (editPrivilegesButton != null) {
            if (!grid.getSelectedItems().isEmpty()) {
                /*
                 * Check the user's role for write access to the roles screen
                 */
                if (controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                    /*
                     * The privileges button is only enabled when exactly one role is selected
                     */
                    if (grid.getSelectedItems().size() == 1) {
                        editPrivilegesButton.setEnabled(true);
                    } else {
                        editPrivilegesButton.setEnabled(false);
                    }
                } else {
                    editPrivilegesButton.setEnabled(false);
                }
            }
            /*
             * If selections have disabled the button, provide direction to the user about why
             */
            if (!editPrivilegesButton.isEnabled()
                    && !controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {

                // Sets the browser tooltip through the element's title attribute and names the
                // user's role, so a user without write access can see why the button is off.
                editPrivilegesButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }
    }

    /**
     * A non-empty selection is handed to itemSelected, so both callbacks end in the same enable
     * rules.
     */
    @Override
    protected void noItemsSelected() {
        /*
         * Disable the privileges button if no items are selected
         */
        if (grid.getSelectedItems().isEmpty()) {
            if (editPrivilegesButton != null) {
                editPrivilegesButton.setEnabled(false);
            }
        } else {
            itemSelected();
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {

        String buttonText = "Edit Privileges";
        // The loop overwrites the label for each selected role, so the label follows the last role
        // visited. A built-in ADMIN, READ or WRITE role, compared without case, gives View
        // Privileges, because the dialog opens with Save and every radio group disabled for those
        // roles.
        if (!grid.getSelectedItems().isEmpty()) {
            for (ConsoleRole role : grid.getSelectedItems()) {

                if (role.getRoleId().equalsIgnoreCase("ADMIN")
                        || role.getRoleId().equalsIgnoreCase("READ")
                        || role.getRoleId().equalsIgnoreCase("WRITE")) {
                    buttonText = "View Privileges";
                } else {
                    buttonText = "Edit Privileges";
                }
            }
        }

        editPrivilegesButton = new Button(message(buttonText));
        editPrivilegesButton.getStyle().set("margin", "4px");
        editPrivilegesButton.addClickListener(e -> {

            openPrivilegesDialog(e);

        });
        buttonLayout.add(editPrivilegesButton);

        // Applies the enable rules as soon as the button is built, so it starts disabled when
        // nothing is selected.
        noItemsSelected();
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(ConsoleRole.class);
    }

    /**
     * Rebuilds itemList from the user service on each call. A blank search loads every role.
     * Otherwise, any role whose id CommonUiUtils.isFilteredOut rejects for the search text is
     * skipped.
     */
    @Override
    protected void fillGrid(Grid grid) {

        IConsoleUserService consoleRoleService = controller.getConsoleUserService();

        // Clearing first stops earlier results from piling up, because the filtered branch appends
        // into this same list.
        if (itemList != null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<ConsoleRole> allConsoleRoles = consoleRoleService.findConsoleRoles();
            for (ConsoleRole role : allConsoleRoles) {
                if (!CommonUiUtils.isFilteredOut(role.getRoleId(), searchValue)) {
                    itemList.add(role);
                }
            }
        } else {
            itemList = consoleRoleService.findConsoleRoles();
        }
        updateItems(itemList);

    }

    /**
     * Only a user with write on "Roles Screen" may create roles. Anyone else gets the reason
     * appended to the tooltip, and the method returns false.
     */
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {

        /*
         * Check the user's role for write access to the roles screen
         */
        if (controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
            return true;
        } else {
            // Falls back to the text unknown when the user has no role set, so the message never
            // shows null.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.", consoleRoleId));

            return false;
        }

    }

    /**
     * An empty selection returns false without a tooltip. For a user with write access, any
     * built-in ADMIN, WRITE or READ role in the selection, compared without case, also blocks
     * editing without a tooltip. A selection made up only of other roles can be edited.
     */
    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {

        if (!grid.getSelectedItems().isEmpty()) {
            /*
             * Check the user's role for write access to the roles screen
             */
            if (controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                /*
                 * Editing is disabled if a built in role is selected
                 */
                for (ConsoleRole role : grid.getSelectedItems()) {
                    String roleStr = role.getRoleId();
                    if (roleStr.equalsIgnoreCase("ADMIN") || roleStr.equalsIgnoreCase("WRITE")
                            || roleStr.equalsIgnoreCase("READ")) {

                        return false;
                    }
                }

                return true;

            } else {
                tooltip.append(String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
        }
        return false;
    }

    /**
     * Every selected role must pass, and the first one that fails decides the result. Example: a
     * writer selecting SUPPORT and READ gets false at READ. Selecting SUPPORT alone gives false if
     * it has child roles, false with a tooltip if any user's role equals SUPPORT ignoring case,
     * and true otherwise. An empty selection returns false.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {

            /*
             * Deletion is disabled if a built in role, a parent role or a role assigned to users is selected
             */

            List<ConsoleUser> userList = new ArrayList<ConsoleUser>(controller.getConsoleUserService()
                    .findConsoleUsers());

            // The user list is read once, before this loop, and reused for every role, while a
            // fresh ConsoleRoleHierarchy is built for each role.
            for (ConsoleRole role : grid.getSelectedItems()) {
                String roleStr = role.getRoleId();
                if (controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {

                    // A blank role id is refused along with the three built-in roles, and neither
                    // case adds a tooltip.
                    if (roleStr.equalsIgnoreCase("ADMIN") || roleStr.equalsIgnoreCase("READ")
                            || roleStr.equalsIgnoreCase("WRITE") || StringUtils.isBlank(roleStr)) {

                        return false;
                    }

                    ConsoleRoleHierarchy roleHierarchy = new ConsoleRoleHierarchy(
                            controller.getConsoleUserService());
                    // Refused, again without a tooltip, when ConsoleRoleHierarchy reports child
                    // roles for this id.
                    if (roleHierarchy.hasChildRoles(roleStr)) {
                        return false;
                    }
                    // Compares each user's role with the selected role id without case, and a
                    // single match is enough to block deletion.
                    for (int i = 0; i < userList.size(); i++) {
                        if (userList.get(i).getRole().equalsIgnoreCase(role.getRoleId())) {
                            tooltip.append(String.format(
                                    "The role '%s' is assigned to users, and cannot be deleted.", roleStr));
                            return false;
                        }
                    }
                } else {
                    tooltip.append(String.format(
                            "Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    return false;
                }
            }

            return true;

        }
        return false;
    }

    /**
     * Anyone who can read the Roles Screen can work with the grid, but each action above still
     * checks for write access separately.
     */
    @Override
    protected boolean gridCanBeModified() {
        return controller.getConsoleUser().hasPrivilegeRead("Roles Screen");
    }

    @Override
    protected String getKeyColumn() {
        return "roleId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "roleId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, which fixes the column order: role id,
        // description, the createTime column under the header Role Privileges, and parent role id.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("roleId", controller.getMessage("Role Id"));
        columns.put("roleDescription", controller.getMessage("Role Description"));
        columns.put("createTime", controller.getMessage("Role Privileges"));
        columns.put("parentRoleId", controller.getMessage("Parent Role Id"));
        return columns;
    }

    /**
     * Hides the two last-update columns and createTime. Grid.getColumnByKey returns null for an
     * unknown key, so each of these keys must exist as a column.
     */
    @Override
    protected void hideColumns() {
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_roles";
    }

    @Override
    protected String getId(ConsoleRole item) {
        return roleIdOf(item);
    }

    /**
     * Opens the dialog for the first role the selection iterator yields. Since the button is
     * enabled only for a single selection, that is the selected role. Nothing happens when the
     * selection is empty.
     */
    private void openPrivilegesDialog(ClickEvent e) {
        if (!grid.getSelectedItems().isEmpty()) {
            new PrivilegesDialog(grid.getSelectedItems().iterator().next()).open();
        }
    }

    /**
     * Modal dialog that edits the privileges of one role. The rows, radio groups and data provider
     * live in local variables of the constructor and reach the handlers through lambdas.
     * privilegeGrid and tabFilter are fields because createRadioGroup and the filter handler read
     * them later.
     */
    class PrivilegesDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        protected Grid<ConsolePrivilegeEdit> privilegeGrid;

        protected ComboBox<String> tabFilter;

        protected TextField filterField;

        protected Button closeButton;

        protected Span statusLabel;

        private VerticalLayout dialogContent;

        /**
         * Builds the rows, then the tab filter, then the grid, then the footer buttons. Nothing is
         * written anywhere until the Save button runs onSave.
         */
        public PrivilegesDialog(ConsoleRole consoleRole) {
             setModal(true);
             setResizable(true);
             setWidth("1000px");
             setHeight("900px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle("[" + consoleRole.getRoleId() + "] Privileges");

            dialogContent = new VerticalLayout();
            dialogContent.setWidthFull();
            dialogContent.setMargin(false);
            dialogContent.setClassName("dialog-content");

            content.addAndExpand(dialogContent);

            IConsoleUserService consoleRoleService = controller.getConsoleUserService();

            // Ctrl+M toggles the dialog size
            UI.getCurrent().addShortcutListener(this::toggleDialogSize, Key.KEY_M, KeyModifier.CONTROL);

            // Stored privileges of the role. Each one becomes a ConsolePrivilegeEdit holding only
            // its id and both flags. Its tab and screen fields are filled in later, when the
            // registry walk finds where that id belongs.
            List<ConsolePrivilege> selectedRolePrivileges = consoleRoleService
                    .findConsolePrivileges(consoleRole.getRoleId());

            /**
             * This list is referencing the original privileges from the database. We will compare this to see if we need to
             * update any flags from 'N' to 'Y' intitially
             */
            List<ConsolePrivilegeEdit> privsFromDataBase = new ArrayList<ConsolePrivilegeEdit>();

            /**
             * This list is purely intended for use in comparing against the 'privilegeList' on inital dialog launch
             */
            List<String> databasePrivs = new ArrayList<String>();

            for (ConsolePrivilege dbPrivilege : selectedRolePrivileges) {

                privsFromDataBase.add(new ConsolePrivilegeEdit("", "", dbPrivilege.getPrivilegeId(), "", "",
                        dbPrivilege.isReadFlag(), dbPrivilege.isWriteFlag()));

                databasePrivs.add(dbPrivilege.getPrivilegeId());
            }

            // Shared list of every radio group built so far. createRadioGroup appends to it, and
            // the propagation methods search it by the row each group carries.
            List<RadioButtonGroup<String>> radioButtonList = new ArrayList<RadioButtonGroup<String>>();

            // Copies the registry's tabs so the walk below works on its own list.
            List<ConsoleTab> tabList = new ArrayList<>(ConsoleSecurityRegistry.getTabs());

            /**
             * This list is made up of all privileges, both with and without values
             */
            LinkedHashSet<ConsolePrivilegeEdit> completePrivilegesList = new LinkedHashSet<>();

            /**
             * Iterates through all of the tabs from the tab list
             */
            for (ConsoleTab tab : tabList) {
                /**
                 * Then iterates through the screens for each tab
                 */
                for (ConsoleScreen screen : tab.getScreens()) {
                    /**
                     * Then iterates through the privileges for each screen
                     */
                    for (String priv : screen.getPrivileges()) {

                        /*
                         * If this privilege is from the database, then check for a 'true' flag and leave 'N' if not found
                         */
                        if (databasePrivs.contains(priv)) {

                            // Finds the stored entry with the same id, ignoring case, and reshapes
                            // it in place into one of three row kinds while keeping its stored
                            // flags. An id ending in Tab becomes a tab row: display tab id and tab
                            // id are set to the tab, and the privilege id is cleared.
                            for (ConsolePrivilegeEdit privDataBaseCheck : privsFromDataBase) {

                                if (priv.equalsIgnoreCase(privDataBaseCheck.getPrivilegeId())) {

                                    if (priv.endsWith("Tab")) {
                                        privDataBaseCheck.setDisplayTabId(tab.getTabId());
                                        privDataBaseCheck.setDisplayScreenId("");
                                        privDataBaseCheck.setScreenId("");
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        privDataBaseCheck.setPrivilegeId("");
                                        completePrivilegesList.add(privDataBaseCheck);

                                    } else if (priv.contains("Screen")) {

                                        // An id containing Screen becomes a screen row: display
                                        // screen id and screen id are set to the screen, tab id to
                                        // its tab, and the privilege id is cleared. The tests run
                                        // in order, so an id that ends in Tab is always taken as a
                                        // tab row, even if it also contains Screen.
                                        privDataBaseCheck.setDisplayTabId("");
                                        privDataBaseCheck.setDisplayScreenId(screen.getScreenId());
                                        privDataBaseCheck.setScreenId(screen.getScreenId());
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        privDataBaseCheck.setPrivilegeId("");

                                        completePrivilegesList.add(privDataBaseCheck);

                                    } else {

                                        // Any other id stays a privilege row. It keeps its
                                        // privilege id and records its screen and tab, with both
                                        // display ids left empty.
                                        privDataBaseCheck.setDisplayTabId("");
                                        privDataBaseCheck.setDisplayScreenId("");
                                        privDataBaseCheck.setScreenId(screen.getScreenId());
                                        privDataBaseCheck.setTabId(tab.getTabId());

                                        completePrivilegesList.add(privDataBaseCheck);

                                    }
                                }
                            }

                        } else {

                            /*
                             * New tabs higher hierachy
                             */

                            if (priv.endsWith("Tab")) {

                                // A registry entry with no stored row gets a new row shaped like
                                // the matching branch above. Both flags are false, so it starts as
                                // Hidden.
                                completePrivilegesList.add(new ConsolePrivilegeEdit(tab.getTabId(), "", "", "",
                                        tab.getTabId(), false, false));

                                /*
                                 * New screens higher hierchy
                                 */
                            } else if (priv.contains("Screen")) {

                                completePrivilegesList.add(new ConsolePrivilegeEdit("", screen.getScreenId(), "",
                                        screen.getScreenId(), tab.getTabId(), false, false));

                                /*
                                 * Privileges
                                 */
                            } else {
                                // A plain privilege row records its screen and tab but no display
                                // ids, so the row-kind tests elsewhere recognise it by its
                                // non-empty privilege id.
                                completePrivilegesList.add(new ConsolePrivilegeEdit("", "", priv,
                                        screen.getScreenId(), tab.getTabId(), false, false));
                            }

                        }
                    }
                }
            }
            /**
             * Cretaion of the list for the 'Filter By: ' Combo Box
             */
            LinkedHashSet<String> tabFilterList = new LinkedHashSet<>();

            ListDataProvider<ConsolePrivilegeEdit> dataProvider = new ListDataProvider<>(completePrivilegesList);
            // The data provider wraps the set while privilegeList copies it, but both hold the
            // same row objects. Flag changes made through privilegeList are therefore the values
            // the grid rows hold and the values onSave reads.
            List<ConsolePrivilegeEdit> privilegeList = new ArrayList<>(completePrivilegesList);

            tabFilter = new ComboBox<>("Filter by tab: ");
            tabFilter.setWidth("200px");

            tabFilterList.add("Tabs Only");
            tabFilterList.add("All Privileges");

            // Adds each distinct non-empty tab id after the two fixed options. The LinkedHashSet
            // keeps first-seen order and drops repeats, so a tab with many rows appears once.
            for (ConsolePrivilegeEdit privFilterList : privilegeList) {

                if (!privFilterList.getTabId().equalsIgnoreCase("")) {

                    tabFilterList.add(privFilterList.getTabId());

                }
            }

            // Starts with only tab rows visible, to match the Tabs Only value set below. That
            // value is set before the change listener is added, so onTabFilterChanged does not run
            // for it and this filter must be added here.
            dataProvider.addFilter(item -> isTabRow(item));

            // Filters the combo box's own options against the typed text using
            // CommonUiUtils.isFilteredOut, and custom values are refused.
            tabFilter.setItems((item, filter) -> matchesFilter(item, filter), tabFilterList);
            tabFilter.setValue("Tabs Only");
            tabFilter.setAllowCustomValue(false);
            tabFilter.addValueChangeListener(event -> onTabFilterChanged(dataProvider, event));

            dialogContent.add(tabFilter);

            privilegeGrid = new Grid<>(ConsolePrivilegeEdit.class);
            privilegeGrid.setItems(dataProvider);

            // Remove all existing columns
            privilegeGrid.removeAllColumns();

            // The bean-based grid starts with columns generated from the bean's properties.
            // removeAllColumns drops them, leaving only the four unsortable columns keyed Tab,
            // Screen, Privileges and Selection.
            privilegeGrid
                    .addColumn(ConsolePrivilegeEdit::getDisplayTabId)
                    .setFlexGrow(0).setWidth("120px")
                    .setHeader("Tab").setPartNameGenerator(item -> centerTabCell(item)).setKey("Tab").setSortable(false);

            privilegeGrid.addColumn(privilege -> screenDisplayName(privilege)).setHeader("Screen").setFlexGrow(0)
                    .setWidth("200px")
                    .setPartNameGenerator(item -> centerScreenCell(item)).setKey("Screen").setSortable(false);

            privilegeGrid.addColumn(privilege -> privilegeDisplayName(privilege)).setHeader("Privileges")
                    .setFlexGrow(0).setWidth("230px")
                    .setPartNameGenerator(item -> centerPrivilegeCell(item)).setKey("Privileges").setSortable(false);

            // Each rendered row gets a new radio group from createRadioGroup. Groups are therefore
            // created as the grid renders rows, and each one is appended to radioButtonList.
            privilegeGrid.addComponentColumn(item -> buildAccessCell(radioButtonList, privilegeList,
                    consoleRole, item)).setKey("Selection").setHeader("Privilege Access Level").setFlexGrow(1).setSortable(false);

            // Row selection is turned off because rows are edited only through their radio groups.
            privilegeGrid.setSelectionMode(Grid.SelectionMode.NONE);

            // This small fixed height is only a starting size: expand below lets the grid grow
            // into the remaining space of dialogContent.
            privilegeGrid.setHeight("128px");
            privilegeGrid.setWidthFull();

            for (Grid.Column<ConsolePrivilegeEdit> column : privilegeGrid.getColumns()) {
                column.setResizable(true);
            }

            // Cancel, also bound to Escape, only closes the dialog, and any flags changed in
            // memory are dropped with it.
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(e -> onCancel(e));

            Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"));
            saveButton.addClickListener(e -> onSave(consoleRole, privilegeList, e));

            // Built-in roles open with Save disabled, and createRadioGroup disables their radio
            // groups, so the dialog is view-only for them.
            if ((consoleRole.getRoleId().toString().equalsIgnoreCase("ADMIN") || consoleRole.getRoleId().toString()
                    .equalsIgnoreCase("READ") || consoleRole.getRoleId().toString()
                            .equalsIgnoreCase("WRITE"))) {
                saveButton.setEnabled(false);
            }

            dialogContent.add(privilegeGrid);
            dialogContent.expand(privilegeGrid);
            
            getFooter().add(cancelButton, saveButton);

        }

        /**
         * Builds the radio group for one row, records it in listRadioButton, sets its first value
         * from the row's flags, and then clears that value when the rows beneath it disagree.
         */
        private RadioButtonGroup<String> createRadioGroup(
                ConsolePrivilegeEdit consolePrivilegeEdit, List<RadioButtonGroup<String>> listRadioButton,
                List<ConsolePrivilegeEdit> privilegeList, ConsoleRole role) {
            /*
             * Checking for a 'true' value
             */

            String selection = HIDDEN_ACCESS;

            // A read flag wins over a write flag when both are set, so such a row shows Visible.
            if (consolePrivilegeEdit.isReadFlag()) {
                selection = VISIBLE_ACCESS;
            } else if (consolePrivilegeEdit.isWriteFlag()) {
                selection = READ_WRITE_ACCESS;
            } else {
                selection = HIDDEN_ACCESS;
            }

            RadioButtonGroup<String> radioButtonGroup = new RadioButtonGroup<>();

            radioButtonGroup.setItems(VISIBLE_ACCESS, READ_WRITE_ACCESS, HIDDEN_ACCESS);

            radioButtonGroup.setValue(selection);

            // Stores the row on the component under the key cpe, which is how every other method
            // finds a group's row.
            ComponentUtil.setData(radioButtonGroup, "cpe", consolePrivilegeEdit);

            listRadioButton.add(radioButtonGroup);

            /*
             * If the privileges contained in this group have mixed values, set the value to null
             */

            int readCheck = 0;
            int writeCheck = 0;
            int hiddenCheck = 0;

            // Under Tabs Only, each row whose tab id equals this row's display tab id is counted
            // by level. For a tab row, that is every row of its tab, the tab row included. Any two
            // non-zero counts mean the tab is mixed, and the group shows no value. Example: one
            // Visible screen and one Read/Write privilege give read 1 and write 1, so the value
            // becomes null.
            if ("Tabs Only".equalsIgnoreCase(tabFilter.getValue())) {

                for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {

                    if (privInitialCheck.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId())) {

                        if (privInitialCheck.isReadFlag()) {
                            readCheck++;
                        } else if (privInitialCheck.isWriteFlag()) {
                            writeCheck++;

                        } else {
                            hiddenCheck++;
                        }
                    }

                }

                if (writeCheck >= 1 && readCheck >= 1) {

                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }

                } else if (writeCheck >= 1 && hiddenCheck >= 1) {

                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }

                } else if (readCheck >= 1 && hiddenCheck >= 1) {

                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }
                }
            } else {

                // Under any other filter, a screen row counts the rows of its screen and a tab row
                // counts the rows of its tab. A plain privilege row leaves every count at zero and
                // keeps the value taken from its own flags.
                if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {

                    for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {

                        if (privInitialCheck.getScreenId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayScreenId())) {

                            if (privInitialCheck.isReadFlag()) {
                                readCheck++;
                            } else if (privInitialCheck.isWriteFlag()) {
                                writeCheck++;

                            } else {
                                hiddenCheck++;
                            }
                        }

                    }

                } else if (!consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase("")) {

                    for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {

                        if (privInitialCheck.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId())) {

                            if (privInitialCheck.isReadFlag()) {
                                readCheck++;
                            } else if (privInitialCheck.isWriteFlag()) {
                                writeCheck++;

                            } else {
                                hiddenCheck++;
                            }
                        }

                    }

                }

                // Any two non-zero counts give the group a null value, which marks a mix of access
                // levels beneath it.
                if (writeCheck >= 1 && readCheck >= 1) {

                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(rbData.getDisplayScreenId())) {

                        radioButtonGroup.setValue(null);
                    } else if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {

                        radioButtonGroup.setValue(null);
                    }

                } else if (writeCheck >= 1 && hiddenCheck >= 1) {

                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(rbData.getDisplayScreenId())) {

                        radioButtonGroup.setValue(null);
                    } else if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {

                        radioButtonGroup.setValue(null);
                    }

                } else if (readCheck >= 1 && hiddenCheck >= 1) {

                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(rbData.getDisplayScreenId())) {

                        radioButtonGroup.setValue(null);
                    } else if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {

                        radioButtonGroup.setValue(null);
                    }

                }

            }

            // The listener is added only after the initial value is set, so building a group never
            // starts propagation.
            radioButtonGroup.addValueChangeListener(
                    event -> onAccessChanged(privilegeList, consolePrivilegeEdit, listRadioButton, event));

            /*
             * Makes the radio button permanently non-editable for protected roles
             */

            if (role.getRoleId().toString().equalsIgnoreCase("ADMIN")
                    || role.getRoleId().toString().equalsIgnoreCase("READ")
                    || role.getRoleId().toString().equalsIgnoreCase("WRITE")) {

                // Disabled groups for the built-in roles keep their values, but the user cannot
                // change them.
                radioButtonGroup.setEnabled(false);

            }

            return radioButtonGroup;

        }

        /**
         * Applies a chosen value to every row the changed row covers, chosen by the changed row's
         * kind. A privilege row reaches rows with the same privilege id, a screen row reaches rows
         * whose screen id is its display screen id, and a tab row reaches every row of its tab.
         * Example: choosing Hidden on tab T clears both flags on every row with tab id T.
         */
        protected void propagateValue(List<ConsolePrivilegeEdit> privilegeList, String eventValue,
                ConsolePrivilegeEdit consolePrivilegeEdit, List<RadioButtonGroup<String>> listRadioButton) {
            /*
             * Checks to see whether the radio button being interrogated is on the 'lowest level'
             */
            boolean typePrivilege = false;
            boolean typeScreen = false;

            // The kind is decided by which id is set: privilege id is checked first, then display
            // screen id. A row with neither is treated as a tab row.
            if (!consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase("")) {

                typePrivilege = true;

            } else if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {

                typeScreen = true;

            }
            for (ConsolePrivilegeEdit privCheck : privilegeList) {

                /*
                 * If we are updating at a privilege level
                 */
                if (typePrivilege) {

                    syncRadioButtons(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "privilege",
                            consolePrivilegeEdit.getPrivilegeId()
                                    .equalsIgnoreCase(privCheck.getPrivilegeId().toString()));

                    /*
                     * If we are updating at a screen level
                     */
                } else if (typeScreen) {

                    syncRadioButtons(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "screen",
                            consolePrivilegeEdit.getDisplayScreenId()
                                    .equalsIgnoreCase(privCheck.getScreenId().toString()));

                } else {
                    /*
                     * If we are updating at a tab level
                     */

                    syncRadioButtons(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "tab",
                            consolePrivilegeEdit.getDisplayTabId()
                                    .equalsIgnoreCase(privCheck.getTabId().toString()));
                }

            }

        }

        /**
         * For a row that matches, sets the same value on every group whose row shares the
         * privilege id, screen id or tab id named by privilegeType, then updates that row's flags.
         * A row that does not match is left unchanged.
         */
        protected void syncRadioButtons(List<RadioButtonGroup<String>> listRadioButton,
                ConsolePrivilegeEdit consolePrivilegeEdit, String eventValue, ConsolePrivilegeEdit privCheck,
                String privilegeType, boolean privilegeTypeComparison) {

            boolean typePriv = false;
            boolean typeScreen = false;
            boolean radioButtonComparison = false;

            if (privilegeType.equalsIgnoreCase("privilege")) {
                typePriv = true;

            } else if (privilegeType.equalsIgnoreCase("screen")) {
                typeScreen = true;

            }

            if (privilegeTypeComparison) {

                for (RadioButtonGroup<String> radioButton : listRadioButton) {

                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButton, "cpe");

                    if (typePriv) {

                        radioButtonComparison = rbData.getPrivilegeId()
                                .equalsIgnoreCase(consolePrivilegeEdit.getPrivilegeId());

                    } else if (typeScreen) {

                        radioButtonComparison = rbData.getScreenId()
                                .equalsIgnoreCase(consolePrivilegeEdit.getDisplayScreenId());

                    } else {

                        radioButtonComparison = rbData.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId());

                    }

                    if (radioButtonComparison) {
                        // setValue fires that group's own value-change listener whenever the value
                        // differs, so onAccessChanged also runs for each group changed here.
                        radioButton.setValue(eventValue);
                    }
                }

                // Updates the flags of the list row, which is the object onSave reads. This
                // happens once for each matching row.
                setAccessFlags(eventValue, privCheck);
            }
        }

        /**
         * Maps a radio value back to the two flags, ignoring case. Any other value, Hidden
         * included, clears both flags.
         */
        protected void setAccessFlags(String eventValue, ConsolePrivilegeEdit privCheck) {
            if (eventValue.equalsIgnoreCase(VISIBLE_ACCESS)) {
                privCheck.setReadFlag(true);
                privCheck.setWriteFlag(false);

            } else if (eventValue.equalsIgnoreCase(READ_WRITE_ACCESS)) {
                privCheck.setReadFlag(false);
                privCheck.setWriteFlag(true);

            } else {
                /*
                 * If both of the values are false, it will be set as 'Hidden'
                 */
                privCheck.setReadFlag(false);
                privCheck.setWriteFlag(false);
            }
        }

        /**
         * Recurses through the parent/lower levels and resets radio groups
         */
        protected void refreshGroupSelection(List<ConsolePrivilegeEdit> privilegeList,
                ConsolePrivilegeEdit consolePrivilegeEdit, List<RadioButtonGroup<String>> listRadioButton) {

            // Recomputes a parent group from the rows beneath it. For a screen row, the rows
            // counted are the non-tab rows of its tab, the screen row included. For any other row,
            // they are the non-screen rows of its screen.
            int privReadCount = 0;
            int privWriteCount = 0;
            boolean typePrivilege = false;
            boolean typeScreen = false;

            List<ConsolePrivilegeEdit> containedPrivsList = new ArrayList<ConsolePrivilegeEdit>();

            /*
             * If we are updating at a lower level than the others
             */
            if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {

                typeScreen = true;

            } else {

                typePrivilege = true;

            }

            for (ConsolePrivilegeEdit privilegeCheckAll : privilegeList) {

                if (typeScreen) {
                    if (privilegeCheckAll.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getTabId())) {

                        if (privilegeCheckAll.getDisplayTabId().equalsIgnoreCase("")) {
                            containedPrivsList.add(privilegeCheckAll);
                        }
                    }
                } else {
                    if (typePrivilege) {
                        if (privilegeCheckAll.getScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            if (privilegeCheckAll.getDisplayScreenId().equalsIgnoreCase("")) {
                                containedPrivsList.add(privilegeCheckAll);
                            }
                        }
                    }
                }

            }

            // A row with both flags set counts only as read, matching createRadioGroup. Rows with
            // neither flag add to neither count.
            for (ConsolePrivilegeEdit privilegeScan : containedPrivsList) {
                if (privilegeScan.isReadFlag()) {
                    privReadCount = privReadCount + 1;

                } else {
                    if (privilegeScan.isWriteFlag()) {
                        privWriteCount = privWriteCount + 1;
                    }
                }
            }

            for (RadioButtonGroup<String> radioButton : listRadioButton) {

                ConsolePrivilegeEdit radioObject = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButton, "cpe");

                // When no rows are beneath, groups whose display screen id equals this row's
                // screen id take their value from this row's own flags.
                if (containedPrivsList.size() == 0) {

                    if (consolePrivilegeEdit.isReadFlag()) {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(VISIBLE_ACCESS);
                        }
                    } else if (consolePrivilegeEdit.isWriteFlag()) {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(READ_WRITE_ACCESS);
                        }
                    } else {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(HIDDEN_ACCESS);
                        }
                    }

                } else {

                    // Otherwise, a privilege change updates the group of its screen and a screen
                    // change updates the group of its tab, each through applyGroupValue.
                    if (typePrivilege) {
                        applyGroupValue(privReadCount, privWriteCount, containedPrivsList.size(), radioObject,
                                radioButton, consolePrivilegeEdit, privilegeList, listRadioButton, radioObject
                                        .getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId()),
                                "priv");

                    } else {
                        applyGroupValue(privReadCount, privWriteCount, containedPrivsList.size(), radioObject,
                                radioButton, consolePrivilegeEdit, privilegeList, listRadioButton, radioObject
                                        .getDisplayTabId().equalsIgnoreCase(consolePrivilegeEdit.getTabId()),
                                "screen");
                    }

                }

            }

        }

        /*
         * Sets a parent radio group from the counts of its contained privileges
         */
        protected void applyGroupValue(int privReadCount, int privWriteCount, int containedPrivilegesSize,
                ConsolePrivilegeEdit radioObject, RadioButtonGroup<String> radioButton,
                ConsolePrivilegeEdit consolePrivilegeEdit, List<ConsolePrivilegeEdit> privilegeList,
                List<RadioButtonGroup<String>> listRadioButton, boolean displayCheck, String type) {
            // Picks the parent value from the counts: all read gives Visible, all write gives
            // Read/Write, none of either gives Hidden, and any mix gives null. Only a group whose
            // displayCheck is true changes. Example: three privileges, two read and one write,
            // give read 2, write 1 and size 3, so the screen group is cleared.
            boolean typePriv = false;

            if (type.equalsIgnoreCase("priv")) {
                typePriv = true;
            }

            if (privReadCount == containedPrivilegesSize) {
                if (displayCheck) {
                    radioButton.setValue(VISIBLE_ACCESS);
                }
            } else if (privWriteCount == containedPrivilegesSize) {
                if (displayCheck) {
                    radioButton.setValue(READ_WRITE_ACCESS);
                }
            } else if (privWriteCount == 0 && privReadCount == 0) {
                if (displayCheck) {
                    radioButton.setValue(HIDDEN_ACCESS);
                }
            } else {
                // A mixed screen after a privilege change also recomputes its tab, by calling
                // refreshGroupSelection with the screen's row. The null set here does not spread
                // downward, because onAccessChanged ignores null values.
                if (displayCheck) {
                    radioButton.setValue(null);
                    if (typePriv) {
                        refreshGroupSelection(privilegeList, radioObject, listRadioButton);
                    }
                }
            }
        }

        /**
         * Returns whether the user service accepted the whole list for the role. On an exception
         * it logs, shows a notification and returns false rather than throwing.
         */
        protected boolean savePrivileges(List<ConsolePrivilege> rolePrivs, String privilegeRoleId) {
            try {

                controller.getConsoleUserService().save(rolePrivs, privilegeRoleId);

                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }
        }

        /**
         * A null value, set when a parent is shown as mixed, is ignored so that it never clears
         * the rows beneath. A screen or privilege change also refreshes the parent groups. A tab
         * change only propagates downward, because a tab has no parent group.
         */
        private void onAccessChanged(List privilegeList, ConsolePrivilegeEdit consolePrivilegeEdit, List listRadioButton,
                AbstractField.ComponentValueChangeEvent event) {
            if (event.getValue() != null) {
                propagateValue(privilegeList, ((String) event.getValue()).toString(), consolePrivilegeEdit,
                        listRadioButton);
                if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")
                        || !consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase("")) {
                    /*
                     * Checks if a value has been changed by using another value changed event
                     */
                    refreshGroupSelection(privilegeList, consolePrivilegeEdit, listRadioButton);
                }
            }
        }

        /**
         * Turns the edited rows into ConsolePrivilege entries for this role. Each row is saved
         * under its privilege id, display screen id or display tab id, taking the first one set in
         * that order. A row is saved only when it has a read or write flag, so Hidden rows are
         * left out.
         */
        private void onSave(ConsoleRole consoleRole, List privilegeList, ClickEvent e) {
            // The set keeps insertion order and drops entries that ConsolePrivilege's equality
            // treats as the same. Whether repeated parent entries collapse therefore depends on
            // that equality.
            LinkedHashSet<ConsolePrivilege> privilegeListDuplicateProtection = new LinkedHashSet<ConsolePrivilege>();
            List<ConsolePrivilege> privilegeSaveList = new ArrayList<ConsolePrivilege>();
            String roleId = consoleRole.getRoleId().toString();

            for (ConsolePrivilegeEdit privileges : (List<ConsolePrivilegeEdit>) privilegeList) {
                String privName = null;
                boolean readFlag = false;
                boolean writeFlag = false;

                if (!privileges.getPrivilegeId().equalsIgnoreCase("")) {
                    privName = privileges.getPrivilegeId();
                    readFlag = privileges.isReadFlag();
                    writeFlag = privileges.isWriteFlag();

                } else if (!privileges.getDisplayScreenId().equalsIgnoreCase("")) {
                    privName = privileges.getDisplayScreenId();
                    readFlag = privileges.isReadFlag();
                    writeFlag = privileges.isWriteFlag();
                } else {
                    privName = privileges.getDisplayTabId();
                    readFlag = privileges.isReadFlag();
                    writeFlag = privileges.isWriteFlag();
                }

                if (readFlag || writeFlag) {

                    privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privName, readFlag, writeFlag));

                    // A granted privilege also grants read on its screen and its tab, and a
                    // granted screen also grants read on its tab. Example: privilege P on screen S
                    // in tab T, set to Read/Write, yields P with write, S with read and T with
                    // read.
                    if (!privileges.getPrivilegeId().equalsIgnoreCase("")) {

                        privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privileges.getScreenId(), true,
                                false));
                        privilegeListDuplicateProtection
                                .add(new ConsolePrivilege(roleId, privileges.getTabId(), true, false));
                    } else if (!privileges.getDisplayScreenId().equalsIgnoreCase("")) {
                        privilegeListDuplicateProtection
                                .add(new ConsolePrivilege(roleId, privileges.getTabId(), true, false));
                    }

                }
            }

            privilegeSaveList.addAll(privilegeListDuplicateProtection);

            // The audit event is added only after a successful save, but the dialog closes either
            // way.
            if (savePrivileges(privilegeSaveList, roleId)) {
                addEvent("Console Role Modified", consoleRole.getRoleId());
            }
            close();
        }

        private void onCancel(ClickEvent e) {
            close();
        }

        /**
         * Raw-typed adapter for the component column that forwards to createRadioGroup.
         */
        private RadioButtonGroup buildAccessCell(List radioButtonList, List privilegeList,
                ConsoleRole consoleRole, ConsolePrivilegeEdit item) {
            return createRadioGroup(item, radioButtonList, privilegeList, consoleRole);
        }

        /**
         * Returns the same part name for every cell in its column, for styling that centers the
         * cell. The row itself is not read.
         */
        private static String centerPrivilegeCell(ConsolePrivilegeEdit object) {
            return "align-center";
        }

        /**
         * Shows the registry's display name for the row's privilege id.
         */
        private static Object privilegeDisplayName(ConsolePrivilegeEdit privilege) {
            return ConsoleSecurityRegistry.getDisplayName(privilege.getPrivilegeId());
        }

        private static String centerScreenCell(ConsolePrivilegeEdit object) {
            return "align-center";
        }

        /**
         * Shows the registry's display name for the row's display screen id.
         */
        private static Object screenDisplayName(ConsolePrivilegeEdit privilege) {
            return ConsoleSecurityRegistry.getDisplayName(privilege.getDisplayScreenId());
        }

        private static String centerTabCell(ConsolePrivilegeEdit object) {
            return "align-center";
        }

        /**
         * Clears every filter, then adds one only when the new value matches an entry of
         * ConsoleSecurityRegistry.TAB_NAMES, ignoring case. Tabs Only shows tab rows, and any
         * other match shows the rows of that tab. A cleared or unmatched value leaves every row
         * visible.
         */
        private void onTabFilterChanged(ListDataProvider<ConsolePrivilegeEdit> dataProvider,
                AbstractField.ComponentValueChangeEvent event) {
            dataProvider.clearFilters();
            /*
             * Iterates through the list of filter options
             */
            for (String filterOption : ConsoleSecurityRegistry.TAB_NAMES) {

                /*
                 * If the value in the combo box matches one of the filters...
                 */
                if (filterOption.equalsIgnoreCase((String) event.getValue())) {

                    /*
                     * If 'Tabs Only' was selected, just filter on the rules which have a displayTabId value
                     */
                    if (filterOption.equalsIgnoreCase("Tabs Only")) {

                        dataProvider.addFilter(item -> hasDisplayTabId(item));
                    } else {

                        dataProvider.addFilter(item -> matchesTab(filterOption, item));

                    }
                }

            }
            // Scrolls back to the top, because the filtered rows may be fewer than the old scroll
            // position.
            privilegeGrid.scrollToStart();
        }

        private static boolean matchesTab(String filterOption, ConsolePrivilegeEdit priv) {
            return priv.getTabId().equalsIgnoreCase(filterOption);
        }

        private static boolean hasDisplayTabId(ConsolePrivilegeEdit priv) {
            return !priv.getDisplayTabId().equalsIgnoreCase("");
        }

        /**
         * True when CommonUiUtils keeps the combo option for the typed filter text.
         */
        private static boolean matchesFilter(String item, String filter) {
            return !CommonUiUtils.isFilteredOut(item, filter);
        }

        /**
         * Same test as hasDisplayTabId, used for the filter added when the dialog opens.
         */
        private static boolean isTabRow(ConsolePrivilegeEdit priv) {
            return !priv.getDisplayTabId().equalsIgnoreCase("");
        }

        /*
         * Toggles the dialog between maximized and its default size
         */
        private void toggleDialogSize() {
            // Ctrl+M switches between full size and the 1000 by 900 pixel size set in the
            // constructor. Any width other than 100% counts as not maximized.
            if (!"100%".equals(getWidth())) {
                setWidth("100%");
                setHeight("100%");
            } else {

                setWidth("1000px");
                setHeight("900px");
            }
        }
    }

}
