/*
 * Builds and runs an editing canvas for replication configuration. It has a diagram of database
 * endpoints and the links between them, a sidebar wizard made of screens, and a summary panel that
 * counts undeployed, remote, pending and deployed endpoints. The edited model lives in a
 * ConfigCanvasContext (endpoints, links, tables, subset rules, transforms) and a
 * ConfigCanvasPosition (diagram coordinates). reset fills them from a saved JSON file, the current
 * engine's database, an imported configuration, or two starter endpoints. The getChanged* methods
 * compare edits against an original snapshot to decide pending icons, change counts and whether
 * Deploy is enabled. Two background refreshers, registered on attach, pick up endpoints that
 * became deployed and save context and positions to per-user JSON files.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.impl.LicenseKey;
import com.norsator.symmetric.console.impl.ConfigScreen;
import com.norsator.symmetric.console.impl.LicenseKeys;
import com.norsator.symmetric.console.impl.ImportConfigScreen;
import com.norsator.symmetric.console.impl.DeployWizard;
import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.model.ColumnRule;
import com.norsator.symmetric.console.model.LookupRule;
import com.norsator.symmetric.console.model.SubselectRule;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink.ConfigCanvasTableGroup;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasPosition.ConfigCanvasCoordinates;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.norsator.symmetric.console.ui.common.PositionableDiv;
import com.norsator.symmetric.console.ui.common.StepProgressLayout;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.norsator.symmetric.console.ui.MainWindow;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.sql.SqlScript;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SyntaxParsingException;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ColumnMatchExpression;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.LookupTableDataRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.DataLoaderService;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.util.FormatUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The canvas stacks the warning ribbon above a horizontal main layout holding the diagram scroller
 * and the sidebar. The navigation, diagram-action and deployment divs are added after those and
 * are placed by explicit top and left values from updateDivPositions. The constructor calls reset
 * before any UI field exists, so reset guards its UI work with null checks on sidebar and
 * deployButton.
 */
public class ConfigCanvas extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ConsoleController controller;

    private String engineName;

    /**
     * True during first-run setup, when there is no engine and no import, so reset created two
     * linked starter endpoints. While it is set, New Replication stays disabled and the diagram
     * ignores selection and new links. reset clears it first and sets it again only for starters;
     * closeSidebarAndClearSelection also clears it.
     */
    private boolean initialSetup;

    /**
     * Set by the New Replication button while the sidebar walks through picking two endpoints.
     * Like initialSetup, it makes endpointSelectedEvent, linkSelectedEvent and linkCreatedEvent
     * return early, and it disables diagram selection in redrawDiagram.
     */
    private boolean addingNewReplication;

    /**
     * The model the canvas edits. reset replaces the whole object when a saved JSON file is
     * deserialized, so other code should reach it through getContext each time rather than keep an
     * old reference.
     */
    private ConfigCanvasContext context = new ConfigCanvasContext();

    /**
     * Diagram coordinates per endpoint. They are kept apart from the context because the Gson from
     * buildGson skips x and y on endpoints. savePositionJsonFile writes them to their own file,
     * and initEndpointPositions replaces this object when that file is read.
     */
    private ConfigCanvasPosition position = new ConfigCanvasPosition();

    /**
     * The endpoint the sidebar treats as the first or source side; a DefineEndpointScreen's
     * isFirst picks between this and secondEndpoint. It stays null while New Replication waits for
     * the user to choose an existing first endpoint.
     */
    private ConfigCanvasEndpoint firstEndpoint;

    private ConfigCanvasEndpoint secondEndpoint;

    /**
     * Browser URL, filled later by the fetchCurrentURL callback in the constructor; null until the
     * client answers.
     */
    private URL url;

    private HorizontalLayout ribbon;

    private Scroller diagramScroller;

    private ConfigCanvasDiagram diagram;

    private PositionableDiv navigationDiv;

    private Button newReplicationButton;

    private Div newReplicationDiv;

    private Tooltip newReplicationTooltip;

    private Button deleteButton;

    private Div deleteDiv;

    private Tooltip deleteTooltip;

    private PositionableDiv diagramActionDiv;

    private PositionableDiv deploymentDiv;

    private Span totalCountSpan;

    private Span endpointSpan;

    private HorizontalLayout undeployedCountLayout;

    private HorizontalLayout remoteCountLayout;

    private HorizontalLayout pendingCountLayout;

    private HorizontalLayout deployedCountLayout;

    private Button resetButton;

    /**
     * updateDeployButtonEnabled owns the enabled state. The deploy click disables the button
     * before the Deploy Wizard worker loads.
     */
    Button deployButton;

    private Tooltip deployTooltip;

    /**
     * Several places read it. While it is deploying, reset keeps the position file and both
     * background refreshers skip their work. While it is open, the Delete shortcut does nothing.
     */
    DeployWizard deployWizard;

    /**
     * Pixel height of the deployment summary div. refreshEndpoints resets it to 90 and adds 25 for
     * each visible count row. updateDivPositions uses it to keep the div near the bottom of the
     * window.
     */
    private int deploymentDivHeight = 190;

    /**
     * Last inner height and width recorded by updateDivPositions. Both stay 0 until that method
     * first runs, which affects endpoint y values computed from windowHeight in reset and
     * addEndpoint.
     */
    private int windowHeight;

    private int windowWidth;

    private ShortcutRegistration deleteShortcutRegistration;

    /**
     * Caches one logo Image per database type so each is built only once; onAttach clears it.
     */
    private Map<DatabaseType, Image> endpointImageMap = new HashMap<>();

    /**
     * Hidden placeholder icon whose outer HTML is pasted into every endpoint that has no database
     * type yet. refreshEndpoints creates it lazily and onAttach drops it.
     */
    private CircleIcon endpointPlaceholderIcon;

    /**
     * src attributes taken from hidden SvgIcons added to this layout, reused as state icons for
     * undeployed and pending endpoints. Null means not yet created since the last attach.
     */
    private String undeployedIconSrc;

    private String pendingIconSrc;

    private VerticalLayout sidebar;

    private HorizontalLayout sidebarHeader;

    private CircleIcon sidebarCloseIcon;

    private Tooltip sidebarCloseIconTooltip;

    private StepProgressLayout progressStepper;

    private VerticalLayout sidebarScreenLayout;

    private HorizontalLayout sidebarErrorMessageLayout;

    private Div helpAnchorDiv;

    private HorizontalLayout sidebarFooter;

    private Button previousButton;

    private Button nextButton;

    private Div nextDiv;

    private Tooltip nextTooltip;

    private ShortcutRegistration nextButtonShortcutRegistration;

    /**
     * Sidebar screens in the order they were shown; the last element is the current screen. Going
     * back needs more than one entry. Several handlers clear it before closing the sidebar so the
     * old screen is not reused.
     */
    private LinkedList<AbstractSidebarScreen> screenHistory = new LinkedList<>();

    /**
     * Both refreshers are created once on first attach and registered with the controller's
     * background refresher service on every attach.
     */
    private EndpointDeploymentRefresher endpointDeploymentRefresher;

    private JsonFileRefresher jsonFileRefresher;

    /**
     * True until reset first reaches its end. Both background refreshers do nothing while it is
     * set, so they never read or save a context that is still being built.
     */
    private boolean initializing = true;

    /**
     * One-shot flag set by forceRefreshJsonFile(). The next JsonFileRefresher pass writes the
     * context file without comparing against the saved snapshot, then clears the flag.
     */
    private boolean forceRefreshJsonFile;

    /**
     * windowHeight and windowWidth of -1 mean the size is unknown and is fetched from the browser
     * asynchronously. reset runs before any component is built, so it only fills the model. Its
     * results, such as initialSetup and firstEndpoint, then decide how the buttons, sidebar and
     * diagram start.
     */
    public ConfigCanvas(ConsoleController controller, ConfigScreen configScreen, int windowHeight, int windowWidth) {
        this.controller = controller;
        setSizeFull();
        setMargin(false);
        setPadding(false);
        setSpacing(false);
        // No redraw, no discard and no JSON load. If a saved context file exists and the canvas is
        // empty, this call opens the continue-or-reset dialog instead of loading the file.
        reset(false, false, false);

        // The intersection cast makes the lambda Serializable; the same pattern is used for every
        // listener and command in this class.
        UI.getCurrent().getPage().fetchCurrentURL((SerializableConsumer<URL> & Serializable) fetchedUrl -> {
            this.url = fetchedUrl;
        });

        // Warning ribbon about changes that are not yet deployed. refreshEndpoints shows it only
        // when endpoints are undeployed or pending, updateDivPositions moves the upper divs down
        // while it shows, and confirmExit treats its visibility as the test for unsaved work.
        ribbon = new HorizontalLayout();
        ribbon.getStyle().set("background-color", "var(--lumo-warning-color)").set("color", "var(--lumo-warning-contrast-color)")
                .set("padding", "5px");
        ribbon.addAndExpand(new Span());
        Icon ribbonIcon = new Icon(VaadinIcon.WARNING);
        ribbonIcon.setSize("1em");
        ribbon.add(ribbonIcon, new Span(controller.getMessage(
                "You're editing the Configure Canvas. Changes made here will not take effect unless deployed.")));
        ribbon.addAndExpand(new Span());
        ribbon.setDefaultVerticalComponentAlignment(Alignment.CENTER);

        // A 10000px square sizing div gives the scroller a large scrollable area until
        // redrawDiagram replaces the scroller content with the first diagram.
        Div sizingDiv = new Div();
        sizingDiv.setHeight("10000px");
        sizingDiv.setWidth("10000px");
        diagramScroller = new Scroller(sizingDiv);
        diagramScroller.setHeightFull();
        diagramScroller.setWidth("45%");

        VerticalLayout navigationLayout = configScreen.createNavigationLayout(true);
        navigationLayout.getStyle().set("padding", "8px");

        navigationDiv = new PositionableDiv();
        navigationDiv.setHeight("72px");
        navigationDiv.setWidth("200px");
        navigationDiv.setLeft("20px");
        navigationDiv.add(navigationLayout);

        SvgIcon newReplicationIcon = ButtonFactory.createSvgIcon(controller.getContextPath(), "/icons/database_o.svg");
        newReplicationIcon.setSize("16px");
        newReplicationIcon.addClassName("svg-contrast");
        newReplicationIcon.getStyle().set("min-width", "16px").set("min-height", "16px").set("margin-bottom", "3px");
        // If a sidebar screen is open, executeCallback hands the whole new-replication setup to
        // that screen's onClose, so the setup runs only when the screen lets it.
        newReplicationButton = new Button(controller.getMessage("New Replication"), newReplicationIcon,
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    executeCallback(screenHistory.isEmpty() ? null : screenHistory.getLast(), (Command & Serializable) () -> {
                        // closeSidebarAndClearSelection clears addingNewReplication, so the flag
                        // is set only after that call returns.
                        closeSidebarAndClearSelection(true, true);
                        addingNewReplication = true;

                        progressStepper.reset();
                        // If endpoints already exist, the user picks or creates the first endpoint
                        // on the first screen, so firstEndpoint stays null and the step shows a
                        // generic name. On an empty canvas, a new endpoint is created and
                        // positioned at once, and its id names the first step.
                        if (context.getEndpointList().size() > 0) {
                            firstEndpoint = null;
                            progressStepper.setStepName(0, controller.getMessage("First Endpoint"));
                        } else {
                            firstEndpoint = context.addEndpoint();
                            position.updateEndpointCoordinates(firstEndpoint);
                            progressStepper.setStepName(0, firstEndpoint.getId());
                        }
                        secondEndpoint = null;
                        progressStepper.setStepName(1, controller.getMessage("Second Endpoint"));

                        progressStepper.setVisible(true);
                        nextDiv.setVisible(true);

                        newReplicationButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        newReplicationTooltip.setText(controller.getMessage("You're already adding a new replication"));
                        deleteTooltip.setText(controller.getMessage("Select an undeployed endpoint or a link first"));
                        if (firstEndpoint != null) {
                            refreshEndpoints();
                        }
                        redrawDiagram();
                        // Closing emptied the sidebar, so nextScreen() finds no current screen and
                        // opens a fresh DefineEndpointScreen for the first endpoint.
                        nextScreen();
                        updateDivPositions(this.windowHeight, this.windowWidth);
                    });
                });
        newReplicationButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
        newReplicationButton.addClassName("contrast");
        // initialSetup here is whatever reset(false, false, false) decided. New Replication stays
        // off during first-run setup and for console users without write privilege, and the
        // tooltip below gives the matching reason.
        boolean readOnly = isReadOnly();
        newReplicationButton.setEnabled(!initialSetup && !readOnly);

        newReplicationDiv = new Div(newReplicationButton);
        newReplicationTooltip = Tooltip.forComponent(newReplicationDiv);
        if (initialSetup) {
            newReplicationTooltip.setText(controller.getMessage("Finish initial setup first"));
        } else if (readOnly) {
            newReplicationTooltip.setText(controller.getMessage("Requires write permission"));
        } else {
            newReplicationTooltip.setText(controller.getMessage("Add a new link between new or existing endpoints"));
        }

        Icon deleteIcon = new Icon(VaadinIcon.TRASH);
        deleteIcon.setSize("16px");
        deleteIcon.addClassName("contrast");
        deleteIcon.getStyle().set("min-width", "16px").set("min-height", "16px").set("padding", "0").set("margin-bottom", "3px");
        deleteButton = new Button(controller.getMessage("Delete"), deleteIcon,
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> deleteSelection());
        deleteButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
        deleteButton.addClassName("contrast");
        // Delete starts enabled only in first-run setup, where both starter endpoints are
        // undeployed. Otherwise it stays disabled until something is selected.
        deleteButton.setEnabled(initialSetup);

        deleteDiv = new Div(deleteButton);
        deleteDiv.getStyle().set("margin-left", "16px");
        deleteTooltip = Tooltip.forComponent(deleteDiv).withText(
                controller.getMessage(readOnly ? "Requires write permission" : "Select an undeployed endpoint or a link first"));

        HorizontalLayout diagramActionLayout = new HorizontalLayout(newReplicationDiv, deleteDiv);
        diagramActionLayout.getStyle().set("padding", "8px 0 0 16px");
        diagramActionDiv = new PositionableDiv();
        diagramActionDiv.setHeight("40px");
        diagramActionDiv.setWidth("256px");
        diagramActionDiv.add(diagramActionLayout);

        totalCountSpan = new Span();
        totalCountSpan.getStyle().set("margin-bottom", "-4px").set("color", "var(--lumo-contrast)").set("font-size",
                "var(--lumo-font-size-xxl)");
        endpointSpan = new Span();
        endpointSpan.setClassName("less-contrast");
        endpointSpan.getStyle().set("font-size", "var(--lumo-font-size-s)");
        HorizontalLayout totalCountLayout = new HorizontalLayout(totalCountSpan, endpointSpan);
        totalCountLayout.setDefaultVerticalComponentAlignment(Alignment.END);
        totalCountLayout.getStyle().set("margin-bottom", "2px").set("gap", "var(--lumo-space-s)");

        SvgIcon undeployedIcon = ButtonFactory.createSvgIcon(controller.getContextPath(), "/icons/draft.svg");
        undeployedIcon.addClassName("svg-less-contrast");
        undeployedIcon.setSize("20px");
        undeployedIcon.getStyle().set("min-width", "20px").set("min-height", "20px").set("margin-left", "-2px");
        Span undeployedCountSpan = new Span();
        undeployedCountSpan.getStyle().set("padding-left", "8px").set("color", "var(--lumo-contrast)").set("font-size",
                "var(--lumo-font-size-s)");
        undeployedCountLayout = new HorizontalLayout(undeployedIcon, undeployedCountSpan);
        undeployedCountLayout.setSpacing(false);
        undeployedCountLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
        undeployedCountLayout.getStyle().set("padding-top", "4px");

        Icon remoteIcon = new Icon(VaadinIcon.CHECK_CIRCLE_O);
        remoteIcon.addClassName("less-contrast");
        remoteIcon.setSize("16px");
        remoteIcon.getStyle().set("min-width", "16px").set("min-height", "16px");
        Span remoteCountSpan = new Span();
        remoteCountSpan.getStyle().set("padding-left", "10px").set("color", "var(--lumo-contrast)").set("font-size",
                "var(--lumo-font-size-s)");
        remoteCountLayout = new HorizontalLayout(remoteIcon, remoteCountSpan);
        remoteCountLayout.setSpacing(false);
        remoteCountLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
        remoteCountLayout.getStyle().set("padding-top", "4px");

        SvgIcon pendingIcon = ButtonFactory.createSvgIcon(controller.getContextPath(), "/icons/pending.svg");
        pendingIcon.addClassName("svg-warning");
        pendingIcon.setSize("20px");
        pendingIcon.getStyle().set("min-width", "20px").set("min-height", "20px").set("margin-left", "-2px");
        Span pendingCountSpan = new Span();
        pendingCountSpan.getStyle().set("padding-left", "8px").set("color", "var(--lumo-contrast)").set("font-size",
                "var(--lumo-font-size-s)");
        pendingCountLayout = new HorizontalLayout(pendingIcon, pendingCountSpan);
        pendingCountLayout.setSpacing(false);
        pendingCountLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
        pendingCountLayout.getStyle().set("padding-top", "4px");

        Icon deployedIcon = new Icon(VaadinIcon.CHECK_CIRCLE);
        deployedIcon.setColor("var(--lumo-success-color)");
        deployedIcon.setSize("16px");
        deployedIcon.getStyle().set("min-width", "16px").set("min-height", "16px");
        Span deployedCountSpan = new Span();
        deployedCountSpan.getStyle().set("padding-left", "10px").set("color", "var(--lumo-contrast)").set("font-size",
                "var(--lumo-font-size-s)");
        deployedCountLayout = new HorizontalLayout(deployedIcon, deployedCountSpan);
        deployedCountLayout.setSpacing(false);
        deployedCountLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
        deployedCountLayout.getStyle().set("padding-top", "4px");

        // The confirmation text depends on whether an engine exists. With an engine, reset(true,
        // true, false) reloads from the database. Without one, the same call deletes the saved
        // files and logs out.
        resetButton = new Button(controller.getMessage("Reset"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            ConfirmDialog confirmResetDialog = new ConfirmDialog(controller.getMessage("Are you sure you want to reset the Configure Canvas?"),
                    controller.getMessage(controller.getSymmetricEngine() != null ?
                            "Your changes will be lost and the Canvas will display the current configuration as it exists in the database. You cannot undo this action." :
                            "Your changes will be lost and you will be sent back to the Welcome screen. You cannot undo this action."),
                    controller.getMessage("Reset"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                        reset(true, true, false);
                    });
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
            cancelButton.getStyle().set("margin-right", "16px");
            confirmResetDialog.setRejectable(true);
            confirmResetDialog.setRejectButton(cancelButton);
            confirmResetDialog.open();
        });
        resetButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
        resetButton.setTooltipText(controller.getMessage(
                "Discard your changes and restore the Canvas to its original state. " +
                        "You will be prompted to confirm this action."));

        // Scans the links until it finds one with tables. foundLink records that any link exists,
        // and foundTables that some link has at least one table. With tables, deployment proceeds
        // at once; otherwise a confirmation dialog, worded for the no-link or no-table case, comes
        // first.
        deployButton = new Button(controller.getMessage("Deploy"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            boolean foundLink = false;
            boolean foundTables = false;
            for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                for (ConfigCanvasLink link : endpoint.getLinkList()) {
                    foundLink = true;
                    if (!link.getAllTables().isEmpty()) {
                        foundTables = true;
                        break;
                    }
                }
                if (foundTables) {
                    break;
                }
            }
            // The current screen is captured before any dialog opens, so the confirm path closes
            // the same screen the user was on when clicking Deploy.
            AbstractSidebarScreen currentScreen = screenHistory.isEmpty() ? null : screenHistory.getLast();
            Command callback = (Command & Serializable) () -> {
                // Disabled first, so another click cannot start a second wizard while the worker
                // is loading.
                deployButton.setEnabled(false);
                closeSidebarAndClearSelection(false, false);
                new WorkerDialog<Void>(controller.getMessage("Loading Deploy Wizard..."), new DeployWizardWorker(ConfigCanvas.this, controller),
                        controller.getBackgroundRefresherService(), null, false, false).show();
            };
            if (foundTables) {
                executeCallback(currentScreen, callback);
            } else {
                String header = controller.getMessage(foundLink ? "Are you sure you want to deploy with no tables?" :
                        "Are you sure you want to deploy with no links or tables?");
                String description = controller.getMessage(foundLink ?
                        "You have not configured any tables for replication. If you proceed with deployment, then no data will be replicated." :
                        "You have not configured any links between endpoints or any tables. If you proceed with deployment, then no data will be replicated.");
                ConfirmDialog confirmDialog = new ConfirmDialog(header, description, controller.getMessage("Deploy"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                            executeCallback(currentScreen, callback);
                        });
                Button cancelButton = new Button(controller.getMessage("Cancel"));
                cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
                cancelButton.getStyle().set("margin-right", "16px");
                confirmDialog.setRejectable(true);
                confirmDialog.setRejectButton(cancelButton);
                confirmDialog.open();
            }
        });
        deployButton.addThemeVariants(ButtonVariant.LUMO_SMALL, ButtonVariant.LUMO_PRIMARY);
        deployButton.getStyle().set("margin-right", "16px");

        Div deployDiv = new Div(deployButton);
        deployTooltip = Tooltip.forComponent(deployDiv);
        // Needs deployTooltip, so it runs only after the tooltip exists. reset skipped this step
        // because deployButton was still null when the constructor called it.
        updateDeployButtonEnabled();

        HorizontalLayout deploymentButtonLayout = new HorizontalLayout();
        deploymentButtonLayout.addAndExpand(new Span());
        deploymentButtonLayout.add(resetButton, deployDiv);
        deploymentButtonLayout.getStyle().set("margin-top", "4px");

        VerticalLayout deploymentLayout = new VerticalLayout(totalCountLayout, undeployedCountLayout, remoteCountLayout,
                pendingCountLayout, deployedCountLayout, deploymentButtonLayout);
        deploymentLayout.setMargin(false);
        deploymentLayout.setSpacing(false);
        deploymentLayout.getStyle().set("padding", "0 0 0 8px");
        deploymentDiv = new PositionableDiv();
        deploymentDiv.setWidth("264px");
        deploymentDiv.setLeft("20px");
        deploymentDiv.add(deploymentLayout);

        sidebarHeader = new HorizontalLayout();
        sidebarHeader.setWidthFull();
        sidebarHeader.getStyle().set("max-width", "100%").set("margin-top", "8px");
        sidebarHeader.setDefaultVerticalComponentAlignment(Alignment.CENTER);

        Hr divider = new Hr();
        divider.getStyle().set("margin", "8px 0 0");

        progressStepper = new StepProgressLayout(controller.getMessage("Endpoint_1"), controller.getMessage("Endpoint_2"),
                controller.getMessage("Tables"), controller.getMessage("Subset"), controller.getMessage("Transform"));
        progressStepper.setWidth("95%");
        progressStepper.getStyle().set("max-width", "95%").set("margin", "16px 0 0 16px");

        sidebarScreenLayout = new VerticalLayout();
        sidebarScreenLayout.setPadding(false);
        sidebarScreenLayout.getStyle().set("overflow-y", "auto");

        sidebarErrorMessageLayout = new HorizontalLayout();
        sidebarErrorMessageLayout.setPadding(false);
        sidebarErrorMessageLayout.getStyle().set("margin", "8px 16px");
        sidebarErrorMessageLayout.setVisible(false);

        helpAnchorDiv = new Div();
        helpAnchorDiv.getStyle().set("margin-left", "16px");

        sidebarFooter = new HorizontalLayout();
        sidebarFooter.setPadding(false);
        sidebarFooter.setSpacing(false);

        previousButton = new Button(controller.getMessage("Previous"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) clickEvent -> lastScreen());
        previousButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);

        nextButton = new Button(controller.getMessage("Next"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) clickEvent -> nextScreen());
        nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Enter clicks Next. enableShortcuts removes and re-adds this same registration.
        nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
        nextDiv = new Div(nextButton);
        nextTooltip = Tooltip.forComponent(nextDiv);

        HorizontalLayout sidebarFooterLayout = new HorizontalLayout(helpAnchorDiv);
        sidebarFooterLayout.setWidthFull();
        sidebarFooterLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
        sidebarFooterLayout.getStyle().set("padding", "0 16px 16px 0");
        sidebarFooterLayout.addAndExpand(new Span());
        sidebarFooterLayout.add(sidebarFooter, previousButton, nextDiv);

        sidebar = new VerticalLayout(sidebarHeader, divider, progressStepper, sidebarScreenLayout, sidebarErrorMessageLayout, sidebarFooterLayout);
        sidebar.setPadding(false);
        sidebar.setSpacing(false);
        sidebar.expand(sidebarScreenLayout);
        sidebar.setWidth("55%");

        HorizontalLayout mainLayout = new HorizontalLayout(diagramScroller, sidebar);
        mainLayout.setWidthFull();
        // A zero base height together with expand(mainLayout) below makes the main area's height
        // come from flex growth under the ribbon rather than from its content.
        mainLayout.setHeight("0");
        mainLayout.setSpacing(false);
        mainLayout.expand(diagramScroller);
        // Builds each endpoint's HTML and state icon and sizes the deployment div before the first
        // diagram is drawn.
        refreshEndpoints();

        // First-run setup opens the sidebar at once on the first starter endpoint's
        // DefineEndpointScreen. The diagram is created here with no earlier detail; redrawDiagram
        // later carries this detail forward.
        if (initialSetup) {
            diagram = new ConfigCanvasDiagram(this, null);
            nextScreen();
        } else {
            sidebar.setVisible(false);
        }

        // -1 in either dimension means the caller does not know the window size yet.
        if (windowHeight > -1 && windowWidth > -1) {
            updateDivPositions(windowHeight, windowWidth);
            redrawDiagram();
        } else {
            // The overlay divs stay hidden until the real window size arrives and their positions
            // can be computed.
            diagramActionDiv.setVisible(false);
            deploymentDiv.setVisible(false);
            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                    (Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                        updateDivPositions(details.getWindowInnerHeight(), details.getWindowInnerWidth());
                        diagramActionDiv.setVisible(true);
                        deploymentDiv.setVisible(true);
                        if (initialSetup) { // update endpoint coordinates given current window size
                            // reset ran while windowHeight was still 0, where the formula bottoms
                            // out at 112: (0 - 115) / 2 is -57, minus 59 is -116, so max returns
                            // 112. With a real height of 800, y becomes (685 / 2) - 59 = 283,
                            // which centres the starter endpoints vertically.
                            int y = Math.max(((this.windowHeight - 115) / 2) - 59, 112);
                            firstEndpoint.setY(y);
                            position.updateEndpointCoordinates(firstEndpoint);
                            if (secondEndpoint != null) {
                                secondEndpoint.setY(y);
                                position.updateEndpointCoordinates(secondEndpoint);
                            }
                        }
                        redrawDiagram();
                    });
        }

        add(ribbon, mainLayout, navigationDiv, diagramActionDiv, deploymentDiv);
        expand(mainLayout);

        // Registers the Delete key shortcut on this layout; addListenersToToggleDeleteShortcut
        // turns it off while text fields have focus.
        toggleDeleteShortcut(true);
    }

    /**
     * Rebuilds the model. refreshDiagram asks for a redraw when no connection test is started.
     * discardChanges clears everything and deletes the saved files. loadFromJson reads the saved
     * context file instead of asking. The continue dialog re-enters with (true, false, true) on
     * Continue and with (true, true, false) on Reset. Without an engine, discarding ends in a
     * logout and an early return.
     */
    public void reset(boolean refreshDiagram, boolean discardChanges, boolean loadFromJson) {
        // Both modes are cleared first; initialSetup is set again only if starter endpoints are
        // created below.
        initialSetup = false;
        addingNewReplication = false;

        ISymmetricEngine currentEngine = controller.getSymmetricEngine();
        // Resolved before discarding, so the same context file path is deleted here and tested for
        // existence later.
        File jsonFile = getJsonFile(false, null, currentEngine);

        // Clears the endpoints, the saved snapshot, the required links and routers, and all
        // coordinates. The original snapshot is rebuilt further down once the new configuration is
        // loaded.
        if (discardChanges) {
            context.getEndpointList().clear();
            context.getSavedEndpointList().clear();
            context.clearRequiredLinks();
            context.clearRequiredRouterIds();
            position.getCoordinatesList().clear();
            if (discardChanges) {
                // Fresh timestamps and the running version mark the emptied context and position
                // as new documents.
                Date now = new Date();
                String version = Version.version();
                context.setModified(now);
                context.setDocumentVersion(version);
                position.setModified(now);
                position.setDocumentVersion(version);
                FileUtils.deleteQuietly(jsonFile);
                // The position file is left in place while a deployment is running.
                if ((deployWizard == null) || !deployWizard.isDeploying()) {
                    FileUtils.deleteQuietly(getJsonFile(true, null, currentEngine));
                }
                // Leftovers of an unfinished import are removed, so a later reset without an
                // engine does not import them again.
                FileUtils.deleteQuietly(new File(PropertiesUtil.getEnginesDir(), "import.tmp"));
                FileUtils.deleteQuietly(new File(System.getProperty("java.io.tmpdir"), "import.sql"));
                // Without an engine there is nothing to reload, so discarding leaves canvas-only
                // mode and logs the user out.
                if (currentEngine == null) {
                    MainWindow.setCanvasOnly(false);
                    controller.logout();
                    return;
                }
            }
        }

        // Includes the license key adapter, so a context read from JSON also gets its imported
        // license key parsed back into an object.
        Gson gson = buildGson(true);

        boolean testEndpointConnections = false;
        boolean deserializedJson = false;
        boolean importedIntoCanvas = false;
        // Only an empty canvas is loaded. If endpoints are already present and nothing was
        // discarded, reset skips loading and only runs the steps after it.
        if (context.getEndpointList().isEmpty()) {
            if (!discardChanges && jsonFile.exists()) {
                if (loadFromJson) {
                    // Deserialization replaces the context object. Passwords are stored encrypted
                    // and are decrypted with the engine's security service, or with a factory-made
                    // one when there is no engine.
                    try (FileReader reader = new FileReader(jsonFile)) {
                        context = gson.fromJson(reader, ConfigCanvasContext.class);
                        context.decryptPasswords(currentEngine != null ? currentEngine.getSecurityService() : SecurityServiceFactory.create());
                        context.updateEndpointList(gson);

                        // Rebinds each loaded endpoint to the running engine whose node group id
                        // equals the endpoint id, if one exists.
                        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                            for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                                String id = engine.getParameterService().getNodeGroupId();
                                if (endpoint.getId().equals(id)) {
                                    endpoint.setSymmetricEngine(engine);
                                    break;
                                }
                            }
                            // Deployed endpoints are taken as reachable. Undeployed endpoints with
                            // a URL make testEndpointConnections true, which starts the connection
                            // test below.
                            boolean deployed = endpoint.isDeployed();
                            endpoint.setConnectionSuccessful(deployed);
                            testEndpointConnections |= !deployed && StringUtils.isNotBlank(endpoint.getUrl());
                        }

                        // Checks node, group and table limits of the loaded canvas, with
                        // recommended actions, and opens a warning dialog if any limit is
                        // exceeded.
                        showLicenseViolationWarningIfNecessary(getLicenseViolationLayout(-1, null, true, true, true, null));

                        deserializedJson = true;
                    } catch (Exception e) {
                        context.getEndpointList().clear();
                        context.getSavedEndpointList().clear();
                        log.warn("Failed to load Configure Canvas using the following .json file: " + jsonFile.getAbsolutePath(), e);
                    }
                    // Runs after both success and failure, so positions come from the position
                    // file or from the default grid.
                    initEndpointPositions(currentEngine);
                } else {
                    // Without loadFromJson the user chooses. Continue re-enters reset with
                    // loadFromJson true, and Reset re-enters with discardChanges true. Returning
                    // here skips the rest of this call, including clearing initializing, until one
                    // of those calls finishes.
                    ConfirmDialog continueDialog = new ConfirmDialog(controller.getMessage("Do you want to continue where you left off?"),
                            controller.getMessage("You last made changes %s ago. If you choose to reset the Configure Canvas, then your changes will be lost.",
                                    ButtonFactory.formatDurationLargestUnitOnly(System.currentTimeMillis() - jsonFile.lastModified())),
                            controller.getMessage("Continue"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                                reset(true, false, true);
                            });
                    Button resetButton = new Button(controller.getMessage("Reset"));
                    resetButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
                    resetButton.getStyle().set("margin-right", "16px");
                    continueDialog.setRejectable(true);
                    continueDialog.setRejectButton(resetButton);
                    continueDialog.addRejectListener(
                            (ComponentEventListener<ConfirmDialog.RejectEvent> & Serializable) event -> reset(true, true, false));
                    continueDialog.open();
                    return;
                }
            }
            // Reached when there was no file, when changes were discarded, or when loading the
            // file failed.
            if (!deserializedJson) {
                if (currentEngine != null) {
                    loadConfigFromDatabase(currentEngine);
                    initEndpointPositions(currentEngine);

                    // JsonFileRefresher compares against the saved snapshot, so a configuration
                    // freshly loaded from the database is not written out again until it is
                    // edited.
                    context.updateSavedEndpointList(gson);

                    testEndpointConnections |= context.getEndpointList().stream()
                            .anyMatch(e -> !e.isDeployed() && StringUtils.isNotBlank(e.getUrl()));
                } else {
                    // No engine. An import.tmp engine file in the engines directory, together with
                    // an import.sql script in the system temp directory, is loaded through a
                    // temporary engine. An engine file without its script is deleted.
                    File importEngineFile = new File(PropertiesUtil.getEnginesDir(), "import.tmp");
                    if (importEngineFile.exists()) {
                        File importSqlFile = new File(System.getProperty("java.io.tmpdir"), "import.sql");
                        if (importSqlFile.exists()) {
                            ClientSymmetricEngine importEngine = new ClientSymmetricEngine(importEngineFile, false);
                            // If the import engine's database already has sym_node, the script has
                            // been run before and is not run again. Otherwise the engine is set up
                            // and the script executed; on a read or script failure the engine is
                            // stopped and nothing is imported.
                            boolean importedIntoEngine = importEngine.getDatabasePlatform().readTableFromDatabase(null, null, "sym_node") != null;
                            if (!importedIntoEngine) {
                                importEngine.setup();
                                try {
                                    String fileContent = FileUtils.readFileToString(importSqlFile, Charset.defaultCharset());
                                    new SqlScript(fileContent, importEngine.getSqlTemplate(), true, null).execute();
                                    importedIntoEngine = true;
                                } catch (Exception e) {
                                    log.error("Failed to import configuration from file", e);
                                    importEngine.stop();
                                }
                            }
                            if (importedIntoEngine) {
                                // The node with id import is deleted before loading, so
                                // loadConfigFromDatabase does not turn it into an endpoint.
                                importEngine.getNodeService().deleteNode("import", false);

                                loadConfigFromDatabase(importEngine);
                                initEndpointPositions(importEngine);
                                // Records import data the diagram does not show itself: the
                                // imported file name, custom data channels, custom column
                                // transform types and, if valid, the license key.
                                context.setImportedFileName(importEngine.getParameterService().getString(ImportConfigScreen.IMPORTED_FILE_NAME_KEY));
                                // Only data channels are kept. File sync and reload channels are
                                // skipped, and so are the built-in default, config, heartbeat,
                                // dynamic, monitor and system channels.
                                for (Channel channel : importEngine.getConfigurationService().getChannels(false).values()) {
                                    if (!channel.isFileSyncFlag() && !channel.isReloadFlag()) {
                                        String channelId = channel.getChannelId();
                                        if (!channelId.equals("default")
                                                && !channelId.equals("config")
                                                && !channelId.equals("heartbeat")
                                                && !channelId.equals("dynamic")
                                                && !channelId.equals("monitor")
                                                && !channelId.equals("system")) {
                                            context.getImportedChannelIdSet().add(channelId);
                                        }
                                    }
                                }
                                Set<String> defaultTransformTypeSet = TransformService.getBuiltInColumnTransformTypes();
                                for (String transformType : importEngine.getTransformService().getColumnTransforms().keySet()) {
                                    if (!defaultTransformTypeSet.contains(transformType)) {
                                        context.getImportedTransformColumnTypeSet().add(transformType);
                                    }
                                }
                                String importedLicenseKeyString = importEngine.getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
                                LicenseKey importedLicenseKey = LicenseKeys.parseLicenseKey(importedLicenseKeyString, LicenseKey.class);
                                // The imported license key is kept only when getKeyError
                                // returns null for it, so getLicenseViolationLayout can fall back
                                // to it when there is no engine.
                                if (controller.getLicenseService().getKeyError(importedLicenseKey) == null) {
                                    context.setImportedLicenseKeyString(importedLicenseKeyString);
                                    context.setImportedLicenseKey(importedLicenseKey);
                                }
                                // The temporary engine is stopped once its configuration has been
                                // copied into the context.
                                importEngine.stop();
                                importedIntoCanvas = true;
                            }
                        } else {
                            FileUtils.deleteQuietly(importEngineFile);
                        }
                    }
                    // Starter layout: two renamable endpoints on one row at x 160 and x 496,
                    // linked from the first to the second. The saved snapshot is taken at once, so
                    // the untouched starter state does not count as a change to write.
                    if (!importedIntoCanvas) {
                        // Uses the windowHeight field, which is 0 while the constructor runs and
                        // gives y 112. The constructor moves the starters once the real size is
                        // known.
                        int y = Math.max(((windowHeight - 115) / 2) - 59, 112);
                        firstEndpoint = new ConfigCanvasEndpoint(160, y);
                        firstEndpoint.setId(controller.getMessage("Endpoint_1"));
                        firstEndpoint.setRenamable(true);
                        context.getEndpointList().add(firstEndpoint);
                        position.updateEndpointCoordinates(firstEndpoint);

                        secondEndpoint = new ConfigCanvasEndpoint(496, y);
                        secondEndpoint.setId(controller.getMessage("Endpoint_2"));
                        secondEndpoint.setRenamable(true);
                        context.getEndpointList().add(secondEndpoint);
                        position.updateEndpointCoordinates(secondEndpoint);

                        firstEndpoint.addLink(secondEndpoint.getGuid(), secondEndpoint.getId());
                        context.updateSavedEndpointList(gson);
                        initialSetup = true;
                    }
                }
            }
        }

        // The original snapshot is the baseline for pending and changed detection. It is rebuilt
        // only after a database or import load. After a JSON load the deserialized context keeps
        // its own list, and in first-run setup the list is left untouched.
        if (!initialSetup && !deserializedJson) {
            context.getOriginalEndpointList().clear();
            if (currentEngine != null || importedIntoCanvas) {
                context.updateOriginalEndpointList(gson);
            }
        }

        // Connection tests run in a worker dialog. doWork updates each undeployed endpoint that
        // has a type and a URL, and doUI then refreshes the Deploy button, the icons and the
        // diagram. This replaces the plain refreshDiagram branch below.
        if (testEndpointConnections) {
            new WorkerDialog<Void>(controller.getMessage("Testing connections..."), new WorkerDialog.Worker<Void>() {
                @Override
                public Void doWork() {
                    // testConnection reads the URL from a field, so one detached TextField carries
                    // each endpoint's URL in turn.
                    TextField urlField = new TextField();
                    for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                        if (!endpoint.isDeployed() && endpoint.getType() != null && StringUtils.isNotBlank(endpoint.getUrl())) {
                            urlField.setValue(endpoint.getUrl());
                            String exceptionMessage = DatabaseTypes.testConnection(controller, endpoint.getType(), urlField,
                                    endpoint.getUserId(), endpoint.getPassword(), null, null, false, false, false, true);
                            endpoint.setExceptionMessage(exceptionMessage);
                            endpoint.setConnectionSuccessful(exceptionMessage == null);
                        }
                    }
                    return null;
                }

                @Override
                public void doUI(Void data) {
                    updateDeployButtonEnabled();
                    refreshEndpoints();
                    redrawDiagram();
                }
            }, controller.getBackgroundRefresherService(), null, false, false).show();
        } else if (refreshDiagram) {
            refreshEndpoints();
            redrawDiagram();
        }
        // sidebar is null during the constructor's call, so the UI work below applies only to
        // later resets.
        if (sidebar != null) {
            // Restarts the first-run sidebar on the first starter endpoint. The stepper names both
            // starters, New Replication is blocked, and Delete is enabled for the starters.
            if (discardChanges && initialSetup) {
                screenHistory.clear();
                sidebarScreenLayout.removeAll();

                progressStepper.reset();
                progressStepper.setStepName(0, firstEndpoint.getId());
                progressStepper.setStepName(1, secondEndpoint.getId());

                newReplicationButton.setEnabled(false);
                deleteButton.setEnabled(true);
                newReplicationTooltip.setText(controller.getMessage("Finish initial setup first"));
                deleteTooltip.setText(controller.getMessage("Delete the selected endpoint or link"));

                nextScreen();
                progressStepper.setVisible(true);
                nextDiv.setVisible(true);
                sidebar.setVisible(true);

                updateDivPositions(windowHeight, windowWidth);
            } else if (!initialSetup && sidebar.isVisible()) {
                closeSidebarAndClearSelection(false, false);
            }
        }
        if (deployButton != null) {
            updateDeployButtonEnabled();
        }
        // From here on the background refreshers may read and save the context.
        initializing = false;
    }

    /**
     * Returns the path of the per-user context file, or of the position file when position is
     * true. With an engine, the file lives in a canvas subfolder of staging.dir, or of the
     * engine's java.io.tmpdir parameter (defaulting to the system temp dir), and that folder is
     * created if needed. Without an engine it sits directly in the system temp dir. A null
     * consoleUserId means the logged-in user, or Unknown if there is none. Example: user admin
     * with position true gives configure-canvas-position-admin.json.
     */
    private File getJsonFile(boolean position, String consoleUserId, ISymmetricEngine engine) {
        String tmpDirString = System.getProperty("java.io.tmpdir");
        File stagingDir = new File(tmpDirString);
        if (engine != null) {
            IParameterService parameterService = engine.getParameterService();
            String stagingDirString = parameterService.getString("staging.dir");
            if (StringUtils.isEmpty(stagingDirString)) {
                stagingDirString = parameterService.getString("java.io.tmpdir", tmpDirString);
            }
            tmpDirString = System.getProperty("java.io.tmpdir");
            stagingDirString = stagingDirString + File.separator + "canvas";
            stagingDir = new File(stagingDirString);
            try {
                FileUtils.forceMkdir(stagingDir);
            } catch (IOException e) {
                log.warn("Failed to create parent directory for Configure Canvas .json file: " + stagingDir.getAbsolutePath(), e);
            }
        }
        if (consoleUserId == null) {
            consoleUserId = controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() : "Unknown";
        }
        return new File(stagingDir, "configure-canvas-" + (position ? "position-" : "") + consoleUserId + ".json");
    }

    /**
     * Fills the endpoint list from the engine's database in stages, and each stage adds only ids
     * not already present: running engines, .remote property files, registered nodes, then bare
     * node groups. Routers then become links with tables and subset rules. Anything the canvas
     * cannot represent marks the link or router as required. Links without outgoing tables are
     * dropped, and in-use transforms are attached last. Throughout, endpoints are matched by id,
     * which is the node group id.
     */
    private void loadConfigFromDatabase(ISymmetricEngine currentEngine) {
        List<ConfigCanvasEndpoint> endpointList = context.getEndpointList();

        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            String id = engine.getParameterService().getNodeGroupId();
            List<ConfigCanvasEndpoint> matchingEndpointList = endpointList.stream()
                    .filter(e -> id.equals(e.getId())).collect(Collectors.toList());
            // A running engine for a group becomes a fully loaded endpoint; if an endpoint for
            // that group already exists, only its registration-server status is refreshed.
            if (matchingEndpointList.size() == 0) {
                ConfigCanvasEndpoint endpoint = new ConfigCanvasEndpoint();
                endpoint.load(engine);
                endpointList.add(endpoint);
            } else {
                ConfigCanvasEndpoint endpoint = matchingEndpointList.get(0);
                endpoint.updateRegistrationServerStatus();
            }
        }
        INodeService nodeService = currentEngine.getNodeService();
        File enginesDir = new File(PropertiesUtil.getEnginesDir());
        // Each readable .remote properties file whose group.id is not yet present adds an endpoint
        // loaded from those properties. Files that fail to load are logged and skipped, and a null
        // listing (unreadable directory) is ignored.
        File[] remoteFiles = enginesDir.listFiles((dir, name) -> {
            return name.toLowerCase().endsWith(".remote");
        });
        if (remoteFiles != null) {
            for (File remoteFile : remoteFiles) {
                TypedProperties properties = new TypedProperties();
                try (FileInputStream is = new FileInputStream(remoteFile)) {
                    properties.load(is);
                    String id = properties.getProperty("group.id");
                    if (id != null && endpointList.stream().noneMatch(e -> id.equals(e.getId()))) {
                        ConfigCanvasEndpoint endpoint = new ConfigCanvasEndpoint();
                        endpoint.load(properties);
                        endpointList.add(endpoint);
                    }
                } catch (IOException e) {
                    log.warn("Failed to load Configure Canvas endpoint using the following .remote file: " +
                            remoteFile.getAbsolutePath(), e);
                }
            }
        }
        // Each registered node whose group has no endpoint yet adds one. Existing remote endpoints
        // are reloaded from the node, while local ones are left as loaded from their engine.
        for (Node node : nodeService.findAllNodes()) {
            String id = node.getNodeGroupId();
            boolean foundEndpoint = false;
            for (ConfigCanvasEndpoint endpoint : endpointList) {
                if (id.equals(endpoint.getId())) {
                    if (endpoint.isRemote()) {
                        endpoint.load(node);
                    }
                    foundEndpoint = true;
                    break;
                }
            }
            if (!foundEndpoint) {
                ConfigCanvasEndpoint endpoint = new ConfigCanvasEndpoint();
                endpoint.load(node);
                endpointList.add(endpoint);
            }
        }
        IConfigurationService configService = currentEngine.getConfigurationService();
        List<NodeGroupLink> groupLinkList = configService.getNodeGroupLinks(false);
        // Node groups with no engine, file or node get an endpoint with only an id. It is
        // renamable only when no group link uses it as source or target.
        for (String id : configService.getNodeGroups().stream().map(g -> g.getNodeGroupId()).toList()) {
            if (endpointList.stream().noneMatch(e -> id.equals(e.getId()))) {
                ConfigCanvasEndpoint endpoint = new ConfigCanvasEndpoint();
                endpoint.setId(id);
                endpoint.setRenamable(
                        groupLinkList.stream().noneMatch(l -> id.equals(l.getSourceNodeGroupId()) || id.equals(l.getTargetNodeGroupId())));
                endpointList.add(endpoint);
            }
        }
        ITriggerRouterService triggerRouterService = currentEngine.getTriggerRouterService();
        List<TriggerRouter> triggerRouterList = triggerRouterService.getTriggerRouters(false);
        List<DataLoaderService.ConflictNodeGroupLink> conflictList = currentEngine.getDataLoaderService().getConflictSettingsNodeGroupLinks();
        List<FileTriggerRouter> fileTriggerRouterList = currentEngine.getFileSyncService().getFileTriggerRouters(false);
        // Each router becomes a link from its source group to its target group. A $( variable in
        // the target catalog or schema cannot be drawn, so such routers only flag the link and
        // router as required.
        for (Router router : triggerRouterService.getRouters()) {
            String routerId = router.getRouterId();
            NodeGroupLink groupLink = router.getNodeGroupLink();
            String sourceId = groupLink.getSourceNodeGroupId();
            String targetId = groupLink.getTargetNodeGroupId();
            String targetCatalog = router.getTargetCatalogName();
            String targetSchema = router.getTargetSchemaName();
            if (Strings.CS.contains(targetCatalog, "$(") || Strings.CS.contains(targetSchema, "$(")) {
                context.setLinkRequired(sourceId, targetId);
                context.setRouterRequired(routerId);
            } else {
                ConfigCanvasEndpoint sourceEndpoint = context.getEndpointById(sourceId);
                if (sourceEndpoint != null) {
                    ConfigCanvasEndpoint targetEndpoint = context.getEndpointById(targetId);
                    if (targetEndpoint != null) {
                        String targetGuid = targetEndpoint.getGuid();
                        ConfigCanvasLink link = sourceEndpoint.getLink(targetGuid);
                        // A newly created link is required when a file trigger router uses this
                        // router (which also marks the router required), or when conflict settings
                        // exist on the same group link. Required links can be deleted on the
                        // canvas only if the user created them there.
                        if (link == null) {
                            link = sourceEndpoint.addLink(targetGuid, targetId);
                            boolean required = false;
                            for (FileTriggerRouter fileTriggerRouter : fileTriggerRouterList) {
                                if (routerId.equals(fileTriggerRouter.getRouterId())) {
                                    context.setLinkRequired(sourceId, targetId);
                                    context.setRouterRequired(routerId);
                                    required = true;
                                    break;
                                }
                            }
                            if (!required) {
                                for (DataLoaderService.ConflictNodeGroupLink conflict : conflictList) {
                                    if (groupLink.equals(conflict.getNodeGroupLink())) {
                                        context.setLinkRequired(sourceId, targetId);
                                        break;
                                    }
                                }
                            }
                        }
                        ConfigCanvasLink reverseLink = targetEndpoint.getLink(sourceEndpoint.getGuid());
                        // Collects this router's concrete tables so the subset rule built below
                        // covers exactly them.
                        Set<ConfigCanvasTable> tableSet = new HashSet<>();
                        boolean useSourceCatalogSchema = router.isUseSourceCatalogSchema();
                        for (TriggerRouter triggerRouter : triggerRouterList) {
                            if (triggerRouter.getRouterId().equals(routerId)) {
                                Trigger trigger = triggerRouter.getTrigger();
                                String tableName = trigger.getSourceTableName();
                                String catalog = trigger.getSourceCatalogName();
                                String schema = trigger.getSourceSchemaName();
                                // A wildcard or $( variable in the catalog, schema or table name
                                // cannot be shown as a single table, so such triggers mark the
                                // link and router as required instead.
                                if (FormatUtils.isWildCarded(catalog) || Strings.CS.contains(catalog, "$(") ||
                                        FormatUtils.isWildCarded(schema) || Strings.CS.contains(schema, "$(") ||
                                        FormatUtils.isWildCarded(tableName) || tableName.contains("$(")) {
                                    context.setLinkRequired(sourceId, targetId);
                                    context.setRouterRequired(routerId);
                                } else {
                                    Set<ConfigCanvasTable> singleTableSet = new HashSet<>();
                                    // The target catalog and schema follow the source values when
                                    // the router uses the source's catalog and schema, and
                                    // otherwise take the router's target values.
                                    ConfigCanvasTable table = new ConfigCanvasTable(catalog, schema, tableName,
                                            useSourceCatalogSchema ? catalog : targetCatalog,
                                            useSourceCatalogSchema ? schema : targetSchema);
                                    String triggerId = trigger.getTriggerId();
                                    singleTableSet.add(table);
                                    table.setTriggerId(triggerId);
                                    // A trigger id that ends with the default id but is not equal
                                    // to it keeps the extra leading text as a prefix, compared
                                    // without regard to case. Example: trigger id abc_dbo.orders
                                    // against default dbo.orders gives the prefix abc_.
                                    String triggerIdPrefix = null;
                                    String defaultTriggerId = buildTriggerId(null, catalog, schema, tableName);
                                    if (!Strings.CI.equals(triggerId, defaultTriggerId) && Strings.CI.endsWith(triggerId, defaultTriggerId)) {
                                        triggerIdPrefix = Strings.CI.removeEnd(triggerId, defaultTriggerId);
                                    }
                                    link.addTables(singleTableSet, trigger.getChannelId(), triggerIdPrefix,
                                            targetCatalog, targetSchema, useSourceCatalogSchema, targetEndpoint.getDefaultCatalog(),
                                            targetEndpoint.getDefaultSchema());
                                    tableSet.add(table);
                                    // Keeps the table counts of the two opposite links in step:
                                    // each link's incoming count mirrors the other's outgoing
                                    // count.
                                    if (reverseLink != null) {
                                        link.setIncomingTableCount(reverseLink.getOutgoingTableCount());
                                        reverseLink.setIncomingTableCount(link.getOutgoingTableCount());
                                    }
                                }
                            }
                        }
                        String expressionString = router.getRouterExpression();
                        AbstractSubsetRule subsetRule = null;
                        // Only simple router expressions become subset rules: a single column =
                        // :EXTERNAL_ID, :NODE_ID or :NODE_GROUP_ID comparison, a lookup table
                        // without ALL_NODES_VALUE, or any subselect. Default routers need no rule.
                        // Every other shape or router type marks the link as required.
                        switch (router.getRouterType()) {
                            case "default" :
                                break;
                            case "column" :
                                try {
                                    List<ColumnMatchExpression> expressionList = ColumnMatchExpression.parse(expressionString);
                                    if (expressionList.size() == 1) {
                                        ColumnMatchExpression expression = expressionList.get(0);
                                        String[] tokens = expression.getTokens();
                                        if (expression.hasEquals() && tokens.length == 2 &&
                                                (":EXTERNAL_ID".equals(tokens[1]) || ":NODE_ID".equals(tokens[1]) || ":NODE_GROUP_ID".equals(tokens[1]))) {
                                            subsetRule = new ColumnRule(tableSet, routerId, tokens[0], tokens[1]);
                                            // This break leaves the whole switch, skipping the
                                            // setLinkRequired call after the try block.
                                            break;
                                        }
                                    }
                                } catch (SyntaxParsingException e) {
                                    // unparseable expression is treated as advanced configuration below
                                }
                                context.setLinkRequired(sourceId, targetId);
                                break;
                            case "lookuptable" :
                                try {
                                    Map<String, String> expressionMap = new LookupTableDataRouter().parse(expressionString);
                                    if (!expressionMap.containsKey("ALL_NODES_VALUE")) {
                                        subsetRule = new LookupRule(tableSet, routerId, expressionMap.get("LOOKUP_TABLE"),
                                                expressionMap.get("KEY_COLUMN"), expressionMap.get("EXTERNAL_ID_COLUMN"), expressionMap.get("LOOKUP_KEY_COLUMN"));
                                        break;
                                    }
                                } catch (SyntaxParsingException e) {
                                    // unparseable expression is treated as advanced configuration below
                                }
                                context.setLinkRequired(sourceId, targetId);
                                break;
                            case "subselect" :
                                subsetRule = new SubselectRule(tableSet, routerId, expressionString);
                                break;
                            default :
                                context.setLinkRequired(sourceId, targetId);
                                break;
                        }
                        // A rule is kept only if the router produced at least one concrete table.
                        if (!tableSet.isEmpty() && subsetRule != null) {
                            link.getSubsetRuleList().add(subsetRule);
                        }
                    }
                }
            }
        }
        // Links left with no outgoing tables are removed, for example those whose triggers were
        // all wildcarded, used variables, or did not exist.
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            endpoint.getLinkList().removeIf(l -> l.getOutgoingTableCount() < 1);
        }
        List<TransformService.TransformTableNodeGroupLink> transformList = currentEngine.getTransformService().
                getTransformTables(true, false);
        // Transforms are attached in ascending transform-point order.
        transformList.sort((t0, t1) -> t0.getTransformPoint().compareTo(t1.getTransformPoint()));
        for (TransformService.TransformTableNodeGroupLink transform : transformList) {
            NodeGroupLink groupLink = transform.getNodeGroupLink();
            String sourceId = groupLink.getSourceNodeGroupId();
            String targetId = groupLink.getTargetNodeGroupId();
            ConfigCanvasEndpoint sourceEndpoint = context.getEndpointById(sourceId);
            if (sourceEndpoint != null) {
                ConfigCanvasEndpoint targetEndpoint = context.getEndpointById(targetId);
                if (targetEndpoint != null) {
                    ConfigCanvasLink link = sourceEndpoint.getLink(targetEndpoint.getGuid());
                    if (link != null) {
                        // A $( variable in any source or target name marks the link as required.
                        // Otherwise, when addTransformIfInUse reports the transform was added, the
                        // reverse link is flagged as having transformed incoming data.
                        if (Strings.CS.contains(transform.getSourceCatalogName(), "$(") ||
                                Strings.CS.contains(transform.getSourceSchemaName(), "$(") ||
                                Strings.CS.contains(transform.getSourceTableName(), "$(") ||
                                Strings.CS.contains(transform.getTargetCatalogName(), "$(") ||
                                Strings.CS.contains(transform.getTargetSchemaName(), "$(") ||
                                Strings.CS.contains(transform.getTargetTableName(), "$(")) {
                            context.setLinkRequired(sourceId, targetId);
                        } else if(link.addTransformIfInUse(transform, sourceEndpoint.getDefaultCatalog(), sourceEndpoint.getDefaultSchema())) {
                            ConfigCanvasLink reverseLink = targetEndpoint.getLink(sourceEndpoint.getGuid());
                            if (reverseLink != null) {
                                reverseLink.setIncomingTransformed(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions every endpoint. First it reads the position file and matches entries by guid, or
     * else by id, filling in the entry's missing id or guid. Any endpoint still without
     * coordinates goes on a grid below the lowest placed one. The grid starts at x 16 and steps by
     * 320, wrapping after x 656, so rows hold three endpoints and sit 200 apart. Example: with no
     * file and five endpoints, they land at (16,112), (336,112), (656,112), (16,312) and
     * (336,312).
     */
    private void initEndpointPositions(ISymmetricEngine engine) {
        int x = 16;
        int y = 112;
        Set<String> positionlessGuidSet = context.getEndpointList().stream().map(e -> e.getGuid()).collect(Collectors.toSet());
        File jsonFile = getJsonFile(true, null, engine);
        if (jsonFile.exists()) {
            try (FileReader reader = new FileReader(jsonFile)) {
                // Replaces the position object. Any read failure is logged, and endpoints not
                // matched by then fall back to the grid.
                position = new Gson().fromJson(reader, ConfigCanvasPosition.class);
                for (ConfigCanvasCoordinates coords : position.getCoordinatesList()) {
                    String guid = coords.getGuid();
                    String id = coords.getId();
                    for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                        if (guid != null && guid.equals(endpoint.getGuid())) {
                            endpoint.setX(coords.getX());
                            endpoint.setY(coords.getY());
                            position.setIdForGuid(guid, endpoint.getId());
                            positionlessGuidSet.remove(guid);
                        } else if (id != null && id.equals(endpoint.getId())) {
                            endpoint.setX(coords.getX());
                            endpoint.setY(coords.getY());
                            position.setGuidForId(id, endpoint.getGuid());
                            positionlessGuidSet.remove(endpoint.getGuid());
                        }
                        // y tracks 200 below the lowest endpoint seen, so grid rows start beneath
                        // positioned ones. It is updated for every endpoint on each coordinates
                        // entry, whether or not that entry matched.
                        if ((endpoint.getY() + 200) > y) {
                            y = endpoint.getY() + 200;
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to load Configure Canvas position using the following .json file: " + jsonFile.getAbsolutePath(), e);
            }
        }
        if (!positionlessGuidSet.isEmpty()) {
            for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                if (positionlessGuidSet.contains(endpoint.getGuid())) {
                    endpoint.setX(x);
                    endpoint.setY(y);
                    position.updateEndpointCoordinates(endpoint);
                    if (x > 640) {
                        x = 16;
                        y += 200;
                    } else {
                        x += 320;
                    }
                }
            }
        }
    }

    /**
     * A null layout means there is no violation, so no dialog opens.
     */
    public void showLicenseViolationWarningIfNecessary(VerticalLayout licenseViolationLayout) {
        if (licenseViolationLayout != null) {
            new LicenseViolationDialog(licenseViolationLayout).open();
        }
    }

    /**
     * Deletes whatever the diagram detail has selected, either an endpoint or a link. Endpoints
     * that configuration outside the canvas depends on are refused with a notice. A required link
     * can still be deleted if either direction was created by the user on the canvas. Deleting a
     * link removes both directions together.
     */
    private void deleteSelection() {
        ConfigCanvasDiagramDetail diagramDetail = diagram.getDetail();
        String selectedEndpointGuid = diagramDetail.getSelectedEndpointGuid();
        String selectedLinkSourceGuid = diagramDetail.getSelectedLinkSourceGuid();
        String selectedLinkTargetGuid = diagramDetail.getSelectedLinkTargetGuid();

        boolean deletedSelection = false;
        if (selectedEndpointGuid != null) {
            if (context.isEndpointRequired(selectedEndpointGuid)) {
                CommonUiUtils.notify(controller.getMessage("This endpoint is required because advanced configuration outside of the Configure Canvas is using it"));
                return;
            }
            deleteEndpoint(selectedEndpointGuid);
            deletedSelection = true;
        } else if (selectedLinkSourceGuid != null && selectedLinkTargetGuid != null) {
            ConfigCanvasEndpoint selectedSourceEndpoint = context.getEndpointByGuid(selectedLinkSourceGuid);
            ConfigCanvasEndpoint selectedTargetEndpoint = context.getEndpointByGuid(selectedLinkTargetGuid);
            if (selectedSourceEndpoint == null || selectedTargetEndpoint == null) {
                return;
            }
            String selectedSourceId = selectedSourceEndpoint.getId();
            String selectedTargetId = selectedTargetEndpoint.getId();

            if (context.isLinkRequired(selectedSourceId, selectedTargetId)) {
                ConfigCanvasLink link = selectedSourceEndpoint.getLink(selectedLinkTargetGuid);
                ConfigCanvasLink reverseLink = selectedTargetEndpoint.getLink(selectedLinkSourceGuid);
                if ((link == null || !link.isUserCreated()) && (reverseLink == null || !reverseLink.isUserCreated())) {
                    CommonUiUtils.notify(controller.getMessage("This link is required because advanced configuration outside of the Configure Canvas is using it"));
                    return;
                }
            }
            selectedSourceEndpoint.removeLink(selectedLinkTargetGuid);
            selectedTargetEndpoint.removeLink(selectedLinkSourceGuid);
            deletedSelection = true;
        }
        if (deletedSelection) {
            // Captured before closing, since closing hides the sidebar. The diagram is redrawn
            // here only when the sidebar was already hidden before the call.
            boolean redrawDiagram = !sidebar.isVisible();
            closeSidebarAndClearSelection(true, true);
            refreshEndpoints();
            if (redrawDiagram) {
                redrawDiagram();
            }
            updateDeployButtonEnabled();
        }
    }

    /**
     * Creates an endpoint and stores its coordinates. In first-run setup it recreates the second
     * starter at x 496 on the centred row. While adding a replication with a chosen first
     * endpoint, it starts 336px to the right of that endpoint and moves down 200 below any other
     * endpoint closer than 200px on both axes, rescanning after each move. Example: first at
     * (160,283) and another at (496,283) gives (496,483) if that spot is free. Node and group
     * license limits are then checked.
     */
    public ConfigCanvasEndpoint addEndpoint() {
        ConfigCanvasEndpoint newEndpoint;
        if (initialSetup) {
            newEndpoint = new ConfigCanvasEndpoint(496, Math.max(((windowHeight - 115) / 2) - 59, 112));
            newEndpoint.setId(controller.getMessage("Endpoint_2"));
            newEndpoint.setRenamable(true);
            context.getEndpointList().add(newEndpoint);
        } else {
            newEndpoint = context.addEndpoint();
            if (addingNewReplication && (firstEndpoint != null)) {
                int x = firstEndpoint.getX() + 336;
                int y = firstEndpoint.getY();
                boolean foundEmptyCoords = false;
                searchLoop:
                while (!foundEmptyCoords) {
                    for (ConfigCanvasEndpoint otherEndpoint : context.getEndpointList()) {
                        if (firstEndpoint.equals(otherEndpoint) || newEndpoint.equals(otherEndpoint)) {
                            continue;
                        }
                        int otherX = otherEndpoint.getX();
                        int otherY = otherEndpoint.getY();
                        if ((otherX < (x + 200)) && (otherX > (x - 200)) &&
                                (otherY < (y + 200)) && (otherY > (y - 200))) {
                            // move below the overlapping endpoint and check all endpoints again
                            y = otherY + 200;
                            continue searchLoop;
                        }
                    }
                    foundEmptyCoords = true;
                }
                newEndpoint.setX(x);
                newEndpoint.setY(y);
            }
        }
        position.updateEndpointCoordinates(newEndpoint);
        showLicenseViolationWarningIfNecessary(getLicenseViolationLayout(-1, null, true, false, true, null));
        return newEndpoint;
    }

    /**
     * Rebuilds the list without the endpoint, stripping every link that points at it from the
     * remaining endpoints, and drops its coordinates. An unknown guid leaves the contents
     * unchanged, though the list object is still replaced.
     */
    public void deleteEndpoint(String guid) {
        List<ConfigCanvasEndpoint> newEndpointList = new ArrayList<>();
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            if (!guid.equals(endpoint.getGuid())) {
                endpoint.removeLink(guid);
                newEndpointList.add(endpoint);
            }
        }
        context.setEndpointList(newEndpointList);
        position.removeEndpointCoordinates(guid);
    }

    /**
     * Builds a warning layout listing license violations, or returns null when there are none or
     * no license can be checked. With no key and no engine, the imported key is used. nodesToAdd
     * of -1 means count the local undeployed endpoints. The table count adds tableNamesToAdd to
     * the canvas tables.
     */
    public VerticalLayout getLicenseViolationLayout(int nodesToAdd, Collection<String> tableNamesToAdd,
            boolean includeNodesAndGroups, boolean includeTables, boolean includeRecommendedActions, LicenseKey key) {
        if ((key == null) && (controller.getSymmetricEngine() == null)) {
            key = context.getImportedLicenseKey();
            if (key == null) {
                return null;
            }
        }
        Set<String> undeployedIdSet = new HashSet<>();
        Set<String> canvasTableNameSet = new HashSet<String>();
        if (includeNodesAndGroups) {
            undeployedIdSet = context.getEndpointList().stream().filter(e -> !e.isDeployed() && !e.isRemote()).map(e -> e.getId()).collect(Collectors.toSet());
        }
        if (includeTables) {
            canvasTableNameSet.addAll(context.getAllTableNames());
            if (tableNamesToAdd != null) {
                canvasTableNameSet.addAll(tableNamesToAdd);
            }
            // Only when checking the running engine's own license: tables already captured by an
            // insert, update or delete trigger are subtracted, so only table names new to the
            // engine are counted.
            if (key == null) {
                Set<String> existingTableNameSet = new HashSet<>();
                for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
                    Trigger trigger = triggerRouter.getTrigger();
                    if (trigger.isSyncOnInsert() || trigger.isSyncOnUpdate() || trigger.isSyncOnDelete()) {
                        existingTableNameSet.add(trigger.getSourceTableNameLowerCase());
                    }
                }
                canvasTableNameSet.removeAll(existingTableNameSet);
            }
        }
        List<Violation> violations = new ArrayList<>();
        controller.checkLicenseViolations(nodesToAdd > -1 ? nodesToAdd : undeployedIdSet.size(),
                canvasTableNameSet.size(), undeployedIdSet, violations, key);
        UnorderedList violationList = new UnorderedList();
        int endpointsToDeleteCount = 0;
        int tablesToRemoveCount = 0;
        for (Violation violation : violations) {
            String type = violation.getType();
            int maxCount = violation.getExpected();
            int actualCount = (int)violation.getActual();
            // The number of endpoints to delete is the larger overage of nodes or groups. Example:
            // 5 endpoints against a 3-node limit gives 2.
            if (includeNodesAndGroups && type.equals("Nodes")) {
                endpointsToDeleteCount = Math.max(actualCount - maxCount, endpointsToDeleteCount);
                violationList.add(new ListItem(controller.getMessage("You have configured %d endpoints, but your license only allows %d nodes", actualCount, maxCount)));
            } else if (includeNodesAndGroups && type.equals("Groups")) {
                endpointsToDeleteCount = Math.max(actualCount - maxCount, endpointsToDeleteCount);
                violationList.add(new ListItem(controller.getMessage("You have configured %d node groups, but your license only allows %d node groups", actualCount, maxCount)));
            } else if (includeTables && type.equals("Tables")) {
                tablesToRemoveCount = actualCount - maxCount;
                violationList.add(new ListItem(controller.getMessage("You have configured %d tables, but your license only allows %d tables", actualCount, maxCount)));
            }
        }
        // Each counted violation added one list item, so the child count is the violation count;
        // more than one adds an s to the header.
        long violationCount = violationList.getChildren().count();
        if (violationCount == 0) {
            return null;
        } else {
            String violationHeader = controller.getMessage("License Violation");
            if (violationCount > 1) {
                violationHeader += "s";
            }
            VerticalLayout violationLayout = new VerticalLayout(new H4(violationHeader), violationList);
            violationLayout.setMargin(false);
            violationLayout.setPadding(false);
            violationLayout.setSpacing(false);

            // Recommended actions appear only when there is something to delete or remove, and the
            // contact line is always added last.
            if (includeRecommendedActions && (endpointsToDeleteCount > 0 || tablesToRemoveCount > 0)) {
                UnorderedList actionList = new UnorderedList();
                if (endpointsToDeleteCount > 0) {
                    actionList.add(new ListItem(controller.getMessage(
                            "Delete %d or more endpoints to be within your node and/or node group limits", endpointsToDeleteCount)));
                }
                if (tablesToRemoveCount > 0) {
                    actionList.add(new ListItem(controller.getMessage(
                            "Remove %d or more tables to be within your table limit", tablesToRemoveCount)));
                }
                actionList.add(new ListItem(controller.getMessage(
                        "Or contact sales@norsator.com to upgrade your license")));

                violationLayout.add(new H4(controller.getMessage("Recommended Actions")), actionList);
            }
            return violationLayout;
        }
    }

    /**
     * Deploy is enabled when any endpoint is local and undeployed, or shows the pending icon. That
     * icon is matched on pending.svg, because substring(7) cuts off the leading /icons/, so any
     * prefix on the stored src does not matter. Otherwise Deploy is enabled only when an endpoint
     * of the original snapshot is gone and at least one endpoint remains. The tooltip names the
     * case that applies.
     */
    private void updateDeployButtonEnabled() {
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            if ((!endpoint.isDeployed() && !endpoint.isRemote()) || (endpoint.getStateIconSrc() != null &&
                    endpoint.getStateIconSrc().contains("/icons/pending.svg".substring(7)))) {
                deployButton.setEnabled(true);
                deployTooltip.setText(controller.getMessage("Open the Deploy Wizard"));
                return;
            }
        }
        boolean foundDeletedEndpoint = false;
        for (ConfigCanvasEndpoint originalEndpoint : context.getOriginalEndpointList()) {
            if (context.getEndpointById(originalEndpoint.getId()) == null) {
                foundDeletedEndpoint = true;
                break;
            }
        }
        deployButton.setEnabled(foundDeletedEndpoint && !context.getEndpointList().isEmpty());
        if (deployButton.isEnabled()) {
            deployTooltip.setText(controller.getMessage("Open the Deploy Wizard"));
        } else if (context.getEndpointList().isEmpty()) {
            deployTooltip.setText(controller.getMessage("Add a new replication first"));
        } else {
            deployTooltip.setText(controller.getMessage("There are no pending changes to deploy"));
        }
    }


    /**
     * Stores the window size and places the overlay divs. When the sidebar is visible or not built
     * yet, the diagram gets 45% of the width. Example: width 1600 gives 720, so the action div
     * sits at max(720 - 292, 256) = 428px. Height 900 with a 190px deployment div puts that div at
     * max(900 - 228, 319) = 672px. The upper divs move from 86px to 120px while the ribbon shows.
     */
    public void updateDivPositions(int windowHeight, int windowWidth) {
        this.windowHeight = windowHeight;
        boolean widthChanged = this.windowWidth != windowWidth;
        this.windowWidth = windowWidth;
        int diagramWidth = windowWidth;
        if (sidebar == null || sidebar.isVisible()) {
            diagramWidth = (int)Math.round(windowWidth * 0.45);
        }
        String upperDivTop = (ribbon.isVisible() ? 120 : 86) + "px";
        navigationDiv.setTop(upperDivTop);
        diagramActionDiv.setTop(upperDivTop);
        diagramActionDiv.setLeft(Math.max(diagramWidth - 292, 256) + "px");

        deploymentDiv.setTop(Math.max(windowHeight - (deploymentDivHeight + 38), deploymentDivHeight + 129) + "px");

        // An open transform screen is repositioned only when the width actually changed.
        if (widthChanged && !screenHistory.isEmpty() && screenHistory.getLast() instanceof TransformDataScreen transformDataScreen) {
            transformDataScreen.updateDivPosition(windowHeight, windowWidth);
        }
    }

    /**
     * Registers the Delete shortcut at most once and removes it on disable. The shortcut acts only
     * while the Delete button is enabled and no Deploy Wizard is open. allowBrowserDefault keeps
     * the key's normal browser behaviour.
     */
    public void toggleDeleteShortcut(boolean enabled) {
        if (enabled && (deleteShortcutRegistration == null)) {
            deleteShortcutRegistration = Shortcuts.addShortcutListener(this, (Command & Serializable) () -> {
                if (deleteButton.isEnabled() && ((deployWizard == null) || !deployWizard.isOpened())) {
                    deleteSelection();
                }
            }, Key.DELETE).allowBrowserDefault();
        } else if (!enabled && (deleteShortcutRegistration != null)) {
            deleteShortcutRegistration.remove();
            deleteShortcutRegistration = null;
        }
    }

    /**
     * Text fields use this so that pressing Delete while typing edits the text rather than
     * deleting the selected endpoint or link.
     */
    public void addListenersToToggleDeleteShortcut(Focusable<?> field) {
        field.addFocusListener((ComponentEventListener & Serializable) event -> {
            toggleDeleteShortcut(false);
        });
        field.addBlurListener((ComponentEventListener & Serializable) event -> {
            toggleDeleteShortcut(true);
        });
    }

    public void refresh() {
        refreshEndpoints();
        if (sidebar.isVisible()) {
            updateSidebarHeader();
        }
        redrawDiagram();
    }

    /**
     * Redraws only when refreshing changed this endpoint's state icon, which avoids rebuilding the
     * diagram on every call.
     */
    public void redrawDiagramIfStateChanged(ConfigCanvasEndpoint endpoint) {
        String originalState = endpoint.getStateIconSrc();
        refreshEndpoints();
        if (!Strings.CS.equals(originalState, endpoint.getStateIconSrc())) {
            redrawDiagram();
        }
    }

    /**
     * Rebuilds the header. With no screen, or an endpoint screen, it shows the edited endpoint and
     * a state icon; otherwise it shows a source-to-target link. The icon follows stateIconSrc:
     * null means deployed or remote (an outline check for remote but not deployed), a draft.svg
     * source means undeployed, and anything else means pending. A null endpoint counts as draft.
     * The close icon is built once, and its click and tooltip defer to the last screen in the
     * history.
     */
    public void updateSidebarHeader() {
        sidebarHeader.removeAll();
        if (screenHistory.isEmpty() || screenHistory.getLast() instanceof DefineEndpointScreen) {
            boolean isFirst = true;
            if (!screenHistory.isEmpty()) {
                isFirst = ((DefineEndpointScreen)screenHistory.getLast()).isFirst();
            }
            HorizontalLayout endpointLayout = getEndpointLayout(isFirst, true);
            endpointLayout.getStyle().set("max-width", "90%").set("padding-left", "16px");
            Component icon;
            ConfigCanvasEndpoint endpoint = isFirst ? firstEndpoint : secondEndpoint;
            String iconSrc = endpoint != null ? endpoint.getStateIconSrc() : "/icons/draft.svg";
            if (iconSrc == null) {
                if (endpoint.isRemote() && !endpoint.isDeployed()) {
                    icon = new Icon(VaadinIcon.CHECK_CIRCLE_O);
                    icon.addClassName("less-contrast");
                } else {
                    icon = new Icon(VaadinIcon.CHECK_CIRCLE);
                    icon.getStyle().set("color", "var(--lumo-success-color)");
                }
                icon.getStyle().set("height", "20px").set("width", "20px");
            } else if (iconSrc.contains("/icons/draft.svg".substring(7))) {
                icon = ButtonFactory.createSvgIcon(controller.getContextPath(), "/icons/draft.svg");
                icon.addClassName("svg-less-contrast");
            } else {
                icon = ButtonFactory.createSvgIcon(controller.getContextPath(), "/icons/pending.svg");
                icon.addClassName("svg-warning");
            }
            sidebarHeader.add(endpointLayout, icon);
        } else {
            Component linkLayout = getLinkLayout(true, true);
            linkLayout.getStyle().set("padding-left", "16px");
            sidebarHeader.add(linkLayout);
        }
        sidebarHeader.addAndExpand(new Span());
        if (sidebarCloseIcon == null) {
            sidebarCloseIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
            sidebarCloseIcon.getStyle().set("margin-right", "16px").set("cursor", "pointer");
            sidebarCloseIcon.addClickListener((Runnable & Serializable) () -> {
                if (!screenHistory.isEmpty()) {
                    screenHistory.getLast().onCloseIconClick();
                }
            });
            sidebarCloseIconTooltip = Tooltip.forComponent(sidebarCloseIcon);
        }
        if (!screenHistory.isEmpty()) {
            sidebarCloseIconTooltip.setText(screenHistory.getLast().getCloseIconTooltip());
        }
        sidebarHeader.add(sidebarCloseIcon);
    }

    /**
     * Recomputes each endpoint's diagram HTML and state, then the summary counts. A deployed or
     * remote endpoint is pending when no original has its id or when its links differ from the
     * original's. The rest are deployed, remote pending, or undeployed, so each endpoint lands in
     * exactly one count.
     */
    public void refreshEndpoints() {
        int undeployedCount = 0;
        int remoteCount = 0;
        int pendingCount = 0;
        int deployedCount = 0;
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            StringBuilder displayHtml = new StringBuilder("<div class='canvas-node-text'>");
            if (endpoint.getType() != null) {
                String imageText = String.format("<img class=\"circle\" style=\"display: block; width: 48px; height: 48px; margin-left: auto; margin-right: auto\" src=\"%s\"/>", getEndpointImageUrl(endpoint.getType()));
                displayHtml.append(imageText);
            } else {
                // The placeholder icon and the two state SvgIcons are added to this layout once,
                // hidden, and their markup or src is reused for every endpoint.
                if (endpointPlaceholderIcon == null) {
                    endpointPlaceholderIcon = new CircleIcon(controller.getContextPath(), "/icons/database_o.svg", CircleIcon.Size.LARGE);
                    endpointPlaceholderIcon.getStyle().set("display", "block").set("margin-left", "auto").set("margin-right", "auto");
                    endpointPlaceholderIcon.setVisible(false);
                    add(endpointPlaceholderIcon);
                }
                displayHtml.append(endpointPlaceholderIcon.getElement().getOuterHTML());
            }
            endpoint.setHtml(displayHtml.append("</div>").toString());

            if (endpoint.isDeployed() || endpoint.isRemote()) {
                boolean changed = true;
                for (ConfigCanvasEndpoint originalEndpoint : context.getOriginalEndpointList()) {
                    if (endpoint.getId().equals(originalEndpoint.getId())) {
                        // Uses getChangedLinks in stop-at-first-change mode, which also leaves the
                        // removed and new flags untouched.
                        changed = !getChangedLinks(originalEndpoint, endpoint, true).isEmpty();
                        break;
                    }
                }
                if (changed) {
                    if (pendingIconSrc == null) {
                        SvgIcon newIcon = ButtonFactory.createSvgIcon(controller.getContextPath(), "/icons/pending.svg");
                        newIcon.setVisible(false);
                        add(newIcon);
                        pendingIconSrc = newIcon.getElement().getAttribute("src");
                    }
                    endpoint.setStateIconSrc(pendingIconSrc);
                    pendingCount++;
                    continue;
                }
            }
            if (endpoint.isDeployed()) {
                endpoint.setStateIconSrc(null);
                deployedCount++;
            } else if (endpoint.isRemote()) {
                endpoint.setStateIconSrc(null);
                remoteCount++;
            } else {
                if (undeployedIconSrc == null) {
                    SvgIcon newIcon = ButtonFactory.createSvgIcon(controller.getContextPath(), "/icons/draft.svg");
                    newIcon.setVisible(false);
                    add(newIcon);
                    undeployedIconSrc = newIcon.getElement().getAttribute("src");
                }
                endpoint.setStateIconSrc(undeployedIconSrc);
                undeployedCount++;
            }
        }

        int endpointCount = undeployedCount + remoteCount + pendingCount + deployedCount;
        totalCountSpan.setText(String.valueOf(endpointCount));
        String endpointText = controller.getMessage("Endpoint").toLowerCase();
        if (endpointCount != 1) {
            endpointText += "s";
        }
        endpointSpan.setText(endpointText);
        // The base height of 90 covers the total row and the buttons; each visible count row adds
        // 25. Example: only undeployed and deployed rows visible gives 140px.
        deploymentDivHeight = 90;

        updateCountSpan(undeployedCount, undeployedCountLayout, "%d Undeployed");
        updateCountSpan(remoteCount, remoteCountLayout, "%d Remote Pending");

        int configChangeCount = 0;
        if (pendingCount > 0) {
            configChangeCount = getConfigChangeCount();
            // Only the config change count is pluralized, by appending s; the pending endpoint
            // count is inserted as is.
            String pendingCountText = controller.getMessage("%d Pending with %d config change", pendingCount, configChangeCount);
            if (configChangeCount != 1) {
                pendingCountText += "s";
            }
            ((Span)pendingCountLayout.getComponentAt(1)).setText(pendingCountText);
            pendingCountLayout.setVisible(true);
            deploymentDivHeight += 25;
        } else {
            pendingCountLayout.setVisible(false);
        }

        updateCountSpan(deployedCount, deployedCountLayout, "%d Deployed");

        deploymentDiv.setHeight(deploymentDivHeight + "px");
        // The ribbon warns only when something is undeployed or has pending changes.
        ribbon.setVisible(undeployedCount > 0 || pendingCount > 0 || configChangeCount > 0);
        updateDivPositions(windowHeight, windowWidth);
        updateDeployButtonEnabled();
    }

    private void updateCountSpan(int count, HorizontalLayout layout, String text) {
        if (count > 0) {
            ((Span)layout.getComponentAt(1)).setText(controller.getMessage(text, count));
            layout.setVisible(true);
            deploymentDivHeight += 25;
        } else {
            layout.setVisible(false);
        }
    }

    /**
     * Counts added and removed tables, subset rules and transforms across the changed endpoints.
     * Table names go into sets, so a table changed on several links counts once, while rule and
     * transform names go into lists and count each time. Uses the full getChangedEndpoints mode,
     * which also refreshes the removed and new flags.
     */
    public int getConfigChangeCount() {
        Set<String> addedTableNameSet = new HashSet<>();
        List<String> addedSubsetRuleNameList = new ArrayList<>();
        List<String> addedTransformNameList = new ArrayList<>();
        Set<String> removedTableNameSet = new HashSet<>();
        List<String> removedSubsetRuleNameList = new ArrayList<>();
        List<String> removedTransformNameList = new ArrayList<>();
        for (ConfigCanvasEndpoint endpoint : getChangedEndpoints()) {
            boolean endpointRemoved = endpoint.isRemoved();
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                link.checkForConfigChanges(endpointRemoved, addedTableNameSet, addedSubsetRuleNameList, addedTransformNameList,
                        removedTableNameSet, removedSubsetRuleNameList, removedTransformNameList);

            }
        }
        return addedTableNameSet.size() + addedSubsetRuleNameList.size() + addedTransformNameList.size() +
                removedTableNameSet.size() + removedSubsetRuleNameList.size() + removedTransformNameList.size();
    }

    /**
     * Replaces the diagram component with a new one, passing in the previous detail so the
     * selection survives the redraw. Selecting and connecting on the diagram are off during
     * first-run setup and while adding a replication.
     */
    public void redrawDiagram() {
        diagram = new ConfigCanvasDiagram(this, diagram != null ? diagram.getDetail() : null);
        diagram.getDetail().setEndpointList(context.getEndpointList());
        diagram.getDetail().setAllowSelectionAndConnection(!initialSetup && !addingNewReplication);
        diagram.getDetail().setReadOnly(isReadOnly());
        diagramScroller.setContent(diagram);
    }

    /**
     * With no engine (first-run or import) the canvas is never read-only. With an engine, the
     * console user needs write privilege on configuration.
     */
    private boolean isReadOnly() {
        return (controller.getSymmetricEngine() != null) &&
                !controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Configuration");
    }

    public boolean isSidebarErrorMessageVisible() {
        return sidebarErrorMessageLayout.isVisible();
    }

    /**
     * Points the help icon at the user guide. When help HTML is bundled, the base is this
     * console's URL path up to /app. Otherwise it is an external documentation site, and the
     * major.minor version is inserted after /doc/, so /doc/page.html becomes
     * /doc/major.minor/page.html. The link opens in a new tab.
     */
    public Anchor createHelpAnchor(String docAnchor) {
        String url = controller.getUrlPath();
        String docUrl;
        if (url != null && ButtonFactory.hasHelpHtml()) {
            docUrl = url.toString().substring(0, url.toString().indexOf("/app"));
        } else {
            docUrl = "https://downloads.vendor.example/symmetricds";
            docAnchor = docAnchor.replace("/doc/", "/doc/" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "/");
        }
        Icon icon = new Icon(VaadinIcon.QUESTION_CIRCLE);
        icon.setSize("24px");
        icon.setColor("var(--lumo-primary-color)");
        icon.getStyle().set("min-height", "24px").set("min-width", "24px");
        icon.setTooltipText(controller.getMessage("Open the SymmetricDS Pro User Guide in a new tab"));
        Anchor helpAnchor = new Anchor(docUrl + docAnchor, icon);
        helpAnchor.setTarget("_blank");
        return helpAnchor;
    }

    /**
     * True when an endpoint other than the one being edited as first or second already has this
     * id; a null id never matches.
     */
    public boolean doesEndpointIdExist(String endpointId, boolean isFirst) {
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            if ((endpointId != null) && endpointId.equals(endpoint.getId()) &&
                    !endpoint.getGuid().equals((isFirst ? firstEndpoint : secondEndpoint).getGuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the canvas to plain browsing. Both modes are turned off, the selection is cleared,
     * the sidebar is emptied and hidden, and the buttons are reset for the user's write
     * permission. When callOnClose is set, the last screen's onClose receives endpointDeleted and
     * no callback. The history is cleared either way.
     */
    public void closeSidebarAndClearSelection(boolean endpointDeleted, boolean callOnClose) {
        initialSetup = false;
        addingNewReplication = false;
        diagram.getDetail().setAllowSelectionAndConnection(true);
        diagram.getDetail().clearSelection();
        sidebarScreenLayout.removeAll();
        sidebarErrorMessageLayout.setVisible(false);
        boolean readOnly = isReadOnly();
        newReplicationButton.setEnabled(!readOnly);
        deleteButton.setEnabled(false);
        newReplicationTooltip.setText(controller.getMessage(readOnly ?
                "Requires write permission" : "Add a new link between new or existing endpoints"));
        deleteTooltip.setText(controller.getMessage("Select an undeployed endpoint or a link first"));
        sidebar.setVisible(false);
        updateDivPositions(windowHeight, windowWidth);

        if (!screenHistory.isEmpty()) {
            if (callOnClose) {
                screenHistory.getLast().onClose(endpointDeleted, null);
            }
            screenHistory.clear();
        }
    }

    /**
     * With a screen open, the screen receives the callback through onClose and decides when to run
     * it. With none, the callback runs at once and the diagram is redrawn.
     */
    private void executeCallback(AbstractSidebarScreen currentScreen, Command callback) {
        if (currentScreen != null) {
            currentScreen.onClose(false, callback);
        } else {
            callback.execute();
            redrawDiagram();
        }
    }

    public boolean isInitialSetup() {
        return initialSetup;
    }

    public boolean isAddingNewReplication() {
        return addingNewReplication;
    }

    public ConfigCanvasContext getContext() {
        return context;
    }

    public ConfigCanvasPosition getPosition() {
        return position;
    }

    public List<ConfigCanvasEndpoint> getEndpointList() {
        return context.getEndpointList();
    }

    public ConfigCanvasEndpoint getFirstEndpoint() {
        return firstEndpoint;
    }

    public void setFirstEndpoint(ConfigCanvasEndpoint firstEndpoint) {
        this.firstEndpoint = firstEndpoint;
    }

    public ConfigCanvasEndpoint getSecondEndpoint() {
        return secondEndpoint;
    }

    public void setSecondEndpoint(ConfigCanvasEndpoint secondEndpoint) {
        this.secondEndpoint = secondEndpoint;
    }

    public URL getUrl() {
        return url;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public StepProgressLayout getProgressStepper() {
        return progressStepper;
    }

    public Button getPreviousButton() {
        return previousButton;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public void setNextButtonTooltip(String tooltip) {
        nextTooltip.setText(tooltip);
    }

    /**
     * Builds the default trigger id: the optional prefix, then a non-blank catalog and schema each
     * followed by a dot, then the table name, all in lower case. Example: prefix p_, no catalog,
     * schema dbo and table Orders give p_dbo.orders. loadConfigFromDatabase compares trigger ids
     * against this to recover their prefixes.
     */
    public static String buildTriggerId(String prefix, String catalog, String schema, String tableName) {
        String triggerIdPrefix = "";
        if (StringUtils.isNotBlank(prefix)) {
            triggerIdPrefix += prefix;
        }
        if (StringUtils.isNotBlank(catalog)) {
            triggerIdPrefix += catalog + ".";
        }
        if (StringUtils.isNotBlank(schema)) {
            triggerIdPrefix += schema + ".";
        }
        return (triggerIdPrefix + tableName).toLowerCase();
    }

    /**
     * Info banner: an icon and a message in a blue-tinted row with fixed gap, padding and no
     * margin.
     */
    public static HorizontalLayout createInfoLayout(String message) {
        Icon infoIcon = new Icon(VaadinIcon.INFO_CIRCLE_O);
        infoIcon.getStyle().set("min-height", "24px").set("min-width", "24px");
        HorizontalLayout infoLayout = new HorizontalLayout(infoIcon, new Span(message));
        infoLayout.addClassName("blue-tinted-background");
        infoLayout.getStyle().set("color", "var(--lumo-primary-text-color)").set("gap", "10px")
                .set("padding", "6px 8px").set("margin", "0");
        return infoLayout;
    }

    /**
     * Returns the logo src for a database type, creating the image once per type until the next
     * attach. A dark theme picks the -dark file variant. Outside production mode the image is also
     * added, hidden, to this layout.
     */
    public String getEndpointImageUrl(DatabaseType type) {
        if (endpointImageMap.containsKey(type)) {
            return endpointImageMap.get(type).getSrc();
        }
        String contextPath = controller.getContextPath();
        Image image;
        if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
            image = ButtonFactory.createImage(contextPath, "/icons/databases/" +
                    DatabaseTypes.databaseNameMap.get(type) + "-48x48-dark.png");
        } else {
            image = ButtonFactory.createImage(contextPath, "/icons/databases/" +
                    DatabaseTypes.databaseNameMap.get(type) + "-48x48.png");
        }
        image.setWidth("48px");
        image.setHeight("48px");
        image.getStyle().set("border-radius", "50%");
        if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            image.setVisible(false);
            add(image);
        }
        endpointImageMap.put(type, image);
        return image.getSrc();
    }

    public HorizontalLayout getEndpointLayout(boolean isFirst, boolean isHeader) {
        return ButtonFactory.getEndpointLayout(controller, isFirst ? firstEndpoint : secondEndpoint, isHeader);
    }

    /**
     * null gives an empty placeholder Div; true draws the first endpoint pointing to the second,
     * and false the second pointing to the first.
     */
    public Component getLinkLayout(Boolean isOutgoing, boolean isHeader) {
        if (isOutgoing == null) {
            return new Div();
        } else {
            HorizontalLayout linkLayout = new HorizontalLayout(getEndpointLayout(isOutgoing, isHeader),
                    new Icon(VaadinIcon.ARROW_RIGHT), getEndpointLayout(!isOutgoing, isHeader));
            linkLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
            return linkLayout;
        }
    }

    /**
     * Cached images and icon sources are cleared so they are rebuilt on demand. On a reattach with
     * a different engine, nothing is reloaded here. Otherwise, with no engine or an existing
     * context file, the canvas is only refreshed; without the file, a reattach calls reset. Both
     * refreshers are registered on every attach.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        endpointImageMap.clear();
        endpointPlaceholderIcon = null;
        undeployedIconSrc = null;
        pendingIconSrc = null;
        ISymmetricEngine engine = controller.getSymmetricEngine();
        String newEngineName = engine != null ? engine.getEngineName() : null;
        boolean changedEngines = !attachEvent.isInitialAttach() && !Strings.CS.equals(engineName, newEngineName);
        engineName = newEngineName;
        if (!changedEngines) {
            if ((engine == null) || getJsonFile(false, null, engine).exists()) {
                refreshEndpoints();
                redrawDiagram();
            } else {
                if (!attachEvent.isInitialAttach()) {
                    reset(true, false, false);
                }
            }
        }
        if (endpointDeploymentRefresher == null) {
            endpointDeploymentRefresher = new EndpointDeploymentRefresher();
            jsonFileRefresher = new JsonFileRefresher();
        }
        controller.getBackgroundRefresherService().register(endpointDeploymentRefresher);
        controller.getBackgroundRefresherService().register(jsonFileRefresher);
    }

    /**
     * Full comparison against the original snapshot, which also updates the removed and new flags.
     */
    public List<ConfigCanvasEndpoint> getChangedEndpoints() {
        return getChangedEndpoints(context.getOriginalEndpointList(), false);
    }

    /**
     * Compares the current endpoints with a baseline by id. Baseline endpoints no longer present
     * are returned as removed. Endpoints present in both are compared on type, URL parts,
     * credentials, advanced properties and links; a change yields a new endpoint with the current
     * settings and only the changed links. Endpoints with no baseline match are new.
     * returnAfterOne stops at the first difference and writes no flags; in that mode endpoints
     * without a URL are compared too, while the full mode skips them.
     */
    private List<ConfigCanvasEndpoint> getChangedEndpoints(List<ConfigCanvasEndpoint> originalEndpointList, boolean returnAfterOne) {
        List<ConfigCanvasEndpoint> changedEndpointList = new ArrayList<>();
        for (ConfigCanvasEndpoint originalEndpoint : originalEndpointList) {
            boolean removed = true;
            String id = originalEndpoint.getId();
            for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                if (id.equals(endpoint.getId())) {
                    removed = false;
                    break;
                }
            }
            if (removed) {
                changedEndpointList.add(originalEndpoint);
                if (returnAfterOne) {
                    return changedEndpointList;
                }
            }
            if (!returnAfterOne) {
                originalEndpoint.setRemoved(removed);
            }
        }
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            if (returnAfterOne || (endpoint.getUrl() != null)) {
                boolean isNew = true;
                String guid = endpoint.getGuid();
                String id = endpoint.getId();
                for (ConfigCanvasEndpoint originalEndpoint : originalEndpointList) {
                    if (id.equals(originalEndpoint.getId())) {
                        DatabaseType type = endpoint.getType();
                        DatabaseType originalType = originalEndpoint.getType();
                        // Types count as different when exactly one is null or when their names
                        // differ. The service-name flag treats null as false.
                        boolean modified =
                            (((type != null) || (originalType != null)) && ((type == null) || (originalType == null) || !type.getName().equals(originalType.getName()))) ||
                            (endpoint.isUsingCustomUrl() != originalEndpoint.isUsingCustomUrl()) ||
                            !Strings.CS.equals(endpoint.getHost(), originalEndpoint.getHost()) ||
                            !Strings.CS.equals(endpoint.getPort(), originalEndpoint.getPort()) ||
                            !Strings.CS.equals(endpoint.getDatabaseName(), originalEndpoint.getDatabaseName()) ||
                            (Boolean.TRUE.equals(endpoint.isUseOracleServiceName()) != Boolean.TRUE.equals(originalEndpoint.isUseOracleServiceName())) ||
                            !Strings.CS.equals(endpoint.getUrl(), originalEndpoint.getUrl()) ||
                            !Strings.CS.equals(endpoint.getUserId(), originalEndpoint.getUserId()) ||
                            !Strings.CS.equals(endpoint.getPassword(), originalEndpoint.getPassword()) ||
                            !endpoint.getAdvancedProperties().equals(originalEndpoint.getAdvancedProperties());
                        if (returnAfterOne && modified) {
                            changedEndpointList.add(originalEndpoint);
                            return changedEndpointList;
                        }
                        isNew = false;
                        List<ConfigCanvasLink> changedLinkList = getChangedLinks(originalEndpoint, endpoint, returnAfterOne);
                        if (modified || !changedLinkList.isEmpty()) {
                            // The returned endpoint is a summary copy, not the live one; only the
                            // live endpoint gets its modified flag set.
                            ConfigCanvasEndpoint changedEndpoint = new ConfigCanvasEndpoint(guid, id, changedLinkList);
                            changedEndpoint.setSymmetricEngine(endpoint.getSymmetricEngine());
                            changedEndpoint.setDatabasePlatform(endpoint.getDatabasePlatform());
                            changedEndpoint.setExceptionMessage(endpoint.getExceptionMessage());
                            changedEndpoint.setType(endpoint.getType());
                            changedEndpoint.setUrl(endpoint.getUrl());
                            changedEndpoint.setUserId(endpoint.getUserId());
                            changedEndpoint.setPassword(endpoint.getPassword());
                            changedEndpoint.getAdvancedProperties().putAll(endpoint.getAdvancedProperties());
                            changedEndpoint.setCaptureType(endpoint.getCaptureType());
                            changedEndpoint.setDeployed(endpoint.isDeployed());
                            endpoint.setModified(modified);
                            changedEndpointList.add(changedEndpoint);
                            if (returnAfterOne) {
                                return changedEndpointList;
                            }
                        }
                        break;
                    }
                }
                if (isNew) {
                    changedEndpointList.add(endpoint);
                    if (returnAfterOne) {
                        return changedEndpointList;
                    }

                }
                if (!returnAfterOne) {
                    endpoint.setNew(isNew);
                }
            }
        }
        return changedEndpointList;
    }

    /**
     * Original links whose target is gone from the current endpoint are removed. For links present
     * in both, changed table groups, subset rules and transform sets go into a fresh
     * ConfigCanvasLink, which is returned only if something changed. A current link without an
     * original counts as new only if it carries tables. The full mode also sets the removed and
     * new flags.
     */
    private List<ConfigCanvasLink> getChangedLinks(ConfigCanvasEndpoint originalEndpoint, ConfigCanvasEndpoint endpoint, boolean returnAfterOne) {
        List<ConfigCanvasLink> changedLinkList = new ArrayList<>();
        for (ConfigCanvasLink originalLink : originalEndpoint.getLinkList()) {
            if (endpoint.getLink(originalLink.getTargetEndpointGuid()) == null) {
                changedLinkList.add(originalLink);
                if (returnAfterOne) {
                    return changedLinkList;
                }
                originalLink.setRemoved(true);
            } else if (!returnAfterOne) {
                originalLink.setRemoved(false);
            }
        }
        for (ConfigCanvasLink link : endpoint.getLinkList()) {
            String targetEndpointGuid = link.getTargetEndpointGuid();
            ConfigCanvasLink originalLink = originalEndpoint.getLink(targetEndpointGuid);
            boolean addLink = false;
            if (originalLink != null) {
                ConfigCanvasLink changedLink = new ConfigCanvasLink(targetEndpointGuid, link.getTargetEndpointId(),
                        link.getOutgoingTableCount(), link.getIncomingTableCount());
                List<ConfigCanvasTableGroup> changedTableGroupList = getChangedTableGroups(originalEndpoint, endpoint,
                        originalLink, link, changedLink, returnAfterOne);
                if (!changedTableGroupList.isEmpty()) {
                    changedLink.getTableGroupList().addAll(changedTableGroupList);
                    if (returnAfterOne) {
                        changedLinkList.add(changedLink);
                        return changedLinkList;
                    }
                    addLink = true;
                }
                List<AbstractSubsetRule> changedSubsetRuleList = getChangedSubsetRules(originalEndpoint, endpoint, originalLink, link, returnAfterOne);
                if (!changedSubsetRuleList.isEmpty()) {
                    changedLink.getSubsetRuleList().addAll(changedSubsetRuleList);
                    if (returnAfterOne) {
                        changedLinkList.add(changedLink);
                        return changedLinkList;
                    }
                    addLink = true;
                }
                List<Set<ConfigCanvasTransformTable>> changedTransformList = getChangedTransformSets(originalEndpoint, endpoint, originalLink, link, returnAfterOne);
                if (!changedTransformList.isEmpty()) {
                    changedLink.getTransformList().addAll(changedTransformList);
                    addLink = true;
                }
                if (addLink) {
                    changedLinkList.add(changedLink);
                    if (returnAfterOne) {
                        return changedLinkList;
                    }
                }
                if (!returnAfterOne) {
                    link.setNew(false);
                }
            } else if (!link.getAllTables().isEmpty()) {
                changedLinkList.add(link);
                if (returnAfterOne) {
                    return changedLinkList;
                }
                link.setNew(true);
            }
        }
        return changedLinkList;
    }

    /**
     * Matches groups on channel, trigger id prefix, target catalog and schema, and the
     * source-schema flag. Matching defaults come from the current target when its URL and user
     * equal the original's, and from the original target otherwise. A group present in both yields
     * a new group under changedLink holding only its changed tables. Unmatched groups count as
     * wholly removed or wholly added.
     */
    private List<ConfigCanvasTableGroup> getChangedTableGroups(ConfigCanvasEndpoint originalEndpoint,
            ConfigCanvasEndpoint endpoint, ConfigCanvasLink originalLink, ConfigCanvasLink link,
            ConfigCanvasLink changedLink, boolean returnAfterOne) {
        List<ConfigCanvasTableGroup> changedTableGroupList = new ArrayList<>();
        ConfigCanvasEndpoint originalTargetEndpoint = context.getOriginalEndpointByGuid(originalLink.getTargetEndpointGuid());
        ConfigCanvasEndpoint targetEndpoint = context.getEndpointByGuid(originalLink.getTargetEndpointGuid());
        for (ConfigCanvasTableGroup originalTableGroup : originalLink.getTableGroupList()) {
            String defaultTargetCatalog = null;
            String defaultTargetSchema = null;
            if (originalTargetEndpoint != null) {
                if ((targetEndpoint != null) &&
                        Strings.CS.equals(originalTargetEndpoint.getUrl(), targetEndpoint.getUrl()) &&
                        Strings.CS.equals(originalTargetEndpoint.getUserId(), targetEndpoint.getUserId())) {
                    defaultTargetCatalog = targetEndpoint.getDefaultCatalog();
                    defaultTargetSchema = targetEndpoint.getDefaultSchema();
                } else {
                    defaultTargetCatalog = originalTargetEndpoint.getDefaultCatalog();
                    defaultTargetSchema = originalTargetEndpoint.getDefaultSchema();
                }
            }
            if (link.getTableGroup(originalTableGroup.getChannelId(), originalTableGroup.getTriggerIdPrefix(),
                    originalTableGroup.getTargetCatalog(), originalTableGroup.getTargetSchema(), originalTableGroup.isUseSourceCatalogSchema(),
                    defaultTargetCatalog, defaultTargetSchema) == null) {
                changedTableGroupList.add(originalTableGroup);
                if (returnAfterOne) {
                    return changedTableGroupList;
                }
                originalTableGroup.setRemoved(true);
            } else if (!returnAfterOne) {
                originalTableGroup.setRemoved(false);
            }
        }
        for (ConfigCanvasTableGroup tableGroup : link.getTableGroupList()) {
            String channelId = tableGroup.getChannelId();
            String triggerIdPrefix = tableGroup.getTriggerIdPrefix();
            String targetCatalog = tableGroup.getTargetCatalog();
            String targetSchema = tableGroup.getTargetSchema();
            boolean useSourceCatalogSchema = tableGroup.isUseSourceCatalogSchema();
            ConfigCanvasTableGroup originalTableGroup = originalLink.getTableGroup(channelId, triggerIdPrefix,
                    targetCatalog, targetSchema, useSourceCatalogSchema, targetEndpoint.getDefaultCatalog(), targetEndpoint.getDefaultSchema());
            if (originalTableGroup != null) {
                List<ConfigCanvasTable> changedTableList = getChangedTables(originalEndpoint, endpoint, originalTableGroup,
                        tableGroup, returnAfterOne);
                if (!changedTableList.isEmpty()) {
                    // changedLink.new binds the inner table group to the summary link rather than
                    // the live one.
                    changedTableGroupList.add(changedLink.new ConfigCanvasTableGroup(changedTableList,
                                    channelId, triggerIdPrefix, targetCatalog, targetSchema, useSourceCatalogSchema));
                    if (returnAfterOne) {
                        return changedTableGroupList;
                    }
                }
            } else {
                changedTableGroupList.add(tableGroup);
                if (returnAfterOne) {
                    return changedTableGroupList;
                }
                tableGroup.setRemoved(false);
            }
        }
        return changedTableGroupList;
    }

    /**
     * An original rule no longer in the link is either renamed, when a current rule names it as
     * its originalName and is returned in its place, or removed. Current rules matched by name are
     * changed as a whole if their kind or parameters differ. If those agree, a copy holding only
     * the changed tables is returned when the tables differ. Rules with unknown names are new.
     */
    private List<AbstractSubsetRule> getChangedSubsetRules(ConfigCanvasEndpoint originalEndpoint, ConfigCanvasEndpoint endpoint, ConfigCanvasLink originalLink, ConfigCanvasLink link, boolean returnAfterOne) {
        List<AbstractSubsetRule> changedSubsetRuleList = new ArrayList<>();
        for (AbstractSubsetRule originalSubsetRule : originalLink.getSubsetRuleList()) {
            if (!link.getSubsetRuleList().contains(originalSubsetRule)) {
                boolean renamed = false;
                for (AbstractSubsetRule subsetRule : link.getSubsetRuleList()) {
                    String originalName = subsetRule.getOriginalName();
                    if (originalName != null && originalName.equals(originalSubsetRule.getName())) {
                        changedSubsetRuleList.add(subsetRule);
                        renamed = true;
                        break;
                    }
                }
                if (!renamed) {
                    changedSubsetRuleList.add(originalSubsetRule);
                }
                if (returnAfterOne) {
                    return changedSubsetRuleList;
                } else if (!renamed) {
                    originalSubsetRule.setRemoved(true);
                }
            } else if (!returnAfterOne) {
                originalSubsetRule.setRemoved(false);
            }
        }
        for (AbstractSubsetRule subsetRule : link.getSubsetRuleList()) {
            // Skips renamed rules already reported above. The full mode then clears originalName,
            // which ends rename tracking after this comparison.
            if (changedSubsetRuleList.contains(subsetRule)) {
                continue;
            }
            if (!returnAfterOne) {
                subsetRule.setOriginalName(null);
            }
            String name = subsetRule.getName();
            AbstractSubsetRule originalSubsetRule = originalLink.getSubsetRule(name);
            if (originalSubsetRule != null) {
                // ruleChanged stays true when the two rules are of different kinds, so the whole
                // rule is reported.
                boolean ruleChanged = true;
                AbstractSubsetRule changedSubsetRule = null;
                if (subsetRule instanceof ColumnRule columnRule && originalSubsetRule instanceof ColumnRule originalColumnRule) {
                    String columnName = columnRule.getColumnName();
                    String represents = columnRule.getRepresents();
                    ruleChanged = !Strings.CS.equals(columnName, originalColumnRule.getColumnName()) ||
                            !Strings.CS.equals(represents, originalColumnRule.getRepresents());
                    if (!ruleChanged) {
                        changedSubsetRule = new ColumnRule(null, name, columnName, represents);
                    }
                } else if (subsetRule instanceof LookupRule lookupRule && originalSubsetRule instanceof LookupRule originalLookupRule) {
                    String lookupTableName = lookupRule.getLookupTableName();
                    String lookupColumnName = lookupRule.getLookupColumnName();
                    String externalIdColumnName = lookupRule.getExternalIdColumnName();
                    String replicatedColumnName = lookupRule.getReplicatedColumnName();
                    ruleChanged = !Strings.CS.equals(lookupTableName, originalLookupRule.getLookupTableName()) ||
                            !Strings.CS.equals(lookupColumnName, originalLookupRule.getLookupColumnName()) ||
                            !Strings.CS.equals(externalIdColumnName, originalLookupRule.getExternalIdColumnName()) ||
                            !Strings.CS.equals(replicatedColumnName, originalLookupRule.getReplicatedColumnName());
                    if (!ruleChanged) {
                        changedSubsetRule = new LookupRule(null, name, lookupTableName, lookupColumnName, externalIdColumnName, replicatedColumnName);
                    }
                } else if (subsetRule instanceof SubselectRule subselectRule && originalSubsetRule instanceof SubselectRule originalSubselectRule) {
                    String subselect = subselectRule.getSubselect();
                    ruleChanged = !Strings.CS.equals(subselect, originalSubselectRule.getSubselect());
                    if (!ruleChanged) {
                        changedSubsetRule = new SubselectRule(null, name, subselect);
                    }
                }
                if (ruleChanged) {
                    changedSubsetRuleList.add(subsetRule);
                    if (returnAfterOne) {
                        return changedSubsetRuleList;
                    }
                } else {
                    List<ConfigCanvasTable> changedTableList = getChangedTables(originalEndpoint, endpoint, originalSubsetRule, subsetRule, returnAfterOne);
                    if (!changedTableList.isEmpty()) {
                        changedSubsetRule.getTableSet().addAll(changedTableList);
                        changedSubsetRuleList.add(changedSubsetRule);
                        if (returnAfterOne) {
                            return changedSubsetRuleList;
                        }
                    }
                }
            } else {
                subsetRule.setRemoved(false);
                changedSubsetRuleList.add(subsetRule);
                if (returnAfterOne) {
                    return changedSubsetRuleList;
                }
            }
        }
        return changedSubsetRuleList;
    }

    /**
     * Original tables no longer found by name are removed. The match uses the current endpoint's
     * default catalog and schema when its URL and user are unchanged, and the original's
     * otherwise. Current tables not found in the original set, matched with the current defaults,
     * are new.
     */
    private List<ConfigCanvasTable> getChangedTables(ConfigCanvasEndpoint originalEndpoint, ConfigCanvasEndpoint endpoint,
            HasConfigCanvasTableSet originalHasTableSet, HasConfigCanvasTableSet hasTableSet, boolean returnAfterOne) {
        List<ConfigCanvasTable> changedTableList = new ArrayList<>();
        for (ConfigCanvasTable originalTable : originalHasTableSet.getTableSet()) {
            String defaultCatalog;
            String defaultSchema;
            if (Strings.CS.equals(originalEndpoint.getUrl(), endpoint.getUrl()) &&
                    Strings.CS.equals(originalEndpoint.getUserId(), endpoint.getUserId())) {
                defaultCatalog = endpoint.getDefaultCatalog();
                defaultSchema = endpoint.getDefaultSchema();
            } else {
                defaultCatalog = originalEndpoint.getDefaultCatalog();
                defaultSchema = originalEndpoint.getDefaultSchema();
            }
            if (!hasTableSet.containsByName(originalTable.getCatalog(), originalTable.getSchema(), originalTable.getName(),
                    defaultCatalog, defaultSchema)) {
                changedTableList.add(originalTable);
                if (returnAfterOne) {
                    return changedTableList;
                }
                originalTable.setRemoved(true);
            } else if (!returnAfterOne) {
                originalTable.setRemoved(false);
            }
        }
        for (ConfigCanvasTable table : hasTableSet.getTableSet()) {
            if (!originalHasTableSet.containsByName(table.getCatalog(), table.getSchema(), table.getName(),
                    endpoint.getDefaultCatalog(), endpoint.getDefaultSchema())) {
                table.setRemoved(false);
                changedTableList.add(table);
                if (returnAfterOne) {
                    return changedTableList;
                }
            }
        }
        return changedTableList;
    }

    /**
     * Transform sets are keyed on their first element's transform point and original source
     * catalog and schema. An original set without a match is removed as a whole, and a current set
     * without one is new as a whole. Matched sets report only their changed transforms. Defaults
     * are chosen as in getChangedTables.
     */
    private List<Set<ConfigCanvasTransformTable>> getChangedTransformSets(ConfigCanvasEndpoint originalEndpoint,
            ConfigCanvasEndpoint endpoint, ConfigCanvasLink originalLink, ConfigCanvasLink link, boolean returnAfterOne) {
        List<Set<ConfigCanvasTransformTable>> changedTransformSetList = new ArrayList<>();
        for (Set<ConfigCanvasTransformTable> originalTransformSet : originalLink.getTransformList()) {
            String defaultCatalog;
            String defaultSchema;
            if (Strings.CS.equals(originalEndpoint.getUrl(), endpoint.getUrl()) &&
                    Strings.CS.equals(originalEndpoint.getUserId(), endpoint.getUserId())) {
                defaultCatalog = endpoint.getDefaultCatalog();
                defaultSchema = endpoint.getDefaultSchema();
            } else {
                defaultCatalog = originalEndpoint.getDefaultCatalog();
                defaultSchema = originalEndpoint.getDefaultSchema();
            }
            // iterator().next() requires every transform set to hold at least one transform.
            ConfigCanvasTransformTable firstOriginalTransform = originalTransformSet.iterator().next();
            if (link.getTransformSet(firstOriginalTransform.getTransformPoint(), firstOriginalTransform.getOriginalSourceCatalogName(),
                    firstOriginalTransform.getOriginalSourceSchemaName(), defaultCatalog, defaultSchema) == null) {
                changedTransformSetList.add(originalTransformSet);
                if (returnAfterOne) {
                    return changedTransformSetList;
                }
                for (ConfigCanvasTransformTable originalTransform : originalTransformSet) {
                    originalTransform.setRemoved(true);
                }
            } else if (!returnAfterOne) {
                for (ConfigCanvasTransformTable originalTransform : originalTransformSet) {
                    originalTransform.setRemoved(false);
                }
            }
        }
        for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
            ConfigCanvasTransformTable firstTransform = transformSet.iterator().next();
            Set<ConfigCanvasTransformTable> originalTransformSet = originalLink.getTransformSet(
                    firstTransform.getTransformPoint(), firstTransform.getOriginalSourceCatalogName(),
                    firstTransform.getOriginalSourceSchemaName(), endpoint.getDefaultCatalog(), endpoint.getDefaultSchema());
            if (originalTransformSet != null) {
                List<ConfigCanvasTransformTable> changedTransformList = getChangedTransforms(originalTransformSet,
                        transformSet, returnAfterOne);
                if (!changedTransformList.isEmpty()) {
                    changedTransformSetList.add(new HashSet<>(changedTransformList));
                    if (returnAfterOne) {
                        return changedTransformSetList;
                    }
                }
                if (!returnAfterOne) {
                    for (ConfigCanvasTransformTable transform : transformSet) {
                        transform.setNew(false);
                    }
                }
            } else {
                changedTransformSetList.add(transformSet);
                if (returnAfterOne) {
                    return changedTransformSetList;
                }
                for (ConfigCanvasTransformTable transform : transformSet) {
                    transform.setNew(true);
                }
            }
        }
        return changedTransformSetList;
    }

    /**
     * Transforms are matched by id. An original id missing from the current set is removed. A
     * current transform is changed when it is new, or when any table-level setting or any of its
     * columns differs.
     */
    private List<ConfigCanvasTransformTable> getChangedTransforms(Set<ConfigCanvasTransformTable> originalTransformSet,
            Set<ConfigCanvasTransformTable> transformSet, boolean returnAfterOne) {
        List<ConfigCanvasTransformTable> changedTransformList = new ArrayList<>();
        for (ConfigCanvasTransformTable originalTransform : originalTransformSet) {
            boolean removed = true;
            String id = originalTransform.getId();
            for (ConfigCanvasTransformTable transform : transformSet) {
                if (id.equals(transform.getId())) {
                    removed = false;
                    break;
                }
            }
            if (removed) {
                changedTransformList.add(originalTransform);
                if (returnAfterOne) {
                    return changedTransformList;
                }
            }
            if (!returnAfterOne) {
                originalTransform.setRemoved(removed);
            }
        }
        for (ConfigCanvasTransformTable transform : transformSet) {
            boolean isNew = true;
            boolean changed = true;
            String id = transform.getId();
            for (ConfigCanvasTransformTable originalTransform : originalTransformSet) {
                if (id.equals(originalTransform.getId())) {
                    isNew = false;
                    if (Strings.CS.equals(transform.getSourceCatalogName(), originalTransform.getSourceCatalogName()) &&
                            Strings.CS.equals(transform.getSourceSchemaName(), originalTransform.getSourceSchemaName()) &&
                            Strings.CS.equals(transform.getTargetCatalogName(), originalTransform.getTargetCatalogName()) &&
                            Strings.CS.equals(transform.getTargetSchemaName(), originalTransform.getTargetSchemaName()) &&
                            transform.getColumnPolicy().equals(originalTransform.getColumnPolicy()) &&
                            (transform.isUpdateFirst() == originalTransform.isUpdateFirst()) &&
                            transform.getUpdateAction().equals(originalTransform.getUpdateAction()) &&
                            transform.getDeleteAction().equals(originalTransform.getDeleteAction()) &&
                            (transform.getTransformOrder() == originalTransform.getTransformOrder()) &&
                            !haveAnyTransformColumnsChanged(originalTransform, transform)) {
                        changed = false;
                    }
                    break;
                }
            }
            if (changed) {
                transform.setRemoved(false);
                changedTransformList.add(transform);
                if (returnAfterOne) {
                    return changedTransformList;
                }
            }
            if (!returnAfterOne) {
                transform.setNew(isNew);
            }
        }
        return changedTransformList;
    }

    /**
     * Column lists differ if their sizes differ or if any current column has no original column
     * with all the same fields; order does not matter. Example: three columns against two returns
     * true at once.
     */
    private boolean haveAnyTransformColumnsChanged(ConfigCanvasTransformTable originalTransform, ConfigCanvasTransformTable transform) {
        List<ConfigCanvasTransformColumn> originalTransformColumnList = originalTransform.getTransformColumns();
        List<ConfigCanvasTransformColumn> transformColumnList = transform.getTransformColumns();
        if (originalTransformColumnList.size() != transformColumnList.size()) {
            return true;
        }
        for (ConfigCanvasTransformColumn transformColumn : transformColumnList) {
            boolean newOrChanged = true;
            for (ConfigCanvasTransformColumn originalTransformColumn : originalTransformColumnList) {
                if (Strings.CS.equals(transformColumn.getSourceColumnName(), originalTransformColumn.getSourceColumnName()) &&
                        Strings.CS.equals(transformColumn.getTargetColumnName(), originalTransformColumn.getTargetColumnName()) &&
                        (transformColumn.isPrimaryKey() == originalTransformColumn.isPrimaryKey()) &&
                        transformColumn.getTransformType().equals(originalTransformColumn.getTransformType()) &&
                        Strings.CS.equals(transformColumn.getTransformExpression(), originalTransformColumn.getTransformExpression()) &&
                        (transformColumn.getTransformOrder() == originalTransformColumn.getTransformOrder()) &&
                        transformColumn.getIncludeOn().equals(originalTransformColumn.getIncludeOn())) {
                    newOrChanged = false;
                    break;
                }
            }
            if (newOrChanged) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position entries can be matched by guid or by id (see initEndpointPositions); this passes
     * every current endpoint's guid and id pair to the position model.
     */
    public void replacePositionGuidsWithIds() {
        for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
            position.replaceGuidWithId(endpoint.getGuid(), endpoint.getId());
        }
    }

    /**
     * Acts only when the selection actually changes. Delete is enabled only for local undeployed
     * endpoints, and null clears the endpoint selection.
     */
    public void setSelectedEndpoint(ConfigCanvasEndpoint endpoint, boolean redrawDiagram) {
        String endpointGuid = endpoint != null ? endpoint.getGuid() : null;
        if (!Strings.CS.equals(endpointGuid, diagram.getDetail().getSelectedEndpointGuid())) {
            diagram.getDetail().clearSelection();
            diagram.getDetail().setSelectedEndpointGuid(endpointGuid);
            deleteButton.setEnabled((endpoint != null) && !endpoint.isDeployed() && !endpoint.isRemote());
            deleteTooltip.setText(controller.getMessage(deleteButton.isEnabled() ?
                    "Delete the selected endpoint or link" : "Select an undeployed endpoint or a link first"));
            if (redrawDiagram) {
                redrawDiagram();
            }
        }
    }

    /**
     * A link counts as already selected in either direction, so clicking A to B after B to A does
     * nothing. Otherwise the selection moves to it, Delete is enabled, and the diagram redraws.
     */
    public void setSelectedLink(String sourceGuid, String targetGuid) {
        String selectedSourceGuid = diagram.getDetail().getSelectedLinkSourceGuid();
        String selectedTargetGuid = diagram.getDetail().getSelectedLinkTargetGuid();
        if ((!Strings.CS.equals(sourceGuid, selectedSourceGuid) ||
                !Strings.CS.equals(targetGuid, selectedTargetGuid)) &&
                (!Strings.CS.equals(sourceGuid, selectedTargetGuid) ||
                !Strings.CS.equals(targetGuid, selectedSourceGuid))) {
            diagram.getDetail().clearSelection();
            diagram.getDetail().setSelectedLinkSourceGuid(sourceGuid);
            diagram.getDetail().setSelectedLinkTargetGuid(targetGuid);
            deleteButton.setEnabled(true);
            deleteTooltip.setText(controller.getMessage("Delete the selected endpoint or link"));
            redrawDiagram();
        }
    }

    /**
     * Ignored during first-run setup or while adding a replication. The history is cleared before
     * the old screen closes, so the callback starts a fresh history. A selected endpoint opens its
     * DefineEndpointScreen without the stepper or Next; null hides the sidebar.
     */
    public void endpointSelectedEvent(ConfigCanvasEndpoint selectedEndpoint) {
        if (initialSetup || addingNewReplication) {
            return;
        }
        AbstractSidebarScreen currentScreen = null;
        if (!screenHistory.isEmpty()) {
            currentScreen = screenHistory.getLast();
            screenHistory.clear();
        }
        Command callback = (Command & Serializable) () -> {
            sidebarErrorMessageLayout.setVisible(false);
            if (selectedEndpoint != null) {
                firstEndpoint = selectedEndpoint;
                nextScreen(new DefineEndpointScreen(controller, this, true));
                progressStepper.setVisible(false);
                nextDiv.setVisible(false);
                sidebar.setVisible(true);

                boolean localUndeployedEndpoint = !selectedEndpoint.isDeployed() && !selectedEndpoint.isRemote();
                boolean readOnly = isReadOnly();
                deleteButton.setEnabled(localUndeployedEndpoint && !readOnly);
                deleteTooltip.setText(controller.getMessage(!localUndeployedEndpoint ? "Select an undeployed endpoint or a link first" :
                        readOnly ? "Requires write permission" : "Delete the selected endpoint or link"));
            } else {
                sidebar.setVisible(false);
                deleteButton.setEnabled(false);
                deleteTooltip.setText(controller.getMessage("Select an undeployed endpoint or a link first"));
            }
            updateDivPositions(windowHeight, windowWidth);
        };
        executeCallback(currentScreen, callback);
    }

    /**
     * Opens table selection for a link when both endpoints connected and neither is remote without
     * a URL. Otherwise it builds a message: a combined one when both are remote without details or
     * both failed without exception text, else per-endpoint messages joined together. If one side
     * connected and an endpoint screen was open, that screen closes first, and afterwards the
     * event reruns or the error shows.
     */
    public void linkSelectedEvent(ConfigCanvasEndpoint selectedSourceEndpoint, ConfigCanvasEndpoint selectedTargetEndpoint) {
        if (initialSetup || addingNewReplication) {
            return;
        }
        AbstractSidebarScreen currentScreen;
        if (!screenHistory.isEmpty()) {
            currentScreen = screenHistory.getLast();
            screenHistory.clear();
        } else {
            currentScreen = null;
        }
        Command callback = (Command & Serializable) () -> {
            if ((selectedSourceEndpoint != null) && (selectedTargetEndpoint != null) &&
                    selectedSourceEndpoint.isConnectionSuccessful() && selectedTargetEndpoint.isConnectionSuccessful() &&
                    (!selectedSourceEndpoint.isRemote() || (selectedSourceEndpoint.getUrl() != null)) &&
                    (!selectedTargetEndpoint.isRemote() || (selectedTargetEndpoint.getUrl() != null))) {
                sidebarErrorMessageLayout.setVisible(false);
                showSelectTablesScreen(selectedSourceEndpoint, selectedTargetEndpoint);
            } else if ((selectedSourceEndpoint != null) && (selectedTargetEndpoint != null)) {
                String sourceId = selectedSourceEndpoint.getId();
                boolean sourceConnectionSuccessful = selectedSourceEndpoint.isConnectionSuccessful();
                String sourceExceptionMessage = selectedSourceEndpoint.getExceptionMessage();
                String targetId = selectedTargetEndpoint.getId();
                boolean targetConnectionSuccessful = selectedTargetEndpoint.isConnectionSuccessful();
                String targetExceptionMessage = selectedTargetEndpoint.getExceptionMessage();
                String message;
                if (selectedSourceEndpoint.isRemote() && (selectedSourceEndpoint.getUrl() == null) &&
                        selectedTargetEndpoint.isRemote() && (selectedTargetEndpoint.getUrl() == null)) {
                    if (sourceId.equals(targetId)) {
                        message = controller.getMessage("The '%s' endpoint is remote and connection details are unavailable.", sourceId);
                    } else {
                        message = controller.getMessage("The '%s' and '%s' endpoints are remote and connection details are unavailable.", sourceId, targetId);
                    }
                } else if (!sourceConnectionSuccessful && StringUtils.isBlank(sourceExceptionMessage) &&
                        !targetConnectionSuccessful && StringUtils.isBlank(targetExceptionMessage)) {
                    if (sourceId.equals(targetId)) {
                        message = controller.getMessage("The connection to the '%s' endpoint has failed.", sourceId);
                    } else {
                        message = controller.getMessage("The connections to the '%s' and '%s' endpoints have failed.", sourceId, targetId);
                    }
                } else {
                    String sourceMessage = getLinkCannotBeConfiguredMessageForEndpoint(selectedSourceEndpoint, sourceConnectionSuccessful, sourceExceptionMessage);
                    String targetMessage = getLinkCannotBeConfiguredMessageForEndpoint(selectedTargetEndpoint, targetConnectionSuccessful, targetExceptionMessage);
                    if (sourceMessage.equals(targetMessage)) {
                        message = sourceMessage;
                    } else {
                        // The target message follows a newline when the source message ends with
                        // its own exception text, and a space otherwise. An empty target message
                        // gets no separator.
                        if (!targetMessage.equals("")) {
                            if (StringUtils.isNotBlank(sourceExceptionMessage) && sourceMessage.endsWith(sourceExceptionMessage)) {
                                sourceMessage += "\n";
                            } else {
                                sourceMessage += " ";
                            }
                        }
                        message = sourceMessage + targetMessage;
                    }
                }
                if ((sourceConnectionSuccessful || targetConnectionSuccessful) &&
                        (currentScreen instanceof DefineEndpointScreen endpointScreen)) {
                    endpointScreen.onClose(false, (Command & Serializable) () -> {
                        if (sourceConnectionSuccessful && targetConnectionSuccessful) {
                            linkSelectedEvent(selectedSourceEndpoint, selectedTargetEndpoint);
                        } else {
                            showLinkErrorMessage(selectedSourceEndpoint, selectedTargetEndpoint, message);
                            updateDivPositions(windowHeight, windowWidth);
                        }
                    });
                    return;
                }
                showLinkErrorMessage(selectedSourceEndpoint, selectedTargetEndpoint, message);

                boolean readOnly = isReadOnly();
                deleteButton.setEnabled(!readOnly);
                deleteTooltip.setText(controller.getMessage(readOnly ?
                        "Requires write permission" : "Delete the selected endpoint or link"));
            } else {
                sidebarErrorMessageLayout.setVisible(false);
                sidebar.setVisible(false);
            }
            updateDivPositions(windowHeight, windowWidth);
        };
        executeCallback(currentScreen, callback);
    }

    /**
     * Links drawn on the diagram are marked user-created, which lets deleteSelection remove them
     * even when the same link is required.
     */
    public void linkCreatedEvent(ConfigCanvasEndpoint linkSourceEndpoint, ConfigCanvasEndpoint linkTargetEndpoint,
            String sourceDiagramEndpointUuid, String targetDiagramEndpointUuid) {
        if (!initialSetup && !addingNewReplication && (linkSourceEndpoint != null) && (linkTargetEndpoint != null)) {
            linkSourceEndpoint.addLink(linkTargetEndpoint.getGuid(), linkTargetEndpoint.getId(),
                    sourceDiagramEndpointUuid, targetDiagramEndpointUuid).setUserCreated(true);
            updateDeployButtonEnabled();
        }
    }

    /**
     * Hides the two endpoint steps, since both endpoints are already fixed by the selected link.
     */
    private void showSelectTablesScreen(ConfigCanvasEndpoint selectedSourceEndpoint, ConfigCanvasEndpoint selectedTargetEndpoint) {
        firstEndpoint = selectedSourceEndpoint;
        secondEndpoint = selectedTargetEndpoint;
        nextScreen(new SelectTablesScreen(controller, this));
        progressStepper.setStepVisible(0, false);
        progressStepper.setStepVisible(1, false);
        progressStepper.setVisible(true);
        nextDiv.setVisible(true);
        sidebar.setVisible(true);

        boolean readOnly = isReadOnly();
        deleteButton.setEnabled(!readOnly);
        deleteTooltip.setText(controller.getMessage(readOnly ?
                "Requires write permission" : "Delete the selected endpoint or link"));
    }

    /**
     * Returns an empty string when the endpoint has no problem, so the caller's joined message
     * contains only the other side.
     */
    private String getLinkCannotBeConfiguredMessageForEndpoint(ConfigCanvasEndpoint endpoint,
            boolean connectionSuccessful, String exceptionMessage) {
        String id = endpoint.getId();
        if (endpoint.isRemote() && (endpoint.getUrl() == null)) {
            return controller.getMessage("The '%s' endpoint is remote and connection details are unavailable.", id);
        } else if (!connectionSuccessful) {
            if (StringUtils.isNotBlank(exceptionMessage)) {
                return controller.getMessage("The connection to the '%s' endpoint has failed because of the following error: %s", id, exceptionMessage);
            } else {
                return controller.getMessage("The connection to the '%s' endpoint has failed.", id);
            }
        } else {
            return "";
        }
    }

    /**
     * With no tables in either direction, a modal explains the problem and the sidebar closes. If
     * either direction has tables, the error appears inline above the sidebar content and the
     * table screen still opens.
     */
    private void showLinkErrorMessage(ConfigCanvasEndpoint selectedSourceEndpoint,
            ConfigCanvasEndpoint selectedTargetEndpoint, String message) {
        Icon errorIcon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        errorIcon.getStyle().set("min-height", "24px").set("min-width", "24px");
        Span messageSpan = new Span();
        HorizontalLayout messageLayout = new HorizontalLayout(errorIcon, messageSpan);
        messageLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
        messageLayout.getStyle().set("color", "var(--lumo-error-color)").set("font-weight", "600");

        if ((selectedSourceEndpoint.getTableCount(selectedTargetEndpoint.getGuid()) <= 0) &&
                (selectedTargetEndpoint.getTableCount(selectedSourceEndpoint.getGuid()) <= 0)) {
            messageSpan.setText(message);
            ConfirmDialog messageDialog = new ConfirmDialog();
            messageDialog.setHeader(controller.getMessage("This link cannot be configured"));
            messageDialog.setText(messageLayout);
            messageDialog.setConfirmButton(ButtonFactory.createPrimaryButton(controller.getMessage("OK"), true));
            messageDialog.open();
            sidebarErrorMessageLayout.setVisible(false);
            sidebar.setVisible(false);
        } else {
            messageSpan.setText(message +
                    controller.getMessage(" This link cannot be configured without valid connection details."));
            sidebarErrorMessageLayout.removeAll();
            sidebarErrorMessageLayout.add(messageLayout);
            sidebarErrorMessageLayout.setVisible(true);
            showSelectTablesScreen(selectedSourceEndpoint, selectedTargetEndpoint);
        }
    }

    /**
     * Propagates a renamed endpoint id into every link that points at it and into its position
     * entry. Changes that come from the client also refresh the canvas.
     */
    public void endpointIdUpdated(String guid, String id, boolean isFromClient) {
        for (ConfigCanvasEndpoint otherEndpoint : getEndpointList()) {
            ConfigCanvasLink link = otherEndpoint.getLink(guid);
            if (link != null) {
                link.setTargetEndpointId(id);
            }
        }
        position.setIdForGuid(guid, id);
        if (isFromClient) {
            refresh();
        }
    }

    /**
     * The displayed screen is the only child of sidebarScreenLayout.
     */
    private ISidebarScreen getCurrentScreen() {
        if (sidebarScreenLayout.getComponentCount() > 0) {
            return (ISidebarScreen) sidebarScreenLayout.getComponentAt(0);
        }
        return null;
    }

    /**
     * With no screen shown, starts at the first endpoint's DefineEndpointScreen. Otherwise the
     * current screen chooses the next one, and a null answer keeps the current screen in place.
     */
    private void nextScreen() {
        ISidebarScreen screen = getCurrentScreen();
        if (screen != null) {
            ISidebarScreen nextScreen = screen.next();
            if (nextScreen != null) {
                nextScreen(nextScreen);
            }
        } else {
            nextScreen(new DefineEndpointScreen(controller, this, true));
        }
    }

    /**
     * Shows the screen, appends it to the history, and lets it set the help link, footer, Previous
     * and Next. Previous also needs a history longer than one.
     */
    public void nextScreen(ISidebarScreen screen) {
        if (screen != null) {
            sidebarScreenLayout.removeAll();
            sidebarScreenLayout.add((AbstractSidebarScreen) screen);
            sidebarScreenLayout.expand((AbstractSidebarScreen) screen);
            screenHistory.add((AbstractSidebarScreen) screen);
            helpAnchorDiv.removeAll();
            helpAnchorDiv.add(createHelpAnchor(screen.getDocAnchor()));
            sidebarFooter.removeAll();
            screen.addComponentsToFooter(sidebarFooter);
            previousButton.setEnabled(hasPreviousScreen() && screen.isPreviousEnabled());
            previousButton.setVisible(screen.isPreviousVisible());
            previousButton.setTooltipText(screen.getPreviousButtonTooltip());
            if (screen.isFinishVisible()) {
                nextButton.setText(controller.getMessage("Finish"));
            } else {
                nextButton.setText(controller.getMessage("Next"));
            }
            nextButton.setEnabled(screen.isNextEnabled());
            setNextButtonTooltip(screen.getNextButtonTooltip());
            updateSidebarHeader();
            sidebar.setVisible(true);
        }
    }

    /**
     * The current screen's last() must agree before going back. The previous screen instance in
     * the history is then shown again in the state it was left, and Next is relabelled Next.
     */
    private void lastScreen() {
        if (hasPreviousScreen()) {
            AbstractSidebarScreen screen = screenHistory.getLast();
            if (screen.last()) {
                screenHistory.removeLast();
                screen = screenHistory.getLast();
                sidebarScreenLayout.removeAll();
                sidebarScreenLayout.add(screen);
                sidebarScreenLayout.expand(screen);
                helpAnchorDiv.removeAll();
                helpAnchorDiv.add(createHelpAnchor(screen.getDocAnchor()));
                sidebarFooter.removeAll();
                screen.addComponentsToFooter(sidebarFooter);
                previousButton.setEnabled((screenHistory.size() > 1) && screen.isPreviousEnabled());
                previousButton.setVisible(screen.isPreviousVisible());
                previousButton.setTooltipText(screen.getPreviousButtonTooltip());
                nextButton.setText(controller.getMessage("Next"));
                nextButton.setEnabled(screen.isNextEnabled());
                setNextButtonTooltip(screen.getNextButtonTooltip());
            }
        }
    }

    public boolean hasPreviousScreen() {
        return (screenHistory.size() > 1);
    }

    public void enableShortcuts(boolean enable) {
        if (enable && (nextButtonShortcutRegistration == null)) {
            nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
        } else if (!enable && (nextButtonShortcutRegistration != null)) {
            nextButtonShortcutRegistration.remove();
            nextButtonShortcutRegistration = null;
        }
    }

    /**
     * Endpoints skip html, stateIconSrc, connectionSuccessful, x and y, so display state is
     * recomputed and coordinates come only from the position file. Subset rules go through
     * SubsetRuleAdapter to keep their subclass. With includeLicenseKeyAdapter the context goes
     * through LicenseKeyAdapter, which itself uses a Gson built without that adapter so it does
     * not call itself.
     */
    private Gson buildGson(boolean includeLicenseKeyAdapter) {
        GsonBuilder gsonBuilder = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                if (ConfigCanvasEndpoint.class.equals(field.getDeclaringClass())) {
                    String name = field.getName();
                    return name.equals("html") || name.equals("stateIconSrc") || name.equals("connectionSuccessful") ||
                            name.equals("x") || name.equals("y");
                }
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).registerTypeAdapter(AbstractSubsetRule.class, new SubsetRuleAdapter());
        if (includeLicenseKeyAdapter) {
            return gsonBuilder.registerTypeAdapter(ConfigCanvasContext.class, new LicenseKeyAdapter()).create();
        } else {
            return gsonBuilder.create();
        }
    }

    /**
     * created is set only when the file does not exist yet. changed is cleared only after a
     * successful write, so a failed write is tried again on the next refresher pass.
     */
    public void savePositionJsonFile(String consoleUserId, ISymmetricEngine engine) {
        Date now = new Date();
        position.setModified(now);
        File positionJsonFile = getJsonFile(true, consoleUserId, engine);
        if (!positionJsonFile.exists()) {
            position.setCreated(now);
        }
        try (FileWriter positionJsonFileWriter = new FileWriter(positionJsonFile)) {
            new Gson().toJson(position, positionJsonFileWriter);
            positionJsonFileWriter.flush();
            position.setChanged(false);
        } catch (Exception e) {
            log.warn("Failed to save Configure Canvas position to the following .json file: " + positionJsonFile.getAbsolutePath(), e);
        }
    }

    public void forceRefreshJsonFile() {
        forceRefreshJsonFile = true;
    }

    /**
     * Returns true when leaving is fine right away. While the ribbon shows undeployed or pending
     * changes, it opens a dialog, returns false, and runs exitCallback only if the user chooses
     * Leave.
     */
    public boolean confirmExit(Runnable exitCallback) {
        if (ribbon.isVisible()) {
            ConfirmDialog confirmLeaveDialog = new ConfirmDialog(controller.getMessage("Are you sure you want to leave the Configure Canvas?"),
                    controller.getMessage("If you leave the Canvas without deploying your changes, then they will not take effect."),
                    controller.getMessage("Leave"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                        exitCallback.run();
                    });
            Button stayButton = new Button(controller.getMessage("Stay"));
            stayButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
            stayButton.getStyle().set("margin-right", "16px");
            confirmLeaveDialog.setRejectable(true);
            confirmLeaveDialog.setRejectButton(stayButton);
            confirmLeaveDialog.open();
            return false;
        }
        return true;
    }

    /**
     * Serializes the concrete subclass and tags it with CLASS (column, lookuptable or subselect);
     * deserializing reads the tag back to pick the class. A missing or unknown tag ends in a
     * JsonParseException.
     */
    class SubsetRuleAdapter implements JsonDeserializer<Object>, JsonSerializer<Object> {

        private static final String CLASS_KEY = "CLASS";

        public JsonElement serialize(final Object src, final Type typeOfSrc, final JsonSerializationContext context) {
            Class<? extends Object> subsetRuleClass = (Class<? extends Object>)src.getClass();
            JsonElement jsonElement = context.serialize(src, subsetRuleClass);
            if (ColumnRule.class.equals(subsetRuleClass)) {
                jsonElement.getAsJsonObject().addProperty(CLASS_KEY, "column");
            } else if (LookupRule.class.equals(subsetRuleClass)) {
                jsonElement.getAsJsonObject().addProperty(CLASS_KEY, "lookuptable");
            } else if (SubselectRule.class.equals(subsetRuleClass)) {
                jsonElement.getAsJsonObject().addProperty(CLASS_KEY, "subselect");
            }
            return jsonElement;
        }

        @Override
        public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            try {
                // A missing CLASS key makes get return null and this call fail; the catch rethrows
                // that as JsonParseException.
                String routerType = json.getAsJsonObject().get(CLASS_KEY).getAsString();
                switch (routerType) {
                    case "column" :
                        return context.deserialize(json, ColumnRule.class);
                    case "lookuptable" :
                        return context.deserialize(json, LookupRule.class);
                    case "subselect" :
                        return context.deserialize(json, SubselectRule.class);
                }
            } catch (Exception e) {
                throw new JsonParseException("Failed to deserialize subset rule: " + json.toString(), e);
            }
            throw new JsonParseException("Failed to deserialize subset rule: " + json.toString());
        }
    }

    /**
     * Reads the rest of the context normally, then rebuilds the imported license key object from
     * its stored string.
     */
    class LicenseKeyAdapter implements JsonDeserializer<ConfigCanvasContext> {

        @Override
        public ConfigCanvasContext deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ConfigCanvasContext deserializedContext = buildGson(false).fromJson(json.getAsJsonObject(), ConfigCanvasContext.class);
            String importedLicenseKeyString = deserializedContext.getImportedLicenseKeyString();
            if (importedLicenseKeyString != null) {
                deserializedContext.setImportedLicenseKey(LicenseKeys.parseLicenseKey(importedLicenseKeyString, LicenseKey.class));
            }
            return deserializedContext;
        }
    }

    /**
     * Modal warning that stays open on outside clicks and closes only through OK.
     */
    class LicenseViolationDialog extends TitledDialog {

        private static final long serialVersionUID = 1L;

        public LicenseViolationDialog(VerticalLayout layout) {
            super(controller.getMessage("Warning"), controller.getContextPath());
            setCloseOnOutsideClick(false);
            mainLayout.setSizeUndefined();
            mainLayout.add(layout);
            getFooter().add(ButtonFactory.createPrimaryButton(controller.getMessage("OK"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            }));
        }
    }

    /**
     * Looks for undeployed endpoints that have since appeared. Remote ones are matched to a
     * registered node of their group, with the node list fetched at most once per pass. Local ones
     * are matched to a running engine with that node group id. Found endpoints are reloaded and
     * their ids returned, and null means nothing was found. Skipped without an engine, during
     * initialization, or while deploying.
     */
    class EndpointDeploymentRefresher implements BackgroundRefreshListener<Set<String>> {

        @Override
        public Set<String> onBackgroundDataRefresh(ISymmetricEngine engine) {
            if ((engine != null) && !initializing && ((deployWizard == null) || !deployWizard.isDeploying())) {
                Set<String> deployedIdSet = new HashSet<>();
                List<Node> nodeList = null;
                for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                    if (!endpoint.isDeployed()) {
                        String id = endpoint.getId();
                        if (endpoint.isRemote()) {
                            if (nodeList == null) {
                                nodeList = engine.getNodeService().findAllNodes(true);
                            }
                            for (Node node : nodeList) {
                                if (id.equals(node.getNodeGroupId())) {
                                    endpoint.load(node);
                                    deployedIdSet.add(id);
                                    break;
                                }
                            }
                        } else {
                            for (ISymmetricEngine otherEngine : controller.getSymmetricEngines()) {
                                if (id.equals(otherEngine.getParameterService().getNodeGroupId())) {
                                    endpoint.load(otherEngine);
                                    deployedIdSet.add(id);
                                    break;
                                }
                            }
                        }
                    }
                }
                return deployedIdSet.isEmpty() ? null : deployedIdSet;
            }
            return null;
        }

        /**
         * Closes the sidebar if it is editing the first endpoint that has just become deployed,
         * then refreshes the endpoints and redraws.
         */
        @Override
        public void onBackgroundUIRefresh(Set<String> deployedIdSet) {
            if (deployedIdSet == null) {
                return;
            }
            if ((sidebar != null) && sidebar.isVisible() && (firstEndpoint != null) && deployedIdSet.contains(firstEndpoint.getId()) &&
                    !screenHistory.isEmpty() && screenHistory.getLast() instanceof DefineEndpointScreen) {
                closeSidebarAndClearSelection(false, false);
            }
            refreshEndpoints();
            redrawDiagram();
        }

        @Override
        public void onUIError(Throwable ex) {
        }
    }

    /**
     * Saves canvas state on each pass: the position file when coordinates changed, then the
     * context file when it differs from the last saved snapshot. Skipped during initialization or
     * deployment.
     */
    class JsonFileRefresher implements BackgroundRefreshListener<Void> {

        @Override
        public Void onBackgroundDataRefresh(ISymmetricEngine engine) {
            if (!initializing && ((deployWizard == null) || !deployWizard.isDeploying())) {
                if (position.isChanged()) {
                    savePositionJsonFile(null, engine);
                }
                // Change detection is bypassed, and the file written regardless, when forced, or
                // when the endpoint being edited failed its connection and either it or a link
                // pointing to it has tables.
                boolean checkForChangedEndpoints = true;
                if (forceRefreshJsonFile) {
                    checkForChangedEndpoints = false;
                    forceRefreshJsonFile = false;
                } else if (!screenHistory.isEmpty() && (screenHistory.getLast() instanceof DefineEndpointScreen defineEndpointScreen)) {
                    ConfigCanvasEndpoint endpointBeingEdited = defineEndpointScreen.isFirst() ? firstEndpoint : secondEndpoint;
                    if ((endpointBeingEdited != null) && !endpointBeingEdited.isConnectionSuccessful()) {
                        if (!endpointBeingEdited.areAnyTablesConfigured()) {
                            String guid = endpointBeingEdited.getGuid();
                            for (ConfigCanvasEndpoint endpoint : context.getEndpointList()) {
                                ConfigCanvasLink link = endpoint.getLink(guid);
                                if ((link != null) && ((link.getOutgoingTableCount() > 0) || (link.getIncomingTableCount() > 0))) {
                                    checkForChangedEndpoints = false;
                                    break;
                                }
                            }
                        } else {
                            checkForChangedEndpoints = false;
                        }
                    }
                }
                File jsonFile = getJsonFile(false, null, engine);
                boolean jsonFileExists = jsonFile.exists();
                // When no file exists yet, a context holding imported data is written even without
                // endpoint changes.
                checkForChangedEndpoints &= jsonFileExists || ((context.getImportedFileName() == null) && (context.getImportedLicenseKeyString() == null) &&
                        context.getImportedChannelIdSet().isEmpty() && context.getImportedTransformColumnTypeSet().isEmpty());
                if (checkForChangedEndpoints) {
                    try {
                        if (getChangedEndpoints(context.getSavedEndpointList(), true).isEmpty()) {
                            return null;
                        }
                    } catch (ConcurrentModificationException e) {
                        // endpoint list changed while being compared; skip saving this time
                        return null;
                    }
                }
                Gson gson = buildGson(true);
                // Takes the snapshot first. Passwords are encrypted only for the write and
                // decrypted right after, so the in-memory context keeps plain passwords. created
                // is stamped only on a new file.
                context.updateSavedEndpointList(gson);
                Date now = new Date();
                context.setModified(now);
                ISecurityService securityService = engine != null ? engine.getSecurityService() : SecurityServiceFactory.create();
                context.encryptPasswords(securityService);
                if (!jsonFileExists) {
                    context.setCreated(now);
                }
                try (FileWriter jsonFileWriter = new FileWriter(jsonFile)) {
                    gson.toJson(context, jsonFileWriter);
                    jsonFileWriter.flush();
                } catch (Exception e) {
                    log.warn("Failed to save Configure Canvas state to the following .json file: " + jsonFile.getAbsolutePath(), e);
                }
                context.decryptPasswords(securityService);
            }
            return null;
        }

        @Override
        public void onBackgroundUIRefresh(Void backgroundData) {
        }

        @Override
        public void onUIError(Throwable ex) {
        }
    }
}
