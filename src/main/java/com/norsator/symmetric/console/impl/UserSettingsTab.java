/*
 * Shows a form of three drop-down choices for the signed-in console user: how load details are
 * shown, whether the load wizard pops up, and which configure screen opens by default. The first
 * two are read from and written to the engine's context service under fixed keys. The third is
 * kept in the per-user settings of the pro console service, keyed by the user's id. The
 * constructor builds the selects and then fills them through loadSettings, which can be called
 * again to refresh them. hasDocumentation writes the current choices back and returns true.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.util.Objects;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.service.IContextService;

public class UserSettingsTab extends VerticalLayout implements DocumentedMenu {

    private static final long serialVersionUID = 1L;

    private ConsoleController controller;

    private IContextService contextService;

    private IProConsoleService proConsoleService;

    private Select<String> loadDetailSelect;

    private Select<String> loadWizardSelect;

    private Select<String> defaultConfigureSelect;

    public UserSettingsTab(ConsoleController controller) {
        this.controller = controller;
        this.contextService = controller.getSymmetricEngine().getContextService();
        this.proConsoleService = controller.getProConsoleService();

        FormLayout layout = new FormLayout();
        layout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.ASIDE));

        loadDetailSelect = new Select<String>();
        // The items are stored codes, and the label generator turns each one into display text;
        // its default branch labels any other value the same as "notify".
        loadDetailSelect.setItems("notify", "noNotification", "noNotificationOpen");
        loadDetailSelect.setWidth("16em");
        loadDetailSelect.setItemLabelGenerator(item -> {
            switch (item) {
                case "notify":
                    return "Show pop up";
                case "noNotification":
                    return "Hide pop up";
                case "noNotificationOpen":
                    return "Automatically open load detail";
                default:
                    return "Show pop up";
            }
        });
        layout.addFormItem(loadDetailSelect, "Load Detail: ");

        loadWizardSelect = new Select<String>();
        // Unlike the load detail items, these items are the display text itself, and they are
        // compared verbatim in loadSettings and hasDocumentation, so any wording change must be
        // made in all three places.
        loadWizardSelect.setItems("Pop up for unloaded nodes", "Do not pop up automatically");

        loadWizardSelect.setWidth("16em");
        layout.addFormItem(loadWizardSelect, "Load Wizard: ");

        defaultConfigureSelect = new Select<String>();
        defaultConfigureSelect.setItems("Canvas", "Details");
        defaultConfigureSelect.setWidth("16em");
        layout.addFormItem(defaultConfigureSelect, "Default Configure Screen: ");

        layout.setLabelWidth("12em");

        // Must run after all three selects exist, because it writes a value into each of them.
        loadSettings();

        add(layout);
    }

    public void loadSettings() {
        // A missing key falls back to "noNotificationOpen". A stored value matching no case leaves
        // the select as it was, which is empty on the first load.
        String loadPopupSetting = Objects
                .toString(contextService.getString("loadPanelPopup"),
                        "noNotificationOpen");
        switch (loadPopupSetting) {
            case "notify":
                loadDetailSelect.setValue("notify");
                break;
            case "noNotificationOpen":
                loadDetailSelect.setValue("noNotificationOpen");
                break;
            case "noNotification":
                loadDetailSelect.setValue("noNotification");
                break;
        }

        // Only the exact string "true" chooses "Do not pop up automatically"; an absent key or any
        // other value chooses the pop-up.
        String showLoad = contextService.getString("load.wizard.do.not.show");
        if (showLoad != null && showLoad.equals("true")) {
            loadWizardSelect.setValue("Do not pop up automatically");
        } else {
            loadWizardSelect.setValue("Pop up for unloaded nodes");
        }

        // Dereferences the current console user, so this tab works only while a user is signed in;
        // an absent key defaults to "Canvas".
        TypedProperties settings =
                proConsoleService.getSettings(controller.getConsoleUser().getUserId());
        defaultConfigureSelect.setValue(settings.get("user.default.configure.screen", "Canvas"));
    }

    @Override
    public String getDocAnchor() {
        // The SettingsDialog also uses this string as the tab's caption when adding the tab to its
        // sheet.
        return "User UI Settings";
    }

    // Stores the selected settings
    @Override
    public boolean hasDocumentation() {
        contextService.save("loadPanelPopup", loadDetailSelect.getValue());
        if (loadWizardSelect.getValue().equals("Do not pop up automatically")) {
            contextService.save("load.wizard.do.not.show", "true");
        } else {
            // The key is deleted rather than set to "false", because loadSettings treats a missing
            // key the same as any value other than "true".
            contextService.delete("load.wizard.do.not.show");
        }

        String userId = controller.getConsoleUser().getUserId();
        // Reads the full settings first and replaces only one key, so the user's other stored
        // properties are kept when saving.
        TypedProperties settings = proConsoleService.getSettings(userId);
        settings.setProperty("user.default.configure.screen", defaultConfigureSelect.getValue());
        proConsoleService.saveSettings(settings, userId);

        // Always true, so this tab never keeps the settings dialog open.
        return true;
    }
}
