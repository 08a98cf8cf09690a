/*
 * Lists the console users who need a glass break and lets a user with write privilege on "Break
 * Glass" open or end a time-limited access window for them. refresh reloads the grid from the
 * console user service, filtered by the search text, then calls updateButtonStates, which reads
 * the selection and checks whether the current time falls between the user's break glass start and
 * end times. Break Glass opens BreakGlassDialog, which sets the window and a fresh random
 * password, saves the user, logs an event, shows the password once and refreshes the tab. Expire
 * sets the end time to now, saves the user, drops that user's live sessions, logs an event and
 * refreshes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.MessageDialog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class SecurityPanelTabBreakGlass extends SecurityPanelTab {

    private static final long serialVersionUID = 1L;

    private Grid<ConsoleUser> userGrid;
    private Button breakGlassButton;
    private Button expireButton;
    private TextField searchField;
    /**
     * Created with the field so the constructor can place it in the footer; its text is set again
     * on every refresh.
     */
    private Span rowCountLabel = new Span();

    public SecurityPanelTabBreakGlass(final ConsoleController controller, final SecurityPanel securityPanel) {
        super(controller, securityPanel);

        setSizeFull();

        FlexLayout buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme", "spacing");
        buttonLayout.setWidthFull();

        Button refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
        refreshButton.getStyle().set("margin", "4px");
        refreshButton.addClickListener(event -> { refresh(); });

        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);

        breakGlassButton = new Button(controller.getMessage("Break Glass"), event -> {
            // Takes the first selected item without checking for an empty selection; this depends
            // on updateButtonStates disabling the button whenever nothing is selected.
            var selectedUser = userGrid.getSelectedItems().iterator().next();
            new BreakGlassDialog(selectedUser).open();
        });
        breakGlassButton.getStyle().set("margin", "4px");

        expireButton = new Button(controller.getMessage("Expire"), event -> {
            ConsoleUser selectedUser = userGrid.getSelectedItems().iterator().next();
            ConfirmDialog confirmDialog = new ConfirmDialog(controller.getMessage("Confirm Expiration"),
                    controller.getMessage("Are you sure you want to expire the glass break for user '%s'?", selectedUser.getUserId()),
                    controller.getMessage("Yes"), dialogEvent -> {
                        // An end time of now makes the window check (now < end) fail from this
                        // moment, so after the refresh below the In Use mark disappears and Expire
                        // is disabled.
                        selectedUser.setBreakGlassEndTime(new Date());

                        var userService = controller.getConsoleUserService();
                        userService.save(selectedUser);

                        // One user id can have several registered sessions, and each matching one
                        // is ended. The HTTP session is invalidated only when it exists, but the
                        // registry entry is removed either way.
                        for (AppSession userSession : SessionRegistry.getSessions().values()) {
                            if (selectedUser.getUserId().equals(userSession.getUserId())) {
                                if (userSession.getVaadinSession().getSession() != null) {
                                    userSession.getVaadinSession().getSession().invalidate();
                                }
                                SessionRegistry.unregister(userSession.getVaadinSession());
                                logger.warn(String.format("Logging out user '%s' because the glass break has expired", selectedUser.getUserId()));
                            }
                        }

                        // The event records the acting console user and the expired user's id,
                        // with this engine's node id used for both node fields.
                        String nodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Console User Glass Break Expired", nodeId, nodeId, null, selectedUser.getUserId()));

                        refresh();
                    }, controller.getMessage("No"), dialogEvent -> {});
            confirmDialog.open();
        });
        expireButton.getStyle().set("margin", "4px");

        searchField = ButtonFactory.createSearchField();
        // Every change to the search text reloads the full user list from the service and filters
        // it again.
        searchField.addValueChangeListener(event -> { refresh(); });

        var layoutSpacer = new Span();

        buttonLayout.add(refreshButton, separator, breakGlassButton, expireButton, layoutSpacer, searchField);
        // The expanding spacer pushes the search field to the far end of the toolbar row.
        buttonLayout.expand(layoutSpacer);

        add(buttonLayout);

        // Build the grid of break glass users
        userGrid = new Grid<>();
        userGrid.addColumn(user -> user.getUserId()).setHeader(controller.getMessage("User Id")).setSortable(true);
        // Shows a check mark only when both times are set and start <= now < end. For example,
        // with a start of 10:00 and an end of 10:15, the cell is empty at exactly 10:15 because
        // the end is exclusive. The value is computed when the cell is rendered, so it does not
        // change until the grid redraws.
        userGrid.addComponentColumn(user -> {
            Component span = null;
            var now = new Date().getTime();
            if (user.getBreakGlassStartTime() != null && user.getBreakGlassEndTime() != null &&
                    now >= user.getBreakGlassStartTime().getTime() && now < user.getBreakGlassEndTime().getTime()) {
                span = new Icon(VaadinIcon.CHECK);
            } else {
                span = new Span();
            }
            return span;
        }).setWidth("72px").setFlexGrow(0).setHeader(controller.getMessage("In Use"));
        // The comparator sorts on the Date itself rather than on the formatted text, so the order
        // stays chronological whatever the display format.
        userGrid.addColumn(user -> ButtonFactory.formatDate(controller, user.getBreakGlassStartTime()))
            .setComparator(user -> user.getBreakGlassStartTime())
            .setHeader(controller.getMessage("Break Glass Start Time"));
        userGrid.addColumn(user -> ButtonFactory.formatDate(controller, user.getBreakGlassEndTime()))
            .setComparator(user -> user.getBreakGlassEndTime())
            .setHeader(controller.getMessage("Break Glass End Time"));
        userGrid.addColumn(user -> user.getBreakGlassUserId()).setHeader(controller.getMessage("Break Glass User Id")).setSortable(true);

        for (Grid.Column<ConsoleUser> column : userGrid.getColumns()) {
            column.setResizable(true);
        }

        userGrid.setSizeFull();

        // Every change in selection re-checks which buttons may be used.
        userGrid.addSelectionListener(event -> updateButtonStates());

        addAndExpand(userGrid);

        // Build the row counter label
        HorizontalLayout bottomLayout = new HorizontalLayout();
        add(bottomLayout);

        Span bottomSpacer = new Span();
        bottomLayout.addAndExpand(bottomSpacer);

        rowCountLabel.setSizeUndefined();
        bottomLayout.add(rowCountLabel);
    }

    @Override
    public void refresh(Object... objects) {
        // Arguments passed to refresh are ignored; the list is always rebuilt from the service.
        List<ConsoleUser> breakGlassUsers = new ArrayList<>();
        var searchValue = searchField.getValue();
        for (var user : controller.getConsoleUserService().findConsoleUsers()) {
            // A user is kept only if they pass the search filter on user id and also require a
            // glass break.
            if (!CommonUiUtils.isFilteredOut(user.getUserId(), searchValue) && user.isGlassBreakRequired()) {
                breakGlassUsers.add(user);
            }
        }
        // Case-insensitive order, so "alice" sorts before "Bob", where plain String order would
        // put "Bob" first.
        breakGlassUsers.sort(Comparator.comparing(ConsoleUser::getUserId, String.CASE_INSENSITIVE_ORDER));

        userGrid.setItems(breakGlassUsers);

        // Update the row count label
        rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + breakGlassUsers.size());

        // Update the button states
        updateButtonStates();
    }

    /**
     * Both buttons are disabled without write privilege or with no selection. Break Glass stays
     * enabled even while a window is active, and applying it again starts a new window and sets a
     * new password. Expire is enabled only while the selected user's window is active. Time is
     * read only when this method runs, so a window that ends does not disable Expire until the
     * next selection change or refresh.
     */
    protected void updateButtonStates() {
        Set<ConsoleUser> selectedUserSet = userGrid.getSelectedItems();
        if (!controller.getConsoleUser().hasPrivilegeWrite("Break Glass") || selectedUserSet.isEmpty()) {
            breakGlassButton.setEnabled(false);
            expireButton.setEnabled(false);
        } else {
            breakGlassButton.setEnabled(true);

            boolean inUse = false;
            ConsoleUser user = selectedUserSet.iterator().next();
            var now = new Date().getTime();
            if (user.getBreakGlassStartTime() != null && user.getBreakGlassEndTime() != null &&
                    now >= user.getBreakGlassStartTime().getTime() && now < user.getBreakGlassEndTime().getTime()) {
                inUse = true;
            }
            expireButton.setEnabled(inUse);
        }
    }

    /**
     * A non-static inner class, so it uses the enclosing tab's controller and calls the tab's
     * refresh after saving.
     */
    class BreakGlassDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;

        private ConsoleUser breakGlassUser;

        private Select<String> durationSelect;
        /**
         * Keys are the localized labels shown in durationSelect, and applyBreakGlass looks up the
         * duration by the chosen label. LinkedHashMap keeps insertion order, so the choices run
         * from shortest to longest.
         */
        private Map<String, Long> durationsByLabel;

        public BreakGlassDialog(ConsoleUser breakGlassUser) {
            super(controller.getMessage("Break Glass"));
            this.breakGlassUser = breakGlassUser;

            setWidth("400px");
            setHeight("300px");

            durationsByLabel = new LinkedHashMap<>();
            // Durations are in milliseconds; for example 15 * 60 * 1000 = 900,000 ms, and one day
            // is 86,400,000 ms.
            durationsByLabel.put(controller.getMessage("In 15 Minutes"), 15L * 60L * 1000L);
            durationsByLabel.put(controller.getMessage("In 30 Minutes"), 30L * 60L * 1000L);
            durationsByLabel.put(controller.getMessage("In 1 Hour"), 60L * 60L * 1000L);
            durationsByLabel.put(controller.getMessage("In 2 Hours"), 2L * 60L * 60L * 1000L);
            durationsByLabel.put(controller.getMessage("In 4 Hours"), 4L * 60L * 60L * 1000L);
            durationsByLabel.put(controller.getMessage("In 8 Hours"), 8L * 60L * 60L * 1000L);
            durationsByLabel.put(controller.getMessage("In 1 Day"), 24L * 60L * 60L * 1000L);

            durationSelect = new Select<>();
            durationSelect.setItems(durationsByLabel.keySet());

            var spacer = new Span();
            addComponents(new Span(controller.getMessage("When should the glass break expire?")), durationSelect, spacer);
            innerContent.expand(spacer);

            Button cancelButton = new Button(controller.getMessage("Cancel"), event -> close());
            Button okButton = new Button(controller.getMessage("OK"), event -> applyBreakGlass());

            buildButtonFooter(cancelButton, okButton);
        }

        private void applyBreakGlass() {
            // Pressing OK with no duration chosen does nothing, and the dialog stays open.
            if (durationSelect.getValue() == null) {
                return;
            }
            Date breakGlassStartTime = new Date();
            breakGlassUser.setBreakGlassStartTime(breakGlassStartTime);
            long durationMillis = durationsByLabel.get(durationSelect.getValue()).longValue();
            // The end time is the start plus the chosen duration; for example "In 1 Hour" from
            // start time t gives t + 3,600,000 ms.
            breakGlassUser.setBreakGlassEndTime(new Date(breakGlassStartTime.getTime() + durationMillis));
            breakGlassUser.setBreakGlassUserId(controller.getConsoleUser().getUserId());
            // Each break generates a new random hex password that replaces the user's existing
            // one.
            String password = controller.getSymmetricEngine().getSecurityService().nextSecureHexString(16);
        	breakGlassUser.setPassword(password);

            var userService = controller.getConsoleUserService();
        	// updateUserEncryption runs after the new password is set, and save runs last, so the
        	// stored record carries every field set in this method.
        	userService.updateUserEncryption(breakGlassUser);
     	    breakGlassUser.setLastPasswordTime(new Date());
    	    // The failed login count is reset to zero, and the password time is reset to now,
    	    // along with the new password.
    	    breakGlassUser.setFailedLoginAttempts(0);
    	    breakGlassUser.setLastUpdateBy(controller.getConsoleUser().getUserId());
        	userService.updateUserHistory(breakGlassUser);
            userService.save(breakGlassUser);

            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    "Console User Glass Broken", nodeId, nodeId, null, breakGlassUser.getUserId()));

            // The plain password is shown only in this message dialog; nothing else in this code
            // keeps or displays it.
            String auditMesage = controller.getMessage("The password is \"%s\".  This password cannot be retrieved again.", password);
            new MessageDialog(controller, "Password for user '%s'", breakGlassUser.getUserId(), auditMesage).open();

            // The tab is refreshed before the dialog closes, so the grid and button states already
            // show the new window.
            refresh();
            close();
        }
    }
}
