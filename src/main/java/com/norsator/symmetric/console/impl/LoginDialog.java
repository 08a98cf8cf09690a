/*
 * Runs the console's login form, letting a user sign in with a user id and password against a
 * chosen node, or start a SAML or OAuth 2.0/OIDC browser redirect. Picking a node re-reads that
 * node's parameters and rewires the two redirect buttons. The redirect flows set a pending flag in
 * the Vaadin session, and when the dialog is attached again after the browser returns, that flag
 * makes it call login with the name the identity provider left in the HTTP session. The login
 * method resolves the user, authenticates it, checks session limits, and then either hands off to
 * a one-time-password dialog or registers an AppSession and notifies the listener.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.service.impl.UserAuthenticationLDAP;
import com.norsator.symmetric.console.service.impl.UserAuthenticationOAUTH2;
import com.norsator.symmetric.console.service.impl.UserAuthenticationSAML;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.Notification.Position;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;
import com.vaadin.flow.shared.Registration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as a LoginListener, so onLogin can log the event before passing the login on to the
 * outer listener given in the constructor.
 */
public class LoginDialog extends BaseDialog implements LoginListener {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shows the selected node's login.intro.text parameter and is hidden whenever that text is
     * blank.
     */
    private Label introLabel;
    
    private TextField userIdField;
    
    private PasswordField passwordField;
    
    private Select<String> nodeSelect;
    
    private Button samlButton;
    
    private Button oauth2Button;
    
    /**
     * Holds the current SAML click handler so the node listener can remove it before adding a new
     * one; otherwise each node chosen would leave another handler on the same button.
     */
    private Registration samlClickRegistration;
    
    /**
     * Same role as samlClickRegistration, but for the OAuth 2.0/OIDC button; it is replaced inside
     * configureOAuth2Button.
     */
    private Registration oauth2ClickRegistration;

    private LoginListener loginListener;
    
    /**
     * Set only in completeLogin on the non-OTP path, after the session has been registered.
     */
    private AppSession appSession;
    
    /**
     * Session attribute keys are prefixed with the class name so they do not collide with other
     * attributes in the same Vaadin session.
     */
    private static final String SAML_LOGIN_PENDING = LoginDialog.class.getName() + ".samlLoginPending";
    
    private static final String OAUTH2_LOGIN_PENDING = LoginDialog.class.getName() + ".oauth2LoginPending";
    
    /**
     * Longest user id that createConsoleUser keeps for users it builds from an SSO or LDAP role
     * mapping.
     */
    private final int maxUsernameLength = 50;

    /**
     * Builds the form in display order, wires the node listener before the buttons it configures
     * exist, and then selects the first node to run that listener once.
     */
    public LoginDialog(LoginListener loginListener, ConsoleController controller) {
        super(controller, "SymmetricDS Pro Login");

        this.loginListener = loginListener;

        setWidth("500px");
        setResizable(false);
        setModal(false);
        addClassName("show-backdrop");
        controller.setPageTitle("SymmetricDS Pro Login");
        
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        
        introLabel = new Label("");
        layout.add(introLabel);
        
        setWidth("400px");

        userIdField = new TextField(controller.getMessage("User Id"));
        userIdField.setWidthFull();
        userIdField.getStyle().set("padding-top", "4px");
        // listenOn limits the Enter shortcut to this field, so Enter submits only while the field
        // has focus; it passes false for both SSO flags, making this a plain password login.
        Shortcuts.addShortcutListener(userIdField, () -> login(userIdField.getValue(), false, false), Key.ENTER).listenOn(userIdField);
        layout.add(userIdField);
        
        String passwordCaption = controller.getMessage("Password");          
        passwordField = new PasswordField(passwordCaption);          
        // EAGER sends each keystroke to the server, so the password that login reads is current
        // even when Enter is pressed with no blur or change event.
        passwordField.setValueChangeMode(ValueChangeMode.EAGER);
        passwordField.setWidthFull();
        passwordField.getStyle().set("padding-top", "4px");
        Shortcuts.addShortcutListener(
                passwordField, () -> login(userIdField.getValue(), false, false), Key.ENTER).listenOn(passwordField);
        layout.add(passwordField);
        
        // Only initialized engines are offered, and registration servers are placed first. For
        // example, a registration engine "corp" with regular engines "Store-2" and "store-1" gives
        // the list corp, store-1, Store-2, because each group is sorted case-insensitively before
        // the registration group is put in front.
        Collection<ISymmetricEngine> engines = this.controller.getSymmetricEngines();
        List<String> registrationEngineNames = new ArrayList<String>();
        List<String> engineNames = new ArrayList<String>();
        for (ISymmetricEngine iSymmetricEngine : engines) {
            if (iSymmetricEngine.isInitialized()) {
                String engineName = iSymmetricEngine.getEngineName();
                if (iSymmetricEngine.getNodeService().isRegistrationServer()) {
                    registrationEngineNames.add(engineName);
                } else {
                    engineNames.add(engineName);
                }
            }
        }
        Collections.sort(registrationEngineNames, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(engineNames, String.CASE_INSENSITIVE_ORDER);
        engineNames.addAll(0, registrationEngineNames);
        
        nodeSelect = new Select<String>();
        nodeSelect.setItems(engineNames);
        nodeSelect.setLabel("Node");
        nodeSelect.setWidthFull();
        nodeSelect.getStyle().set("padding-top", "4px");
        // Keeps the select from going back to an empty value, because the listener and login both
        // depend on a node name.
        nodeSelect.setEmptySelectionAllowed(false);
        // Runs on every node change, including the initial setValue further down, and rebuilds the
        // intro text and both SSO buttons from that node's parameters.
        nodeSelect.addValueChangeListener(event -> {
            if (samlClickRegistration != null) {
                samlClickRegistration.remove();
            }
            if (oauth2ClickRegistration != null) {
                oauth2ClickRegistration.remove();
            }
            String introText = "";
            // Looks up engines again at selection time instead of reusing the constructor's list,
            // and matches the chosen name by exact equality.
            Collection<ISymmetricEngine> currentEngines = this.controller.getSymmetricEngines();
            for (ISymmetricEngine iSymmetricEngine : currentEngines) {
                if (iSymmetricEngine.getEngineName().equals(event.getValue())) {
                    IParameterService parameterService = iSymmetricEngine.getParameterService();
                    introText = parameterService.getString("login.intro.text");
    
                    // SAML is offered when a role group map is set, or failing that when at least
                    // one stored console user has the authentication method "SAML"; the same rule
                    // is applied below to OAuth2 with its role map.
                    boolean allowSaml = StringUtils.isNotBlank(parameterService.getString(
                            "console.auth.saml.role.group.map"));
                    if (!allowSaml) {
                        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
                            if ("SAML".equals(user.getAuthenticationMethod())) {
                                allowSaml = true;
                                break;
                            }
                        }
                    }
                    
                    boolean allowOAuth2 = StringUtils.isNotBlank(parameterService.getString(
                            "console.auth.oauth2.role.map"));
                    if (!allowOAuth2) {
                        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
                            if ("OAUTH2".equals(user.getAuthenticationMethod())) {
                                allowOAuth2 = true;
                                break;
                            }
                        }
                    }
                    
                    // The individual SAML settings are checked only when SAML is allowed and no
                    // properties file is given. With console.auth.saml.idp.cert set but the
                    // metadata URL blank, that last pair still counts as satisfied.
                    List<String> missingParameters = new ArrayList<>();
                    if (allowSaml && StringUtils.isBlank(parameterService.getString(
                            "console.auth.saml.properties.file"))) {
                        if (StringUtils.isBlank(parameterService.getString(
                                "console.auth.saml.sp.nameid.format"))) {
                            missingParameters.add("console.auth.saml.sp.nameid.format");
                        }
                        if (StringUtils.isBlank(parameterService.getString(
                                "console.auth.saml.idp.entityid"))) {
                            missingParameters.add("console.auth.saml.idp.entityid");
                        }
                        if (StringUtils.isBlank(parameterService.getString(
                                "console.auth.saml.idp.sso.service.url"))) {
                            missingParameters.add("console.auth.saml.idp.sso.service.url");
                        }
                        if (StringUtils.isBlank(parameterService.getString(
                                "console.auth.saml.idp.metadata.url")) && StringUtils.isBlank(parameterService.getString(
                                        "console.auth.saml.idp.cert"))) {
                            missingParameters.add("console.auth.saml.idp.metadata.url or console.auth.saml.idp.cert");
                        }
                    }
                    
                    if (missingParameters.isEmpty()) {
                        // The pending flag survives the full-page redirect in the Vaadin session,
                        // where handleSamlLogin reads it when the dialog is attached again.
                        samlClickRegistration = samlButton.addClickListener(clickEvent -> {
                            VaadinSession.getCurrent().setAttribute(SAML_LOGIN_PENDING, Boolean.TRUE);
                            controller.setLoggingInWithSaml(true);
                            Page page = UI.getCurrent().getPage();
                            page.fetchCurrentURL(location -> {
                                // Every "/app" in the current path is swapped for the SAML
                                // endpoint of the chosen node. For example, "/console/app" with
                                // node "corp" becomes "/console/saml/corp/sso".
                                String urlString = location.getPath().replace("/app", "/saml/" + event.getValue() + "/sso");
                                page.setLocation(urlString);
                            });
                        });
                    } else {
                        // If any setting is missing, the button still shows but only lists the
                        // missing parameter names for 15 seconds.
                        samlClickRegistration = samlButton.addClickListener(
                                clickEvent -> Notification.show(String.format(
                                        "The following parameters must be set to enable SAML: %s",
                                        missingParameters), 15000, Position.BOTTOM_END));
                    }
                    samlButton.setVisible(allowSaml);

                    configureOAuth2Button(allowOAuth2, parameterService, iSymmetricEngine);
                    oauth2Button.setVisible(allowOAuth2);

                    // Stops at the first engine whose name matches. If none matches, the intro is
                    // cleared, the old click handlers stay removed and the button visibility is
                    // left as it was.
                    break;
                }
            }
            introLabel.setText(introText);
            introLabel.setVisible(StringUtils.isNotBlank(introText));
        });
        layout.add(nodeSelect);
        
        samlButton = new Button(controller.getMessage("Login with SAML"), new Icon(VaadinIcon.EXTERNAL_LINK));
        samlButton.setWidthFull();
        layout.add(samlButton);

        oauth2Button = new Button(controller.getMessage("Login with OAuth 2.0/OIDC"), new Icon(VaadinIcon.EXTERNAL_LINK));
        oauth2Button.setWidthFull();
        layout.add(oauth2Button);
        
        // Must come after both buttons are created, because this setValue fires the listener,
        // which adds click handlers to samlButton and oauth2Button. With no initialized engines
        // the value is null and neither button gets a handler.
        nodeSelect.setValue(engineNames.size() > 0 ? engineNames.get(0) : null);
        
        Button loginButton = ButtonFactory.createPrimaryButton(
                controller.getMessage("Login"),
                e -> login(userIdField.getValue(), false, false),
                false);
        
        // Closes this dialog before opening the password reset dialog, and passes it the typed
        // user id and the same outer listener.
        Button forgotPasswordButton = ButtonFactory.createLinkButton(
                "Forgot Password?", null, e -> {
                    close();
                    ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog(
                            loginListener, controller, userIdField.getValue());
                    forgotPasswordDialog.open();
        });
        forgotPasswordButton.getStyle().set("margin-right", "auto");
        
        addAndExpand(layout);
        
        getFooter().add(forgotPasswordButton, loginButton);
        
        // Attach listeners run each time the dialog is attached, which is how a login continues
        // after the browser comes back from an SSO redirect.
        addAttachListener(e -> handleSamlLogin());
        addAttachListener(e -> handleOAuth2Login());
    }
    
    public void focusUserId() {
        userIdField.focus();
    }
    
    /**
     * Checks the OAuth2 settings only when OAuth2 is allowed, so when it is not allowed the list
     * stays empty and the redirect handler is attached to a button that the caller hides. It
     * stores the new handler in oauth2ClickRegistration for the next node change to remove.
     */
    private void configureOAuth2Button(boolean allowOAuth2, IParameterService parameterService,
            ISymmetricEngine iSymmetricEngine) {
        List<String> missingOAuth2Parameters = new ArrayList<>();
        if (allowOAuth2) {
            if (StringUtils.isBlank(parameterService.getString(
                    "console.auth.oauth2.client.id"))) {
                missingOAuth2Parameters.add("console.auth.oauth2.client.id");
            }
            if (StringUtils.isBlank(parameterService.getString(
                    "console.auth.oauth2.client.secret"))) {
                missingOAuth2Parameters.add("console.auth.oauth2.client.secret");
            }
            if (StringUtils.isBlank(parameterService.getString(
                    "console.auth.oauth2.authorization.endpoint"))) {
                missingOAuth2Parameters.add("console.auth.oauth2.authorization.endpoint");
            }
            if (StringUtils.isBlank(parameterService.getString(
                    "console.auth.oauth2.token.endpoint"))) {
                missingOAuth2Parameters.add("console.auth.oauth2.token.endpoint");
            }
            if (StringUtils.isBlank(parameterService.getString(
                    "console.auth.oauth2.discovery.jwks.uri"))) {
                missingOAuth2Parameters.add("console.auth.oauth2.discovery.jwks.uri");
            }
            if (StringUtils.isBlank(parameterService.getString(
                    "console.auth.oauth2.issuer"))) {
                missingOAuth2Parameters.add("console.auth.oauth2.issuer");
            }
            if (StringUtils.isBlank(parameterService.getString(
                    "console.auth.oauth2.role.map"))) {
                missingOAuth2Parameters.add("console.auth.oauth2.role.map");
            }
        }
        
        if (missingOAuth2Parameters.isEmpty()) {            
            oauth2ClickRegistration = oauth2Button.addClickListener(clickEvent -> {
                VaadinSession.getCurrent().setAttribute(OAUTH2_LOGIN_PENDING, Boolean.TRUE);
                controller.setLoggingInWithOAuth2(true);

                // A client id stored with the "enc:" prefix is decrypted by the engine's security
                // service after the prefix is stripped; any other value is used as it is.
                String clientId = parameterService.getString(
                        "console.auth.oauth2.client.id");
                
                if (clientId != null && clientId.startsWith("enc:")) {
                    clientId = iSymmetricEngine.getSecurityService().decrypt(clientId.substring("enc:".length()));
                }

                String redirectUri = iSymmetricEngine.getSyncUrl().replace("/sync/" , "/openid/") + "/sso";                 

                String authorizationURL = parameterService.getString(
                   "console.auth.oauth2.authorization.endpoint");

                // Redirect the browser to the authorization endpoint
                String state = UUID.randomUUID().toString();
                // The random state goes into the underlying HTTP session under "state", so the
                // callback handler can compare it with the state the provider returns.
                VaadinSession.getCurrent().getSession().setAttribute("state", state);
                // The query values are added as they are, with the scope fixed to openid, profile
                // and email and the response type fixed to an authorization code.
                String urlString = authorizationURL + "?client_id=" + clientId + "&redirect_uri=" + redirectUri + "&response_type=code&scope=openid+profile+email&state=" + state;
                Page page = UI.getCurrent().getPage();
                // The fetched location is not used; the callback only sends the browser to the
                // prebuilt authorization URL.
                page.fetchCurrentURL(location -> {
                    UI.getCurrent().getPage().setLocation(urlString);
                });
            });
        } else {
            oauth2ClickRegistration = oauth2Button.addClickListener(
                    clickEvent -> Notification.show(String.format(
                            "The following parameters must be set to enable OAuth 2.0/OIDC: %s",
                            missingOAuth2Parameters), 15000, Position.BOTTOM_END));
        }
    }
    
    /**
     * Handles known users through their configured authentication method and unknown users through
     * a role mapping. isSaml rejects known users who are not SAML users and selects the SAML
     * mapping for unknown ones; isOAuth2 changes only the final message for an unknown user when
     * no role map applies.
     */
    protected void login(String username, boolean isSaml, boolean isOAuth2) {
        // The selected node must be made current first, because every later call to
        // controller.getSymmetricEngine(), including parameter and event lookups, depends on it.
        controller.setSymmetricEngine(nodeSelect.getValue());
        
        IConsoleUserService userService = controller.getConsoleUserService();
        ConsoleUser user = userService.findConsoleUser(username);
        
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        if (user != null) {
            IConsoleUserAuthentication authenticationMethod = userService.getConsoleUserAuthentication(user);

            // Both SSO flags are cleared on this early exit so a later attempt does not still
            // count as an SSO login.
            if (authenticationMethod == null) {
                // If no authentication method applies to the user, they can't log in
                controller.setLoggingInWithSaml(false);
                controller.setLoggingInWithOAuth2(false);
                Notification.show(String.format(
                        "No support for the user's defined authentication method '%s'.",
                        user.getAuthenticationMethod()), 15000, Position.BOTTOM_END);
                return;
            }
            
            if (isSaml && !(authenticationMethod instanceof UserAuthenticationSAML)) {
                controller.setLoggingInWithSaml(false);
                Notification.show(String.format(
                        "Failed to log in using SAML. User '%s' doesn't use SAML authentication.",
                        username), 15000, Position.BOTTOM_END);
                return;
            }
            
            try {
                String password = passwordField.getValue();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                String ip = VaadinSession.getCurrent().getBrowser().getAddress();
                
                boolean showInvalidNotification = true;
                AuthenticationStatus status;
                // LDAP calls go through runLdapCall, which returns a status, or the Notification
                // it already showed for a handled exception. A non-status result is treated as
                // INVALID, and showInvalidNotification becomes false when a notification was
                // already shown, so the user does not see two messages.
                if (authenticationMethod instanceof UserAuthenticationLDAP) {
                    Object statusObj = runLdapCall(() -> {
                        return authenticationMethod.authenticate(
                                username, password, controller.getSymmetricEngine());
                    });
                    
                    if (statusObj instanceof AuthenticationStatus) {
                        status = (AuthenticationStatus) statusObj;
                    } else {
                        status = AuthenticationStatus.INVALID;
                        showInvalidNotification = statusObj == null;
                    }
                } else {
                    status = authenticationMethod.authenticate(username, password,
                            controller.getSymmetricEngine());
                }
                
                // On VALID, checkSessionLimits returns true when it opened a SessionDialog, and
                // that dialog's confirm button completes the login later.
                if (status.equals(AuthenticationStatus.VALID)) {
                    if (!checkSessionLimits(user)) {
                        completeLogin(user);
                    }
                } else if (status.equals(AuthenticationStatus.DISABLED)) {
                    controller.setLoggingInWithSaml(false);
                    controller.setLoggingInWithOAuth2(false);
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(),
                            "Console User Disabled", nodeId, nodeId, null, ip));
                    // Waits console.auth.fail.delay.ms after recording the event; this delay also
                    // applies to glass break and invalid results, but not to expired or reset
                    // results.
                    AppUtils.sleep(parameterService.getLong(
                            "console.auth.fail.delay.ms"));
                    
                    // Internal users are told to have their password reset, while users of other
                    // methods are told to have their account enabled.
                    if (authenticationMethod instanceof UserAuthenticationInternal) {
                        Notification.show(String.format("User '%s' has been disabled."
                                + "  Please contact an admin to reset your password.",
                                user.getUserId()),  15000, Position.BOTTOM_END);
                    } else {
                        Notification.show(String.format("User '%s' has been disabled."
                                + "  Please contact an admin to enable your user.",
                                user.getUserId()), 15000, Position.BOTTOM_END);
                    }
                } else if (status.equals(AuthenticationStatus.EXPIRED)) {
                    // EXPIRED and RESET_REQUIRED both replace this dialog with a forced password
                    // change seeded with the password just typed; only EXPIRED also shows a
                    // message and records an event.
                    close();
                    ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(
                            loginListener, user, true, password, controller);
                    changePasswordDialog.open();
                    Notification.show(String.format("Password has expired for user '%s'."
                            + "  Please reset your password.", user.getUserId()),
                            15000, Position.BOTTOM_END);
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(),
                            "Console User Expired", nodeId, nodeId, null, ip));
                } else if (status.equals(AuthenticationStatus.RESET_REQUIRED)) {
                    close();
                    ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(
                            loginListener, user, true, password, controller);
                    changePasswordDialog.open();
                } else if (status.equals(AuthenticationStatus.GLASS_BREAK_REQUIRED)) {
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(),
                            "Console User Glass Break Required",
                            nodeId, nodeId, null, ip));
                    AppUtils.sleep(parameterService.getLong(
                            "console.auth.fail.delay.ms"));
                    Notification.show(String.format("User '%s' requires a glass break to log in."
                            + " You can break the glass on the Manage Security screen if you have"
                            + " the necessary privilege.", user.getUserId()), 15000,
                            Position.BOTTOM_END);
                } else {
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(),
                            "Console User Failed Login", nodeId, nodeId, null, ip));
                    // Any status not handled above, including INVALID mapped from a failed LDAP
                    // call, ends up here with an event, a log line and the delay.
                    logger.info("Failed login attempt for " + user.getUserId() + " from " + ip);
                    AppUtils.sleep(parameterService.getLong(
                            "console.auth.fail.delay.ms"));
                    if (showInvalidNotification) {
                        Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
                    }
                }
            } catch (ConsoleAuthenticationConnectionException ex) {
                Notification.show("Unable to connect to network resource.", 15000,
                        Position.BOTTOM_END);
            } catch (ConsoleAuthenticationCredentialException ex) {
                Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
            } 
            catch (Throwable t) {
                logger.error("", t);
                CommonUiUtils.notifyError();
            }
        } else {
            // Unknown SAML users are accepted only if a role group map is configured and the
            // identity provider's role maps to an existing console role.
            if (isSaml) {
                if (StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().
                        getString("console.auth.saml.role.group.map"))) {                     
                    String role = new UserAuthenticationSAML().getRole(controller.getSymmetricEngine());
                    if (role != null) {
                        if (userService.findConsoleRole(role) != null) {
                            user = createConsoleUser(username, role, "SAML");
                            if (!checkSessionLimits(user)) {
                                completeLogin(user);
                            }
                        } else {                     
                            Notification.show(String.format("Failed to log in using %s. User '%s' is"
                                    + " mapped to role '%s', but this role doesn't exist.", "SAML",
                                    username, role), 15000, Position.BOTTOM_END);
                        }
                    } else {
                        Notification.show(String.format("Failed to log in using %s. Credentials are"
                                + " valid but user '%s' doesn't belong to a specified group.",
                                "SAML", username), 15000, Position.BOTTOM_END);
                    }
                } else {
                    Notification.show(String.format(
                            "Failed to log in using SAML. User '%s' doesn't exist.",
                             username), 15000, Position.BOTTOM_END);
                }
            } else {
                // For unknown non-SAML users the LDAP role map is tried first and the OAuth2 role
                // map only if LDAP has none, so with both maps set an OAuth2 redirect login is
                // resolved through LDAP.
                if (StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().
                        getString("console.auth.ldap.role.group.map"))) {
                
                    Object roleObj = runLdapCall(() -> {
                        return new UserAuthenticationLDAP().getRole(username,
                                passwordField.getValue(), controller.getSymmetricEngine());
                    });
                    
                    // runLdapCall returns a String role, null for no matching group, or the
                    // Notification it already showed; in the Notification case neither branch
                    // matches, so no second message appears.
                    if (roleObj instanceof String) {
                        String role = (String) roleObj;
                        if (userService.findConsoleRole(role) != null) {
                            user = createConsoleUser(username, role, "LDAP");
                            if (!checkSessionLimits(user)) {
                                completeLogin(user);
                            }
                        } else {
                            Notification.show(String.format("Failed to log in using %s. User '%s' is"
                                    + " mapped to role '%s', but this role doesn't exist.", "LDAP",
                                    username, role), 15000, Position.BOTTOM_END);
                        }
                    } else if (roleObj == null) {
                        Notification.show(String.format("Failed to log in using %s. Credentials are"
                                + " valid but user '%s' doesn't belong to a specified group.",
                                "LDAP", username), 15000, Position.BOTTOM_END);
                    }
                } else if (StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().
                        getString("console.auth.oauth2.role.map"))) {
                    // The role comes from UserAuthenticationOAUTH2 and is looked up against the
                    // current engine, not from anything the user typed.
                    String role = new UserAuthenticationOAUTH2().getRole(controller.getSymmetricEngine());
                    if (role != null) {
                        if (userService.findConsoleRole(role) != null) {
                            user = createConsoleUser(username, role, "OAUTH2");
                            if (!checkSessionLimits(user)) {
                                completeLogin(user);
                            }
                        } else {
                            Notification.show(String.format("Failed to log in using %s. User '%s' is"
                                    + " mapped to role '%s', but this role doesn't exist.", "OAUTH2",
                                    username, role), 15000, Position.BOTTOM_END);
                        }
                    } else {
                        Notification.show(String.format("Failed to log in using %s. Credentials are"
                                + " valid but user '%s' doesn't belong to a specified group.",
                                "OAUTH2", username), 15000, Position.BOTTOM_END);
                    }
                } else if (isOAuth2){
                    Notification.show("This email is not configured correctly with OAuth 2.0/OIDC.",
                            10000, Position.BOTTOM_END);
                } else {
                    Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
                }
            }
        }
    }

    /**
     * Turns known LDAP exceptions into user-facing notifications and returns the Notification
     * object instead of throwing, so callers can tell "error already reported" (a Notification)
     * apart from a real result or null. Other runtime exceptions pass through to the caller.
     */
    protected Object runLdapCall(Supplier<Object> ldapMethod) {
        try {
            return ldapMethod.get();
        } catch (ConsoleAuthenticationCredentialException e) {
            if (e.isAdmin()) {
                return Notification.show(
                        "Failed to log in using LDAP. Invalid admin DN or admin password.", 15000,
                        Position.BOTTOM_END);
            } else {
                return Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
            }
        } catch (ConsoleAuthenticationConnectionException e) {
            return Notification.show("Failed to log in using LDAP. Could not connect to LDAP"
                    + " server.", 15000, Position.BOTTOM_END);
        } catch (ConsoleAuthenticationException e) {
            String message = e.getMessage();
            // A message containing " is not configured." is treated as a setup problem: it is
            // logged as a warning and shown to the user. Any other message is logged as an error
            // and the user is sent to the log.
            if (message != null && message.contains(" is not configured.")) {
                logger.warn("", e);
                return Notification.show(String.format("Failed to log in using LDAP. %s", message),
                        15000, Position.BOTTOM_END);
            } else {
                logger.error("", e);
                return Notification.show(
                        String.format("Failed to log in using LDAP. %s",
                        "Please check the log file for details."), 15000, Position.BOTTOM_END);
            }
        }
    }

    /**
     * Returns true when it has opened a SessionDialog and the login must wait, and false when the
     * login may go ahead. A Vaadin session that is already registered skips both limits.
     */
    protected boolean checkSessionLimits(ConsoleUser user) {
        if (SessionRegistry.getSessions().get(VaadinSession.getCurrent()) != null) {
            return false;
        }
        
        String username = user.getUserId();
        Collection<AppSession> sessions = SessionRegistry.getSessions().values();
        List<AppSession> userSessions = new ArrayList<>();
        for (AppSession session : sessions) {
            // Counts the sessions this user already has by exact, case-sensitive user id match
            // across every registered session.
            if (username.equals(session.getUserId())) {
                userSessions.add(session);
            }
        }
        
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        
        // A limit below 1 turns that check off. For example, with console.sessions.max at 10 and
        // 10 sessions registered, the total limit triggers even if none belong to this user.
        int maxSessions = parameterService.getInt("console.sessions.max");
        if (maxSessions >= 1 && sessions.size() >= maxSessions) {
            new SessionDialog(controller, userSessions, user, true).open();
            return true;
        }
        
        int maxSessionsPerUser = parameterService.getInt(
                "console.sessions.per.user");
        // Checked only when the total limit did not trigger. For example, with a per-user limit of
        // 2 and 2 existing sessions for this user, the dialog offers to disconnect one.
        if (maxSessionsPerUser >= 1 && userSessions.size() >= maxSessionsPerUser) {
            new SessionDialog(controller, userSessions, user, false).open();
            return true;
        }
        
        return false;
    }

    /**
     * Removes this dialog before continuing. With console.password.otp set it leaves the rest to
     * OtpLoginDialog; otherwise it registers an AppSession built from the servlet request and
     * finishes through onLogin.
     */
    protected void completeLogin(ConsoleUser user) {
        close();
        removeFromParent();
        if (controller.getSymmetricEngine().getParameterService()
                .is("console.password.otp")) {
            new OtpLoginDialog(loginListener, user, controller).open();
        } else {
            // The cast assumes the request came in through the Vaadin servlet, since the remote
            // host, location and User-Agent come from the underlying HttpServletRequest.
            HttpServletRequest req = ((VaadinServletRequest)VaadinService
                    .getCurrentRequest()).getHttpServletRequest();
            appSession = new AppSession(ServletUtils.whereAreYou(req), req.getRemoteHost(),
                    VaadinSession.getCurrent(), req.getHeader("User-Agent"), new Date());
            appSession.setUser(user);
            SessionRegistry.register(VaadinSession.getCurrent(), appSession);
            onLogin(user, true);
        }
    }

    /**
     * The outer listener is always notified first and a log line is always written, but the login
     * event and the user service login are recorded only when the engine has a node identity.
     */
    @Override
    public void onLogin(ConsoleUser user, boolean enableLogout) {
        loginListener.onLogin(user, enableLogout);
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();
        if (identity != null) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(),
                    "Console User Login", identity.getNodeId(), identity.getNodeId(),
                    null, ip));
            controller.getConsoleUserService().login(user);
        }
        logger.info("Login for " + user.getUserId() + " from " + ip);
    }
    
    /**
     * Builds a user for someone who has no stored account, based on the mapped role. For example,
     * a 60-character email becomes its first 50 characters, which are used as both user id and
     * first name.
     */
    private ConsoleUser createConsoleUser(String username, String role, String authMethod) {
        if (username.length() > maxUsernameLength) {
            username = username.substring(0, maxUsernameLength);
        }
        ConsoleUser user = new ConsoleUser();
        user.setUserId(username);
        user.setFirstName(username);
        user.setRole(role);
        IConsoleUserService userService = controller.getConsoleUserService();
        // Privileges are the role's privileges passed through findConsolePrivilegesForServer for
        // that role.
        user.setPrivileges(userService.findConsolePrivilegesForServer(
                role, userService.findConsolePrivileges(role)));
        user.setAuthenticationMethod(authMethod);
        return user;
    }

    /**
     * The pending flag is cleared before login so that a later attach does not repeat the SAML
     * login. The name id comes from the HTTP session attribute "nameId", and String.valueOf turns
     * a missing attribute into the text "null", which is skipped here.
     */
    private void handleSamlLogin() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null && Boolean.TRUE.equals(session.getAttribute(SAML_LOGIN_PENDING))) {
            session.setAttribute(SAML_LOGIN_PENDING, null);
            if (session.getSession() != null) {
                String nameId = String.valueOf(session.getSession().getAttribute("nameId"));
                if (!nameId.equals("null")) {
                    login(nameId, true,  false);
                }
            } else {
                logger.error("Failed to login with SAML because current session instance"
                        + " was unavailable");
            }
        }
    }
    
    /**
     * Same flow as handleSamlLogin, reading the "username" attribute and calling login with the
     * OAuth2 flag. The value is passed on without the "null" check used for SAML.
     */
    private void handleOAuth2Login() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null && Boolean.TRUE.equals(session.getAttribute(OAUTH2_LOGIN_PENDING))) {
            session.setAttribute(OAUTH2_LOGIN_PENDING, null);
            if (session.getSession() != null) {
                String username = String.valueOf(session.getSession().getAttribute("username"));
                login(username, false, true);
            } else {
                logger.error("Failed to login with OAuth 2.0/OIDC because current session instance"
                        + " was unavailable");
            }
        }
    }

    /**
     * A non-static inner class, so its confirm handler calls the outer dialog's completeLogin and
     * does not recheck the session limits.
     */
    private class SessionDialog extends ConfirmDialog {
        private static final long serialVersionUID = 1L;

        public SessionDialog(ConsoleController controller, List<AppSession> userSessions,
                ConsoleUser user, boolean exceededMax) {
            setHeader(controller.getMessage("Session Limit Exceeded"));
            String message = "";
            if (exceededMax) {
                message = controller.getMessage("You have exceeded the maximum number of total"
                        + " sessions. ");
            }
            
            int userSessionsSize = userSessions.size();
            // With no existing sessions for this user, which can only happen when the total limit
            // was hit, no confirm action is offered and the login cannot continue from here.
            if (userSessionsSize >= 1) {
                if (userSessionsSize == 1) {
                    message += controller.getMessage("Another session for your user"
                            + " is already connected. Do you want to continue and disconnect"
                            + " an older session?");
                } else {
                    message += controller.getMessage("%d sessions for your user are already"
                            + " connected. Do you want to continue and disconnect an older"
                            + " session?", userSessions.size());
                }
                setConfirmButton(controller.getMessage("Yes"), confirmEvent -> {
                    // Picks the session with the earliest login time; because before is strict,
                    // the first session in list order wins a tie.
                    AppSession oldestSession = userSessions.iterator().next();
                    for (AppSession session : userSessions) {
                        if (session.getLoginTime().before(oldestSession.getLoginTime())) {
                            oldestSession = session;
                        }
                    }
                    VaadinSession vaadinSession = oldestSession.getVaadinSession();
                    // The current session is never invalidated. Another session has its HTTP
                    // session invalidated when one exists, and it is always removed from the
                    // registry.
                    if (vaadinSession != VaadinSession.getCurrent()) {
                        WrappedSession wrappedSession = vaadinSession.getSession();
                        if (wrappedSession != null) {
                            wrappedSession.invalidate();
                        }
                        SessionRegistry.unregister(vaadinSession);
                    }
                    completeLogin(user);
                });
                setCancelText(controller.getMessage("No"));
            } else {
                setConfirmButton(new Span());
                setCancelText(controller.getMessage("OK"));
            }
            setText(message);
            setCancelable(true);
        }
    }
}
