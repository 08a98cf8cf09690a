/*
 * Hosts a multi-step dialog that shows one wizard screen at a time and keeps the visited screens
 * as a stack in the screens list. goNext asks the current screen for its next step, or showScreen
 * is called directly. goPrevious pops the stack. Both then recompute the footer buttons'
 * visibility, enabled state and Enter shortcut from the new screen's flags, and finally let that
 * screen adjust the buttons itself. The shared WizardSettings is linked back to this dialog, is
 * passed to every screen it builds, and later receives a default sync URL once the browser reports
 * the page URL.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.server.streams.UploadMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.service.INodeService;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ConnectDatabaseWizard extends BaseDialog {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    protected Button nextButton;

    /**
     * Enter shortcut bound to Next; null while removed, which is how the screen-change code and
     * setEnterShortcutsEnabled decide whether to add it again.
     */
    protected ShortcutRegistration nextShortcut;

    protected Button previousButton;

    protected Button finishButton;

    /**
     * Enter shortcut bound to Finish; it is only created when a skippable screen is shown, and it
     * stays null until then.
     */
    protected ShortcutRegistration finishShortcut;

    protected Button cancelButton;

    /**
     * Escape shortcut for Cancel; setEnterShortcutsEnabled adds and removes it together with
     * nextShortcut.
     */
    protected ShortcutRegistration cancelShortcut;

    protected Button testButton;

    protected Button importButton;

    protected Upload upload;

    /**
     * Exposed only through its accessors; nothing in this class reads it.
     */
    protected boolean imported;

    protected boolean missingSecondNode;

    /**
     * History of shown screens; the last element is the one on display, and goPrevious never pops
     * the first one.
     */
    protected LinkedList<BaseWizardScreen> screens = new LinkedList<BaseWizardScreen>();

    /**
     * Holds the displayed screen as its only child, at index 0.
     */
    VerticalLayout screenLayout;

    WizardSettings context;
    
    public ConnectDatabaseWizard(ConsoleController container, WizardSettings context, boolean atStartup, boolean missingSecondNode) {
        super(container, "Connect Database Wizard");
        setWidth("720px");
        setResizable(false);
        // A null context is replaced with fresh settings, so screens always receive a non-null
        // settings object.
        this.context = context == null ? new WizardSettings() : context;
        this.context.setWizard(this);
        this.context.setFirstInitialization(atStartup);
        // The page URL arrives asynchronously, so the default sync URL is set in onUrlFetched some
        // time after this constructor returns.
        UI.getCurrent().getPage().fetchCurrentURL(this::onUrlFetched);
        // When the caller has not already flagged a missing second node, it is derived: a
        // registration server that knows exactly one node counts as missing.
        if (!missingSecondNode) {
            INodeService nodeService = container.getSymmetricEngine().getNodeService();
            missingSecondNode = nodeService.isRegistrationServer() && nodeService.findAllNodes().size() == 1;
        }
        this.missingSecondNode = missingSecondNode;

        VerticalLayout content = new VerticalLayout();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);

        screenLayout = new VerticalLayout();
        screenLayout.setClassName("wizard-layout");
        content.add(screenLayout);

        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener(this::onCancel);
        // Cancel is hidden on the startup run; there onCancel would log out rather than close.
        cancelButton.setVisible(!atStartup);
        cancelButton.setWidth("95px");
        cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);

        testButton = new Button(message("Test"));
        testButton.getStyle().set("margin-right", "auto");
        testButton.setVisible(false);
        testButton.addClickListener(this::onTest);

        previousButton = new Button(message("Previous"));
        previousButton.addClickListener(this::onPrevious);

        nextButton = ButtonFactory.createPrimaryButton(message("Next"), this::onNext, false);
        nextShortcut = nextButton.addClickShortcut(Key.ENTER);

        finishButton = ButtonFactory.createPrimaryButton(message("Finish"), this::onFinish, false);

        // The upload keeps the file in memory and hands its bytes to the current screen through
        // onUploadComplete.
        upload = new Upload(UploadHandler.inMemory(this::onUploadComplete));
        upload.setDropAllowed(false);

        importButton = ButtonFactory.createPrimaryButton(message("Import"), false);
        // The Import button serves as the upload's trigger, so hiding the upload also hides
        // Import.
        upload.setUploadButton(importButton);

        previousButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");
        importButton.setWidth("95px");
        
        getFooter().add(testButton, cancelButton, previousButton, nextButton, finishButton, upload);

        BaseWizardScreen firstScreen = null;

        // First screen: EntryScreen on a startup run, otherwise AddNodePromptScreen when a second
        // node is missing, otherwise ChooseNodeLocationScreen.
        if (atStartup) {
            firstScreen = new EntryScreen(this, container, this.context);
            previousButton.setVisible(firstScreen.isPreviousButtonVisible());
        } else {
            if (missingSecondNode) {
                firstScreen = new AddNodePromptScreen(this, container, this.context);
                previousButton.setVisible(firstScreen.isPreviousButtonVisible());
            } else {
                firstScreen = new ChooseNodeLocationScreen(this, container, this.context);
                previousButton.setVisible(firstScreen.isPreviousButtonVisible());
            }
        }

        // Footer visibility comes from the first screen's flags; for example EntryScreen returns
        // false from canGoBack and isValid, so Next and Finish start hidden there.
        nextButton.setVisible(firstScreen.canGoBack());
        finishButton.setVisible(firstScreen.isValid());
        upload.setVisible(firstScreen.isCancellable());

        screenLayout.add(firstScreen);
        screenLayout.expand(firstScreen);
        screens.add(firstScreen);

        // Initial enabled states ignore the screen: Previous is off because there is no earlier
        // screen, Next is on, Finish is off, and setDisableOnClick blocks repeated Finish clicks.
        previousButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
        finishButton.setDisableOnClick(true);
    }

    protected void setCancelVisible(boolean visible) {
        cancelButton.setVisible(visible);
    }

    /**
     * The cast assumes every child of screenLayout implements WizardScreen; null is returned
     * before any screen is shown.
     */
    public WizardScreen getCurrentScreen() {
        if (screenLayout.getComponentCount() > 0) {
            return (WizardScreen) screenLayout.getComponentAt(0);
        } else {
            return null;
        }
    }

    /**
     * Pops the current screen and redisplays the one before it, then recomputes the footer the
     * same way showScreen does. Nothing happens when only the first screen remains.
     */
    protected void goPrevious() {
        if (screens.size() > 1) {
            // Going back is only allowed from a step that shows progress.
            WizardScreen screen = screens.getLast();
            if (screen.showsProgress()) {
                this.screenLayout.removeAll();
                // The popped screen is discarded from history, so it reappears only if a later
                // step supplies it again.
                screens.removeLast();
                this.screenLayout.add(screens.getLast());
                this.screenLayout.expand(screens.getLast());

                testButton.setVisible(screens.getLast().isFirstStep());
                testButton.setEnabled(screens.getLast().isLastStep());

                previousButton.setVisible(screens.getLast().isPreviousButtonVisible());
                // Previous stays disabled on the first screen whatever the screen's own flag says.
                previousButton.setEnabled(screens.size() > 1 && screens.getLast().isPreviousButtonEnabled());

                nextButton.setVisible(screens.getLast().canGoBack());
                nextButton.setEnabled(screens.getLast().canGoNext());
                finishButton.setVisible(screens.getLast().isValid());
                finishButton.setEnabled(screens.getLast().isSkippable());
                upload.setVisible(screens.getLast().isCancellable());
                // At most one file may be uploaded, and none when the screen is not dirty.
                upload.setMaxFiles(screens.getLast().isDirty() ? 1 : 0);
                importButton.setEnabled(screens.getLast().isDirty());

                // Enter moves to Finish on a skippable screen and back to Next on a screen that
                // can go next; when neither holds, the existing bindings are left as they were.
                if (screens.getLast().isSkippable()) {
                    if (nextShortcut != null) {
                        nextShortcut.remove();
                        nextShortcut = null;
                    }
                    if (finishShortcut == null) {
                        finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                    }
                } else if (screens.getLast().canGoNext()){
                    if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                        finishShortcut.remove();
                        finishShortcut = null;
                    }
                    if (nextShortcut == null) {
                        nextShortcut = nextButton.addClickShortcut(Key.ENTER);
                    }
                }

                // The screen gets the last word and may override any footer state set above.
                screens.getLast().configureUploadButtons(nextButton, previousButton, finishButton, upload);
            }
        }
    }

    /**
     * Any exception from building or showing the next step is logged and shown in a notification
     * instead of propagating to the click handler.
     */
    protected void goNext() {
        WizardScreen screen = this.getCurrentScreen();
        if (screen != null) {
            try {
                WizardScreen nextScreen = screen.getNextStep();
                showScreen(nextScreen);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // While the error notification is open, the wizard's Enter and Escape shortcuts
                // are removed, and they are restored when it closes.
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), opened -> setEnterShortcutsEnabled(!opened));
            }
        }
    }

    /**
     * Replaces the displayed screen, pushes it onto the history and recomputes the footer from its
     * flags. Nothing happens when no screen is displayed yet or when nextScreen is null, so a null
     * getNextStep leaves the wizard where it is.
     */
    public void showScreen(WizardScreen nextScreen) { 
        WizardScreen screen = this.getCurrentScreen();
        if (screen != null && nextScreen != null) {
            screenLayout.removeAll();
            // The step must be a BaseWizardScreen; otherwise the cast throws ClassCastException,
            // which goNext catches and reports.
            screenLayout.add((BaseWizardScreen) nextScreen);
            screenLayout.expand((BaseWizardScreen) nextScreen);
            screens.add((BaseWizardScreen) nextScreen);

            testButton.setVisible(nextScreen.isFirstStep());
            testButton.setEnabled(nextScreen.isLastStep());

            previousButton.setVisible(nextScreen.isPreviousButtonVisible());
            // After the push the history holds at least two screens, so in practice only the
            // screen's own flag decides.
            previousButton.setEnabled(screens.size() > 1 && nextScreen.isPreviousButtonEnabled());

            nextButton.setVisible(nextScreen.canGoBack());
            nextButton.setEnabled(nextScreen.canGoNext());
            finishButton.setVisible(nextScreen.isValid());
            finishButton.setEnabled(nextScreen.isSkippable());
            upload.setVisible(nextScreen.isCancellable());
            upload.setMaxFiles(nextScreen.isDirty() ? 1 : 0);
            importButton.setEnabled(nextScreen.isDirty());

            if (nextScreen.isSkippable()) {
                if (nextShortcut != null) {
                    nextShortcut.remove();
                    nextShortcut = null;
                }
                if (finishShortcut == null) {
                    finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                }
            } else if (nextScreen.canGoNext()) {
                if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                    finishShortcut.remove();
                    finishShortcut = null;
                }
                if (nextShortcut == null) {
                    nextShortcut = nextButton.addClickShortcut(Key.ENTER);
                }
            }

            nextScreen.configureUploadButtons(nextButton, previousButton, finishButton, upload);
        }
    }

    /**
     * Appends to the history without displaying the screen or touching the footer buttons.
     */
    public void addScreen(BaseWizardScreen screen) {
        this.screens.add(screen);
    }

    // This is in place to allow a dialog to open on top of the dialog.
    public void setEnterShortcutsEnabled(boolean enable) {
        // Both shortcuts change together, and only when both are in the matching state. If just
        // one is null, the call does nothing: for example, after a skippable screen has moved
        // Enter to Finish, nextShortcut is null while cancelShortcut is not.
        if (enable && this.nextShortcut == null && this.cancelShortcut == null) {
            nextShortcut = nextButton.addClickShortcut(Key.ENTER);
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && this.nextShortcut != null && this.cancelShortcut != null) {
            nextShortcut.remove();
            nextShortcut = null;
            cancelShortcut.remove();
            cancelShortcut = null;
        }
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public boolean isMissingSecondNode() {
        return missingSecondNode;
    }

    public void setMissingSecondNode(boolean missingSecondNode) {
        this.missingSecondNode = missingSecondNode;
    }

    /**
     * Passes the uploaded file's metadata and bytes to the displayed screen; the cast assumes it
     * is a BaseWizardScreen.
     */
    private void onUploadComplete(UploadMetadata meta, byte[] data) throws IOException {
        ((BaseWizardScreen) getCurrentScreen()).complete(meta, data);
    }

    /**
     * Pushes the current screen's previous step as a new screen. When there is none, Finish is
     * re-enabled, because setDisableOnClick turned it off on the click.
     */
    private void onFinish(ClickEvent e) {
        WizardScreen screen = getCurrentScreen().getPreviousStep();
        if (screen != null) {
            showScreen(screen);
        } else {
            finishButton.setEnabled(true);
        }
    }

    private void onNext(ClickEvent e) {
        goNext();
    }

    private void onPrevious(ClickEvent e) {
        goPrevious();
    }

    /**
     * Runs the current screen's onEnter hook.
     */
    private void onTest(ClickEvent e) {
        getCurrentScreen().onEnter();
    }

    /**
     * On the startup run the whole session is logged out; otherwise only this dialog closes.
     */
    private void onCancel(ClickEvent e) {
        if (context.isFirstInitialization()) {
            controller.logout();
        } else {
            close();
        }
    }

    private void onUrlFetched(URL url) {
        try {
            int port = url.getPort();
            String hostName = url.getHost() == null ? "localhost" : url.getHost();
            if (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1")) {
                hostName = AppUtils.getHostName();
            }
            context.setDefaultSyncUrl(new URL(url.getProtocol(), hostName, port, "/sync/"));
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
