/*
 * Confirmation dialog for logging in with a client certificate. It shows the certificate subject
 * and passes the given console user to the login listener, either by button or by Enter. Unless
 * the system property https.need.client.auth is true, a link also leads back to the password login
 * dialog. The page title is set while the dialog is open and cleared when it closes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.properties.TypedProperties;

public class LoginDialogClientCert extends BaseDialog {

    private static final long serialVersionUID = 1L;

    public LoginDialogClientCert(ConsoleController controller, LoginListener loginListener, String subject, ConsoleUser consoleUser) {
        super(controller, "Client Cert Login");

        setWidth("500px");
        setHeight("250px");
        setResizable(false);

        controller.setPageTitle("Client Cert Login");

        addOpenedChangeListener((e) -> {
            if (!e.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        layout.setWidthFull();

        layout.add(new Span("Use client certificate to login?"));

        // Adds a space after each comma so the subject can wrap; for example "CN=a,O=b" becomes
        // "CN=a, O=b".
        Span subjectSpan = new Span(subject.replace(",", ", "));
        subjectSpan.setWidthFull();
        layout.add(subjectSpan);

        // An empty full-height span fills the leftover height in the fixed-size dialog.
        Span spacer = new Span("");
        spacer.setHeightFull();
        layout.add(spacer);

        Button loginButton = ButtonFactory.createPrimaryButton(controller.getMessage("Login"),
        		e -> { close(); loginListener.onLogin(consoleUser, true); });
        
        // The normal login is only offered when the server does not require a client certificate
        TypedProperties serverProperties = new TypedProperties(System.getProperties());
        // A missing property counts as false, so the back link is shown.
        if (!serverProperties.is("https.need.client.auth", false)) {
	        Button normalLoginButton = ButtonFactory.createLinkButton(
	        		"Back to Login Prompt",
	        		null, 
	        		e -> {
	        			close(); 
	        			LoginDialog dialog = new LoginDialog(loginListener, controller); 
	        			dialog.open();
	        			// Focus is set after open so the cursor lands in the user id field of the
	        			// new dialog.
	        			dialog.focusUserId();
	        		}
	        );
	        getFooter().add(normalLoginButton);
        }
        // Enter logs in with the certificate user.
        loginButton.addClickShortcut(Key.ENTER);

        addAndExpand(layout);
        // Added after the optional back link, so the login button comes last in the footer.
        getFooter().add(loginButton);

    }
}
