/*
 * Wizard step that takes an HTTPS URL to import certificates from. A Binder with no bean only
 * validates the text field, and each value change sets the wizard's Next button from that result.
 * onShow pre-fills the field with the registration URL. advance loads certificates from the URL
 * and moves on only when some were found.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UrlScreen extends WizardScreen2 {

    private static final long serialVersionUID = 1L;

    private TextField urlField;

    public UrlScreen(ImportCertWizard wizard, ConsoleController controller) {
        super(wizard, controller, "Import URL", controller.getMessage("Provide the URL that you want to use to import certificates."));

        urlField = new TextField(controller.getMessage("URL"));
        urlField.setWidth("600px");
        // EAGER mode fires value change events on each keystroke, so the Next button follows
        // validation while the user types.
        urlField.setValueChangeMode(ValueChangeMode.EAGER);

        // The binder is only used to validate the field; it has no bean
        Binder<String> binder = new Binder<>();
        // The validators run in order: text that does not parse as a URL fails with "Invalid URL",
        // and a URL that parses with the http scheme fails only the HTTPS check.
        binder.forField(urlField)
        .withValidator((SerializablePredicate<String>) urlString -> isWellFormedUrl(urlString), controller.getMessage("Invalid URL"))
        .withValidator((SerializablePredicate<String>) urlString -> isHttpsUrl(urlString), controller.getMessage("URL must use HTTPS protocol"))
        .bind((ValueProvider<String, String>) url -> url, (Setter<String, String>) (bean, value) -> bean = value);

        urlField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> {
            // validate() runs every validator on the current field value; Next is enabled only
            // when all of them pass.
            wizard.setNextEnabled(binder.validate().isOk());
        });

        addAndExpand(urlField);
    }

    private boolean isWellFormedUrl(String urlString) {
        try {
            new URL(urlString);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private boolean isHttpsUrl(String urlString) {
        try {
            return "https".equals((new URL(urlString).getProtocol()));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    public void onShow() {
        String defaultUrl = controller.getSymmetricEngine().getParameterService().getRegistrationUrl();
        // If there is no registration URL, the field keeps its current value. Otherwise setValue
        // fires the value change listener, which revalidates and sets Next.
        if (defaultUrl != null) {
            urlField.setValue(defaultUrl);
        }
    }


    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public WizardScreen2 advance() {
        List<byte[]> certDataFromUrl = model.loadCertificates(urlField.getValue());

        // With an empty result the certificates already in the model are left as they are, and
        // null is returned.
        if (!certDataFromUrl.isEmpty()) {
            model.setCertificates(certDataFromUrl);
            return super.advance();
        } else {
            return null;
        }
    }
}
