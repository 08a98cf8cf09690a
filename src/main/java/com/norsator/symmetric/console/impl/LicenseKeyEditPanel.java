/*
 * Shows the stored license key's details and lets a user install a new key through a dialog or,
 * outside production mode, from a file. init builds the caption rows, the two warning callouts and
 * the install button once. onRefresh must come after init: it reads the key from the engine
 * parameters, fills or clears every value span, and enables the button according to the user's
 * write privilege. Both install paths go through installLicense, which checks the key with the
 * license service and saves it. It then logs the user out or builds the console tabs, depending on
 * whether onRefresh had loaded a key before.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.SplitHelpLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.server.VaadinService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.Version;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * Each Span field holds one value column of the detail grid, and the two Label fields are warning
 * callouts that onRefresh shows or hides.
 */
public class LicenseKeyEditPanel extends SplitHelpLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    private final Span licenseInfo = new Span();

    private final Span holder = new Span();

    private final Span effectiveDate = new Span();

    private final Span expirationDate = new Span();

    private final Span maxNodes = new Span();

    private final Span maxTables = new Span();

    private final Span maxRows = new Span();

    private final Span mobileMultiplier = new Span();

    private final Span compareRepair = new Span();

    private final Span maxMaintenance = new Span();

    private final Span unusedValue = new Span();

    private final Label licenseWarning = new Label();

    private final Label instanceWarning = new Label();

    /**
     * Receives the raw stored key text on each refresh.
     */
    private final TextArea keyTextArea = new TextArea();

    private final Span instanceId = new Span();

    /**
     * Created in init, and its null state is what makes init build the layout only on the first
     * call.
     */
    private LicenseKeyDialog keyForm;

    /**
     * Set only by onRefresh, and installLicense reads it to tell whether a key existed before the
     * install.
     */
    private LicenseKey license;

    /**
     * Built in init and enabled or disabled by onRefresh, so calling onRefresh before init would
     * fail on it.
     */
    private Button installButton;

    public LicenseKeyEditPanel(final ConsoleController controller) {
        super(controller, null, "The license key is a block of encoded text with your "
                + "license information that activates the web console.  Login to "
                + "https://support.vendor.example/ to access your current license keys.");
    }

    @Override
    public void init() {
        // This guard lets init be called repeatedly: the components and the Ctrl+S shortcut are
        // added only on the first call.
        if (keyForm == null) {
            // The dialog's confirm action calls installFromDialog with its click event.
            keyForm = new LicenseKeyDialog(controller, e -> installFromDialog(e));

            VerticalLayout layout = new VerticalLayout();
            // Each row pairs a fixed-width bold caption, translated through controller.getMessage,
            // with the span that onRefresh fills.
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("License Info:")), licenseInfo));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Holder:")), holder));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Effective Date:")), effectiveDate));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Expiration Date:")), expirationDate));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Max Maintentance:")), maxMaintenance));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Max Nodes:")), maxNodes));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Max Tables:")), maxTables));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Max Rows:")), maxRows));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Mobile Multiplier:")), mobileMultiplier));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Compare Repair:")), compareRepair));
            layout.add(new HorizontalLayout(createLabel(this.controller.getMessage("Instance ID:")), instanceId));
            content.add(layout);

            Span spacer = new Span();
            content.add(spacer);

            // Both callouts start empty, and onRefresh sets their text and visibility.
            licenseWarning.setClassName("callout");
            content.add(licenseWarning);

            instanceWarning.setClassName("callout");
            content.add(instanceWarning);

            content.add(new Label("<br/>"));
            
            content.setMargin(false);
            content.setSpacing(false);

            installButton = new Button(this.controller.getMessage("Install License..."));
            // Only this primary button is kept and added, and its click opens the key dialog.
            installButton = ButtonFactory
                    .createPrimaryButton(this.controller.getMessage("Install License..."),
                            e -> openLicenseKeyDialog(e));
            content.add(installButton);

            // The shortcut is registered on the whole UI rather than on this panel, so it fires
            // even when the panel is not shown.
            UI.getCurrent().addShortcutListener(this::importLicenseFile, Key.KEY_S, KeyModifier.CONTROL);
        }
    }

    /**
     * The fixed 140px width keeps the value column aligned across all rows built in init.
     */
    protected Span createLabel(String text ) {
        Span span = new Span(text);
        span.setClassName("bold");
        span.setWidth("140px");
        return span;
    }

    @Override
    public String getTitleKey() {
        return "License Key";
    }

    @Override
    public String getHelpSectionName() {
        return "_license_key";
    }

    /**
     * Returning true lets navigation leave this view without a prompt.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }    

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_license_key";
    }

    /**
     * Returns null when the key was accepted and saved, or the license service's error text
     * otherwise, in which case nothing is stored or reset.
     */
    private String installLicense(String keyString) {
        LicenseKey newKey = LicenseKeys.parseLicenseKey(keyString, LicenseKey.class);
        String message = controller.getLicenseService().getKeyError(newKey);
        if (message == null) {
            controller.getLicenseService().saveLicenseKey(keyString, controller.getConsoleUser().getUserId());
            controller.resetLicense();
            // license still holds the key from the last onRefresh, so a non-null value means a key
            // was installed before and the user is logged out.
            if (license != null) {
                controller.logout();
            } else if (!controller.checkLicenseViolations(0, 0, null)) {
                // No license was installed before, so build the tabs and dashboard now, unless the
                // new key is already over its limits, in which case the check shows the violations
                controller.refreshAlerts();
                controller.initializeTabs();
                controller.refreshDashboard();
            }
        }
        return message;
    }

    @Override
    public void onRefresh(final Object... params) {
        // A null parameter value leaves the text area empty, and whatever parseLicenseKey returns
        // becomes license, with a null result taking the clearing branch below.
        final String keyString = controller.getSymmetricEngine().getParameterService()
                .getString(ConsoleProperties.PACKED_TEXT_ONE);
        keyTextArea.setValue(keyString != null ? keyString : "");
        license = LicenseKeys.parseLicenseKey(keyString, LicenseKey.class);

        // One icon is built per refresh and given to whichever callouts become visible.
        Icon icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        icon.setColor("red");
        icon.getStyle().set("margin-right", "10px");

        // isValid() tells a key past its end date and isExpired() a key for this product, so a
        // good key is one that is neither past its end date nor for another product.
        if (license != null && !(license.isValid() || !license.isExpired())) {
            licenseInfo.setText(license.getSubject());
            holder.setText(license.getHolder().toString().replaceAll("CN=", "")
                    .replaceAll("EMAILADDRESS=", ""));
            effectiveDate.setText(ButtonFactory.formatDate(controller, license.getNotAfter()));
            // Both callouts are hidden first so that a warning from an earlier refresh does not
            // stay visible once its condition no longer holds.
            licenseWarning.setVisible(false);
            instanceWarning.setVisible(false);
            // A positive getConsumerAmount() shows the expiration as Never and compares that
            // amount with Version.getBuildTime(), while zero or negative shows the issue date for
            // both dates.
            if (license.getConsumerAmount() > 0) {
                maxMaintenance.setText(ButtonFactory.formatDate(controller, license.getCheckDate()));
                expirationDate.setText("Never");
                if (Version.getBuildTime() > license.getConsumerAmount()) {
                    licenseWarning.setLeftIcon(icon);
                    licenseWarning.setText("The current software was upgraded past the maximum maintenance date.");
                    licenseWarning.setVisible(true);
                }
            } else {
                maxMaintenance.setText(ButtonFactory.formatDate(controller, license.getIssueDate()));
                expirationDate.setText(ButtonFactory.formatDate(controller, license.getIssueDate()));
                if (license.isValid()) {
                    licenseWarning.setLeftIcon(icon);
                    licenseWarning.setText("Expired license key.  Please install a new license key.");
                    licenseWarning.setVisible(true);
                }
            }
            // Zero or negative limits display as Unlimited, so getMaxNodes() of 0 shows Unlimited
            // and 25 shows 25, and the same rule repeats for tables and rows.
            if (license.getMaxNodes() <= 0) {
                maxNodes.setText("Unlimited");
            } else {
                maxNodes.setText(Integer.toString(license.getMaxNodes()));
            }
            if (license.getMaxDatabases() <= 0) {
                maxTables.setText("Unlimited");
            } else {
                maxTables.setText(Integer.toString(license.getMaxDatabases()));
            }
            if (license.getMaxConnections() <= 0) {
                maxRows.setText("Unlimited");
            } else {
                maxRows.setText(Integer.toString(license.getMaxConnections()));
            }
            mobileMultiplier.setText(Integer.toString(license.getLicenseTier()));
            compareRepair.setText(license.isProfessionalEnabled() ? "Yes" : "No");
            // A blank info string falls back to the service's instance id in parentheses, so an id
            // of abc shows as (abc).
            if (StringUtils.isNotBlank(license.getInfo())) {
                instanceId.setText(license.getInfo());
            } else {
                instanceId.setText("(" + controller.getLicenseService().getInstanceId2() + ")");
            }

            if (!controller.getLicenseService().isKeyAssignedToInstance(license)) {
                instanceWarning.setLeftIcon(icon);
                String instanceId = controller.getLicenseService().getInstanceId2();
                // A blank instance id from the service is reported as a temporary validation
                // failure rather than as a mismatch.
                if (StringUtils.isNotBlank(instanceId)) {
                    instanceWarning.setText("Instance ID does not match the current server instance.<br>"
                            + String.format("Current Instance ID: %s", instanceId));
                } else {
                    instanceWarning.setText("Temporary failure to validate license key. Try again later.");
                }
                instanceWarning.setVisible(true);
            }
        } else {
            // With no usable key, every value span is cleared so that details from an earlier
            // refresh do not remain.
            licenseInfo.setText(null);
            holder.setText(null);
            effectiveDate.setText(null);
            expirationDate.setText(null);
            maxMaintenance.setText(null);
            unusedValue.setText(null);
            maxNodes.setText(null);
            maxTables.setText(null);
            maxRows.setText(null);
            mobileMultiplier.setText(null);
            compareRepair.setText(null);
            instanceId.setText(null);

            licenseWarning.setLeftIcon(icon);
            // The prompt appends the current instance id through String.format, so a null id would
            // appear as the text null.
            licenseWarning.setText("Please install a license key. New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers can log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>.<br>"
                    + String.format("Current Instance ID: %s", controller.getLicenseService().getInstanceId2()));
            licenseWarning.setVisible(true);
            instanceWarning.setVisible(false);
        }

        // Without write privilege on this screen, the button is disabled and its title attribute
        // names the user's role as a tooltip, and with it, any earlier tooltip is removed.
        if (controller.getConsoleUser().hasPrivilegeWrite("License Key Screen")) {
            installButton.setEnabled(true);
            installButton.getElement().removeAttribute("title");
        } else {
            installButton.setEnabled(false);
            installButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
    }

    // Ctrl+S outside production mode installs license.txt from the working directory
    private void importLicenseFile() {
        if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            // Skips the import while the panel is not attached, because the shortcut fires
            // anywhere in the UI.
            if (isAttached()) {
                // The path is relative to the process working directory, and an absent or
                // unreadable file does nothing.
                File file = new File("license.txt");
                if (file.canRead()) {
                    try {
                        // The error text returned by installLicense is not used here, and read
                        // failures are swallowed, so this path gives the user no feedback.
                        installLicense(FileUtils.readFileToString(file, Charset.defaultCharset()));
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Only opens the dialog; installing waits for the dialog's confirm action.
     */
    private void openLicenseKeyDialog(ClickEvent e) {
        this.keyForm.open();
    }
    
    /**
     * Any exception from reading or installing becomes an error string of class name and message,
     * so the user gets a notification instead of an unhandled failure.
     */
    private void installFromDialog(ClickEvent e) { 
        String error = null;
        try {
            error = installLicense(keyForm.getLicenseKey());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            error = ex.getClass().getName() + ": " + ex.getMessage();
        }
        if (error != null) {
            CommonUiUtils.notify(controller.getMessage("License Key Failed"), error);
            log.info("Failed to install license key: {}", error);
        } else {
            // Success is recorded as a console event carrying the user id, with this engine's node
            // id passed in both node positions.
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Install License key", nodeId, nodeId, null, null));
        }
        
    }
}
