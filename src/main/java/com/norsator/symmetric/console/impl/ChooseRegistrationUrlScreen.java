/*
 * Lets the user pick or type the registration URL for a node, then decides which wizard screen
 * comes next. The constructor gathers candidate URLs from the running engines and fills a combo
 * box with them. Outside a first non-server install, it shows the first URL as text with an Edit
 * button that reveals the combo box. On Next, getNextStep validates through the binder and writes
 * the chosen URL into the shared nodeProperties. It then pings the URL and either builds the next
 * screen or asks for confirmation. createNextScreen chooses between bulk loader, profile and node
 * group screens from the database type, local tools and the remote /info response.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;

public class ChooseRegistrationUrlScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * First collected URL, shown in the read-only span; saveRegistrationUrl falls back to it
     * whenever the combo box is hidden. It stays null when no engine supplied a URL.
     */
    private String registrationUrl;

    private ComboBox<String> urlComboBox;

    /**
     * Bound to no bean; getNextStep uses it only to run the blank-URL validator.
     */
    private Binder<String> binder;

    public ChooseRegistrationUrlScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings settings) {
        // The description depends on the same first-initialization and non-server-install test
        // used for the layout below: copy-the-sync-URL steps for a new client node,
        // join-the-network text otherwise.
        super(
                controller,
                "Registration URL",
                settings.isFirstInitialization() && !settings.isServerInstall() ? "Registration URL for this node "
                        + "is the Sync URL of the remote node where you want to register it. "
                        + "<p/><ol><li>Open the web console for the remote server.</li><li>Navigate to the Manage Nodes screen."
                        + "</li><li>Copy the sync URL of the registration node.</li></ol> " : "Join to the existing "
                        + "local network. <p/>", settings);

        setConnectWizard(connectDatabaseWizard);

        List<String> urlList = collectRegistrationUrls();
        urlComboBox = new ComboBox<>(this.translate("Registration URL"));
        // An item stays in the dropdown only when CommonUiUtils.isFilteredOut rejects it for the
        // typed filter text.
        urlComboBox.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filter) -> !CommonUiUtils.isFilteredOut(item,
                filter),
                urlList);
        urlComboBox.setWidthFull();
        urlComboBox.setAllowCustomValue(true);
        // Rebuilds the item list with the typed URL added and selects it, so a custom value
        // becomes a normal choice. Collecting into a set means retyping a listed URL leaves the
        // item count unchanged; the set also drops the previous item order.
        urlComboBox.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>> & Serializable) item -> {
            Set<String> urlSet = urlComboBox.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
            urlSet.add(item.getDetail());
            urlComboBox.setItems((ComboBox.ItemFilter<String> & Serializable) (filterItem, filter) -> !CommonUiUtils
                    .isFilteredOut(filterItem, filter),
                    urlSet);
            urlComboBox.setValue(item.getDetail());
        });
        // Preselects the first collected URL. With several engines, which one comes first follows
        // HashSet iteration order, not engine order.
        if (urlList.size() > 0) {
            registrationUrl = urlList.get(0);
            urlComboBox.setValue(registrationUrl);
        }

        // A first non-server install always edits in the combo box. Otherwise a known URL is shown
        // read-only, and the combo box appears only after Edit is clicked.
        if (settings.isFirstInitialization() && !settings.isServerInstall()) {
            this.add(urlComboBox);
        } else {
            if (urlList.size() > 0) {
                urlComboBox.setVisible(false);

                final Span registrationUrlSpan = new Span(registrationUrl);
                final Button editButton = new Button(controller.getMessage("Edit"));
                // Edit is one-way: it hides the span and itself and shows the combo box.
                // saveRegistrationUrl then reads the combo value instead of registrationUrl.
                editButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    registrationUrlSpan.setVisible(false);
                    urlComboBox.setVisible(true);
                    editButton.setVisible(false);
                });

                this.add(registrationUrlSpan, urlComboBox, editButton);
            } else {
                this.add(urlComboBox);
            }
        }

        binder = new Binder<>();
        binder.forField(urlComboBox)
                .withValidator((SerializablePredicate<String> & Serializable) value -> {
                    if (!urlComboBox.isVisible() || !nodeProperties.isJoinExisting()) {
                        return true;
                    }
                    return StringUtils.isNotBlank(value);
                }, translate("Registration URL must not be blank"))
                .bind(
                        (ValueProvider<String, String> & Serializable) value -> value,
                        (Setter<String, String> & Serializable) (target, newValue) -> target = newValue);
    }

    /**
     * For each engine, a registration server contributes its sync URL; any other engine
     * contributes its registration.url parameter when non-empty. The HashSet merges duplicates,
     * e.g. two engines with the same registration.url yield one entry.
     */
    private List<String> collectRegistrationUrls() {
        List<String> ret = new ArrayList<String>();
        Set<String> hashSet = new HashSet<>();
        final Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            if (engine.getNodeService().isRegistrationServer()) {
                hashSet.add(engine.getParameterService().getSyncUrl());
            } else if (StringUtils.isNotEmpty(engine.getParameterService().getString("registration.url"))) {
                hashSet.add(engine.getParameterService().getString("registration.url"));
            }
        }

        for (String reg : hashSet) {
            ret.add(reg);
        }

        return ret;
    }

    /**
     * Focus goes to the combo box only when it is visible, so the read-only span layout is left
     * unfocused.
     */
    @Override
    public void configureUploadButtons(Button next, Button last, Button finish, Upload upload) {
        super.configureUploadButtons(next, last, finish, upload);
        if (urlComboBox.isVisible()) {
            urlComboBox.focus();
        }
    }

    /**
     * Saves the URL as a side effect, then clears the server-install flag. This overrides the true
     * that saveRegistrationUrl sets for a blank URL.
     */
    @Override
    public boolean showsProgress() {
        this.saveRegistrationUrl();

        nodeProperties.setServerInstall(false);

        return true;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    /**
     * Takes the combo value when visible, else the span's URL. A blank URL stores an empty
     * registration.url and marks a server install. A non-blank URL stores it and clears the flag.
     * That flag later steers createNextScreen toward ChooseProfileScreen.
     */
    protected void saveRegistrationUrl() {
        String url = urlComboBox.isVisible() ? urlComboBox.getValue() : registrationUrl;

        if (StringUtils.isBlank(url)) {
            nodeProperties.setProperty("registration.url", "");
            nodeProperties.setServerInstall(true);
        } else {
            nodeProperties.setProperty("registration.url", url);
            nodeProperties.setServerInstall(false);

        }
    }

    /**
     * An empty registration.url counts as reachable, so a server install skips the confirmation
     * dialog. Otherwise "/ping" is appended to the stored URL, and only an HTTP 200 response
     * returns true. I/O failures are logged at info and other exceptions at warn; both yield
     * false.
     */
    protected boolean pingRegistrationUrl() {
        if (StringUtils.isEmpty(nodeProperties.getProperty("registration.url"))) {
            return true;
        }

        String url = nodeProperties.getProperty("registration.url") + "/ping";
        try (HttpConnection connection = controller.getHttpConnection(url)) {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (IOException e) {
            log.info("Error while attempting to ping registration url: " + url + ". " + e.getMessage());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public WizardScreen getNextStep() {
        if (!binder.validate().isOk()) {
            CommonUiUtils.notify(translate("Registration URL must not be blank"));
            return null;
        }

        // Saving must come first because pingRegistrationUrl and createNextScreen read
        // registration.url back from nodeProperties.
        saveRegistrationUrl();
        if (pingRegistrationUrl()) {
            return createNextScreen();
        } else {
            // Enter shortcuts stay off while the dialog is open and are re-enabled by both
            // buttons. Because the answer arrives after this method has returned, Ok hands the
            // next screen to nodeProperties.setNextScreen.
            nodeProperties.getWizard().setEnterShortcutsEnabled(false);
            ConfirmDialog popup = new ConfirmDialog(controller.getMessage("Confirm"),
                    controller.getMessage("Could not contact the registration server using the URL provided.  "
                            + "Do you wish to continue?"),
                    controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                        nodeProperties.setNextScreen(createNextScreen());
                        nodeProperties.getWizard().setEnterShortcutsEnabled(true);
                    }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {
                        // Cancel
                        nodeProperties.getWizard().setEnterShortcutsEnabled(true);
                    });
            popup.open();
        }
        return null;
    }

    /**
     * For database types with a bulk loader there are two cases. When the local engine is a
     * registration server, the decision is made locally. Otherwise, for six listed types, the
     * remote /info properties must report the bulk loader enabled. Every other outcome, including
     * an /info failure, falls through to the profile-or-node-group choice at the end.
     */
    private WizardScreen createNextScreen() {
        final DatabaseType databaseType = nodeProperties.getDatabaseType();
        if (databaseType.hasBulkLoader()) {
            if (controller.getSymmetricEngine() != null && controller.getSymmetricEngine().getParameterService()
                    .isRegistrationServer()) {
                if (canUseBulkLoader(databaseType)) {
                    return new BulkLoaderScreen(getConnectWizard(), controller, nodeProperties);
                } else if (nodeProperties.isServerInstall() &&
                        !nodeProperties.isVisitedProfileScreen()) {
                    return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
                } else {
                    return new ChooseNodeGroupScreen(getConnectWizard(), controller, nodeProperties);
                }
            } else {
                String url = nodeProperties.getProperty("registration.url");

                // Remote lookup applies only to these six types and only when a non-blank
                // registration URL was saved.
                if ((databaseType.equals(DatabaseTypes.REDSHIFT) ||
                        databaseType.equals(DatabaseTypes.SNOWFLAKE) ||
                        databaseType.equals(DatabaseTypes.ORACLE) ||
                        databaseType.equals(DatabaseTypes.SQL_SERVER) ||
                        databaseType.equals(DatabaseTypes.SQL_SERVER_AZURE) ||
                        databaseType.equals(DatabaseTypes.ASE)) &&
                        StringUtils.isNotBlank(url)) {

                    url = url + "/info";

                    try (HttpConnection connection = controller.getHttpConnection(url)) {
                        Properties properties = new Properties();
                        try (InputStream is = connection.getInputStream()) {
                            properties.load(is);
                        }
                        // Only the exact string "true" counts; a missing key defaults to "false".
                        String bulkLoaderEnabled = properties.getProperty("bulk.loader.enabled",
                                "false");
                        if (bulkLoaderEnabled != null && bulkLoaderEnabled.equals("true")) {
                            if (canUseBulkLoader(databaseType)) {
                                return new BulkLoaderScreen(getConnectWizard(), controller, nodeProperties);
                            } else if (nodeProperties.isServerInstall() && !nodeProperties.isVisitedProfileScreen()) {
                                return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
                            } else {
                                return new ChooseNodeGroupScreen(getConnectWizard(), controller, nodeProperties);
                            }
                        }
                    } catch (IOException e) {
                        log.info("Error while attempting to check if the bulk loader is enabled "
                                + "from: " + url + ". " + e.getMessage());
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                }
            }
        }

        // ChooseProfileScreen is offered once per server install; after it has been visited,
        // ChooseNodeGroupScreen follows.
        if (nodeProperties.isServerInstall() && !nodeProperties.isVisitedProfileScreen()) {
            return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
        } else {
            return new ChooseNodeGroupScreen(getConnectWizard(), controller, nodeProperties);
        }
    }

    /**
     * A true result routes createNextScreen to BulkLoaderScreen. Types with a built-in bulk loader
     * return false, and unlisted types return true.
     */
    private boolean canUseBulkLoader(DatabaseType databaseType) {
        if (databaseType.hasBuiltInBulkLoader()) {
            return false;
        } else if (databaseType.equals(DatabaseTypes.ORACLE)) {
            // Oracle first looks for the bundled sqlldr under tools/oracle (Linux or Windows
            // only), then for sqlldr on the command path. The install flag ends true only on Linux
            // or Windows with no sqlldr found. The result is true only when no sqlldr is found on
            // any other OS: found gives false, and missing on Linux or Windows also gives false.
            boolean installOracleToolsModule = SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_WINDOWS;

            boolean foundSqlLoader = false;
            if (installOracleToolsModule) {
                foundSqlLoader = new File("tools/oracle/"
                        + (SystemUtils.IS_OS_WINDOWS ? "instantclient/sqlldr.exe" : "sqlloader")).canExecute();
            }

            if (!foundSqlLoader) {
                List<String> sqlLoaderCmd = new ArrayList<>();
                sqlLoaderCmd.add("sqlldr");
                foundSqlLoader = DatabaseTypes.canExecuteBulkLoaderCommand(sqlLoaderCmd, false);
            }

            installOracleToolsModule &= !foundSqlLoader;
            nodeProperties.setInstallOracleToolsModule(installOracleToolsModule);
            return !(installOracleToolsModule || foundSqlLoader);
        } else if (databaseType.equals(DatabaseTypes.SQL_SERVER) ||
                databaseType.equals(DatabaseTypes.SQL_SERVER_AZURE)) {
            // Missing bcp gives true. With bcp present, the result is true only for an
            // MsSql2000DatabasePlatform whose engine edition equals 8.
            if (!checkBcp(true)) {
                return true;
            }
            IDatabasePlatform platform = getPlatform(false);
            return (platform instanceof MsSql2000DatabasePlatform) &&
                    ((MsSql2000DatabasePlatform) platform).getEngineEdition() == 8;
        } else if (databaseType.equals(DatabaseTypes.ASE)) {
            return (!checkBcp(false));
        } else if (databaseType.equals(DatabaseTypes.MY_SQL) ||
                databaseType.equals(DatabaseTypes.MARIADB)) {
            // The local-infile check runs once per wizard. Its stored result decides whether MySQL
            // or MariaDB needs the bulk loader screen.
            if (!nodeProperties.isHasCheckedLocalInfile()) {
                updateLocalInfileSetting();
            }
            return nodeProperties.isLocalInfileNeedsSet();
        }

        return true;
    }

    /**
     * The bcp lookup is cached in nodeProperties. The first call runs DatabaseTypes.checkForBcp,
     * and later calls reuse that answer even when isSqlServer differs.
     */
    private boolean checkBcp(boolean isSqlServer) {
        Boolean foundBcp = nodeProperties.getFoundBcp();
        if (foundBcp == null) {
            foundBcp = DatabaseTypes.checkForBcp(nodeProperties, isSqlServer);
            nodeProperties.setFoundBcp(foundBcp);
        }

        return foundBcp;
    }

}
