/*
 * Final step of the certificate import wizard: it asks whether to send the imported certificate or
 * certificates to other nodes. The title, description and radio labels are singular for a server
 * certificate or exactly one CA certificate, and plural otherwise. On advance it sends through
 * CaCertificateSender when "Yes" is selected, logs warnings about skipped nodes, then closes the
 * wizard and resets the model.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.util.stream.Collectors;

public class SendCertificatesScreen extends WizardScreen2 {

    private static final long serialVersionUID = 1L;

    protected RadioButtonGroup<String> sendOption;

    public SendCertificatesScreen(ImportCertWizard wizard, ConsoleController controller) {
        // The title and description are built by static helpers that read wizard.getModel(),
        // because the inherited model field cannot be used before the super constructor returns.
        super(wizard, controller, getTitle(wizard), getDescription(wizard, controller));

        // This uses the same singular/plural test as getTitle and getDescription, so the labels
        // match the heading; the "Yes" option is preselected.
        if (model.isServerCertificate() || model.getCaCertificates().size() == 1) {
            sendOption = new RadioButtonGroup<>(null,
                    controller.getMessage("Yes, send the certificate to other nodes"),
                    controller.getMessage("No, don't send the certificate to other nodes"));
            sendOption.setValue(controller.getMessage("Yes, send the certificate to other nodes"));
        } else {
            sendOption = new RadioButtonGroup<>(null,
                    controller.getMessage("Yes, send the certificates to other nodes"),
                    controller.getMessage("No, don't send the certificates to other nodes"));
            sendOption.setValue(controller.getMessage("Yes, send the certificates to other nodes"));
        }
        sendOption.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        add(sendOption);
    }

    private static String getTitle(ImportCertWizard wizard) {
        if (wizard.getModel().isServerCertificate() || wizard.getModel().getCaCertificates().size() == 1) {
            return "Send certificate to other nodes";
        }
        return "Send certificates to other nodes";
    }

    private static String getDescription(ImportCertWizard wizard, ConsoleController controller) {
        if (wizard.getModel().isServerCertificate() || wizard.getModel().getCaCertificates().size() == 1) {
            return controller.getMessage(
                    "Would you like to send the imported certificate to other nodes and install it into their trusted keystores? This will help other nodes communicate with the %s node in the future. Note that the certificate cannot be sent to nodes that are running SymmetricDS 3.12.1 or earlier and it can be sent across a maximum of 2 group links.",
                    controller.getSymmetricEngine().getEngineName());
        }

        return controller.getMessage(
                "Would you like to send the imported certificates to other nodes and install them into their trusted keystores? This will help other nodes communicate with the %s node in the future. Note that the certificates cannot be sent to nodes that are running SymmetricDS 3.12.1 or earlier and they can be sent across a maximum of 2 group links.",
                controller.getSymmetricEngine().getEngineName());
    }

    /**
     * The value is compared against both "Yes" messages, so it works with either wording; either
     * "No" option gives false.
     */
    public boolean isSendSelected() {
        return sendOption.getValue().equals(controller.getMessage("Yes, send the certificate to other nodes"))
                || sendOption.getValue().equals(controller.getMessage("Yes, send the certificates to other nodes"));
    }

    @Override
    public boolean isFinishStep() {
        return true;
    }

    @Override
    public WizardScreen2 advance() {
        if (isSendSelected()) {
            // A server certificate is sent through model::getCertificate alone. Otherwise each CA
            // certificate's bytes become a String with the platform default charset and are passed
            // along with the selected nodes.
            if (model.isServerCertificate()) {
                CaCertificateSender.sendCaCertificates(controller, model.getSelectedNodes(), model::getCertificate);
            } else {
                CaCertificateSender.sendCaCertificates(controller, model.getCaCertificates().stream()
                        .map(cert -> new String(cert)).collect(Collectors.toList()),
                        model.getSelectedNodes(), model::getCertificate);
            }

            // The counts are read after sending. Each non-zero count logs one warning, in the
            // singular when it is exactly 1: for example 3 gives "3 nodes were too many tiers
            // away…".
            int tooFarAwayNodeCount = model.getTooFarAwayNodeCount();
            int tooOldNodeCount = model.getTooOldNodeCount();
            if (tooFarAwayNodeCount > 0) {
                if (tooFarAwayNodeCount == 1) {
                    logger.warn("1 node was too many tiers away to be sent the imported certificate");
                } else {
                    logger.warn("{} nodes were too many tiers away to be sent the imported certificate",
                            tooFarAwayNodeCount);
                }
            }

            if (tooOldNodeCount > 0) {
                if (tooOldNodeCount == 1) {
                    logger.warn("1 node was 1 or 2 tiers away, but too old to be sent the imported certificate");
                } else {
                    logger.warn("{} nodes were 1 or 2 tiers away, but too old to be sent the imported certificate",
                            tooOldNodeCount);
                }
            }
        } else if (model.isServerCertificate()) {
            logger.warn("The imported server certificate wasn't sent to any other nodes");
        } else if (model.getCaCertificates().size() == 1) {
            logger.warn("The imported CA certificate wasn't sent to any other nodes");
        } else {
            logger.warn("The imported CA certificates weren't sent to any other nodes");
        }

        // The wizard is closed and the model reset on both branches, and null is returned because
        // no screen follows.
        wizard.close();
        model.reset();
        return null;
    }

}
