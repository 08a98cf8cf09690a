/*
 * Main console screen of the web UI, served at the root route. The constructor builds a top bar
 * and a main layout, then does one of three things: starts first-time setup, logs the user in, or
 * waits on a background thread while engines start. After onLogin it builds the tabs and moves
 * between views by swapping the last child of mainLayout. It also registers background refreshers
 * that drive the error badge, the session timeout, and the update, license and certificate
 * reminders. It tracks the selected engine by name and rebuilds the node menu when engines change.
 * When the engine changes it also moves the refreshers and its extension-point registration to the
 * new engine. As an extension point it receives trigger-sync and install-statement callbacks that
 * drive the top-bar progress bars, and its license checks can replace the main content with
 * violation tabs.
 */
package com.norsator.symmetric.console.ui;

import com.google.common.base.Objects;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.impl.AddTablesWizard;
import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.impl.BatchErrorHolder;
import com.norsator.symmetric.console.impl.ChangeEmailDialog;
import com.norsator.symmetric.console.impl.ChangePasswordDialog;
import com.norsator.symmetric.console.impl.ConfigScreen;
import com.norsator.symmetric.console.impl.ConsoleDisabledScroller;
import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.impl.ConsoleSecurityRegistry;
import com.norsator.symmetric.console.impl.ConnectDatabaseWizard;
import com.norsator.symmetric.console.impl.DashboardScreen;
import com.norsator.symmetric.console.impl.EncodedString;
import com.norsator.symmetric.console.impl.ExploreScreen;
import com.norsator.symmetric.console.impl.FailedEnginesPanel;
import com.norsator.symmetric.console.impl.HelpMenu;
import com.norsator.symmetric.console.impl.LicenseKey;
import com.norsator.symmetric.console.impl.LicenseKeyEditPanel;
import com.norsator.symmetric.console.impl.LicenseKeys;
import com.norsator.symmetric.console.impl.LicenseManager;
import com.norsator.symmetric.console.impl.LicenseStatus;
import com.norsator.symmetric.console.impl.LoadDataWizard;
import com.norsator.symmetric.console.impl.LoginDialog;
import com.norsator.symmetric.console.impl.LoginDialogClientCert;
import com.norsator.symmetric.console.impl.LoginListener;
import com.norsator.symmetric.console.impl.ManageMenu;
import com.norsator.symmetric.console.impl.NodeRegistrationPanel;
import com.norsator.symmetric.console.impl.SettingsDialog;
import com.norsator.symmetric.console.impl.SupportPanel;
import com.norsator.symmetric.console.impl.ViolationEditPanel;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMailService;
import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.BadgeLayout;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.EngineStartupFailureDialog;
import com.norsator.symmetric.console.ui.common.LicenseExpireReminder;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.common.TlsCertificateReminder;
import com.norsator.symmetric.console.ui.common.UpdateReminderDialog;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.dom.ThemeList;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.router.PreserveOnRefresh;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.shared.Registration;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.ext.IDatabaseInstallStatementListener;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.AppUtils;
import org.norsator.util.LinkedCaseInsensitiveMap;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves this layout at the application's root route, and PreserveOnRefresh keeps the same
 * instance across browser reloads within the session, so fields such as currentUser and engineName
 * survive a page refresh.
 */
@Route("")
@PreserveOnRefresh
public class MainWindow extends VerticalLayout
        implements LoginListener, ConsoleController, IBuiltInExtensionPoint,
        ITriggerCreationListener, IDatabaseInstallStatementListener {
    
    final private static long serialVersionUID = 1L;
    
    final private static Logger LOG = LoggerFactory.getLogger(
            new EncodedString(new long[]{560397435409653938L, -8343549559506472247L,
                                                  -2698746264859589458L, -4806283643586509045L,
                                                       7578720320290325351L,   814519406966792305L,
                                                      -3491605697758799216L}).toString());
    /**
     * Static, so one value is shared by every window in the JVM. Once the constructor sets it from
     * the temp-directory marker files, later windows also start in canvas-only mode, which leaves
     * out the node menu and cog button and shows only the Configure view.
     */
    private static boolean canvasOnly = false;
    
    /**
     * Set by onLogin or showMainContent and null until a login completes; many tab, menu and
     * settings methods dereference it without a check, so they must only run after login.
     */
    private ConsoleUser currentUser;
    private ConsoleRole currentRole;
    /**
     * Subject distinguished name of the first certificate the servlet container reported for the
     * request that built this window; findClientCertUser maps it to a console user.
     */
    private String clientCertSubject;
    private ResourceBundle messages;
    private Label systemLabel = new Label("");
    /**
     * Shows the starting or stopped text that EngineStatusRefresher sets for the selected node;
     * hidden while the engine runs normally.
     */
    private Span cautionSpan;
    private MenuBar nodeMenuBar;
    private MenuItem nodeMenuItem;
    private Icon nodeMenuIcon;
    private MenuBar userMenuBar;
    private MenuItem userOptionsItem;
    private Icon userOptionsIcon;
    private MenuItem changePasswordItem;
    /**
     * Created only when an engine exists and smtp.host is set while the top bar is built, so it
     * can be null. Code that touches it first checks that the submenu contains it.
     */
    private MenuItem changeEmailItem;
    private Button cogButton = new Button(new Icon(VaadinIcon.COG));
    private MenuBar tabsMenuBar;
    /**
     * Keyed by the translated caption that addTabItem produces. goToView and refreshDashboard look
     * views up with getMessage of the same key, so both sides must use the same translation.
     */
    private Map<String, Component> viewsByCaption = new LinkedCaseInsensitiveMap();
    /**
     * Same keys as viewsByCaption. selectPreviousTab walks this key set in iteration order to find
     * the neighbouring tab.
     */
    private Map<String, MenuItem> menuItemsByCaption = new LinkedCaseInsensitiveMap();
    /**
     * Holds the current view as its last child. goToView and removeLastProgressComponent replace
     * that last child, so anything appended after the view would be removed in its place.
     */
    private PanelLayout mainLayout;
    private Component currentView;
    private ConfigScreen configureView;
    /**
     * Single resize listener that forwards the browser window size to the Configure view. It is
     * kept so it is registered at most once, and it is removed when the user no longer has the
     * Configure tab.
     */
    private Registration windowResizeRegistration;
    /**
     * User id set through setAutoLoginUser. showMainContent looks it up and, if the user is found,
     * logs in without showing a dialog.
     */
    private String autoLoginUser;
    /**
     * Name of the selected engine; null until getSymmetricEngine or onLogin first picks one.
     */
    private String engineName;
    private Image logoImage;
    private UpdateReminderDialog updateDialog;
    private LicenseExpireReminder licenseDialog;
    private TlsCertificateReminder certDialog;
    /**
     * Millisecond time of the last TLS certificate lookup, which CertExpiryRefresher uses to allow
     * at most one lookup per 20 minutes.
     */
    private long lastCertCheckTime = 0;
    /**
     * Toggled by the Ctrl+Alt+X shortcut registered in the constructor and read through
     * isExperimentOn.
     */
    private boolean experimentOn = false;
    /**
     * True while the failed-engines panel is shown. The refreshers then hide the badge and caution
     * text and skip their prompts; onLogin and the license lockout reset it.
     */
    private boolean enginesInError = false;
    private boolean dashboardTab;
    /**
     * While either login flag is set, onDetach only refreshes the dashboard instead of running the
     * logout cleanup; onLogin clears both flags.
     */
    private boolean loggingInWithSaml;
    private boolean loggingInWithOAuth2;

    private BadgeLayout badge;
    private HorizontalLayout topBar;

    // For load setup/refresh progress
    private Scroller progressScroller;
    private ProgressBarLayout syncTriggersLayout;
    /**
     * Latest counts reported by the trigger-sync callbacks and exposed through the getters; both
     * are zero when no sync is running.
     */
    private int triggersToSyncCount;
    private int triggersSyncedCount;
    /**
     * One install progress bar per engine name. sqlApplied creates it on the first statement and
     * removes it after the last one; while the map is not empty, the progress scroller stays
     * visible.
     */
    private Map<String, ProgressBarLayout> progressLayoutsByEngine;
    private ProgressBarLayout snapshotLayout;
    private ProgressBarLayout ignoredBatchesLayout;
    private ProgressBarLayout channelBalanceLayout;
    private ProgressBarLayout configImportLayout;
    /**
     * The five fixed progress bars in display order; setSymmetricEngine walks them when the engine
     * changes.
     */
    private List<ProgressBarLayout> progressLayouts;
    
    private BackgroundRefresherService backgroundRefresher;
    private SettingsDialog settingsDialog;
    private FailedEnginesPanel enginePanel;
    private LoadDataWizard loadDataWizard;
    /**
     * Filled by countSevereEvents and returned as is by getSevereMonitorEventList, so readers see
     * the list as of the last count.
     */
    private List<MonitorEvent> severeMonitorEvents = new ArrayList<>();
    /**
     * Lower-cased names of replicated tables, cached by checkLicenseViolations and rebuilt only
     * when the trigger-router count changes; getTableCount returns its size.
     */
    private Set<String> tableNames = new HashSet<>();
    private int lastTriggerRouterCount;
    /**
     * Engine counts seen at the last node-menu rebuild. refreshNodeListIfChanged compares against
     * them so the menu is rebuilt only when something changed.
     */
    private int lastStartedCount;
    private int lastStartingCount;
    private int lastFailedCount;
    
    //Fields for storing Vaadin request related info
    VaadinServlet servlet;
    /**
     * Captured at construction so that logout, onDetach and SessionTimeoutRefresher act on the
     * session this window was created in, not on whichever session is current at that moment.
     */
    VaadinSession vaadinSession;
    String contextPath;
    String urlPath;
    /**
     * When titleSet is true, updateTitle keeps pageTitle as setPageTitle gave it; otherwise
     * updateTitle rebuilds it from the engine name.
     */
    String pageTitle;
    boolean titleSet;
    /**
     * A random UUID for each window, separate from the HTTP session id.
     */
    String sessionId;
    /**
     * Filled in from the browser after construction, so it reads 0 until the browser answers.
     */
    int timezoneOffset;

    /**
     * Runs once for each UI instance. It captures request data, builds the top bar and main
     * layout, then takes one of three start paths: setup when no engines are configured, immediate
     * login when engines are up, or a progress dialog plus a polling thread while engines start or
     * have failed.
     */
    public MainWindow() {
        final String suffix = getConsoleUser() != null ? getConsoleUser().getUserId()+"-" : "";
        suffix.replaceAll("\\s", "-");
        
        // Request-bound values are read here because the constructor runs inside the request that
        // created the UI. The URL path needs a round trip to the browser, so urlPath stays null
        // until that answer arrives.
        vaadinSession = VaadinSession.getCurrent();
        sessionId = UUID.randomUUID().toString();
        servlet = VaadinServlet.getCurrent();
        UI.getCurrent().getPage().fetchCurrentURL(url -> {
            urlPath = url.getPath();
        });
        VaadinRequest request = VaadinService.getCurrentRequest();
        contextPath = request.getContextPath();
        // The servlet container stores the client certificate chain under this standard attribute
        // when the TLS connection presented one; the first entry is the client's own certificate.
        Object certChain = request.getAttribute("jakarta.servlet.request.X509Certificate");
        if (certChain != null) {
            X509Certificate[] certs = (X509Certificate[]) certChain;
            if (certs.length > 0) {
                clientCertSubject = certs[0].getSubjectX500Principal().getName();
                LOG.debug("Received client cert with subject of {}", clientCertSubject);
            }
        }

        systemLabel = new Label("");

        this.setSizeFull();
        // Must run before createTopBar, which translates the progress-bar captions through
        // getMessage and would fail if messages were still unset.
        this.loadResourceBundle(UI.getCurrent().getLocale());

        this.setMargin(false);
        this.setPadding(false);
        this.setSpacing(false);

        // Created before the attach listener and the login paths, all of which use it.
        backgroundRefresher = new BackgroundRefresherService(this);
        
        // Asks the browser for its colour-scheme preference. The answer comes back after the
        // constructor has finished, by which time createTopBar has created topBar, so setLogoImage
        // can insert the dark logo. The dark theme is applied only while nobody is logged in,
        // because after login the user's saved appearance takes over.
        UI.getCurrent().getPage().executeJs("return window.matchMedia('(prefers-color-scheme: dark)').matches;")
            .then(Boolean.class, (SerializableConsumer<Boolean>) isDark -> {
                if (isDark && currentUser == null) {
                    UI.getCurrent().getElement().getThemeList().add("dark");
                    UI.getCurrent().getPage().executeJs("Chart.defaults.global.defaultFontColor = 'white'");
                    setLogoImage("/images/logo_dark.png");
                }
            });
        UI.getCurrent().getPage().retrieveExtendedClientDetails(
                extendedClientDetails -> this.timezoneOffset = extendedClientDetails.getTimezoneOffset());
        // On every attach, including a reload kept by PreserveOnRefresh, reapplies the logged-in
        // user's saved appearance, or 'auto'. In canvas-only mode there are no engine settings to
        // read, so it stays 'auto'.
        this.addAttachListener(new ComponentEventListener<AttachEvent>() {
            private static final long serialVersionUID = 1L;
            @Override
            public void onComponentEvent(AttachEvent event) {
                String appearance = "auto";
                ConsoleUser user = getConsoleUser();
                if (!canvasOnly && user != null) {
                    appearance = getProConsoleService()
                            .getSettings(user.getUserId())
                            .get("display.appearance", "auto");
                }
                updateAppearance(event.getUI(), appearance);
                // The refresh interval is set only when the refresher is not yet running, so a
                // later attach leaves an active schedule as it is.
                if (canvasOnly && !backgroundRefresher.isRunning()) {
                    // Refresh every 10 seconds
                    backgroundRefresher.setRefreshInterval(10000);
                }
            }
        });

        mainLayout = new PanelLayout();
        mainLayout.setSizeFull();
        mainLayout.setMargin(false);
        mainLayout.setSpacing(false);
        mainLayout.setPadding(false);
        mainLayout.addClassName("main_background");

        // Engines count as configured when the holder is not in multi-server mode, or when it
        // reports them as configured.
        SymmetricEngineHolder holder = this.getSymmetricEngineHolder();
        boolean areEnginesConfigured = holder.isMultiServerMode() == false || holder.areEnginesConfigured(); 
        // With no configured engines, either marker in the temp directory switches every window to
        // canvas-only mode. The markers are configure-canvas-no_user.json, or the engines-dir
        // import.tmp together with a temp import.sql.
        if (! areEnginesConfigured && ! canvasOnly) {
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            if (new File(tmpDir, "configure-canvas-no_user.json").exists() ||
                    (new File(PropertiesUtil.getEnginesDir(), "import.tmp").exists() && new File(tmpDir, "import.sql").exists())) {
                canvasOnly = true;
            }
        }
        // The top bar is added before mainLayout so it sits above it. It starts hidden and is
        // shown by login, the disabled-console panel or the engine error panel.
        this.add(createTopBar());
        this.add(mainLayout);
        this.setSizeFull();

        // Ctrl+Alt+X flips experimentOn on each press; the shortcut lives on the UI, so it works
        // whatever view has focus.
        UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
            experimentOn = ! experimentOn;
        }, Key.KEY_X, KeyModifier.CONTROL, KeyModifier.ALT);

        // No engines configured. If the client IP passes the filter and the no-engine license
        // check finds no violation, canvas-only mode goes straight to showMainContent and normal
        // mode opens the database connection wizard. A blocked IP leaves the window blank.
        if (! areEnginesConfigured) {
            if (isIpAllowed()) {
                if (! checkLicenseViolations(0, 0, null)) {
                    if (canvasOnly) {
                        showMainContent();
                    } else {
                        new ConnectDatabaseWizard(this, null, true, true).open();
                    }
                }
            }
        } else if (! holder.areEnginesStarting() && this.getSymmetricEngine() != null && ! holder.areEnginesInError()) {
            showMainContent();
        } else {
            // Otherwise engines are still starting, are in error, or no engine is available. A
            // modal message is shown while a background thread waits on the holder.
            final VerticalLayout progressLayout = new VerticalLayout();
            progressLayout.getStyle().set("padding-bottom", "0");
            H4 header = new H4();

            // Header text: the logging-off text by default, replaced when engines are starting,
            // and replaced again when no engine has initialized yet.
            String msg = getMessage("Logging Off");
            if (holder.areEnginesStarting()) {
                msg = getMessage("Starting SymmetricDS");
            }

            if (holder.areEnginesStarting() && !holder.hasAnyEngineInitialized()) {
                msg = getMessage("Attempting to connect to database...");
            }

            header.setText(msg);
            header.setSizeUndefined();

            progressLayout.add(header);
            progressLayout.setHorizontalComponentAlignment(Alignment.CENTER, header);

            ProgressBar progress = new ProgressBar();
            progress.setIndeterminate(true);
            progressLayout.add(progress);

            progressLayout.setHorizontalComponentAlignment(Alignment.CENTER, progress);

            final Dialog progressDialog = new Dialog();
            progressDialog.setWidth("400px");
            progressDialog.add(progressLayout);
            progressDialog.open();

            // Captured now because the background thread has no current UI; both of its outcomes
            // run through ButtonFactory.securelyAccessUI with this UI.
            final UI ui = UI.getCurrent();

            new Thread() {
                
                // Builds the login content first and then closes the dialog; it runs inside the UI
                // access started by the thread.
                private void closeProgressDialog(Dialog progressDialog) {
                    showMainContent();                    
                    progressDialog.close();
                }
                
                // Shows the top bar and logo but hides the cog button, then adds the
                // failed-engines panel. The panel's continue button loads the normal content and
                // then removes the panel.
                private void showEngineErrorPanel(Dialog progressDialog, SymmetricEngineHolder holder, UI ui) {
                    progressDialog.close();
                    topBar.setVisible(true);
                    logoImage.setVisible(true);
                    cogButton.setVisible(false);
                    enginePanel = MainWindow.this.createEnginePanel(holder);
                    mainLayout.addAndExpand(enginePanel);
                    // Uses the window's current UI if it is attached, otherwise the UI captured at
                    // construction, to run the reload under the UI lock.
                    enginePanel.continueButton.addClickListener((e) -> {
                        MainWindow.this.getUI()
                                .orElse(ui).access(this::reloadMainContent);
                    });
                }

                private void reloadMainContent() {
                    showMainContent();
                    mainLayout.remove(enginePanel);                    
                }
                
                @Override
                public void run() {
                    // Polls every 250 ms while engines are starting and none has initialized. The
                    // loop ends as soon as one engine initializes, so engines that are still
                    // starting show as such in the node menu instead of blocking login.
                    while (holder.areEnginesStarting() && !holder.hasAnyEngineInitialized()) {
                        AppUtils.sleep(250);
                    }

                    // enginesInError is set before the UI update is queued, so the refreshers
                    // registered later already suppress the badge and the prompts.
                    if (holder.areEnginesInError()) {
                        enginesInError = true;
                        ButtonFactory.securelyAccessUI(ui, () -> showEngineErrorPanel(progressDialog, holder, ui));
                    } else {
                        ButtonFactory.securelyAccessUI(ui, () -> closeProgressDialog(progressDialog));
                    }
                }
            }.start();
        }
    }

    /**
     * Reveals the user menu. Change password, and change email when it is in the submenu, are
     * offered only to INTERNAL accounts other than the built-in no_user; a null user leaves both
     * items as they were.
     */
    @Override
    public void enableLogout() {
        userMenuBar.setVisible(true);

        ConsoleUser user = this.getConsoleUser();
        if (user != null) {
            if (!user.getUserId().equals("no_user") && "INTERNAL".equals(user.getAuthenticationMethod())) {
                changePasswordItem.setVisible(true);
                // The membership test stands in for a null check: changeEmailItem is null when no
                // SMTP host was configured, and no child equals null.
                if (userOptionsItem.getChildren().anyMatch(c -> Objects.equal(c, changeEmailItem)))
                    changeEmailItem.setVisible(true);
            } else {
                changePasswordItem.setVisible(false);
                if (userOptionsItem.getChildren().anyMatch(c -> Objects.equal(c, changeEmailItem)))
                    changeEmailItem.setVisible(false);
            }
        }
    }

    protected FailedEnginesPanel createEnginePanel(SymmetricEngineHolder holder) {
        return new FailedEnginesPanel(this, holder);
    }

    /**
     * Decides how the user enters the console. Outside canvas mode with no engine, it logs out.
     * With the console disabled or the IP blocked, it shows the disabled panel or nothing.
     * Otherwise it logs in through a client certificate, the login dialog, the auto-login user, or
     * a built-in no_user admin.
     */
    protected void showMainContent() {
        logoImage.setVisible(false);
        final ISymmetricEngine engine = this.getSymmetricEngine();
        if (! canvasOnly && engine == null) {
            this.logout();
        } else {
            boolean isAllowed = isIpAllowed();
            // In canvas-only mode console.web.enabled is not read, because there may be no engine
            // to read it from.
            boolean isConsoleEnabled = canvasOnly || engine.getParameterService().is("console.web.enabled");
            if (!isConsoleEnabled || !isAllowed) {
                // A blocked IP gets an empty window with no message; the disabled panel and the
                // logo are shown only to allowed addresses.
                if (isAllowed) {
                    logoImage.setVisible(true);
                    ConsoleDisabledScroller consoleOffPanel = new ConsoleDisabledScroller(this);
                    mainLayout.add(consoleOffPanel);
                    mainLayout.setHorizontalComponentAlignment(Alignment.CENTER, consoleOffPanel);
                }
            } else {
                if (!canvasOnly && StringUtils.isNotBlank(this.autoLoginUser)) {
                    currentUser = this.getConsoleUserService().findConsoleUser(this.autoLoginUser);
                }
                // Placeholder child. The first goToView, and the registration and license branches
                // of onLogin, remove the last child of mainLayout before adding their own content,
                // and this empty span is what they remove.
                mainLayout.add(new Span());
    
                // A client-certificate user, when one matches, takes priority over a current user
                // already set by auto-login.
                ConsoleUser clientCertUser = findClientCertUser(engine);
                if (clientCertUser != null) {
                    // Login with client certificate
                    LoginDialogClientCert dialog = new LoginDialogClientCert(this, this, clientCertSubject, clientCertUser);
                    dialog.open();
                } else if (currentUser == null) {
                    // The login dialog is required once any initialized engine has a console user,
                    // or in production mode when an engine exists. Only with no users outside
                    // production mode, or with no engine, does the no_user admin log in
                    // automatically.
                    if (hasAnyConsoleUsers() || engine != null && VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
                        LoginDialog login = new LoginDialog(this, this);
                        login.open();
                        login.focusUserId();
                    } else {
                        // Login with no_user admin
                        currentUser = new ConsoleUser();
                        currentUser.setUserId("no_user");
                        currentUser.setFirstName("no_user");
                        currentUser.setLastName("no_user");
                        currentUser.setRole("ADMIN");
                        // Privileges come from the console user service, which needs an engine, so
                        // canvas-only mode leaves the no_user account without a privilege list.
                        if (!canvasOnly) {
                            List<ConsolePrivilege> privileges = ConsoleSecurityRegistry.getAdminPrivileges();
                            currentUser.setPrivileges(getConsoleUserService().findConsolePrivilegesForServer("ADMIN", privileges));
                        }
                        // Passing false keeps the user menu hidden for this built-in account.
                        onLogin(currentUser, false);
                    }
                } else {
                    // A user already set, for example by auto-login, logs in with the user menu
                    // shown.
                    onLogin(currentUser, true);
                }
            }
        }
    }

    protected boolean isIpAllowed() {
        ISymmetricEngine engine = this.getSymmetricEngine();
        String ipAddrRegex = null;
        if (engine != null) {
            ipAddrRegex = engine.getParameterService().getString("console.ip.addr.filter");
        } else {
            ipAddrRegex = System.getProperty("console.ip.addr.filter");
        }
        String ipAddr = VaadinSession.getCurrent().getBrowser().getAddress();
        return StringUtils.isBlank(ipAddrRegex) || ipAddr.matches(ipAddrRegex);
    }

    /**
     * Counts users only on initialized engines and stops at the first engine that has any. An
     * engine whose lookup throws is logged and skipped, so an error never counts as having users.
     */
    public boolean hasAnyConsoleUsers() {
        Collection<ISymmetricEngine> engines = this.getSymmetricEngines();
        int consoleUsers = 0;
        for (ISymmetricEngine engine : engines) {
            try {
                if (engine.isInitialized()) {
                    List<ConsoleUser> users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class).findConsoleUsers();
                    consoleUsers += users != null ? users.size() : 0;
                } else {
                    // not yet initialized
                    continue;
                }
                if (consoleUsers > 0) {
                    // no need to count the rest
                    break;
                }
            } catch (Exception ex) {
                LOG.error("", ex);
            }
        }

        return consoleUsers > 0;
    }

    /**
     * Requires console.auth.client.cert to be on and a non-blank subject. The subject regex is
     * matched case-insensitively against the whole subject, and group 1 is the user id:
     * 'CN=([^,]+),.*' on 'CN=ops1,O=Example' looks up ops1. No match, or a regex without a group,
     * yields null.
     */
    protected ConsoleUser findClientCertUser(ISymmetricEngine engine) {
        ConsoleUser clientCertUser = null;
        if (engine != null && engine.getParameterService().is("console.auth.client.cert")
                && StringUtils.isNotBlank(clientCertSubject)) {
            String regex = engine.getParameterService().getString("console.auth.client.cert.subject.regex");
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(clientCertSubject);
            if (matcher.matches() && matcher.groupCount() > 0) {
                clientCertUser = this.getConsoleUserService().findConsoleUser(matcher.group(1));
            }
        }
        return clientCertUser;
    }

    @Override
    public BackgroundRefresherService getBackgroundRefresherService() {
        return backgroundRefresher;
    }

    /**
     * This getter and the similar ones below resolve the extension point from the selected engine
     * on every call, so results follow engine switches. With no engines at all, getSymmetricEngine
     * returns null and these calls throw a NullPointerException.
     */
    @Override
    public IRemoteStatusService getRemoteStatusService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IRemoteStatusService.class);
    }

    @Override
    public IMetaDataService getMetaDataService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IMetaDataService.class);
    }

    @Override
    public IConsoleUserService getConsoleUserService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IConsoleUserService.class);
    }

    @Override
    public IConsoleEventService getConsoleEventService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IConsoleEventService.class);
    }

    @Override
    public IProConsoleService getProConsoleService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IProConsoleService.class);
    }

    /**
     * Unlike the other service getters, this works without an engine by returning a new
     * LicenseManager, which the no-engine license check in the constructor relies on.
     */
    @Override
    public LicenseStatus getLicenseService() {
        ISymmetricEngine engine = getSymmetricEngine();
        if (engine == null) {
            return new LicenseManager();
        }
        return (LicenseStatus) engine.getExtensionService().getExtensionPoint(LicenseStatus.class);
    }

    @Override
    public ITableGroupService getTableGroupService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(ITableGroupService.class);
    }

    @Override
    public IMonitorService getMonitorService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IMonitorService.class);
    }

    @Override
    public IMailService getMailService() {
        return this.getSymmetricEngine()
                .getExtensionService().getExtensionPoint(IMailService.class);
    }

    /**
     * Read from the context of the servlet captured at construction, so every window of the web
     * application gets the same holder.
     */
    @Override
    public SymmetricEngineHolder getSymmetricEngineHolder() {
        return ServletUtils.getSymmetricEngineHolder(servlet.getServletContext());
    }

    /**
     * If loading the bundle throws, English is used instead, so messages is set whenever this
     * returns.
     */
    public void loadResourceBundle(Locale locale) {
        try {
            LOG.debug("Configuring resource bundle for " + this.getLocale());
            messages = ResourceBundle.getBundle(Messages.class.getName(), this.getLocale());
        } catch (Exception ex) {
            LOG.warn("Could not load resource bundle for " + this.getLocale() + " default to "
                    + Locale.ENGLISH);
            messages = ResourceBundle.getBundle(Messages.class.getName(), Locale.ENGLISH);
        }
    }

    /**
     * Retrieve a message by key from the stored resource bundle.
     *
     * @param key one of the defined resource properties
     * @param values Optional values that will be filled into parameterized resources
     *
     * @return the formatted message, or the formatted key when no resource is found
     */
    @Override
    public String getMessage(String key, Object... values) {
        try {
            String base = messages.getString(key);
            return values != null ? String.format(base, values) : base;

        } catch (MissingResourceException ex) {
            LOG.debug("Could not find the resource for: " + key, ex);
            // On a missing key, the key itself is used as the format string, so callers can pass
            // literal English text as a key and still get its placeholders filled in.
            return String.format(key, values);
        }
    }

    /**
     * Completes a login: picks an engine, applies the user's appearance, shows the top bar and
     * sets up the user menu. It then shows one of the canvas Configure view, the registration
     * panel, the license editor, the violation tabs or the normal tabs. Outside canvas mode it
     * finally starts five background refreshers and registers this window as an extension point of
     * the engine.
     */
    @Override
    public void onLogin(ConsoleUser user, boolean enableLogout) {
        enginesInError = false;
        currentUser = user;

        // Falls back to the first engine in sorted order when none is selected, or when the
        // selected engine is gone while others exist.
        if (! canvasOnly && (engineName == null || getSymmetricEngine(engineName) == null && getSymmetricEngines().size() > 0)) {
            setSymmetricEngine(getSymmetricEngines().iterator().next().getEngineName());
        }

        String appearance = canvasOnly ? "auto " : getProConsoleService()
                .getSettings(user != null ? user.getUserId() : "no_user")
                .get("display.appearance", "auto");
        updateAppearance(UI.getCurrent(), appearance);

        // Clears any custom title so that updateTitle rebuilds it from the engine name.
        setPageTitle(null);

        topBar.setVisible(true);
        logoImage.setVisible(true);

        if (! canvasOnly) {
            refreshNodeList();
        }
        userMenuBar.setVisible(enableLogout);
        if (enableLogout && user != null) {
            // INTERNAL accounts can change their password, and their email only when smtp.host is
            // set. LDAP, SAML and OAUTH2 accounts get neither; any other method leaves both items
            // as they were.
            if (("INTERNAL").equals(user.getAuthenticationMethod())) {
                changePasswordItem.setVisible(true);
                if (userOptionsItem.getChildren().anyMatch(c -> Objects.equal(c, changeEmailItem))) {
                    if (StringUtils.isNotBlank(this.getSymmetricEngine().getParameterService().getString("smtp.host")))
                        changeEmailItem.setVisible(true);
                    else
                        changeEmailItem.setVisible(false);
                }
            } else if (("LDAP").equals(user.getAuthenticationMethod())
                    || ("SAML").equals(user.getAuthenticationMethod())
                    || ("OAUTH2").equals(user.getAuthenticationMethod())) {
                changePasswordItem.setVisible(false);
                if (userOptionsItem.getChildren().anyMatch(c -> Objects.equal(c, changeEmailItem)))
                    changeEmailItem.setVisible(false);
            }
        }
        // Setting the text on the element replaces its children, so the dropdown icon has to be
        // added again.
        userOptionsItem.setText(user.getUserId());
        userOptionsItem.add(userOptionsIcon);
        userMenuBar.getElement().setAttribute("title", getMessage("Welcome, ") + user.getFirstName());

        // Canvas-only mode shows only the Configure view and returns early. It skips the
        // registration and license checks, the background refreshers and the extension-point
        // registration, all of which need an engine.
        if (canvasOnly) {
            configureView = new ConfigScreen(this);
            this.addTabItem("Configure", configureView, new ViewMenuListener(getMessage("Configure")));
            if (windowResizeRegistration == null) {
                windowResizeRegistration = UI.getCurrent().getPage().addBrowserWindowResizeListener(event -> {
                    configureView.setWindowSize(event.getHeight(), event.getWidth());
                });
            }
            this.goToView(getMessage("Configure"));
            return;
        }

        List<Violation> violations = new ArrayList<>();
        // An unregistered node sees only the registration panel, which takes the place of the
        // placeholder.
        if (!this.getSymmetricEngine().isRegistered()) {
            removeLastProgressComponent();

            NodeRegistrationPanel panel = new NodeRegistrationPanel(this);
            mainLayout.addAndExpand(panel);
        } else if (!isLicenseValid()) {
            removeLastProgressComponent();

            LicenseKeyEditPanel panel = new LicenseKeyEditPanel(this);
            panel.init();
            panel.onRefresh();
            mainLayout.addAndExpand(panel);
        } else if (checkLicenseViolations(0, 0, null, violations)) {
            TabbedApplicationPanel tabs = new TabbedApplicationPanel();
            ViolationEditPanel violationPanel = new ViolationEditPanel(this, violations);
            tabs.setMainTab("Violation", null, violationPanel);
            LicenseKeyEditPanel licensePanel = new LicenseKeyEditPanel(this);
            licensePanel.init();
            licensePanel.onRefresh();
            tabs.add(licensePanel, "License");
            SupportPanel supportPanel = new SupportPanel(this);
            supportPanel.init();
            tabs.add(supportPanel, "Support");
            mainLayout.add(tabs);

            for (Violation violation : violations) {
                LOG.info("License violation [" + violation.getType() + "] value of "
                        + violation.getActual() + " exceeds " + violation.getExpected());
            }
        } else {
            // Normal path: queue an alert refresh, then build the tabs, which also moves to the
            // dashboard and may open one setup wizard, then refresh the dashboard.
            refreshAlerts();
            this.initializeTabs();
            refreshDashboard();
            final IParameterService parameterService = this.getSymmetricEngine().getParameterService();
            // A non-blank login.confirm.banner is shown in a dialog whose OK button only closes
            // it.
            final String bannerMessage = parameterService.getString("login.confirm.banner");
            if (!StringUtils.isBlank(bannerMessage)) {
                ConfirmDialog confirmDialog = new ConfirmDialog(getMessage("Confirm"), bannerMessage, getMessage("Ok"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e -> {
                        });
                confirmDialog.open();
            }

            final Date lastLoginTime = user.getLastLoginTime();
            // Shows the previous login time and IP address for 15,000 ms when
            // previous.login.info.notification.enabled is on and a previous login time is
            // recorded.
            if (parameterService.is("previous.login.info.notification.enabled")
                    && lastLoginTime != null) {
                String lastLoginTimeString = ButtonFactory.formatDate(this, lastLoginTime);
                Notification.show(String.format("Previous Login: %s from %s", lastLoginTimeString, user.getLastLoginIpAddr()),
                        15000, Notification.Position.BOTTOM_END);
            }
        }

        // Registered on the registration, license and violation paths as well, so the badge, the
        // session timeout and the reminders also run there.
        backgroundRefresher.register(new EngineStatusRefresher());
        backgroundRefresher.register(new SessionTimeoutRefresher());
        backgroundRefresher.register(new UpdateChecker());
        backgroundRefresher.register(new LicenseExpiryRefresher());
        backgroundRefresher.register(new CertExpiryRefresher());

        // Makes the engine call this window's trigger-creation and install-statement listener
        // methods, which drive the progress bars.
        getSymmetricEngine().getExtensionService().addExtensionPoint(this);

        // Login is complete, so a later detach runs the full logout cleanup again.
        loggingInWithSaml = false;
        loggingInWithOAuth2 = false;
    }

    /**
     * While this is true, onDetach only refreshes the dashboard instead of recording a logout and
     * shutting the window down.
     */
    @Override
    public void setLoggingInWithSaml(boolean loggingInWithSaml) {
        this.loggingInWithSaml = loggingInWithSaml;
    }

    @Override
    public void setLoggingInWithOAuth2(boolean loggingInWithOAuth2) {
        this.loggingInWithOAuth2 = loggingInWithOAuth2;
    }
    
    public static boolean isCanvasOnly() {
        return canvasOnly;
    }
    
    /**
     * Changes the mode for every window in the JVM, not just the one that calls it.
     */
    public static void setCanvasOnly(boolean showCanvasOnly) {
        canvasOnly = showCanvasOnly;
    }

    /**
     * Parses the key text stored under ConsoleProperties.PACKED_TEXT_ONE. Returns true only when
     * parsing succeeds, every condition on the key and the build time holds, and the license
     * service confirms the key is assigned to this instance; a missing or unparsable key gives
     * false.
     */
    private boolean isLicenseValid() {
        boolean isValid = false;

        String keyStr = getSymmetricEngine().getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
        LicenseKey key = LicenseKeys.parseLicenseKey(keyStr, LicenseKey.class);
        if (key != null && !key.isValid() && (key.getConsumerAmount() == 0 || key.getConsumerAmount() >= Version.getBuildTime()) && key.isExpired()
                && getLicenseService().isKeyAssignedToInstance(key)) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Removes the last child of mainLayout, which is the current view, the placeholder or other
     * content shown there; an empty layout is left alone.
     */
    protected void removeLastProgressComponent() {
        if (mainLayout.getComponentCount() > 0) {
            mainLayout.remove(mainLayout.getComponentAt(mainLayout.getComponentCount() - 1));
        }
    }

    /**
     * Queues a refresh of the error badge with a new EngineStatusRefresher; goToView calls this on
     * each navigation outside canvas mode.
     */
    @Override
    public void refreshAlerts() {
        backgroundRefresher.queueRefresh(new EngineStatusRefresher());
    }

    /**
     * 'light' and 'dark' force the theme, the chart font colour and the logo. Any other value,
     * such as 'auto', follows the browser's colour-scheme preference, and switches back to light
     * only when the dark theme is currently set.
     */
    @Override
    public void updateAppearance(UI ui, String appearance) {
        final ThemeList themeList = ui.getElement().getThemeList();
        final Page page = ui.getPage();
        if (appearance.equals("light")) {
            themeList.remove("dark");
            page.executeJs("Chart.defaults.global.defaultFontColor = '#666'");
            setLogoImage("/images/logo.png");
        } else if (appearance.equals("dark")) {
            themeList.add("dark");
            page.executeJs("Chart.defaults.global.defaultFontColor = 'white'");
            setLogoImage("/images/logo_dark.png");
        } else {
            page.executeJs("return window.matchMedia('(prefers-color-scheme: dark)').matches;")
                    .then(Boolean.class, (SerializableConsumer<Boolean>) isDark -> {
                        if (isDark) {
                            themeList.add("dark");
                            page.executeJs("Chart.defaults.global.defaultFontColor = 'white'");
                            setLogoImage("/images/logo_dark.png");
                        } else if (themeList.contains("dark")) {
                            themeList.remove("dark");
                            page.executeJs("Chart.defaults.global.defaultFontColor = '#666'");
                            setLogoImage("/images/logo.png");
                        }
                    });
        }
    }

    /**
     * Replaces the logo by removing the old image and inserting a new one first in topBar. topBar
     * must already exist, which is why createTopBar assigns it before calling this. The new image
     * is visible, so callers that want it hidden must hide it afterwards.
     */
    private void setLogoImage(String url) {
        if (logoImage != null && logoImage.getParent().isPresent()) {
            logoImage.removeFromParent();
        }
        logoImage = ButtonFactory.createImage(contextPath, url);
        logoImage.setHeight("32px");
        topBar.addComponentAsFirst(logoImage);        
        topBar.setVerticalComponentAlignment(Alignment.CENTER, logoImage);
    }

    /**
     * Switches mainLayout to the view registered under a caption; an unknown caption does nothing
     * and returns null. A current ConsoleView gets the switch as a runnable through onExit, and
     * only when onExit returns true is its refresher unregistered and the switch run here. The
     * component is returned even when the switch has not happened yet.
     */
    @Override
    public Component goToView(final String viewName, final Object... params) {
        final Component comp = viewsByCaption.get(viewName);
        if (comp != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeLastProgressComponent();
                    currentView = comp;
                    mainLayout.add(comp);
                    mainLayout.setFlexGrow(2, comp);
                    highlightMenuItem(viewName);
                    if (comp instanceof ConsoleView) {
                        ConsoleView view = (ConsoleView) comp;
                        initAndRefreshView(view, true, params);
                    }
                    // Outside canvas mode, every navigation also refreshes the error badge and
                    // rebuilds the node menu if the engine counts changed.
                    if (! canvasOnly) {
                        refreshAlerts();
                        refreshNodeListIfChanged();
                    }
                }
            };
            if (currentView instanceof ConsoleView) {
                ConsoleView view = (ConsoleView) currentView;
                if (view.onExit(runnable)) {
                    if (view instanceof BackgroundRefreshListener) {
                        backgroundRefresher.unregister((BackgroundRefreshListener)view);
                    }
                    runnable.run();
                }
            } else {
                runnable.run();
            }
        }
        return comp;
    }

    /**
     * Initializes and refreshes a view, optionally clears its grid selection, then registers it
     * for background refresh. The whole call is timed. Anything over
     * console.log.slow.refresh.threshold.millis is logged; the default is 5000, and canvas mode
     * always uses 5000 because it has no engine parameters. A 6,200 ms refresh is logged, a 4,800
     * ms one is not.
     */
    @Override
    public void initAndRefreshView(ConsoleView view, boolean deselectAll, Object... params) {
        long ts = System.currentTimeMillis();

        // The logged name is the view's title key when it has one, otherwise its class name.
        String name = view.getClass().getName();
        if (view instanceof TitleKeyed) {
            String titleKey = ((TitleKeyed) view).getTitleKey();
            if (titleKey != null) {
                name = titleKey;
            }
        }
        
        LOG.debug("Switching to view {}", name);

        view.init();
        if (view instanceof AbstractGridPanel && deselectAll) {
            ((AbstractGridPanel) view).deselectAll();
        }
        view.onRefresh(params);

        if (view instanceof BackgroundRefreshListener) {
            backgroundRefresher.register((BackgroundRefreshListener) view);
        }

        long totalMs = System.currentTimeMillis() - ts;
        if (totalMs > (canvasOnly ? 5000 : getSymmetricEngine().getParameterService().getInt(
                "console.log.slow.refresh.threshold.millis", 5000))) {
            LOG.info("Long running refresh time of {} millis for view {}", totalMs, name);
        }
    }

    /**
     * Reverse lookup of a view's caption by equality; returns null when the view is not
     * registered.
     */
    protected String findViewName(Component comp) {
        Set<String> tabNames = viewsByCaption.keySet();
        for (String string : tabNames) {
            if (comp.equals(viewsByCaption.get(string))) {
                return string;
            }
        }
        return null;
    }

    /**
     * Resets every tab to the header text colour, then colours the named one blue; an unknown name
     * leaves every tab reset.
     */
    protected void highlightMenuItem(String viewName) {
        for (MenuItem item : menuItemsByCaption.values()) {
            item.getElement().getStyle().set("color", "var(--lumo-header-text-color)");
        }
        MenuItem item = menuItemsByCaption.get(viewName);
        if (item != null) {
            item.getElement().getStyle().set("color", "rgb(22, 118, 243)");
        }
    }

    @Override
    public boolean isTabsInitialized() {
        return tabsMenuBar.getItems().size() > 0;
    }

    @Override
    public boolean isTabsVisible() {
        return tabsMenuBar.isVisible();
    }

    @Override
    public boolean isDashboardTab() {
        return dashboardTab;
    }

    /**
     * Rebuilds the tab bar for the current user. Dashboard and Help are always added; Manage,
     * Configure and Explore need read privileges, and Explore also needs console.explore.show
     * (default true). It moves to the dashboard, opens at most one setup wizard, and starts a
     * background metadata refresh. Any exception is logged and leaves the tabs added so far.
     */
    @Override
    public void initializeTabs() {
        try {
            tabsMenuBar.removeAll();
            this.addTabItem("Dashboard", new DashboardScreen(this), new ViewMenuListener(getMessage("Dashboard")));
            // Navigation happens right after the dashboard tab is added, before the other tabs
            // exist, so the dashboard is the starting view.
            this.goToView(getMessage("Dashboard"));
            dashboardTab = true;

            ManageMenu manageScreen = new ManageMenu(this);
            if (currentUser.hasPrivilegeRead("Manage Tab")) {
                this.addTabItem(manageScreen.getTitle(), manageScreen, new ViewMenuListener(manageScreen.getTitle()));
            }

            if (currentUser.hasPrivilegeRead("Configure Tab")) {
                configureView = new ConfigScreen(this);
                this.addTabItem("Configure", configureView, new ViewMenuListener(getMessage("Configure")));
                // configureView is replaced on every rebuild, but the listener reads the field
                // when each event arrives, so the single registration still reaches the newest
                // view.
                if (windowResizeRegistration == null) {
                    windowResizeRegistration = UI.getCurrent().getPage().addBrowserWindowResizeListener(event -> {
                        configureView.setWindowSize(event.getHeight(), event.getWidth());
                    });
                }
            } else if (windowResizeRegistration != null) {
                // Users without the Configure tab drop the listener, so resize events stop
                // reaching a view that is no longer shown.
                windowResizeRegistration.remove();
                windowResizeRegistration = null;
            }

            if (currentUser.hasPrivilegeRead("Explore Tab") && this.getSymmetricEngine().
            		getParameterService().is("console.explore.show", true)) {
                this.addTabItem("Explore", new ExploreScreen(this), new ViewMenuListener(getMessage("Explore")));
            }

            HelpMenu helpScreen = new HelpMenu(this);
            this.addTabItem(helpScreen.getTitle(), helpScreen, new ViewMenuListener(helpScreen.getTitle()));

            this.highlightMenuItem("Dashboard");

            // Alt+Left moves to the previous tab, wrapping around to the last one.
            UI.getCurrent().addShortcutListener((Command & Serializable) this::selectPreviousTab, Key.ARROW_LEFT, KeyModifier.ALT);
            
            // Each display method returns true when its conditions for a wizard held, and a true
            // result stops the chain. The order is connect database, then add tables, then load
            // data.
            if (!this.displayConnectDatabase(false)) {
                if (!this.displayAddTables(false)) {
                    this.displayLoadData(false);
                }
            }

            getMetaDataService().refreshMetaDataInBackground(new HashSet<ISymmetricEngine>(getSymmetricEngineHolder().getEngines().values()), true);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    // Moves to the tab before the current one, wrapping around to the last tab
    private void selectPreviousTab() {
        // Walking the captions in reverse, the entry after the current view is the previous tab.
        // With tabs Dashboard, Manage, Configure and Manage current, the reversed walk Configure,
        // Manage, Dashboard finds Manage and selects Dashboard. With Dashboard current, the loop
        // ends with selectNext still true, so the first reversed entry, Configure, is chosen. This
        // relies on the key set iterating in insertion order.
        List<String> names = new ArrayList<>(menuItemsByCaption.keySet());
        Collections.reverse(names);
        boolean selectNext = false;
        for (String name : names) {
            if (selectNext) {
                goToView(name);
                selectNext = false;
                break;
            }
            // Every caption reached here has a view, because initializeTabs always passes a
            // component to addTabItem.
            if (viewsByCaption.get(name).equals(currentView)) {
                selectNext = true;
            }
        }
        if (selectNext && names.size() > 0) {
            goToView(names.iterator().next());
        }
    }

    /**
     * Translates the key once and uses the translated caption for the menu item and for both maps,
     * so later lookups must also use getMessage(key). The menu bar becomes visible with its first
     * item.
     */
    protected MenuItem addTabItem(String key, Component component, ComponentEventListener<ClickEvent<MenuItem>> listener) {
        String caption = getMessage(key);
        MenuItem item = tabsMenuBar.addItem(caption, listener);
        menuItemsByCaption.put(caption, item);
        if (component != null) {
            viewsByCaption.put(caption, component);
        }
        tabsMenuBar.setVisible(true);
        return item;
    }

    /**
     * Builds the whole top bar and stores topBar, the progress bars, the badge and both menu bars
     * in fields. Everything starts hidden except the node menu bar, and canvas-only mode leaves
     * out the node menu and the cog button. checkLicenseViolations also calls this, which replaces
     * those fields with new components.
     */
    protected HorizontalLayout createTopBar() {
        topBar = new HorizontalLayout();
        topBar.setClassName("top_bar");
        topBar.setSpacing(true);
        topBar.setPadding(true);
        topBar.setWidthFull();
        topBar.setVisible(false);

        // Needs topBar, assigned just above; the logo stays hidden until a later step shows it.
        setLogoImage("/images/logo.png");
        logoImage.setVisible(false);

        HorizontalLayout left = new HorizontalLayout();

        tabsMenuBar = new MenuBar();
        tabsMenuBar.setVisible(false);
        tabsMenuBar.setWidthFull();
        tabsMenuBar.addClassName("dashboard_tabs");

        left.add(tabsMenuBar);
        left.setVerticalComponentAlignment(Alignment.CENTER, tabsMenuBar);

        // The 45px vertical scroller shows a few progress rows at once and scrolls when more are
        // visible; setProgressLayoutVisible shows and hides it.
        progressScroller = new Scroller();
        progressScroller.setHeight("45px");
        progressScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
        progressScroller.setVisible(false);

        VerticalLayout progressBarPanelContent = new VerticalLayout();
        progressBarPanelContent.setPadding(false);

        progressLayouts = new ArrayList<>();
        syncTriggersLayout = new ProgressBarLayout(getMessage("Preparing replication"));
        progressLayouts.add(syncTriggersLayout);
        progressLayoutsByEngine = new HashMap<>();
        snapshotLayout = new ProgressBarLayout(getMessage("Taking snapshot"));
        progressLayouts.add(snapshotLayout);
        ignoredBatchesLayout = new ProgressBarLayout(getMessage("Ignoring batches"));
        progressLayouts.add(ignoredBatchesLayout);
        channelBalanceLayout = new ProgressBarLayout(getMessage("Balancing channels"));
        progressLayouts.add(channelBalanceLayout);
        configImportLayout = new ProgressBarLayout(getMessage("Importing config"));
        progressLayouts.add(configImportLayout);
        // The list of bars is fixed and each bar starts hidden, so only the active ones take up
        // space.
        for (ProgressBarLayout progressBarLayout : progressLayouts) {
            progressBarPanelContent.add(progressBarLayout);
            progressBarPanelContent.setHorizontalComponentAlignment(Alignment.END, progressBarLayout);            
        }

        progressScroller.setContent(progressBarPanelContent);

        left.add(progressScroller);
        left.setVerticalComponentAlignment(Alignment.CENTER, progressScroller);

        topBar.add(left);
        topBar.setVerticalComponentAlignment(Alignment.CENTER, left);
        topBar.setFlexGrow(10, left);

        HorizontalLayout right = new HorizontalLayout();
        right.setHeightFull();
        right.getStyle().set("margin", "0 16px 0 0");
        right.setSpacing(true);
        
        right.add(systemLabel);
        right.setVerticalComponentAlignment(Alignment.CENTER, systemLabel);

        cautionSpan = new Span();
        cautionSpan.setVisible(false);
        cautionSpan.setClassName("caution");
        right.add(cautionSpan);
        right.setVerticalComponentAlignment(Alignment.CENTER, cautionSpan);
        
        badge = new BadgeLayout(BadgeLayout.BadgeType.ERROR);
        // The value must stay a parseable integer, because EngineStatusRefresher parses it to
        // compare counts.
        badge.setValue("0");
        
        final ConsoleController controller = this;
        // Clicking the error badge opens the dialog that lists the active errors.
        badge.getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
            new ActiveErrorsDialog(controller).open();
        });
        badge.setVisible(false);
        right.add(badge);
        right.setVerticalComponentAlignment(Alignment.CENTER, badge);

        nodeMenuBar = new MenuBar();
        nodeMenuBar.setVisible(true);
        // The caption starts empty; refreshNodeList sets it to the selected engine name.
        nodeMenuItem = nodeMenuBar.addItem("");
        nodeMenuIcon = ButtonFactory.getDropdownIcon();
        nodeMenuItem.add(nodeMenuIcon);
        if (! canvasOnly) {
            right.add(nodeMenuBar);
            right.setVerticalComponentAlignment(Alignment.CENTER, nodeMenuBar);
        }

        userMenuBar = new MenuBar();
        userMenuBar.setVisible(false);

        userOptionsItem = userMenuBar.addItem("User Options");
        userOptionsIcon = ButtonFactory.getDropdownIcon();
        userOptionsItem.add(userOptionsIcon);
        SubMenu userOptionsSubMenu = userOptionsItem.getSubMenu();

        userOptionsSubMenu.addItem("Logout", new ComponentEventListener<ClickEvent<MenuItem>>() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComponentEvent(ClickEvent<MenuItem> event) {
                logout();
            }
        });

        changePasswordItem = userOptionsSubMenu.addItem("Change Password", new ComponentEventListener<ClickEvent<MenuItem>>() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComponentEvent(ClickEvent<MenuItem> event) {
                new ChangePasswordDialog(MainWindow.this, getConsoleUser(), false, null, MainWindow.this).open();
            }
        });

        // The Change Email item is created only when an engine is available and smtp.host is
        // non-blank at this moment.
        if (controller.getSymmetricEngine() != null) {
            if (StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().getString("smtp.host")))
                changeEmailItem = userOptionsSubMenu.addItem("Change Email", new ComponentEventListener<ClickEvent<MenuItem>>() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void onComponentEvent(ClickEvent<MenuItem> event) {
                        new ChangeEmailDialog(MainWindow.this, getConsoleUser(), MainWindow.this).open();
                    }
                });
        }

        right.add(userMenuBar);
        right.setVerticalComponentAlignment(Alignment.CENTER, userMenuBar);

        // Built once for each top bar and reloaded on every cog click rather than recreated.
        settingsDialog = new SettingsDialog(this);
        cogButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {                    
            settingsDialog.reload();
        });

        if (! canvasOnly) {
            right.add(cogButton);
            right.setVerticalComponentAlignment(Alignment.CENTER, cogButton);
        }

        topBar.add(right);
        topBar.setVerticalComponentAlignment(Alignment.CENTER, right);

        return topBar;
    }

    /**
     * Applies the dark theme if the browser prefers it, then closes the Vaadin session; the
     * cleanup for this window is in onDetach.
     */
    @Override
    public void logout() {
        UI.getCurrent().getPage().executeJs("return window.matchMedia('(prefers-color-scheme: dark)').matches;")
                .then(Boolean.class, (SerializableConsumer<Boolean>) isDark -> {
                    if (isDark) {
                        getElement().getThemeList().add("dark");
                        UI.getCurrent().getPage().executeJs("Chart.defaults.global.defaultFontColor = 'white'");
                    }
                });
        vaadinSession.close();
    }

    protected void onDetach(DetachEvent detachEvent) {
        // A detach while a SAML or OAuth2 login is in progress only refreshes the dashboard.
        // Otherwise the logout is recorded, the current view is told the application is closing,
        // background refreshing stops, this window is removed from every engine and the session
        // is unregistered.
        if ((! loggingInWithSaml) && (! loggingInWithOAuth2)) {
            ISymmetricEngine currentEngine = getSymmetricEngine(this.engineName);

            if (currentEngine != null) {
                Node identity = currentEngine.getNodeService().findIdentity();
                // The logout event is recorded only when the engine has a node identity and a user
                // is logged in; the remote address stays null when there is no current session.
                if (identity != null && this.getConsoleUser() != null) {
                    String remoteAddress = null;
                    VaadinSession session = VaadinSession.getCurrent();
                    if (session != null) {
                        remoteAddress = session.getBrowser().getAddress();
                    }
                    this.getConsoleEventService().addEvent(new ConsoleEvent(this.getConsoleUser().getUserId(),
                            "Console User Logout", identity.getNodeId(), identity.getNodeId(), null, remoteAddress));
                }
            }

            applicationClosing();
            backgroundRefresher.unregisterAll();
            shutdown();

            // Removed from every engine, because logins and engine switches add this window to
            // whichever engine was selected at the time.
            for (ISymmetricEngine engine : getSymmetricEngines()) {
                engine.getExtensionService().removeExtensionPoint(this);
            }
            
            SessionRegistry.unregister(vaadinSession);
        } else {
            refreshDashboard();
        }
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public ConsoleUser getConsoleUser() {
        return currentUser;
    }

    @Override
    public ConsoleRole getConsoleRole() {
        return currentRole;
    }

    @Override
    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    /**
     * Returns the selected engine. If that name is unknown, it selects the first engine in sorted
     * order through setSymmetricEngine, which also moves the refreshers and the extension-point
     * registration, so this getter can change state. Returns null only when there are no engines.
     */
    @Override
    public ISymmetricEngine getSymmetricEngine() {
        ISymmetricEngine engine = this.getSymmetricEngine(this.engineName);
        if (engine == null) {
            Collection<ISymmetricEngine> engines = this.getSymmetricEngines();
            if (engines != null && engines.size() > 0) {
                engine = engines.iterator().next();
                this.setSymmetricEngine(engine.getEngineName());
            }
        }
        return engine;
    }

    /**
     * Detaches the refreshers and the extension point from the old engine, stores the new name and
     * resets the title. On the new engine it shows or hides Explore by privilege, points the
     * refresher at the engine and, when someone is logged in, registers only
     * EngineStatusRefresher. It then adds the extension point again, sets the system label and
     * refreshes the dashboard. An unknown name leaves the window attached to no engine.
     */
    @Override
    public void setSymmetricEngine(String engineName) {
        ISymmetricEngine engine = this.getSymmetricEngine(this.engineName);
        if (engine != null) {
            backgroundRefresher.unregisterAll();
            engine.getExtensionService().removeExtensionPoint(this);
        }

        this.engineName = engineName;
        updateTitle(0);

        engine = this.getSymmetricEngine(this.engineName);
        if (engine != null) {
            MenuItem menuItem = menuItemsByCaption.get(getMessage("Explore"));
            if (menuItem != null) {
                // The console user is non-null whenever an Explore tab exists, because tabs are
                // built only after login.
                menuItem.setVisible(getConsoleUser().hasPrivilegeRead("Explore Tab"));
            }
            backgroundRefresher.setEngine(engine);
            if (currentUser != null) {
                backgroundRefresher.register(new EngineStatusRefresher());
            }
            engine.getExtensionService().addExtensionPoint(this);

            String systemLabelText = engine.getParameterService().getString("topbar.system.text");
            // A null parameter leaves the previous label text in place.
            if (systemLabelText != null) {
                systemLabel.setText(systemLabelText);
            }

            refreshDashboard();

            if (progressLayouts != null) {
                for (ProgressBarLayout progressBarLayout : progressLayouts) {
                    // Hide any progress bars from previous engine
                    if (progressBarLayout != null && progressBarLayout.isVisible()) {
                        this.setProgressLayoutVisible(progressBarLayout, false);
                    }
                }
            }
        }
    }

    /**
     * Puts the error count in front of the page title. With engine 'main' and 3 errors the title
     * is '(3) main - ' followed by the translated title; with 0 errors there is no prefix. A title
     * given through setPageTitle is kept, and only the count prefix changes.
     */
    protected void updateTitle(int errors) {
        if (! titleSet) {
            String title = (engineName == null ? "" : engineName + " - ") + getMessage("SymmetricDS Pro");
            if (title != null) {
                pageTitle = title;
            }
        }
        UI ui = UI.getCurrent();
        if (ui != null) {
            ui.getPage().setTitle((errors == 0 ? "" : "(" + errors + ") ") + pageTitle);
        }
    }

    /**
     * null switches back to the automatic engine-based title at the next updateTitle.
     */
    @Override
    public void setPageTitle(String newPageTitle) {
        if (newPageTitle != null) {
            titleSet = true;
            pageTitle = newPageTitle;
        } else {
            titleSet = false;
        }
    }

    /**
     * Linear search by exact name; a null or unknown name gives null.
     */
    @Override
    public ISymmetricEngine getSymmetricEngine(String engineName) {
        Collection<ISymmetricEngine> engines = this.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            if (engine.getEngineName().equals(engineName)) {
                return engine;
            }
        }
        return null;
    }

    /**
     * Returns a new sorted list: registration servers first, then by engine name. Engines 'b' (a
     * registration server), 'c' and 'a' come back as b, a, c. The first entry is the default
     * engine for getSymmetricEngine and onLogin.
     */
    @Override
    public Collection<ISymmetricEngine> getSymmetricEngines() {
        List<ISymmetricEngine> list = new ArrayList<>(AbstractSymmetricEngine.findEngines());
        Collections.sort(list, new Comparator<Object>() {
            public int compareEngines(ISymmetricEngine o1, ISymmetricEngine o2) {
                if (o1.getNodeService().isRegistrationServer() && !o2.getNodeService().isRegistrationServer()) {
                    return -1;
                } else if (!o1.getNodeService().isRegistrationServer() && o2.getNodeService().isRegistrationServer()) {
                    return 1;
                } else {
                    return o1.getEngineName().compareTo(o2.getEngineName());
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareEngines((ISymmetricEngine) o1, (ISymmetricEngine) o2);
            }
        });

        return list;
    }

    @Override
    public String getCurrentSchema() {
        return getSymmetricEngine().getSymmetricDialect().getPlatform().getDefaultSchema();
    }

    @Override
    public String getCurrentCatalog() {
        return getSymmetricEngine().getSymmetricDialect().getPlatform().getDefaultCatalog();
    }

    /**
     * Sets UTF-8 as the accepted charset and 5,000 ms connect and read timeouts on the new
     * connection.
     */
    @Override
    public HttpConnection getHttpConnection(String url) throws IOException {
        HttpConnection connection = new HttpConnection(new URL(url));
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    /**
     * Does nothing until the dashboard tab exists. Then it rebuilds the dashboard's panels and
     * layout and queues background refreshes for the screen and its insight panel.
     */
    @Override
    public void refreshDashboard() {
        final DashboardScreen screen = (DashboardScreen) viewsByCaption.get(getMessage("Dashboard"));
        if (screen != null) {
            screen.refreshPanels();
            screen.buildLayout();
            backgroundRefresher.queueRefresh(screen);
            backgroundRefresher.queueRefresh(screen.getInsightPanel());
        }
    }

    /**
     * Refreshes the failed-engines panel while it is shown, and queues a background refresh when
     * the panel listens for one.
     */
    public void refreshEnginePanel() {
        if (enginePanel != null) {
            enginePanel.onRefresh();
            if (enginePanel instanceof BackgroundRefreshListener) {
                backgroundRefresher.queueRefresh((BackgroundRefreshListener) enginePanel);
            }
        }
    }

    /**
     * Stores the non-insight monitor events, fetched with the fixed filter arguments shown, in
     * severeMonitorEvents and returns how many there are. An uninitialized engine gives 0 and
     * leaves the previous list untouched.
     */
    public int countSevereEvents(ISymmetricEngine engine) {
        int errors = 0;
        if (engine.isInitialized()) {
            severeMonitorEvents.clear();
            for (MonitorEvent event : engine.getExtensionService().getExtensionPoint(IMonitorService.class)
                    .getMonitorEventsFiltered(-1, null, 300, null, false)) {
                // Exclude insights
                if (!event.isInsight()) {
                    severeMonitorEvents.add(event);
                }
            }
            errors = severeMonitorEvents.size();
        }
        return errors;
    }

    /**
     * Rebuilds the node menu only when the started, starting or failed count differs from the last
     * rebuild. Started means total minus failed: 4 engines with 1 failed gives 3.
     */
    public void refreshNodeListIfChanged() {
        SymmetricEngineHolder holder = this.getSymmetricEngineHolder();        
        int newEnginesStartingCount = holder.getNumerOfEnginesStarting();
        int newEnginesFailedCount = holder.getEnginesFailedNames().size();
        int newEnginesStartedCount = holder.getEngineCount() - newEnginesFailedCount;
        if (lastStartedCount != newEnginesStartedCount || lastStartingCount != newEnginesStartingCount || lastFailedCount != newEnginesFailedCount) {
            refreshNodeList();
            lastStartedCount = newEnginesStartedCount;
            lastStartingCount = newEnginesStartingCount;
            lastFailedCount = newEnginesFailedCount;
        }
    }

    /**
     * Rebuilds the engine submenu. An engine gets ' starting' (initialized) or ' preparing' (not
     * yet) with an hourglass, or ' failed' with an alert icon when it stopped after an exception.
     * Names the holder reports as starting or failed but that are not among the known engines are
     * added afterwards. Finally the menu caption shows the selected engine.
     */
    @Override
    public void refreshNodeList() {
        final SubMenu nodeItemSubMenu = nodeMenuItem.getSubMenu();
        nodeItemSubMenu.removeAll();
        Collection<ISymmetricEngine> engines = getSymmetricEngines();

        // Copies, because names found among the engines are removed from these sets, leaving only
        // the extra names for the two loops that follow.
        Set<String> startingEngineNames = new HashSet<>(getSymmetricEngineHolder().getEnginesStartingNames());
        Map<String, FailedEngineInfo> failedEngineMap = new HashMap<>(getSymmetricEngineHolder().getEnginesFailed());
        Set<String> failedEngineNames = new HashSet<>(failedEngineMap.keySet());
        lastStartingCount = startingEngineNames.size();
        lastFailedCount = failedEngineNames.size();
        lastStartedCount = getSymmetricEngineHolder().getEngineCount() - lastFailedCount; 

        for (ISymmetricEngine engine : engines) {
            final String engineName = engine.getEngineName();
            String name = engineName;
            Icon icon = null;
            boolean failed = false;
            if (engine.isStarting()) {
                icon = new Icon(VaadinIcon.HOURGLASS);
                if (engine.isInitialized()) {
                    name += " starting";
                } else {
                    name += " preparing";
                }
                startingEngineNames.remove(engine.getEngineName());
            } else if (!engine.isStarted() && !engine.isStarting() && engine.getLastException() != null) {
                failed = true;
                name += " failed";
                icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
                failedEngineNames.remove(engine.getEngineName());
            }

            final Span span = new Span(name);
            if (icon != null) {
                span.add(sizeIcon(icon));
            }
            if (!failed) {
                // Clicking a healthy engine stops all refreshers, switches to it, re-enters the
                // current view so it reloads for that engine, and relabels the menu.
                nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
                    if (backgroundRefresher != null) {
                        backgroundRefresher.unregisterAll();
                        setSymmetricEngine(engineName);
                        if (currentView instanceof ConsoleView) {
                            ConsoleView view = (ConsoleView) currentView;
                            goToView(findViewName((Component) view));
                        }
                        nodeMenuItem.setText(engineName);
                        nodeMenuItem.add(nodeMenuIcon);
                    }
                });
            } else if (failedEngineMap.containsKey(engineName)) {
                // A failed engine with startup details opens the failure dialog; its entry is then
                // removed from the map.
                final FailedEngineInfo info = failedEngineMap.get(engineName);
                nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
                    new EngineStartupFailureDialog(getSymmetricEngineHolder(), info).open();
                });
                failedEngineMap.remove(engineName);
            } else {
                // A failed engine without recorded details is listed but does nothing when
                // clicked.
                nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
                });
            }                
        }

        for (String name : startingEngineNames) {
            Span span = new Span(name + " connecting");
            span.add(sizeIcon(new Icon(VaadinIcon.HOURGLASS)));
            nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {});
        }

        for (String name : failedEngineNames) {
            Span span = new Span(name + " failed");
            span.add(sizeIcon(new Icon(VaadinIcon.EXCLAMATION_CIRCLE)));
            if (failedEngineMap.containsKey(name)) {
                nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {
                    new EngineStartupFailureDialog(getSymmetricEngineHolder(), failedEngineMap.get(name)).open();
                });
            } else {
                nodeItemSubMenu.addItem(span, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) e -> {});
            }
        }

        // Uses the engineName field, not the loop's local name.
        nodeMenuItem.setText(engineName);
        nodeMenuItem.add(nodeMenuIcon);
    }

   private Icon sizeIcon(Icon icon) {
        icon.setSize("19px");
        icon.getStyle().set("margin-left", "8px");
        return icon;
    }

    /**
     * Must be called before showMainContent runs, which is the only place that reads it, and only
     * outside canvas mode.
     */
    public void setAutoLoginUser(String autoLoginUser) {
        this.autoLoginUser = autoLoginUser;
    }
    
    @Override
    public boolean isExperimentOn() {
        return experimentOn;
    }

    /**
     * Passes the closing notice only to the current view, and only when it is a ConsoleView.
     */
    public void applicationClosing() {
		if (currentView instanceof ConsoleView) {
			((ConsoleView) currentView).applicationClosing();
		}
	}

    /**
     * Opens the add-tables wizard when all three conditions hold. The engine context must have no
     * table.wizard.do.not.show value, and the user needs write access to 'Add Table(s) Wizard'.
     * Either forced must be true, or this must be a registration server with no trigger routers;
     * && binds tighter than ||. Returns true when the wizard opened and false when do-not-show is
     * set; otherwise forced comes back as passed.
     */
    @Override
    public boolean displayAddTables(boolean forced) {
        ISymmetricEngine engine = this.getSymmetricEngine();
        String noShow = engine.getContextService().getString("table.wizard.do.not.show");
        if (noShow == null) {
            if (currentUser.hasPrivilegeWrite("Add Table(s) Wizard")
                    && (engine.getNodeService().isRegistrationServer() && engine.getTriggerRouterService()
                            .getTriggerRouters(false).size() == 0 || forced)) {
                forced = true;
                new AddTablesWizard(this, false, true).open();
            }
        } else {
            forced = false;
        }
        return forced;
    }

    /**
     * Applies when the user may write 'Add Node' and either forced is set or this is a
     * registration server whose only node is itself. Returns true whenever these hold, even when
     * adding one node would exceed the license and the wizard stays closed. That check passes no
     * violation list, so a violation there also swaps in the violation tabs.
     */
    @Override
    public boolean displayConnectDatabase(boolean forced) {
        ISymmetricEngine engine = this.getSymmetricEngine();

        // Show Add Node Wizard (Connect Database wizard)
        if (currentUser.hasPrivilegeWrite("Add Node")
                && (forced || engine.getNodeService().isRegistrationServer() && engine.getNodeService().findAllNodes(true).size() == 1)) {
            forced = true;
            if (! checkLicenseViolations(1, 0, null)) {
                new ConnectDatabaseWizard(this, null, false, true).open();
            }
        }

        return forced;
    }

    /**
     * Returns false when load.wizard.do.not.show is set or the node has no identity. Otherwise it
     * needs 'Load Data' write access and more than a lone registration server. The wizard opens
     * when forced, or when no other node has an initial load time yet; a registration server with
     * two other nodes, neither loaded, opens it.
     */
    @Override
    public boolean displayLoadData(boolean forced) {
        ISymmetricEngine engine = this.getSymmetricEngine();
        String noShow = engine.getContextService().getString("load.wizard.do.not.show");
        Node identity = engine.getNodeService().findIdentity();
        if (noShow != null || identity == null) {
            forced = false;
        } else if (currentUser.hasPrivilegeWrite("Load Data")
                && (! engine.getNodeService().isRegistrationServer() || engine.getNodeService().findAllNodes(true).size() != 1)) {
            
            String currentNodeId = identity.getNodeId();

            Map<String, NodeSecurity> nodeSecurities = engine.getNodeService().findAllNodeSecurity(true);
            boolean anyNodesLoaded = false;
            for (Map.Entry<String, NodeSecurity> entry : nodeSecurities.entrySet()) {
                if (! entry.getValue().getNodeId().equals(currentNodeId) && entry.getValue().getInitialLoadTime() != null) {
                    anyNodesLoaded = true;
                    break;
                }
            }

            if (forced || ! anyNodesLoaded) {
                forced = true;
                // Kept in loadDataWizard so that updateSyncProgress can report table setup
                // progress to it.
                loadDataWizard = new LoadDataWizard(this, null, currentNodeId, null, true);
                loadDataWizard.open();
            }
        }

        return forced;
    }

    @Override
    public Collection<Trigger> findMatchingTriggers(
            List<Trigger> triggers, String catalog, String schema, String table) {
        return getSymmetricEngine().getTriggerRouterService().
                findMatchingTriggers(triggers, catalog, schema, table);
    }

    /**
     * Returns the first trigger router on the given link whose table name matches ignoring case
     * and whose catalog and schema each match. Each matches by a wildcard, both blank, a blank
     * trigger value with the argument equal to the current default, or exact equality. A trigger
     * with a blank schema matches 'public' only when the default schema is 'public'. table must
     * not be null; no match gives null.
     */
    @Override
    public TriggerRouter findMatchingTriggerRouter(
            List<TriggerRouter> triggerRouters, NodeGroupLink link, String catalog, String schema, String table) {
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (triggerRouter.getRouter().getNodeGroupLink().equals(link)) {
                boolean catalogMatches = triggerRouter.getTrigger().isSourceCatalogNameWildCarded() ||
                        (StringUtils.isBlank(catalog) && StringUtils.isBlank(triggerRouter.getTrigger().getSourceCatalogName())) ||
                        ((StringUtils.isBlank(triggerRouter.getTrigger().getSourceCatalogName()) && 
                                StringUtils.isNotBlank(catalog) && catalog.equals(getCurrentCatalog())) ||
                                (StringUtils.isNotBlank(catalog) && catalog.equals(triggerRouter.getTrigger().getSourceCatalogName())));
                boolean schemaMatches = triggerRouter.getTrigger().isSourceSchemaNameWildCarded() ||
                        (StringUtils.isBlank(schema) && StringUtils.isBlank(triggerRouter.getTrigger().getSourceSchemaName())) ||  
                        ((StringUtils.isBlank(triggerRouter.getTrigger().getSourceSchemaName()) && 
                                StringUtils.isNotBlank(schema) && schema.equals(getCurrentSchema())) ||
                                (StringUtils.isNotBlank(schema) && schema.equals(triggerRouter.getTrigger().getSourceSchemaName())));
                boolean tableMatches = table.equalsIgnoreCase(triggerRouter.getTrigger().getSourceTableName());
                if (catalogMatches && schemaMatches && tableMatches) {
                    return triggerRouter;
                }
            }
        }
        return null;
    }

    /**
     * True only when the symmetric.standalone.web system property is 'true', ignoring case.
     */
    @Override
    public boolean isRunningStandalone() {
        return System.getProperty("symmetric.standalone.web", "false").equalsIgnoreCase("true");
    }

    /**
     * Writes the user setting only when the value actually changes, so setting the same value
     * again saves nothing.
     */
    @Override
    public void setShowAdvanced(boolean value) {
        IProConsoleService consoleService = this.getProConsoleService();
        String userId = this.getConsoleUser().getUserId();
        TypedProperties settings = consoleService.getSettings(userId);
        if (value != settings.is("form.show.advanced.options")) {
            settings.put("form.show.advanced.options", Boolean.toString(value));
            consoleService.saveSettings(settings, userId);
        }
    }

    @Override
    public boolean isShowAdvanced() {
        TypedProperties settings = this.getProConsoleService().getSettings(this.getConsoleUser().getUserId());
        return settings.is("form.show.advanced.options");
    }

    @Override
    public BadgeLayout getBadge() {
        return badge;
    }

    @Override
    public List<MonitorEvent> getSevereMonitorEventList() {
        return severeMonitorEvents;
    }
    
    /**
     * Parses the event details as a JSON list of log summaries. Missing, empty or malformed
     * details (the last are logged) give an empty immutable list, never null.
     */
    public static List<LogSummary> parseEventSummaries(MonitorEvent event) {
        List<LogSummary> summaries = null;
        try {
            if (event.getDetails() != null && event.getDetails().length() > 0) {
                summaries = ButtonFactory.getMonitorEventGson().fromJson(event.getDetails(), new TypeToken<List<LogSummary>>() {
                }.getType());                                
            }
        } catch (Exception ex) {
            LOG.info("Failed to deserialize event: " + event.getMonitorId() + " " + event.getDetails(), ex);
        }

        if (summaries == null) {
            summaries = Collections.emptyList();
        }

        return summaries;
    }

    /**
     * Parses the details as a JSON list of node ids. A parse failure or a null result gives a new
     * mutable empty list.
     */
    protected static List<String> parseEventNodes(MonitorEvent event) {
        List<String> nodes = null;
        try {
            if (event.getDetails() != null) {
                nodes = ButtonFactory.getMonitorEventGson().fromJson(event.getDetails(), new TypeToken<List<String>>() {
                }.getType());
            }
        } catch (Exception ex) {
            LOG.info("Failed to deserialize event: " + event.getMonitorId() + " " + event.getDetails(), ex);
        }

        if (nodes == null) {
            return new ArrayList<String>();
        }

        return nodes;
    }

    /**
     * Parses the details into a BatchErrorHolder only for unresolved events. Resolved events, null
     * details and parse failures give null.
     */
    public static BatchErrorHolder parseEventDetail(MonitorEvent event) {
        try {
            if (event.getDetails() != null && !event.isResolved()) {
                return ButtonFactory.getMonitorEventGson().fromJson(event.getDetails(), BatchErrorHolder.class);
            }
        } catch (Exception ex) {
            LOG.info("Failed to deserialize event: " + event.getMonitorId() + " " + event.getDetails(), ex);
        }
        return null;
    }

    /**
     * Compares current usage plus the proposed additions with the limits of the given key or, when
     * key is null, of the license service; a limit of zero or less is not checked. Violations go
     * into violationList when one is given. With no list, no tables to add and no key, any
     * violation also replaces the main content with violation tabs. Returns whether any violation
     * was found; with neither engine nor key it checks nothing and returns false.
     */
    @Override
    public boolean checkLicenseViolations(int nodesToAdd, int tablesToAdd, Collection<String> groupIdsToAdd, List<Violation> violationList, LicenseKey key) {
        ISymmetricEngine engine = this.getSymmetricEngine();
        int totalNodes = 0;
        List<Violation> internalList = new ArrayList<>();
        StringBuilder violations = new StringBuilder();
        if (engine != null || key != null) {            
            int maxNodes = key != null ? key.getMaxNodes() : getLicenseService().getMaxNodes();
            int maxTables = key != null ? key.getMaxDatabases() : getLicenseService().getMaxDatabases();
            int maxRows = key != null ? key.getMaxConnections() : getLicenseService().getMaxConnections();
            int maxGroups = key != null ? key.getMaxTables() : getLicenseService().getMaxTables();
            int mobileMultiplier = key != null ? key.getLicenseTier() : getLicenseService().getLicenseTier();

            // When the tier is above 1, mobile nodes are counted in groups of that size; see
            // countLicensedNodes.
            if (engine != null) {
                if (mobileMultiplier > 1) {
                    totalNodes = countLicensedNodes(engine.getNodeService().findAllNodes(true), mobileMultiplier);
                } else {
                    totalNodes = engine.getNodeService().findAllNodes(true).size();
                }
            }

            if (nodesToAdd > 0) {
                totalNodes += nodesToAdd;
            }

            // With a limit of 5, five nodes and nodesToAdd of 1, the total of 6 exceeds 5 and the
            // message says the maximum is already reached. Without an addition, the message shows
            // the found and allowed counts.
            if (totalNodes > maxNodes && maxNodes > 0) {
                String message = null;
                if (nodesToAdd > 0) {
                    message = String.format("You have already configured the maximum number of nodes this license allows, %s.", maxNodes);
                } else {
                    message = String.format("You are over the maximum number of nodes this license allows. \n\nFound %s\nAllowed %s", totalNodes,
                            maxNodes);
                }
                violations.append(message);
                internalList.add(new Violation(message, maxNodes, totalNodes, "Nodes"));
            }

            if (maxTables > 0) {
                int totalTables = 0;
                if (engine != null) {
                    List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
                    // The table-name set is rebuilt only when the trigger-router count changes, so
                    // changes that keep the count the same reuse the cached set.
                    if (triggerRouters.size() != lastTriggerRouterCount) {
                        tableNames.clear();
                        lastTriggerRouterCount = triggerRouters.size();
                        collectTableNames(tableNames, engine.getTriggerRouterService().getTriggerRouters(false));
                    }
                    totalTables = tableNames.size();
                }

                if (tablesToAdd > 0) {
                    totalTables += tablesToAdd;
                }

                if (totalTables > maxTables) {
                    String message = null;
                    if (tablesToAdd > 0) {
                        message = String.format("Adding more tables will exceed maximum number of tables this license allows, %s..", maxTables);
                    } else {
                        message = String.format("\nYou are over the maximum number of tables this license allows. \nFound %s\nAllowed %s.",
                                totalTables, maxTables);
                    }
                    violations.append(message);
                    internalList.add(new Violation(message, maxTables, totalTables, "Tables"));
                }
            }

            if (maxRows > 0 && engine != null && engine.getStatisticManager() instanceof IThroughputStatisticManager) {
                IThroughputStatisticManager statisticManager = (IThroughputStatisticManager) engine.getStatisticManager();
                // The argument is 1000*60*60*24 = 86,400,000 ms, one day, matching the 24-hour
                // wording of the message.
                long throughput = statisticManager.getThroughput(1000 * 60 * 60 * 24);
                if (throughput > maxRows) {
                    String message = String.format("You are over the maximum number of rows replicated this license allows in a 24 hour period. \n\nRows Replicated %s\nAllowed %s.", throughput, maxRows);
                    violations.append(message);
                    internalList.add(new Violation(message, maxRows, throughput, "Rows"));
                }
            }

            if (maxGroups > 0) {
                // Counts each distinct source and target group of the configured links, plus any
                // proposed ids; the set removes duplicates.
                HashSet<String> nodeGroups = new HashSet<String>();
                if (engine != null) {
                    for (NodeGroupLink link : engine.getConfigurationService().getNodeGroupLinks(false)) {
                        nodeGroups.add(link.getSourceNodeGroupId());
                        nodeGroups.add(link.getTargetNodeGroupId());
                    }
                }

                if (groupIdsToAdd != null) {
                    nodeGroups.addAll(groupIdsToAdd);
                }

                if (nodeGroups.size() > maxGroups) {
                    String message = String.format("You are over the maximum number of node groups this license allows. Found %s, but allowed %s.",
                            nodeGroups.size(), maxGroups);
                    violations.append(message);
                    internalList.add(new Violation(message, maxGroups, nodeGroups.size(), "Groups"));
                }
            }

            // Lockout path: only a caller that passes no list, no tables to add and no key reaches
            // it. Table additions and key previews only report their violations.
            if (violations.length() > 0 && violationList == null && tablesToAdd <= 0 && key == null) {
                LOG.warn("Logging out because license violation detected: " + violations.toString());
                
                enginesInError = false;
    
                mainLayout.removeAll();
    
                // A new top bar is built and placed inside mainLayout, and the field references
                // used by the rest of the window now point to its components.
                mainLayout.add(createTopBar());
                this.refreshDashboard();
    
                topBar.setVisible(true);
                logoImage.setVisible(true);
    
                userOptionsItem.setVisible(false);
                refreshNodeListIfChanged();
                userOptionsItem.setText(currentUser.getUserId());
                userOptionsItem.add(userOptionsIcon);
                userMenuBar.getElement().setAttribute("title", getMessage("Welcome, ") + currentUser.getFirstName());
    
                ViolationEditPanel violationPanel = new ViolationEditPanel(this, internalList);
                LicenseKeyEditPanel licensePanel = new LicenseKeyEditPanel(this);
                licensePanel.init();
                licensePanel.onRefresh();
                SupportPanel supportPanel = new SupportPanel(this);
                supportPanel.init();
                TabbedApplicationPanel tabs = new TabbedApplicationPanel();
                tabs.setMainTab("Violation", null, violationPanel);
                tabs.add(licensePanel, "License");
                tabs.add(supportPanel, "Support");
                mainLayout.add(tabs);
    
                for (Violation violation : internalList) {
                    LOG.info("License violation [" + violation.getType() + "] value of " + violation.getActual() + " exceeds "
                            + violation.getExpected());
                }            
            }
    
            // Violations are copied out whether or not the lockout ran.
            if (violationList != null) {
                violationList.addAll(internalList);
            }        
        }

        return violations.length() > 0;
    }

    /**
     * Adds the lower-cased source table of each trigger that syncs at least one of insert, update
     * or delete. Triggers with all three off are not counted, and the set merges case variants
     * such as Orders and ORDERS.
     */
    public static void collectTableNames(Set<String> tables, List<TriggerRouter> triggerRouters) {
        for (TriggerRouter tr : triggerRouters) {
            if (tr.getTrigger().isSyncOnInsert() || tr.getTrigger().isSyncOnDelete() || tr.getTrigger().isSyncOnUpdate()) {
                tables.add(tr.getTrigger().getSourceTableNameLowerCase());
            }
        }
    }

    /**
     * Non-mobile nodes count one each, and mobile nodes are divided by the multiplier and rounded
     * up. Three regular and five mobile nodes with multiplier 2 give 3 + ceil(5/2) = 6.
     */
    public static int countLicensedNodes(List<Node> nodes, int mobileMultiplier) {
        int nodeCount = 0;
        int mobileCount = 0;
        for (Node n : nodes) {
            if (isMobileDeployment(n.getDeploymentType())) {
                mobileCount++;
            } else {
                nodeCount++;
            }
        }
        if (mobileCount > 0) {
            nodeCount += (int) Math.ceil((double) mobileCount / (double) mobileMultiplier);
        }
        return nodeCount;
    }

    /**
     * Only the exact lower-case values android, cclient and mobile count as mobile; null does not.
     */
    public static boolean isMobileDeployment(String deploymentType) {
        return deploymentType != null && (deploymentType.equals("android") || deploymentType.equals("cclient") || deploymentType.equals("mobile"));
    }

    /**
     * Passes no list, so a violation found here can start the lockout when no tables are being
     * added.
     */
    @Override
    public boolean checkLicenseViolations(int nodesToAdd, int tablesToAdd, Collection<String> groupIdsToAdd) {
        return checkLicenseViolations(nodesToAdd, tablesToAdd, groupIdsToAdd, null);
    }

    @Override
    public boolean checkLicenseViolations(int nodesToAdd, int tablesToAdd, Collection<String> groupIdsToAdd, List<Violation> violationList) {
        return checkLicenseViolations(nodesToAdd, tablesToAdd, groupIdsToAdd, violationList, null);
    }

    /**
     * Applies to users that require a glass break. A missing start or end, or a current time
     * outside the half-open window [start, end), logs the user out and returns false. With a start
     * of 10:00 and an end of 11:00, 10:59 is valid and 11:00 has expired. No user, or a user
     * without the requirement, returns true.
     */
    @Override
    public boolean checkIfGlassIsStillBroken() {
        ConsoleUser user = this.getConsoleUser();
        long time = new Date().getTime();
        if (user != null && user.isGlassBreakRequired() && (user.getBreakGlassStartTime() == null
                || user.getBreakGlassEndTime() == null || time < user.getBreakGlassStartTime().getTime()
                || time >= user.getBreakGlassEndTime().getTime())) {
            LOG.warn(String.format("Logging out user '%s' because the glass break has expired", user.getUserId()));
            logout();
            return false;
        }
        return true;
    }

    /**
     * These metadata lookups run only when console.remote.meta.data is true (default false) and
     * otherwise return null. Any exception, including a catalog or schema missing from the nested
     * maps, also gives null.
     */
    @Override
    public List<String> getCatalogs(String sourceNodeGroupId) {
        if (this.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                return new ArrayList<>(getMetaDataService().getTables(sourceNodeGroupId).keySet());
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public List<String> getSchemas(String sourceNodeGroupId, String catalog) {
        if (this.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                // Only warns the user when metadata is incomplete; the lookup still goes ahead
                // with whatever is loaded.
                checkMetaDataReady(sourceNodeGroupId);
                return new ArrayList<>(getMetaDataService().getTables(sourceNodeGroupId).get(catalog).keySet());
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public List<String> getTables(String sourceNodeGroupId, String catalog, String schema) {
        if (this.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            // When the requested group is this node's own group, local metadata for all engines is
            // refreshed first, so the local answer is current.
            if (sourceNodeGroupId != null && getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId().equals(sourceNodeGroupId)) {
                getMetaDataService().refreshLocalMetaData(new HashSet<ISymmetricEngine>(getSymmetricEngineHolder().getEngines().values()));
            }
            try {
                return getMetaDataService().getTables(sourceNodeGroupId).get(catalog).get(schema);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A null readiness answer is treated as not ready.
     */
    protected void checkMetaDataReady(String sourceNodeGroupId) {
        if (this.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            Boolean isReady = getMetaDataService().isReady(sourceNodeGroupId);
            if (isReady == null || !isReady) {
                CommonUiUtils.notify("Metadata Still Loading",
                        "Not all metadata about catalogs, schemas, and table names are available yet.");
            }
        }
    }

    @Override
    public String getDefaultCatalog(String sourceNodeGroupId) {
        if (this.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                return getMetaDataService().getDefaultCatalog(sourceNodeGroupId);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getDefaultSchema(String sourceNodeGroupId) {
        if (this.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
            try {
                return getMetaDataService().getDefaultSchema(sourceNodeGroupId);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Size of the table-name cache from the last license check. It is 0 before any check, and also
     * when no positive table limit applies, since the cache is filled only under such a limit.
     */
    @Override
    public int getTableCount() {
        return tableNames.size();
    }

    @Override
    public void resetLicense() {
        getLicenseService().reloadLicense();
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getUrlPath() {
        return urlPath;
    }

    /**
     * Update SYNC TRIGGERS progress bar.
     */

    @Override
    public void syncTriggersStarted() {
        // Resets the counts. Only while this window is attached does it also show the preparing
        // bar at 0; when detached, nothing on screen changes.
        triggersToSyncCount = 1;
        triggersSyncedCount = 0;
        UI ui = this.getUI().orElse(null);
        if (ui != null && ui.isAttached()) {
            if (syncTriggersLayout != null) {
                syncTriggersLayout.setProgress(0);
                setProgressLayoutVisible(syncTriggersLayout, true);
            }
        }
    }

    /**
     * All trigger callbacks pass through updateSyncProgress. Only triggerInactivated passes false,
     * so an inactivation updates a visible bar but never reveals a hidden one.
     */
    public void triggerCreated(int triggersToSyncCount, int triggersSyncedCount, Trigger trigger, TriggerHistory history) {
        updateSyncProgress(triggersToSyncCount, triggersSyncedCount, true);
    }

    @Override
    public void triggerChecked(int triggersToSyncCount, int triggersSyncedCount) {
        updateSyncProgress(triggersToSyncCount, triggersSyncedCount, true);
    }

    public void triggerFailed(int triggersToSyncCount, int triggersSyncedCount, Trigger trigger, Exception ex) {
        updateSyncProgress(triggersToSyncCount, triggersSyncedCount, true);
    }

    public void triggerInactivated(int triggersToSyncCount, int triggersSyncedCount, Trigger trigger, TriggerHistory oldHistory) {
        updateSyncProgress(triggersToSyncCount, triggersSyncedCount, false);
    }

    public void tableDoesNotExist(int triggersToSyncCount, int triggersSyncedCount, Trigger trigger) {
        updateSyncProgress(triggersToSyncCount, triggersSyncedCount, true);
    }

    @Override
    public void syncTriggersEnded() {
        triggersToSyncCount = 0;
        triggersSyncedCount = 0;
        UI ui = this.getUI().orElse(null);
        if (ui != null && ui.isAttached()) {
            if (syncTriggersLayout != null) {
                if (syncTriggersLayout.isVisible()) {
                    setProgressLayoutVisible(syncTriggersLayout, false);
                }
                syncTriggersLayout.setProgress(0);
            }
        }
    }

    /**
     * Stores the counts, then, while the window is attached, updates the bar and any open
     * load-data wizard. The fraction is capped at 0.99, so the bar shows at most 99% until
     * syncTriggersEnded hides it: 50 of 200 shows 25%, and 200 of 200 shows 99%.
     */
    private void updateSyncProgress(int triggersToSyncCount, int triggersSyncedCount, boolean setVisible) {
        this.triggersToSyncCount = triggersToSyncCount;
        this.triggersSyncedCount = triggersSyncedCount;
        UI ui = this.getUI().orElse(null);
        if (ui != null && ui.isAttached()) {
            if (syncTriggersLayout != null) {
                if (!syncTriggersLayout.isVisible() && setVisible) {
                    setProgressLayoutVisible(syncTriggersLayout, true);
                }
                syncTriggersLayout.setProgress(Math.min((float) triggersSyncedCount / triggersToSyncCount, 0.99f));
            }
            if (loadDataWizard != null && loadDataWizard.isOpened()) {
                loadDataWizard.updateTableSetupProgress(triggersSyncedCount, triggersToSyncCount);
            }
        }
    }

    /**
     * Captures the selected engine name now and applies the change under the UI lock only if that
     * engine is still selected, so progress from one engine does not appear after a switch. The
     * scroller stays visible while any fixed bar is visible or any install bar exists.
     */
    private void setProgressLayoutVisible(HorizontalLayout layout, boolean visible) {
        String engineName = this.getSymmetricEngine().getEngineName();
        final UI ui = syncTriggersLayout.getUI().orElse(UI.getCurrent());
        if (ui != null) {
            ui.access((Command & Serializable) () -> {
                ISymmetricEngine thisEngine = getSymmetricEngine();
                if (engineName != null && thisEngine != null && engineName.equals(thisEngine.getEngineName())) {                    
                    layout.setVisible(visible);
                    progressScroller.setVisible(visible || !progressLayoutsByEngine.isEmpty() ||
                            progressLayouts.stream().anyMatch(progressBarLayout -> progressBarLayout.isVisible()));
                }
            });
        }
    }

    /**
     * Tracks database install progress for each engine. The first statement for an engine creates
     * its bar and adds it under the UI lock. Statements before the last show the capped fraction,
     * and once statementNumber reaches totalStatements the bar is removed and dropped from the
     * map. Statement 30 of 120 shows 25%.
     */
    @Override
    public void sqlApplied(String engineName, String sql, int statementNumber, int totalStatements) {
        UI ui = this.getUI().orElse(null);
        if (ui != null && ui.isAttached() && syncTriggersLayout != null) {        	
            // The scroller's only child is the panel built in createTopBar.
            VerticalLayout progressBarPanelContent = (VerticalLayout) progressScroller.getChildren().findFirst().get();
            ProgressBarLayout layout;
            if (progressLayoutsByEngine.containsKey(engineName)) {
                layout = progressLayoutsByEngine.get(engineName);
            } else {
                layout = new ProgressBarLayout(getMessage("Installing ") + engineName);
                getUI().get().access((Command & Serializable) () -> {
                    progressBarPanelContent.add(layout);
                    progressBarPanelContent.setHorizontalComponentAlignment(Alignment.END, layout);
                    progressLayoutsByEngine.put(engineName, layout);
                });
            }

            if (statementNumber < totalStatements) {
                ui.access((Command & Serializable) () -> {
                    if (!layout.isVisible()) {
                        setProgressLayoutVisible(layout, true);
                    }
                    layout.setProgress(Math.min((float) statementNumber / totalStatements, 0.99f));
                });             
            } else {
                ui.access((Command & Serializable) () -> {
                    progressBarPanelContent.remove(layout);
                    progressLayoutsByEngine.remove(engineName);
                });             
            }
        }
    }

    public void updateSnapshotProgress(String engineName, int stepNumber, int totalSteps) {
        updateProgress(engineName, stepNumber, totalSteps, snapshotLayout);
    }

    public void updateIgnoredBatchesProgress(String engineName, int batchNumber, int totalBatches) {
        updateProgress(engineName, batchNumber, totalBatches, ignoredBatchesLayout);
    }

    public void updateChannelBalanceProgress(String engineName, int stepNumber, int totalSteps) {
        updateProgress(engineName, stepNumber, totalSteps, channelBalanceLayout);
    }

    public void updateConfigImportProgress(String engineName, int stepNumber, int totalSteps) {
        updateProgress(engineName, stepNumber, totalSteps, configImportLayout);
    }

    /**
     * Ignored for any engine other than the selected one. Shows the bar while stepNumber is below
     * totalSteps and hides it once the steps reach the total: step 3 of 4 shows 75%, step 4 of 4
     * hides the bar.
     */
    private void updateProgress(String engineName, int stepNumber, int totalSteps, ProgressBarLayout layout) {
        if (layout != null && engineName.equals(getSymmetricEngine().getEngineName())) {
            if (stepNumber < totalSteps && !layout.isVisible()) {
                setProgressLayoutVisible(layout, true);
            } else if (stepNumber >= totalSteps && layout.isVisible()) {
                setProgressLayoutVisible(layout, false);
            }
            layout.setProgress(Math.min((float) stepNumber / totalSteps, 0.99f));
        }        
    }

    @Override
    public void setLoadDataWizard(LoadDataWizard loadDataWizard) {
        this.loadDataWizard = loadDataWizard;
    }

    @Override
    public int getTriggersToSyncCount() {
        return triggersToSyncCount;
    }

    @Override
    public int getTriggersSyncedCount() {
        return triggersSyncedCount;
    }

    protected void shutdown() {
        LOG.info("MainWindow" + (currentUser != null ? " for user " + currentUser.getUserId() : "") + " is shutting down.");
        if (backgroundRefresher != null) {
            backgroundRefresher.shutdown();
        }
    }

    /**
     * One labelled progress row: a 180px label, a percentage text and a 150px bar. Rows start
     * hidden, and MainWindow decides when they show.
     */
    class ProgressBarLayout extends HorizontalLayout {

        private static final long serialVersionUID = 1L;

        private ProgressBar progressBar;
        private Span caption;

        public ProgressBarLayout(String spanText) {
            setVisible(false);
            setSizeFull();

            getStyle().set("margin-top", "10px");

            Span s = new Span(spanText);
            s.setWidth("180px");
            add(s);            
            progressBar = new ProgressBar();
            progressBar.setWidth("150px");
            progressBar.setValue(0);
            caption = new Span();

            add(caption, progressBar);
            
            setVerticalComponentAlignment(Alignment.END, progressBar);
        }

        /**
         * Updates under the lock of the bar's UI, or of the current UI when the bar is not
         * attached; with neither available the update is dropped. The percentage is rounded, so
         * 0.256 shows 26%.
         */
        public void setProgress(float value) {
            UI ui = progressBar.getUI().orElse(UI.getCurrent());
            if (ui != null) {
                ui.access((Command & Serializable) () -> {
                    progressBar.setValue(value);
                    caption.setText(Math.round(value * 100) + "%");
                });
            }
        }
    }
    
    /**
     * Tab click handler bound to a translated caption; clicks before login are ignored.
     */
    protected class ViewMenuListener implements ComponentEventListener<ClickEvent<MenuItem>> {
        
        private static final long serialVersionUID = 1L;
        private String caption;
        
        public ViewMenuListener(String caption) {
            this.caption = caption;
        }
        
        public void navigate(ClickEvent<MenuItem> event) {
            if (currentUser != null) {
                goToView(caption);
                dashboardTab = caption.equals("Dashboard");
                cogButton.setVisible(true);
                if (getSymmetricEngine() != null) {
                    // Starts a background metadata refresh across all engines on every tab switch.
                    getMetaDataService().refreshMetaDataInBackground(new HashSet<ISymmetricEngine>(getSymmetricEngineHolder().getEngines().values()), false);
                }
            }
        }
        
        @Override
        public void onComponentEvent(ClickEvent<MenuItem> event) {
            navigate(event);
        }
    }

    /**
     * The data step counts severe monitor events for the engine. The UI step uses that count to
     * update the error badge, caution text, page title and node menu.
     */
    class EngineStatusRefresher implements BackgroundRefreshListener {
        public Integer fetchErrorCount(ISymmetricEngine engine) {
            return countSevereEvents(engine);
        }

        @Override
        public void onUIError(Throwable ex) {
            // ignored
        }

        public void showErrorCount(Integer errors) {
            ISymmetricEngine engine = getSymmetricEngine();
            if (engine != null && !enginesInError) {
                // The badge is updated when the count is positive and either changed or hidden,
                // and hidden when the count is zero. A visible value of 2 and a new count of 2
                // leaves it alone.
                int oldErrorValue = Integer.parseInt(badge.getValue());
                if (errors > 0 && (oldErrorValue != errors || !badge.isVisible())) {
                    badge.setVisible(true);
                    badge.setValue(Integer.toString(errors));
                    badge.getElement().setAttribute("title", "There were errors detected");
                } else if (errors == 0 && badge.isVisible()) {
                    badge.setVisible(false);
                }

                String nodeId = engine.getNodeId();
                // Caution text reads 'starting' while the engine starts, is hidden once it has
                // started, and reads 'stopped' otherwise; without a node id it stays hidden.
                if (engine.isStarting()) {
                    if (nodeId != null) {
                        cautionSpan.setVisible(true);
                        cautionSpan.setText("Node " + nodeId + " is starting");
                    } else {
                        cautionSpan.setVisible(false);
                    }
                } else if (engine.isStarted()) {
                    cautionSpan.setVisible(false);
                } else {
                    if (nodeId != null) {
                        cautionSpan.setVisible(true);
                        cautionSpan.setText("Node " + nodeId + " is stopped");
                    } else {
                        cautionSpan.setVisible(false);
                    }
                }
                updateTitle(errors);
            }

            // While the failed-engines panel is up, the badge and caution text stay hidden and the
            // panel is refreshed instead.
            if (enginesInError) {
                badge.setVisible(false);
                cautionSpan.setVisible(false);
                refreshEnginePanel();
            }

            refreshNodeListIfChanged();
        }

        @Override
        public void onBackgroundUIRefresh(Object errors) {
            showErrorCount((Integer) errors);
        }

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return fetchErrorCount(engine);
        }
    }

    /**
     * The data step asks the engine's update service whether a newer version exists. The UI step
     * opens the update reminder only when check.software.updates (default true) is on, no reminder
     * is open, and the window is not in the engine error state.
     */
    class UpdateChecker implements BackgroundRefreshListener {
        public Boolean fetchNewVersionAvailable(ISymmetricEngine engine) {
            return engine.getUpdateService().isNewVersionAvailable();
        }

        @Override
        public void onUIError(Throwable ex) {
            // ignored
        }

        public void promptUpdate(Boolean isNewVersionAvailable) {
            ISymmetricEngine engine = getSymmetricEngine();
            if (engine != null && !enginesInError && isNewVersionAvailable
                    && (updateDialog == null || !updateDialog.isOpened())
                    && engine.getParameterService().is("check.software.updates", true)) {
                Date currentTime = new Date();
                long current = currentTime.getTime();

                updateDialog = new UpdateReminderDialog(MainWindow.this);

                // The reminder opens when the latest version changed, or when the reminder
                // interval has passed since the last reminder; an interval of -1 turns off the
                // time-based case.
                if (updateDialog.hasLatestVersionChanged()
                        || (current - updateDialog.getLastReminded() > updateDialog.getReminderInterval()
                                && updateDialog.getReminderInterval() != -1)) {
                    updateDialog.setEnabled(true);
                    updateDialog.setCloseOnEsc(false);
                    updateDialog.setCloseOnOutsideClick(false);
                    updateDialog.setResizable(false);
                    if (!updateDialog.isOpened()) {
                        updateDialog.open();
                    }
                }
            }
        }

        @Override
        public void onBackgroundUIRefresh(Object isNewVersionAvailable) {
            promptUpdate((Boolean) isNewVersionAvailable);
        }

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return fetchNewVersionAvailable(engine);
        }
    }

    /**
     * Has no data step. On each UI refresh it finds this window's registered session and expires
     * it once it has been idle too long.
     */
    class SessionTimeoutRefresher implements BackgroundRefreshListener<Object> {

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return null;
        }

        @Override
        public void onBackgroundUIRefresh(Object backgroundData) {
            for (AppSession userCheck : SessionRegistry.getSessions().values()) {
                if (userCheck != null && userCheck.getVaadinSession() != null 
                        && userCheck.getVaadinSession().getSession() != null
                        && currentUser != null && vaadinSession != null 
                        && userCheck.getVaadinSession().getSession().equals(vaadinSession.getSession())) {
                    Date currentTime = new Date();

                    Date sessionEndTime = null;
                    // Idle time counts from the last recorded activity, or from login when no
                    // activity is recorded.
                    if (userCheck.getLastActivity() == null) {
                        sessionEndTime = userCheck.getLoginTime();
                    } else {
                        sessionEndTime = userCheck.getLastActivity();
                    }
                    IParameterService parameterService = getSymmetricEngine().getParameterService();
                    int timeoutLimit = parameterService.getInt("console.user.session.timeout");
                    // Admins use console.admin.session.timeout when it is positive and shorter. A
                    // user limit of 30 with an admin limit of 10 gives admins 10 minutes; an admin
                    // limit of 45 is ignored.
                    if (currentUser.getRole().equals("ADMIN")) {
                        int adminTimeoutLimit = parameterService.getInt("console.admin.session.timeout");
                        if (adminTimeoutLimit > 0 && adminTimeoutLimit < timeoutLimit) {
                            timeoutLimit = adminTimeoutLimit;
                        }
                    }
                    sessionEndTime = DateUtils.addMinutes(sessionEndTime, timeoutLimit);

                    // On expiry, the HTTP session is invalidated and the Vaadin session is
                    // unregistered.
                    if (currentTime.after(sessionEndTime)) {
                        if (userCheck.getVaadinSession().getSession() != null) {
                            userCheck.getVaadinSession().getSession().invalidate();
                        }
                        SessionRegistry.unregister(vaadinSession);
                    }
                }
            }
        }

        @Override
        public void onUIError(Throwable ex) {
            // ignored
        }
    }

    /**
     * The data step returns the stored key's getIssueDate value, or null when there is no engine,
     * the key text is blank or the key cannot be parsed.
     */
    class LicenseExpiryRefresher implements BackgroundRefreshListener {

        public Date fetchLicenseExpiry(ISymmetricEngine engine) {
            LicenseKey licenseKey = null;
            if (engine != null) {
                String keyStr = engine.getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
                if (keyStr != null && !keyStr.trim().equals("")) {
                    licenseKey = LicenseKeys.parseLicenseKey(keyStr, LicenseKey.class);
                    if (licenseKey != null) {
                        return licenseKey.getIssueDate();
                    }
                }
            }
            return null;
        }

        @Override
        public void onUIError(Throwable ex) {
            // ignored
        }

        /**
         * Prompts when that date is at most 30 days away, counting dates already past; 30 days is
         * 1000*60*60*24*30 = 2,592,000,000 ms. It also needs a logged-in user, no open reminder
         * and a healthy engine. The dialog opens only if the user's last reminder is older than
         * the reminder interval and the interval is not -1.
         */
        public void promptLicenseRenewal(Date backgroundData) {
            ISymmetricEngine engine = getSymmetricEngine();
            if (backgroundData != null) {
                long msUntilExpiration = backgroundData.getTime() - new Date().getTime();
                if (engine != null && !enginesInError && getConsoleUser() != null
                        && (licenseDialog == null || !licenseDialog.isOpened())
                        && msUntilExpiration <= 1000L * 60L * 60L * 24L * 30L) {
                    licenseDialog = new LicenseExpireReminder(MainWindow.this, msUntilExpiration);

                    if (new Date().getTime() - licenseDialog.getLastRemindTime(getProConsoleService().getSettings(getConsoleUser().getUserId())) > licenseDialog
                            .getReminderInterval() && licenseDialog.getReminderInterval() != -1 && !licenseDialog.isOpened()) {
                        licenseDialog.open();
                    }
                }
            }
        }

        @Override
        public void onBackgroundUIRefresh(Object backgroundData) {
            promptLicenseRenewal((Date) backgroundData);
        }

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return fetchLicenseExpiry(engine);
        }
    }
    
    class CertExpiryRefresher implements BackgroundRefreshListener {

        /**
         * Looks up the end date of the current TLS certificate at most once per 20 minutes
         * (20*60000 = 1,200,000 ms). It runs only when https.enable is true (the default) or
         * https2.enable is true. The timestamp is updated before the lookup, so a missing
         * certificate also waits the full interval. Calls in between return null, and the UI step
         * then does nothing.
         */
        public Date fetchCertExpiry(ISymmetricEngine engine) {
            if (System.currentTimeMillis() - lastCertCheckTime > 20 * 60000 &&
                    engine != null && (System.getProperty("https.enable", "true").equals("true") ||
                            System.getProperty("https2.enable", "false").equals("true"))) {
                lastCertCheckTime = System.currentTimeMillis();
                X509Certificate cert = engine.getSecurityService().getCurrentSslCert();
                if (cert != null) {
                    return cert.getNotAfter(); 
                }
            }
            return null;
        }

        @Override
        public void onUIError(Throwable ex) {
            // ignored
        }

        /**
         * Applies the same 30-day window and reminder-interval rules as the license prompt, here
         * to the certificate's end date.
         */
        public void promptCertRenewal(Date backgroundData) {
            ISymmetricEngine engine = getSymmetricEngine();
            if (backgroundData != null) {
                long msUntilExpiration = backgroundData.getTime() - new Date().getTime();
                if (engine != null && !enginesInError && getConsoleUser() != null
                        && (certDialog == null || !certDialog.isOpened())
                        && msUntilExpiration <= 1000L * 60L * 60L * 24L * 30L) {
                    certDialog = new TlsCertificateReminder(MainWindow.this, msUntilExpiration);

                    if (new Date().getTime() - certDialog.getLastRemindTime(getProConsoleService().getSettings(getConsoleUser().getUserId())) > certDialog
                            .getReminderInterval() && certDialog.getReminderInterval() != -1 && !certDialog.isOpened()) {
                        certDialog.open();
                    }
                }
            }
        }

        @Override
        public void onBackgroundUIRefresh(Object backgroundData) {
            promptCertRenewal((Date) backgroundData);
        }

        @Override
        public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
            return fetchCertExpiry(engine);
        }
    }   
}
