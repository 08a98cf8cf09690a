/*
 * Shows a console screen for a node that is not yet registered, listing its node group, external
 * ID, sync URL and registration URL, and tracks registration attempts as they happen. The
 * constructor subscribes an inner listener to the engine's extension service. Progress then
 * arrives through that listener's callbacks, which write status, countdown and attempt count into
 * the spans held as fields, using UI.access. The buttons work through the same listener: Try Now
 * wakes a sleeping registration thread, and the login dialog stores credentials as request
 * properties before waking it. onExit unsubscribes the listener.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.SplitHelpLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

public class NodeRegistrationPanel extends SplitHelpLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    private Span nodeGroupSpan = new Span();

    private Span externalIdSpan = new Span();

    private Anchor registrationUrlAnchor = new Anchor();

    private Span statusSpan = new Span();

    private Span nextAttemptSpan = new Span();

    private Span attemptsSpan = new Span();

    /**
     * Counts next-attempt notices. It is changed only inside a UI.access command, and after the
     * third notice the span reads "3 attempts".
     */
    private int attemptCount = 0;

    /**
     * Set once a failure message mentions a refused or timed-out connection. It then switches the
     * help section, and nothing in this class clears it.
     */
    private boolean connectionRefused;

    /**
     * A single listener per panel: the constructor adds this same object and onExit removes it, so
     * it must not be swapped for another in between.
     */
    NodeRegistrationListener registrationListener = new NodeRegistrationListener();

    public NodeRegistrationPanel(ConsoleController controller) {
        super(controller, null, "This node is currently unregistered with the server.  Please wait while the node is registered.");

        // Subscribed before the rows are built. The callbacks only touch fields initialised at
        // declaration, so they never meet a null widget.
        controller.getSymmetricEngine().getExtensionService().addExtensionPoint(registrationListener);

        String externalId = controller.getSymmetricEngine().getParameterService().getExternalId();
        String nodeGroup = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        String registrationUrl = controller.getSymmetricEngine().getParameterService().getRegistrationUrl();
        String syncUrl = controller.getSymmetricEngine().getParameterService().getSyncUrl();

        nodeGroupSpan.setText(nodeGroup);
        externalIdSpan.setText(externalId);

        Span syncUrlSpan = new Span(syncUrl);

        Icon copyIcon = new Icon(VaadinIcon.COPY);
        copyIcon.getStyle().set("cursor", "pointer");
        // The intersection cast makes the lambda Serializable, as Vaadin needs when it serializes
        // the session. Every listener and UI.access command in this class uses the same pattern.
        copyIcon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> copySyncUrl(syncUrl, event));

        registrationUrlAnchor.setText(registrationUrl);
        registrationUrlAnchor.setTarget("_blank");
        // Shows the URL text but has no href and stays disabled until registrationUrlUpdated sets
        // the link and enables it.
        registrationUrlAnchor.setEnabled(false);

        this.statusSpan.setText(controller.getMessage("Initializing Registration..."));
        
        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();
        // max-content keeps rows from shrinking narrower than their text when the pane is narrow.
        layout.getStyle().set("min-width", "max-content");
        layout.add(new HorizontalLayout(createLabel(controller.getMessage("Node Group:")), nodeGroupSpan));
        layout.add(new HorizontalLayout(createLabel(controller.getMessage("External ID:")), externalIdSpan));

        // A blank sync URL gets a label-only row, so there is no copy icon that would copy an
        // empty value.
        if (StringUtils.isNotBlank(syncUrl)) {
            layout.add(new HorizontalLayout(createLabel(controller.getMessage("Sync URL:")), syncUrlSpan, copyIcon));
        } else {
            layout.add(new HorizontalLayout(createLabel(controller.getMessage("Sync URL:"))));
        }

        layout.add(new HorizontalLayout(createLabel(controller.getMessage("Registration URL:")), registrationUrlAnchor));
        layout.add(new HorizontalLayout(createLabel(controller.getMessage("Status:")), statusSpan));
        layout.add(new HorizontalLayout(createLabel(controller.getMessage("Next Attempt:")), nextAttemptSpan));
        layout.add(new HorizontalLayout(createLabel(controller.getMessage("Number of Attempts:")), attemptsSpan));

        content.add(layout);

        Span gapSpacer = new Span();
        gapSpacer.setHeight("5px");
        content.add(gapSpacer);

        Span spacer = new Span();
        
        content.add(spacer);
        // The expanded spacer takes the leftover height, which pushes the button row to the bottom
        // of the content area.
        content.expand(spacer);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);

        Button tryNowButton = new Button("Try Now");
        tryNowButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> tryNow(event));
        horizontalLayout.add(tryNowButton);

        Button allowButton = new Button("Allow Registration");
        allowButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> openLoginDialog(controller, event));
        horizontalLayout.add(allowButton);

        try {
            // The certificate import button is added only when the registration URL uses https. If
            // the URL cannot be parsed, the button is simply left out.
            if ("https".equals(new URL(registrationUrl).getProtocol())) {
                horizontalLayout.add(new Button(controller.getMessage("Import Certificate from Registration URL"),
                        (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> importCertificate(controller, registrationUrl, event)));
            }
        } catch (MalformedURLException e) {
        }

        Button downloadLogButton = new Button(controller.getMessage("Download Log"));
        File logFile = LogSummaryAppenderUtils.getLogFile();
        // A readable log file wraps the button in an anchor with the download attribute, so a
        // click downloads the file. Otherwise the button is added on its own with no download
        // attached.
        if (logFile != null && logFile.canRead()) {
            Anchor fileDownloader = new Anchor(DownloadHandler.forFile(logFile), null);
            fileDownloader.getElement().setAttribute("download", true);
            fileDownloader.add(downloadLogButton);
            horizontalLayout.add(fileDownloader);
        } else {
            horizontalLayout.add(downloadLogButton);
        }
        content.add(horizontalLayout);
        hsplit.setSplitterPosition(40);

        onRefresh();
    }

    @Override
    public void init() {

    }

    /**
     * The fixed 180px width puts the values of all rows in one column.
     */
    protected Span createLabel(String text) {
        Span span = new Span(text);
        span.setClassName("bold");
        span.setWidth("180px");
        return span;
    }

    @Override
    public String getTitleKey() {
        return "Node Registration";
    }

    @Override
    public String getHelpSectionName() {
        // For example, a failure message containing "Connection timed out" sets connectionRefused,
        // and this then returns "_push_registration".
        return connectionRefused ? "_push_registration" : "_registration";
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Unsubscribing stops callbacks from targeting this panel. Returning true always lets the
        // user leave.
        controller.getSymmetricEngine().getExtensionService().removeExtensionPoint(registrationListener);
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_registration";
    }

    @Override
    public void onRefresh(Object... params) {
    }

    /**
     * Relays registration callbacks to the screen. Each callback looks up the panel's UI, falling
     * back to the current one, and queues work through UI.access only when that UI is attached;
     * otherwise the update is dropped. The listener also keeps the thread passed to
     * registrationStarting so cancelWait can interrupt it, and it holds the request properties set
     * by the login dialog.
     */
    public class NodeRegistrationListener implements IBuiltInExtensionPoint, INodeRegistrationListener {

        /**
         * Last thread reported by registrationStarting. It is null until then, which makes
         * cancelWait do nothing.
         */
        private Thread registrationThread;

        /**
         * Holds regUserId and regPassword once the login dialog is submitted, and is null before
         * that.
         */
        private Map<String, String> requestProperties;

        public void registrationUrlUpdated(String url) {
            UI ui = NodeRegistrationPanel.this.getUI().orElse(UI.getCurrent());
            if (ui != null && ui.isAttached()) {
                ui.access((Command & Serializable) () -> setRegistrationUrl(url));
                ui.access((Command & Serializable) this::enableRegistrationUrl);
            }
        }

        public void registrationNextAttemptUpdated(int seconds) {
            UI ui = NodeRegistrationPanel.this.getUI().orElse(UI.getCurrent());
            if (ui != null && ui.isAttached()) {
                ui.access((Command & Serializable) () -> showNextAttempt(seconds));
                // Each next-attempt notice also increments the attempt counter, so the count
                // follows scheduled retries.
                ui.access((Command & Serializable) this::incrementAttempts);
            }
        }

        public void registrationStarting(Thread thread) {
            registrationThread = thread;
            UI ui = NodeRegistrationPanel.this.getUI().orElse(UI.getCurrent());
            if (ui != null && ui.isAttached()) {
                ui.access((Command & Serializable) this::showAttemptingRegistration);
            }
        }

        /** Wakes the registration thread if it is sleeping before the next attempt. */
        public void cancelWait() {
            if (registrationThread != null) {
                // Only a thread in a timed sleep or wait is interrupted, so an attempt already in
                // progress is not cut short.
                if (registrationThread.getState() == Thread.State.TIMED_WAITING) {
                    registrationThread.interrupt();
                }
            }
        }

        public void registrationFailed(String message) {
            UI ui = NodeRegistrationPanel.this.getUI().orElse(UI.getCurrent());
            if (ui != null && ui.isAttached()) {
                ui.access((Command & Serializable) () -> showStatus(message));
            }

            // This check sits outside the attached-UI test, so the flag is set even when no UI
            // shows the status. The message must not be null, because contains is called on it.
            if (message.contains("Connection refused") || message.contains("Connection timed out")) {
                connectionRefused = true;
                updateHelpTextLabel();
            }
        }

        public void registrationSyncTriggers() {
            UI ui = NodeRegistrationPanel.this.getUI().orElse(UI.getCurrent());
            if (ui != null && ui.isAttached()) {
                ui.access((Command & Serializable) this::showPreparingReplication);
            }
        }

        public void registrationSuccessful() {
            UI ui = NodeRegistrationPanel.this.getUI().orElse(UI.getCurrent());
            if (ui != null && ui.isAttached()) {
                // On success the controller logs the user out instead of updating the status span.
                ui.access((Command & Serializable) this::logoutAfterRegistration);
            }
        }

        public Map<String, String> getRequestProperties() {
            return requestProperties;
        }

        public void setRequestProperties(Map<String, String> requestProperties) {
            this.requestProperties = requestProperties;
        }

        private void logoutAfterRegistration() {
            controller.logout();
        }

        private void showPreparingReplication() {
            statusSpan.setText(controller.getMessage("Preparing Replication..."));
        }

        private void showStatus(String message) {
            statusSpan.setText(message);
        }

        private void showAttemptingRegistration() {
            statusSpan.setText(controller.getMessage("Attempting to Register with Server..."));
        }

        private void incrementAttempts() {
            // The pre-increment makes the first call show "1 attempts".
            attemptsSpan.setText(++attemptCount + " attempts");
        }

        private void showNextAttempt(int seconds) {
            nextAttemptSpan.setText(seconds + " seconds");
        }

        private void enableRegistrationUrl() {
            registrationUrlAnchor.setEnabled(true);
        }

        private void setRegistrationUrl(String url) {
            registrationUrlAnchor.setHref(url);
        }
    }
    private void openLoginDialog(ConsoleController controller, ClickEvent<Button> event) {
        // Anonymous dialog subclass whose authorize stores the entered user ID and password, then
        // wakes the registration thread if it is sleeping.
        NodeRegistrationLoginDialog dialog = new NodeRegistrationLoginDialog(controller) {

            private static final long serialVersionUID = 1L;

            @Override
            public void authorize(String userId, String password) {
                Map<String, String> prop = new HashMap<>();
                prop.put("regUserId", userId);
                prop.put("regPassword", password);
                // Replaces any earlier map, so only the latest credentials are held.
                registrationListener.setRequestProperties(prop);
                registrationListener.cancelWait();
                onRefresh();
            }
        };
        dialog.open();
    }

    private void tryNow(ClickEvent<Button> event) {
        // Has no effect unless the registration thread is waiting between attempts.
        registrationListener.cancelWait();
    }

    private static void copySyncUrl(String syncUrl, ClickEvent<Icon> event) {
        // Copies through a temporary textarea and execCommand("copy"). The URL is passed as the $0
        // parameter and is not spliced into the script text.
        UI.getCurrent().getPage().executeJs(
                "const textarea = document.createElement(\"textarea\");" +
                        "textarea.value = $0;" +
                        "document.body.appendChild(textarea);" +
                        "textarea.select();" +
                        "document.execCommand(\"copy\");" +
                        "document.body.removeChild(textarea);",
                syncUrl);
    }

    private static void importCertificate(ConsoleController controller, String registrationUrl, ClickEvent<Button> event) {
        // The wizard is created and not kept, and the panel does nothing further with it.
        new ImportCertWizard(controller, registrationUrl, null);
    }
}
