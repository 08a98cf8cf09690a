package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;

import org.norsator.properties.TypedProperties;

/**
 * The logged-in user's own settings: the e-mail address on record is shown, and the appearance
 * (light, dark or following the browser) is kept in the user's console settings, where MainWindow
 * reads it at login.
 */
public class UserTab extends VerticalLayout implements DocumentedMenu {

    private static final long serialVersionUID = 1L;

    private ConsoleController controller;

    private IProConsoleService proConsoleService;

    private TextField emailField;

    private Select<String> appearanceSelect;

    public UserTab(ConsoleController controller) {
        this.controller = controller;
        this.proConsoleService = controller.getProConsoleService();

        FormLayout layout = new FormLayout();
        layout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.ASIDE));

        emailField = new TextField();
        emailField.setReadOnly(true);
        emailField.setWidth("16em");
        layout.addFormItem(emailField, controller.getMessage("Email") + ": ");

        appearanceSelect = new Select<String>();
        // The item values are the strings MainWindow.updateAppearance understands.
        appearanceSelect.setItems("auto", "light", "dark");
        appearanceSelect.setItemLabelGenerator(item -> {
            switch (item) {
                case "light":
                    return controller.getMessage("Light");
                case "dark":
                    return controller.getMessage("Dark");
                default:
                    return controller.getMessage("Browser Default");
            }
        });
        appearanceSelect.setWidth("16em");
        layout.addFormItem(appearanceSelect, controller.getMessage("Appearance") + ": ");

        layout.setLabelWidth("12em");

        loadSettings();

        add(layout);
    }

    public void loadSettings() {
        emailField.setValue(Objects.toString(controller.getConsoleUser().getEmail(), ""));
        TypedProperties settings = proConsoleService.getSettings(controller.getConsoleUser().getUserId());
        appearanceSelect.setValue(settings.get(ConsoleProperties.DISPLAY_APPEARANCE, "auto"));
    }

    @Override
    public String getDocAnchor() {
        return "User";
    }

    // Stores the selected settings
    @Override
    public boolean hasDocumentation() {
        String userId = controller.getConsoleUser().getUserId();
        // The stored settings are read again and only this tab's key is replaced, so the user's
        // other saved keys are kept.
        TypedProperties settings = proConsoleService.getSettings(userId);
        settings.setProperty(ConsoleProperties.DISPLAY_APPEARANCE, appearanceSelect.getValue());
        proConsoleService.saveSettings(settings, userId);
        controller.updateAppearance(UI.getCurrent(), appearanceSelect.getValue());
        return true;
    }
}
