/*
 * Builds the wizard step where the user picks a ready-made replication profile, imports a saved
 * configuration file or defers configuration, and every path leads on to ChooseNodeGroupScreen.
 * Profiles are read once from properties resources on the classpath into a list shared by all
 * instances and shown in a DualListBox. An import runs in a WorkerDialog: doWork loads the
 * uploaded protocol data through a DataProcessor into a fresh engine and records the outcome in
 * the worker's fields, and doUI then reports it and moves on. The imported flag on the connect
 * wizard links the paths: leaving through getNextStep or configureLater uninstalls an earlier
 * import first.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.DualListBox;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.server.streams.UploadMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataProcessor;
import org.norsator.symmetric.io.data.IDataProcessorListener;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseProfileScreen extends BaseWizardScreen {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    protected WorkerDialog<Object> progressWindow;

    protected DualListBox<Profile> profileSelect;

    /**
     * Static and shared by every screen instance, so the resources are read at most once per
     * loaded class; getProfiles fills it under a lock on the class.
     */
    protected static List<Profile> profiles;

    public ChooseProfileScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            final ConsoleController controller,
            WizardSettings properties) {
        super(controller, "Choose Configuration", null, properties);

        setConnectWizard(connectDatabaseWizard);
        nodeProperties.setVisitedProfileScreen(true);

        List<Profile> profiles = getProfiles();

        profileSelect = new DualListBox<>(profiles);
        profileSelect.setWidthFull();
        profileSelect.setRenderer(new ComponentRenderer<>(ChooseProfileScreen::profileCell));
        // Falls back to the first loaded profile when none was chosen before, so at least one
        // profile resource must be found or get(0) throws IndexOutOfBoundsException.
        profileSelect.setValue(nodeProperties.getSelectedProfile() == null ? profiles.get(0) : nodeProperties.getSelectedProfile());
        Hr leftHr = new Hr();
        Hr rightHr = new Hr();
        Span orSpan = new Span("OR");
        orSpan.getStyle().set("margin", "0 8px");
        orSpan.getStyle().set("font-size", "var(--lumo-font-size-xl)");
        HorizontalLayout hrLayout = new HorizontalLayout(leftHr, orSpan, rightHr);
        hrLayout.expand(leftHr, rightHr);
        hrLayout.setSpacing(false);
        hrLayout.setWidthFull();
        add(profileSelect, hrLayout);

        Button configureLaterButton = new Button("Configure later", new Icon(VaadinIcon.WRENCH));
        configureLaterButton.setWidth("50%");
        configureLaterButton.addClickListener(event -> {
            configureLater(connectDatabaseWizard, controller, event);
        });

        Button importButton = new Button("Import existing configuration", new Icon(VaadinIcon.DOWNLOAD_ALT));
        importButton.setWidthFull();
        importButton.getStyle().set("margin-right", "37px");
        // The whole upload is kept in memory and passed as a byte array; with setMaxFiles(1) one
        // file at most goes to importConfig.
        Upload upload = new Upload(UploadHandler.inMemory((metadata, data) -> {
            importConfig(controller, metadata, data);
        }));
        upload.setWidth("50%");
        upload.setUploadButton(importButton);
        upload.setDropAllowed(false);
        upload.setMaxFiles(1);

        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setWidthFull();
        bottomLayout.add(configureLaterButton, upload);
        add(bottomLayout);
    }

    @Override
    public boolean showsProgress() {
        // Besides reporting that progress is shown, this saves the current choice and clears the
        // visited flag set in the constructor.
        nodeProperties.setSelectedProfile(profileSelect.getValue());
        nodeProperties.setVisitedProfileScreen(false);
        return true;
    }

    @Override
    public WizardScreen getNextStep() {
        Profile profile = profileSelect.getValue();
        // Removed first so a script set by a profile picked earlier cannot carry over when this
        // time no profile, or one without config.sql, is chosen.
        nodeProperties.remove("auto.config.registration.svr.sql.script");
        // An earlier import wrote configuration through its own engine; uninstalling it and
        // dropping the license flag undoes that before the wizard continues from a profile.
        if (getConnectWizard().isImported()) {
            ClientSymmetricEngine engine = new ClientSymmetricEngine(nodeProperties, false);
            engine.uninstall();
            nodeProperties.setHasLicense(false);
        }
        getConnectWizard().setImported(false);
        // Both branches open the same next screen; they differ only in whether the profile's
        // script and selection are stored in nodeProperties first.
        if (profile == null) {
            return new ChooseNodeGroupScreen(getConnectWizard(), controller, nodeProperties);
        } else {
            String configSql = profile.getProperty("config.sql");
            // A blank or missing config.sql leaves the script property unset, so registration then
            // runs no profile script.
            if (StringUtils.isNotBlank(configSql)) {
                nodeProperties.setProperty("auto.config.registration.svr.sql.script", configSql);
            }
            nodeProperties.setSelectedProfile(profile);
            return new ChooseNodeGroupScreen(getConnectWizard(), controller, nodeProperties);
        }
    }

    protected List<Profile> getProfiles() {
        synchronized (ChooseProfileScreen.class) {
        if (profiles == null) {
            profiles = new ArrayList<>();
            // The list keeps the order of these calls, so a profile from the 2-tier file, if
            // found, is first and is the default selection.
            loadProfiles(this.getClass().getClassLoader(), profiles, "symmetric-config-2-tier.properties");
            loadProfiles(this.getClass().getClassLoader(), profiles, "symmetric-config-src-tgt.properties");
            loadProfiles(this.getClass().getClassLoader(), profiles, "symmetric-config-multi-master.properties");
            loadProfiles(this.getClass().getClassLoader(), profiles, "symmetric-config-secondary.properties");
            loadProfiles(this.getClass().getClassLoader(), profiles, "symmetric-config-on-prem-cloud.properties");
            loadProfiles(this.getClass().getClassLoader(), profiles, "symmetric-config-multi-source.properties");
            String pluginProfilePropertyFile = "symmetric-profile.properties";
            loadProfiles(this.getClass().getClassLoader(), profiles, pluginProfilePropertyFile);
            // The plugin file is searched through the system class loader as well; each URL found
            // adds a profile, so a resource visible to both loaders is added once for each.
            loadProfiles(ClassLoader.getSystemClassLoader(), profiles, pluginProfilePropertyFile);
        }
        return profiles;
        }
    }

    /**
     * Adds one Profile per matching resource URL and returns the last one added, or null when none
     * was found.
     */
    protected Profile loadProfiles(ClassLoader classloader, List<Profile> profiles, String resourceName) {
        Profile profile = null;
        Enumeration<URL> urls = null;
        try {
            urls = classloader.getResources(resourceName);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                InputStream is = url.openStream();
                profile = new Profile(controller.getContextPath());
                profile.load(is);
                is.close();
                profiles.add(profile);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return profile;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    private void importConfig(ConsoleController controller, UploadMetadata metadata,
            byte[] data) throws IOException {
        progressWindow = new WorkerDialog<>("Importing config...", new WorkerDialog.Worker<Object>() {

            ConnectDatabaseWizard connectWizard;
            boolean failed;
            Exception failure;
            boolean lockedTriggers;
            Lock triggerLock;

            @Override
            public Object doWork() {
                // Decoded with the platform default charset.
                String handlerContent = new String(data);
                // Blanked before the engine is built from these properties.
                nodeProperties.setProperty("registration.url", "");
                ClientSymmetricEngine engine = new ClientSymmetricEngine(nodeProperties, false);
                connectWizard = getConnectWizard();
                // rough row count of the import, used for progress reporting
                int totalDataCount = StringUtils.countMatches(handlerContent, "insert,") + StringUtils.countMatches(handlerContent, "sql,delete");
                // Creates the engine's own tables and database objects so the loaded rows have
                // somewhere to go.
                engine.getSymmetricDialect().initTablesAndDatabaseObjects();
                try {
                    DataContext ctx = new DataContext();
                    new DataProcessor(new ProtocolDataReader(Batch.BatchType.LOAD, "?",
                            new StringBuilder(handlerContent)),
                            new DynamicDefaultDatabaseWriter(engine.getSymmetricDialect()
                                    .getPlatform(), engine.getTargetDialect().getPlatform(), engine.getParameterService().getTablePrefix()),
                            new IDataProcessorListener() {
                                int processedCount = 0;

                                @Override
                                public boolean beforeBatchStarted(DataContext context) {
                                    // Returning true lets every batch be processed; only
                                    // dataRowProcessed does any work in this listener.
                                    return true;
                                }

                                @Override
                                public void afterBatchStarted(DataContext context) {
                                }

                                @Override
                                public void beforeBatchEnd(DataContext context) {
                                }

                                @Override
                                public void batchSuccessful(DataContext context) {
                                }

                                @Override
                                public void batchInError(DataContext context, Throwable ex) {
                                }

                                @Override
                                public void batchProgressUpdate(DataContext context) {
                                }

                                @Override
                                public void dataRowProcessed() {
                                    processedCount++;
                                    // The dialog field is assigned only once the WorkerDialog
                                    // constructor returns, so rows processed before that give no
                                    // progress update.
                                    if (progressWindow != null) {
                                        progressWindow.updateProgress(processedCount,
                                                totalDataCount);
                                    }
                                }

                            },
                            "load config").process(ctx);
                    // Marks that this engine now holds imported configuration, which getNextStep
                    // and configureLater uninstall if the user goes on another way.
                    connectWizard.setImported(true);
                    engine.getTransformService().clearCache();
                    // A false result means triggers were not synced because the cluster lock was
                    // held; the lock is looked up through the controller's engine to describe it,
                    // and may be gone by then, leaving triggerLock null.
                    if (!engine.getTriggerRouterService().syncTriggers()) {
                        lockedTriggers = true;
                        triggerLock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                    }
                    ((ParameterService) engine.getParameterService()).setDatabaseHasBeenInitialized(true);
                    engine.getParameterService().rereadParameters();
                    LicenseStatus licenseService = engine.getExtensionService().getExtensionPoint(LicenseStatus.class);
                    if (licenseService != null) {
                        licenseService.reloadLicense();
                        // A license counts only when it allows more than zero nodes; without the
                        // extension point no license is assumed.
                        nodeProperties.setHasLicense(licenseService.getMaxNodes() > 0);
                    } else {
                        nodeProperties.setHasLicense(false);
                    }
                    if (nodeProperties.hasLicense()) {
                        // A loaded license makes any typed-in key text unnecessary, so it is
                        // cleared.
                        nodeProperties.setLicenseKeyText(null);
                    }
                    // The import replaces profile-based setup, so both the profile script and the
                    // selection are cleared.
                    nodeProperties.remove("auto.config.registration.svr.sql.script");
                    nodeProperties.setSelectedProfile(null);
                } catch (Exception e) {
                    // Any failure after table setup is kept here for doUI to report rather than
                    // thrown from the worker.
                    failed = true;
                    failure = e;
                }
                return null;
            }

            @Override
            public void doUI(Object data) {
                // Runs after doWork and reads the fields it set; on failure the wizard stays on
                // this screen.
                if (failed) {
                    logger.error(failure.getMessage(), failure);
                    // While the notification is open the wizard's Enter shortcuts are turned off,
                    // and turned on again when it closes.
                    CommonUiUtils.notify(translate("The import failed.  Please check the log file for details."), (opened)-> {
                        connectWizard.setEnterShortcutsEnabled(!opened);
                    });
                } else {
                    String message = translate("The import succeeded.");
                    if (lockedTriggers) {
                        if (triggerLock != null) {
                            message += " " + translate("Sync triggers was locked by the cluster service. The locking server id was: %s. The lock time was: %s",
                                    triggerLock.getLockingServerId(),
                                    new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(triggerLock.getLockTime()));
                        } else {
                            message += " "
                                    + translate("Sync triggers was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime.");
                        }
                    }
                    CommonUiUtils.notify(message, (opened)-> {
                        connectWizard.setEnterShortcutsEnabled(!opened);
                    });
                    // A successful import goes straight to the node group step without
                    // getNextStep, so no profile script is applied.
                    connectWizard.showScreen(new ChooseNodeGroupScreen(connectWizard, controller, nodeProperties));
                }
            }

        }, controller.getBackgroundRefresherService(), null, false, true);
        progressWindow.show();
    }

    private void configureLater(final ConnectDatabaseWizard connectDatabaseWizard,
            final ConsoleController controller, ClickEvent event) {
        // Repeats the uninstall that getNextStep does, so skipping configuration also discards an
        // earlier import.
        if (getConnectWizard().isImported()) {
            ClientSymmetricEngine engine = new ClientSymmetricEngine(nodeProperties, false);
            engine.uninstall();
            nodeProperties.setHasLicense(false);
        }
        getConnectWizard().setImported(false);
        nodeProperties.remove("auto.config.registration.svr.sql.script");
        // Unlike getNextStep, the list selection is dropped, so the next step runs with no profile
        // at all.
        nodeProperties.setSelectedProfile(null);
        connectDatabaseWizard
                .showScreen(new ChooseNodeGroupScreen(connectDatabaseWizard, controller, nodeProperties));
    }

    /**
     * Renders a list entry as the profile's image beside its name, centered vertically.
     */
    private static HorizontalLayout profileCell(Profile profile) {
        HorizontalLayout layout = new HorizontalLayout(
                profile.getProfileImage(), new Span(profile.getProfileName()));
        layout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        return layout;
    }

    /**
     * A profile is a Properties map loaded from one resource, keeping the context path needed to
     * resolve its image URL.
     */
    static class Profile extends Properties {

        private static final long serialVersionUID = 1L;
        String contextPath;

        Profile (String contextPath) {
            this.contextPath = contextPath;
        }

        public String getProfileName() {
            return getProperty("profile.name");
        }

        public String getServerGroupId() {
            return getProperty("server.group.id");
        }

        public List<String> getGroupIds() {
            // Splits on commas with no trimming, so "a, b" yields "a" and " b"; a missing
            // group.ids property throws NullPointerException.
            return Arrays.asList(getProperty("group.ids").split(","));
        }

        public Image getProfileImage() {
            String url = getProperty("profile.image.url");
            // In the dark theme every ".png" in the URL becomes "_dark.png", e.g. "img/mm.png"
            // turns into "img/mm_dark.png", so a dark variant must exist beside each image.
            if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
                url = url.replace(".png", "_dark.png");
            }
            Image image = ButtonFactory.createImage(contextPath, url);
            image.setHeight("100px");
            image.setWidth("100px");
            return image;
        }

        @Override
        public synchronized String toString() {
            return getProfileName();
        }
    }

}
