/*
 * Manages console user accounts in a grid. It loads users from the console user service, filters
 * them by user id, fixes the column order and adds a button that clears a user's two-factor key.
 * Edit and delete rights depend on the current user's write privilege and role. ADMIN may act on
 * anyone. A role inside ConsoleRoleHierarchy may act only on users whose roles are among its
 * descendants, and edit also allows the user's own row. A role outside the hierarchy may not act
 * on users who are ADMIN or in the hierarchy. roleHierarchy is created lazily in fillGrid and then
 * read by the enable checks and canSaveAsCopy.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

@SuppressWarnings("serial")
public class ConsoleUserEditPanel extends AbstractGridPanel<ConsoleUser> implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * Created in addButtonsMiddle, but placed in the layout only when console.password.otp is
     * enabled.
     */
    protected Button resetOtpButton;

    protected ISymmetricEngine symmetricEngine;

    /**
     * Null until the first fillGrid call creates it. isDeleteEnabled, isEditEnabled and
     * canSaveAsCopy dereference it.
     */
    protected ConsoleRoleHierarchy roleHierarchy;


    @SuppressWarnings("serial")
    public ConsoleUserEditPanel(ConsoleController controller) {
        // The title comes from a static helper because it has to be ready before super runs, when
        // no instance state exists yet.
        super(buildAuthMethodsTitle(controller),controller);
    }

    @SuppressWarnings("serial")
    private static String buildAuthMethodsTitle(ConsoleController controller) {
        // Collects each distinct authentication method across all users in first-seen order. It
        // then appends SAML and OAUTH2 when their mapping parameters are non-null and the method
        // is not already listed. Example: users with LDAP, LDAP, SAML and only the OAuth2 map set
        // produce "LDAP, SAML, OAUTH2".
        IParameterService ps = controller.getSymmetricEngine().getParameterService();
        List<String> authMethods = new ArrayList<>();
        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
            String authMethod = user.getAuthenticationMethod();
            // List.contains is used for de-duplication so the first-seen order is kept for the
            // joined text.
            if (!authMethods.contains(authMethod)) {
                authMethods.add(authMethod);
            }
        }
        if (ps.getString("console.auth.saml.role.group.map") != null && !authMethods.contains("SAML")) {
            authMethods.add("SAML");
        }
        if (ps.getString("console.auth.oauth2.role.map") != null && !authMethods.contains("OAUTH2")) {
            authMethods.add("OAUTH2");
        }
        return String.format("<b>Current authentication methods in use are %s.</b>"
                +"<br/><br/>  User credentials are used to secure the SymmetricDS Pro console.",
                String.join(", ", authMethods));
    }


    @Override
    public String getTitleKey() {
        return "Users";
    }


    @Override
    public String getEditTitle() {
        return "Edit '%s' User";
    }


    @Override
    public String getNewTitle() {
        return "New User";
    }

    protected String userIdOf(ConsoleUser item) {
        return item.getUserId();
    }

    @Override
    protected AbstractEditForm<ConsoleUser> createForm(boolean newItemFlag, boolean deleteFlag) {
        return new ConsoleUserForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        resetOtpButton = new Button(message("Reset 2FA"));
        resetOtpButton.getStyle().set("margin", "4px");
        // The button starts disabled when nothing is selected. The click handler checks the
        // selection again before acting.
        if (grid.getSelectedItems().isEmpty()) {
            resetOtpButton.setEnabled(false);
        }
        // The intersection casts with Serializable make the lambdas serializable, so the listeners
        // can travel with the serialized UI.
        resetOtpButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (!grid.getSelectedItems().isEmpty()) {
                // Only the first user in the selection set's iteration order is reset, even when
                // several are selected.
                ConsoleUser user = grid.getSelectedItems().iterator().next();
                new ConfirmDialog("[" + user.getUserId() + "] " + controller.getMessage("Privileges"),
                        "Confirm the reset of two-factor authentication for this user?", controller.getMessage("Confirm"), 
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                                // Clearing the OTP key and saving only happens on confirm. Cancel
                                // leaves the user untouched.
                                user.setOtpKey(null);
                                controller.getConsoleUserService().save(user);
                            }, controller.getMessage("Cancel"),
                        (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {
                            // do nothing
                        }).open();
            }
        });
        // The button is built and wired even when this parameter is off; it is just never added to
        // the layout.
        if (controller.getSymmetricEngine().getParameterService().is("console.password.otp")) {
            buttonLayout.add(resetOtpButton);
        }
        noItemsSelected();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initGrid() {
        grid = new Grid<>(ConsoleUser.class);
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // Replaces the default lastLoginTime column. The new one displays the date through
        // ButtonFactory but sorts on the raw Date, so sorting stays chronological instead of
        // following the formatted text. The toggler entry is removed before the column so it does
        // not keep the discarded column.
        columnVisibilityToggler.removeColumn(grid.getColumnByKey("lastLoginTime"));
        grid.removeColumnByKey("lastLoginTime");
        columnVisibilityToggler.addColumn(grid
                .addColumn((ValueProvider<ConsoleUser, Object>) user -> ButtonFactory.formatDate(controller, user.getLastLoginTime()))
                .setKey("lastLoginTime")
                .setHeader(controller.getMessage("Last Login Time"))
                .setResizable(true)
                .setComparator((ValueProvider<ConsoleUser, Date>) user -> user.getLastLoginTime())
                  , controller.getMessage("Last Login Time"));
        // The order lists every generated and replaced column, including the audit columns that
        // hideColumns hides, so each has a fixed position.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("userId"), grid.getColumnByKey("lastName"), grid.getColumnByKey("firstName"),
                grid.getColumnByKey("authenticationMethod"), grid.getColumnByKey("role"), grid.getColumnByKey("lastLoginTime"),
                grid.getColumnByKey("lastLoginIpAddr"), grid.getColumnByKey("failedLoginAttempts"),
                grid.getColumnByKey("resetRequired"), grid.getColumnByKey("glassBreakRequired"), grid.getColumnByKey("enabled"),
                grid.getColumnByKey("lastUpdateTime"), grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime")));
    }


    @Override
    protected void fillGrid(Grid grid) {
        // This is where roleHierarchy is created, so checks that read it depend on this method
        // having run once.
        if (roleHierarchy == null) {
            roleHierarchy = new ConsoleRoleHierarchy(controller.getConsoleUserService());
        }
        IConsoleUserService userService = controller.getConsoleUserService();
        if (itemList != null) {
            itemList.clear();
        }
        // A non-blank search keeps users whose user id is not filtered out by
        // CommonUiUtils.isFilteredOut. A blank search takes the full list.
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<ConsoleUser> allUsers = userService.findConsoleUsers();
            for (ConsoleUser user : allUsers) {
                if (!CommonUiUtils.isFilteredOut(user.getUserId(), searchValue)){
                    itemList.add(user);
                }
            }
        } else {
            itemList = userService.findConsoleUsers();
        }
        // updateItems is called only when a list is present.
        if (itemList != null) {
            updateItems(itemList);
        }

    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {

        // Checks run in order: selection, write privilege, self-deletion, ADMIN, then the
        // hierarchy. Only the privilege and self checks write tooltip text; the hierarchy refusals
        // return false silently.
        Set<ConsoleUser> selectedUsers = grid.getSelectedItems();
        if (!selectedUsers.isEmpty()) {
            ConsoleUser currentUser = controller.getConsoleUser();
            if (currentUser != null) {
                if (!currentUser.hasPrivilegeWrite("Users Screen")){
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", currentUser.getRole()));
                    return false;
                }
                String currentUserId = currentUser.getUserId();
                // Selecting the current user anywhere in a multi-selection blocks the whole
                // delete.
                if (currentUserId != null && selectedUsers.stream().anyMatch(u -> currentUserId.equals(u.getUserId()))) {
                    tooltip.append(String.format("The user '%s' cannot delete themself.", currentUserId));
                    return false;
                }
                // users with the ADMIN role can delete any user
                String userRole = controller.getConsoleUser().getRole();
                if (userRole.equalsIgnoreCase("ADMIN")) {
                    return true;
                }
                // is the current user's role in the hierarchy
                if (roleHierarchy.isInHierarchy(userRole)) {
                    // Example: role OPS with descendants [SUPPORT] and selected roles SUPPORT and
                    // OPS returns false, because OPS is not its own descendant.
                    List<String> descendentRoleIds = roleHierarchy.getDescendantRoleIds(userRole);
                    if (grid.getSelectedItems().stream().anyMatch(user -> {
                        return !(descendentRoleIds.contains(user.getRole()));
                    })) {
                        return false;
                    }
                } else {
                    // disable delete if any selected users have ADMIN role or are part of the hierarchy
                    if (grid.getSelectedItems().stream().anyMatch(user -> {
                        // ADMIN here is compared case-sensitively, while the current user's role
                        // was tested with equalsIgnoreCase.
                        return roleHierarchy.isInHierarchy(user.getRole()) || user.getRole().equals("ADMIN");
                    })) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }
    
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // New needs only write privilege. A null role appears as "unknown" in the tooltip.
        if (controller.getConsoleUser().hasPrivilegeWrite("Users Screen")){
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Users Screen")) {
            String userRole = controller.getConsoleUser().getRole();
            // ADMIN, matched case-insensitively, may edit any selection.
            if (userRole.equalsIgnoreCase("ADMIN")) {
                return true;
            }
            if (roleHierarchy.isInHierarchy(userRole)) {
                List<String> descendentRoleIds = roleHierarchy.getDescendantRoleIds(userRole);
                // The own-row exception lets a hierarchy user edit themself. Example: OPS with
                // descendants [SUPPORT] may edit a selection of SUPPORT users plus their own row,
                // but not another OPS user. An empty selection passes.
                if (grid.getSelectedItems().stream().anyMatch(user -> {
                    return !(descendentRoleIds.contains(user.getRole())) &&
                            !user.getUserId().equals(controller.getConsoleUser().getUserId());
                })) {
                    return false;
                }
            } else {
                // disable edit if any selected users have ADMIN role or are part of the hierarchy
                if (grid.getSelectedItems().stream().anyMatch(user -> {
                    return roleHierarchy.isInHierarchy(user.getRole()) || user.getRole().equals("ADMIN");
                })) {
                    return false;
                }
            }
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean gridCanBeModified() {
        // Read privilege is enough here, while the buttons need write privilege.
        return controller.getConsoleUser().hasPrivilegeRead("Users Screen");
    }

    @Override
    protected boolean canSaveAsCopy() {
        // Save-as-copy is refused only when the selection includes the current user, the role is
        // not exactly "ADMIN" and the role is in the hierarchy. contains relies on ConsoleUser
        // equality.
        Set<ConsoleUser> selectedUsers = grid.getSelectedItems();
        String userRole = controller.getConsoleUser().getRole();
        if (selectedUsers.contains(controller.getConsoleUser()) &&
                !userRole.equals("ADMIN") &&
                roleHierarchy.isInHierarchy(userRole)) {
            return false;
        }
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "userId";
    }

    @Override
    protected String[] getFilterColumns() {
        // The search in fillGrid matches user id, not these columns.
        String[] columns = { "lastName", "firstName" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // lastLoginTime is listed here although configureGridColumns swaps that column for its own
        // date-formatted one. The LinkedHashMap preserves this order.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("userId", controller.getMessage("User Id"));
        columns.put("lastName", controller.getMessage("Last Name"));
        columns.put("firstName", controller.getMessage("First Name"));
        columns.put("authenticationMethod", controller.getMessage("Authenticantion Method"));
        columns.put("role", controller.getMessage("Role"));
        columns.put("lastLoginTime", controller.getMessage("Last Login Time"));
        columns.put("lastLoginIpAddr", controller.getMessage("Last Login IP Address"));
        columns.put("failedLoginAttempts", controller.getMessage("Failed Login Attempts"));
        columns.put("resetRequired", controller.getMessage("Password Reset Required"));
        columns.put("glassBreakRequired", controller.getMessage("Glass Break Required"));
        columns.put("enabled", controller.getMessage("Enabled"));
        return columns;
    }


    @Override
    protected void hideColumns() {
        // hide these
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        // The audit columns are absent from the visible map but still take part in the column
        // order set in configureGridColumns.
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_users";
    }

    @Override
    protected String getId(ConsoleUser item) {
        // The user id serves as the row identifier, matching getKeyColumn.
        return userIdOf(item);
    }
}
