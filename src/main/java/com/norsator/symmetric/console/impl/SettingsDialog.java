/*
 * Builds a resizable settings dialog whose body is a scrolling tab sheet and whose footer holds
 * Cancel and OK buttons bound to Escape and Enter. The constructor creates the tab components
 * once, and reload() must then be called to place them into a fresh tab sheet and open the dialog.
 * The dashboard tab is shown only when the controller reports a dashboard tab, and the two user
 * tabs only when a console user is present. OK runs tryClose, which calls hasDocumentation on each
 * shown tab and keeps the dialog open if any of them returns false. Cancel closes the dialog
 * without calling them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.vaadin.ui.common.TabSheet;

public class SettingsDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Stays the same across reloads; only its content is swapped for a new TabSheet.
     */
    Scroller contentScroller;

    TabSheet tabSheet;

    DashboardSettingsTab dashboardTab;

    /**
     * Null until a console user exists; it is created either here in the constructor or later, in
     * reload.
     */
    UserTab userTab;

    UserSettingsTab userSettingsTab;

    Button cancelButton;

    /**
     * Null while the shortcuts are switched off through setShortcutsEnabled, which expects this
     * field and enterShortcut to be both set or both null.
     */
    ShortcutRegistration escapeShortcut;

    Button okButton;

    ShortcutRegistration enterShortcut;

    public SettingsDialog(final ConsoleController controller) {
        super(controller, "Settings");

        this.setWidth("1000px");
        this.setHeight("750px");

        this.setResizable(true);
        this.setCloseOnEsc(true);
        this.setCloseOnOutsideClick(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);
        mainLayout.setWidthFull();
        mainLayout.setClassName("dialog-content");

        contentScroller = new Scroller();
        // The fixed height acts only as a starting size; expand below lets the scroller take the
        // remaining height of the layout.
        contentScroller.setHeight("220px");
        contentScroller.setWidthFull();
        mainLayout.add(contentScroller);
        mainLayout.expand(contentScroller);

        tabSheet = new TabSheet();
        contentScroller.setContent(tabSheet);

        // Built even when the dashboard tab will not be shown, so reload can add it without a null
        // check.
        dashboardTab = new DashboardSettingsTab(controller, this);
        // With no user at construction, these stay null and reload creates them once a user
        // appears.
        if (controller.getConsoleUser() != null) {
            userTab = new UserTab(controller);
            userSettingsTab = new UserSettingsTab(controller);
        }

        cancelButton = new Button(controller.getMessage("Cancel"), evt -> {
            close();
        });

        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        okButton = ButtonFactory.createPrimaryButton(controller.getMessage("OK"), evt -> {
            // OK goes through tryClose rather than close so that each tab gets a chance to keep
            // the dialog open.
            tryClose();
        }, false);
        enterShortcut = okButton.addClickShortcut(Key.ENTER);

        addAndExpand(mainLayout);
        getFooter().add(cancelButton, okButton);
    }

    // Rebuilds the tabs for the current user and opens the dialog
    public void reload() {
        // A new sheet on each reload keeps tabs from an earlier opening from being added a second
        // time.
        tabSheet = new TabSheet();
        contentScroller.setContent(tabSheet);

        if (controller.isDashboardTab()) {
            tabSheet.add(dashboardTab, dashboardTab.getDocAnchor());
            // The loading flag stays set through refreshOptions and open(), and is cleared only
            // after the dialog is open.
            dashboardTab.setLoading(true);
            dashboardTab.refreshOptions();
        }

        ConsoleUser session = controller.getConsoleUser();
        if (session != null) {
            // Existing tabs are reused and refreshed, because a newly built tab already loads its
            // settings in its own constructor.
            if (userTab == null) {
                userTab = new UserTab(controller);
            } else {
                userTab.loadSettings();
            }

            if (userSettingsTab == null) {
                userSettingsTab = new UserSettingsTab(controller);
            } else {
                userSettingsTab.loadSettings();
            }

            tabSheet.add(userTab, userTab.getDocAnchor());
            tabSheet.add(userSettingsTab, userSettingsTab.getDocAnchor());
        }

        open();

        if (controller.isDashboardTab()) {
            dashboardTab.setLoading(false);
            dashboardTab.refreshPreview();
        }
    }

    public void setShortcutsEnabled(boolean enable) {
        // Adds the shortcuts only when both are absent and removes them only when both exist, so
        // repeated calls with the same flag do nothing.
        if (enable && enterShortcut == null && escapeShortcut == null) {
            enterShortcut = okButton.addClickShortcut(Key.ENTER);
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && enterShortcut != null && escapeShortcut != null) {
            enterShortcut.remove();
            enterShortcut = null;
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }

    private void tryClose() {
        // Each check returns early and leaves the dialog open; later tabs are then not called. For
        // example, if the dashboard returns true and userTab returns false, the user settings tab
        // is skipped.
        if (controller.isDashboardTab() && !dashboardTab.hasDocumentation()) {
            return;
        }

        if (controller.getConsoleUser() != null && !userTab.hasDocumentation()) {
            return;
        }

        if (controller.getConsoleUser() != null && !userSettingsTab.hasDocumentation()) {
            return;
        }

        close();
    }

}
