/*
 * Sidebar screen, built on Vaadin, that lets the user pick or create one of the two endpoints of a
 * replication, choose its database type, and enter its connection details. Each form field writes
 * straight into the shared ConfigCanvasEndpoint on every change. A snapshot taken by
 * updateOriginalDetails lets discardChanges put the endpoint back when the user cancels, closes
 * the sidebar or picks another endpoint. On the Basic tab, updateUrl merges host, port and
 * database name into a sample JDBC URL; the Custom tab edits that URL directly. next() tests the
 * connection inside a WorkerDialog, takes a new snapshot, and moves on to a cached second-endpoint
 * screen or to table selection.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.tabs.TabSheetVariant;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldBase;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Sidebar screen for defining the first or second endpoint of a replication.
 */
public class DefineEndpointScreen extends AbstractSidebarScreen {

    private static final long serialVersionUID = 1L;
    
    /**
     * Localized label used as a sentinel item in the endpoint combo box. A selected value equal to
     * it means "create an endpoint" rather than the id of an existing one. The initializer can
     * read the inherited controller because field initializers run after the super(...) call in
     * the constructor.
     */
    private final String NEW_ENDPOINT = controller.getMessage("<New Endpoint>");

    /**
     * True for the screen that edits the first endpoint (progress step 0), false for the second
     * (step 1). It picks the canvas slot to read and write, the link direction and the step name
     * to update.
     */
    private boolean isFirst;
    /**
     * Set by testConnection when the endpoint's connection status flips between success and
     * failure. redrawDiagramIfNecessary consumes and clears it.
     */
    private boolean redrawDiagram;
    /**
     * Raised while updateEndpointList rebuilds the combo box. Its own setItems/setValue calls
     * would otherwise reach the value listener, which deletes, creates and links endpoints.
     */
    private boolean updatingEndpointList;
    
    /**
     * Package-private so the first screen can reach its second screen's endpoint in
     * onCloseIconClick. It is null while the endpoint combo box is cleared.
     */
    ConfigCanvasEndpoint endpoint;

    /**
     * Built only when adding a replication or on the second screen. Everywhere else it stays null,
     * and every method that touches it checks for that.
     */
    private ComboBox<String> endpointComboBox;
    private ComboBox<DatabaseType> endpointType;
    private TextField displayName;
    private Span connectionFailedSpan;
    private HorizontalLayout connectionFailedLayout;

    /**
     * This field and the other detail fields through customPassword are recreated on every
     * refreshDetailsLayout call. They are null until an endpoint first gets a full details layout.
     */
    private TextField host;
    private TextField port;
    private TextField databaseName;
    private RadioButtonGroup<String> databaseNameOptions;
    /**
     * The Basic and Custom tabs each have an authentication select, user id and password. Each
     * pair is kept in step by copying user-driven changes into the other field.
     */
    private Select<String> basicAuthentication;
    private TextField basicUserId;
    private PasswordField basicPassword;
    private FormLayout basicForm;

    private TextField url;
    private Select<String> customAuthentication;
    private TextField bigQueryLocation;
    private TextField bigQueryProjectId;
    private TextField bigQuerySecurityPath;
    private TextField customUserId;
    private PasswordField customPassword;

    /**
     * Tab 0 is Basic and tab 1 is Custom. updateBasicTabEnabled, testConnection and
     * refreshDetailsLayout rely on those indexes, and the selected tab sets
     * endpoint.setUsingCustomUrl.
     */
    private TabSheet detailsTabSheet;
    private VerticalLayout detailsLayout;
    private Button testConnectionButton;
    private Tooltip testConnectionTooltip;

    /**
     * GUID of the endpoint that stands behind the NEW_ENDPOINT entry. updateEndpointList leaves it
     * out of the list of existing endpoints, and deleteEndpointOrLink deletes it when the user
     * moves away from that entry.
     */
    private String newEndpointGuid;
    /**
     * This and the other original* fields are the snapshot written by updateOriginalDetails.
     * discardChanges copies them back onto the endpoint, and refreshDetailsLayout uses them to
     * fill the rebuilt fields.
     */
    private DatabaseType originalEndpointType;
    private String originalDisplayName;
    private IDatabasePlatform originalPlatform;
    private boolean originalConnectionSuccessful;
    /**
     * Last connection result seen by testConnection. It starts equal to the snapshot's status, so
     * the first test after a snapshot only sets redrawDiagram if the outcome differs from it.
     */
    private boolean previousConnectionSuccessful;
    private String originalExceptionMessage;
    private boolean originalEndpointDetailsChanged;
    private String originalHost;
    private String originalPort;
    private String originalDatabaseName;
    private Boolean originalUseOracleServiceName;
    private String originalUserId;
    private String originalPassword;
    private String originalUrl;
    private String originalBigQueryLocation;
    private String originalBigQueryProjectId;
    private String originalBigQuerySecurityPath;

    /**
     * Accumulates, by OR, the endpoint's own changed flag at Test Connection, next() and onClose.
     * A change stays recorded here after next() or removeTablesIfNecessary clears the endpoint's
     * flag.
     */
    boolean endpointDetailsChanged;

    /**
     * Starts true and is set false once the existing-installation dialog has been shown.
     * testConnection sets it back to true whenever it runs while the endpoint is not marked
     * connected, so a fresh connection can warn again.
     */
    private boolean notifyAboutExistingInstallation = true;
    /**
     * Set once next() has moved on, and cleared by a new combo box selection. While it is set,
     * discardChanges will not delete the endpoint or its link.
     */
    private boolean hasNextButtonBeenClicked;
    
    /**
     * Only the first screen fills this, lazily in next(). The same instance is reused on later
     * visits so the second endpoint's choices and snapshot survive moving back and forth.
     */
    private DefineEndpointScreen secondDefineEndpointScreen;

    /**
     * The title is "Define Endpoint" when the canvas is neither in initial setup nor adding a
     * replication, otherwise "Define First/Second Endpoint". The description switches to the
     * deployed-node wording only on the first screen when the first endpoint is already deployed.
     */
    public DefineEndpointScreen(ConsoleController controller, ConfigCanvas canvas, boolean isFirst) {
        super(controller, canvas,
                controller.getMessage(!canvas.isInitialSetup() && !canvas.isAddingNewReplication() ? "Define Endpoint"
                        : (isFirst ? "Define First Endpoint" : "Define Second Endpoint")),
                    controller.getMessage((isFirst && canvas.getFirstEndpoint() != null
                            && canvas.getFirstEndpoint().isDeployed() ? 
                                    "SymmetricDS uses metadata from this endpoint to define tables for replication. " +
                                    "The connection information for a deployed node can be edited via the Manage Startup " +
                                    "Parameters screen." :
                                        "Enter the user and connection information for this endpoint. SymmetricDS " +
                                        "uses metadata from this endpoint to define tables for replication.")));

        this.isFirst = isFirst;
        this.endpoint = (isFirst ? canvas.getFirstEndpoint() : canvas.getSecondEndpoint());

        // The first endpoint of an existing replication is fixed, so it gets no chooser. During
        // setup or when adding a replication, the first screen can pick, and the second screen
        // always can.
        if (canvas.isAddingNewReplication() || !isFirst) {
            // A preloaded endpoint is treated as the new one: its GUID hides it from the existing
            // list and lets it be deleted if the user switches to another entry.
            if (endpoint != null) {
                newEndpointGuid = endpoint.getGuid();
            }

            endpointComboBox = new ComboBox<String>(controller.getMessage("Select New or Existing Endpoint"));
            endpointComboBox.setPlaceholder(controller.getMessage("Choose a new or existing endpoint (start typing to filter)"));
            endpointComboBox.setWidthFull();
            // The sentinel renders as plain text. Any other item is an endpoint id, looked up in
            // the canvas context and drawn as an endpoint layout.
            endpointComboBox.setRenderer(new ComponentRenderer<Component, String>(endpointId -> {
                if (NEW_ENDPOINT.equals(endpointId)) {
                    return new Span(NEW_ENDPOINT);
                } else {
                    return ButtonFactory.getEndpointLayout(controller,
                            canvas.getContext().getEndpointById(endpointId), false);
                }
            }));
            // During initial setup NEW_ENDPOINT is preselected. updatingEndpointList is raised
            // while this happens, so the listener below does not create an endpoint, and the
            // preloaded one stays behind the label.
            updateEndpointList(canvas.isInitialSetup() ? NEW_ENDPOINT : null);
            // Handles a user's change of endpoint in a fixed order. It first restores the old
            // endpoint's unsaved edits and removes it or its link. Then it creates or looks up the
            // new endpoint, links it to the other side, stores it in the canvas slot and rebuilds
            // the details.
            endpointComboBox.addValueChangeListener((AbstractField.ComponentValueChangeEvent<ComboBox<String>, String> valueChange) -> {
                if (updatingEndpointList) {
                    return;
                }

                // A newly chosen endpoint has not passed next() yet, so discardChanges may again
                // delete it.
                hasNextButtonBeenClicked = false;

                String previousEndpointId = valueChange.getOldValue();
                if (previousEndpointId != null) {
                    // discardChanges is called with every flag false, so only the endpoint's
                    // fields are restored. Deployed and remote endpoints are skipped. Removal of
                    // the endpoint or its link happens in the next step instead.
                    if (this.endpoint != null && !this.endpoint.isDeployed() && !this.endpoint.isRemote()) {
                        // If the current content hasn't been saved, discard it
                        discardChanges(false, false, false);
                    }

                    deleteEndpointOrLink(previousEndpointId);
                }

                // The old new-endpoint GUID is dropped so it is not deleted twice and is no longer
                // hidden from the list. It is set again below if NEW_ENDPOINT is chosen once more.
                newEndpointGuid = null;

                String endpointId = valueChange.getValue();
                if (endpointId != null) {
                    this.endpointType.setVisible(true);
                    if (NEW_ENDPOINT.equals(endpointId)) {
                        // Each selection of NEW_ENDPOINT creates a fresh canvas endpoint. Moving
                        // away from it deletes that endpoint through deleteEndpointOrLink.
                        this.endpoint = canvas.addEndpoint();
                        this.newEndpointGuid = this.endpoint.getGuid();
                    } else {
                        this.endpoint = canvas.getContext().getEndpointById(endpointId);
                    }

                    // Add a link to the other endpoint
                    if (!isFirst) {
                        canvas.getFirstEndpoint().addLink(this.endpoint.getGuid(), this.endpoint.getId());
                    } else if (this.secondDefineEndpointScreen != null && canvas.getSecondEndpoint() != null) {
                        ConfigCanvasEndpoint secondEndpoint = canvas.getSecondEndpoint();
                        this.endpoint.addLink(secondEndpoint.getGuid(), secondEndpoint.getId());
                    }
                } else {
                    // Clearing the chooser hides the type and details. The canvas slot is set to
                    // null below and the details layout is not rebuilt.
                    this.endpointType.setVisible(false);
                    this.detailsLayout.setVisible(false);
                    endpoint = null;
                }

                this.descriptionSpan.setText(controller.getMessage(
                        (this.endpoint != null && this.endpoint.isDeployed() ? 
                        "SymmetricDS uses metadata from this endpoint to define tables for replication. " +
                        "The connection information for a deployed node can be edited via the Manage Startup " +
                        "Parameters screen." :
                            "Enter the user and connection information for this endpoint. SymmetricDS " +
                            "uses metadata from this endpoint to define tables for replication.")));

                if (isFirst) {
                    canvas.setFirstEndpoint(this.endpoint);
                } else {
                    canvas.setSecondEndpoint(this.endpoint);
                }

                if (this.endpoint != null) {
                    canvas.getProgressStepper().setStepName((isFirst ? 0 : 1),
                            this.endpoint.getId());
                    
                    // The detail fields are rebuilt from scratch for the newly selected endpoint
                    // and refilled from its own values.
                    refreshDetailsLayout();
                }

                canvas.setSelectedEndpoint(this.endpoint, false);
                canvas.refresh();
            });
            canvas.addListenersToToggleDeleteShortcut(endpointComboBox);

            add(endpointComboBox);
        }

        endpointType = new ComboBox<DatabaseType>(controller.getMessage("Endpoint Type"));
        endpointType.setPlaceholder(controller.getMessage("Enter a source type (start typing to filter)"));
        endpointType.setWidthFull();
        // Each type shows its icon beside its name.
        endpointType.setRenderer(new ComponentRenderer<Component, DatabaseType>(type -> {
            HorizontalLayout typeLayout = new HorizontalLayout(
                ButtonFactory.getEndpointIcon(controller.getContextPath(), type),
                new Span(type.getName()));
            typeLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            return typeLayout;
        }));
        // With a chooser present, the type box stays hidden until an endpoint has been chosen.
        endpointType.setVisible(this.endpointComboBox == null || !this.endpointComboBox.isEmpty());
        // Visibility and layout follow any non-null type. Fields are reset to the type's defaults
        // only when the user picks the type, so a programmatic restore in refreshDetailsLayout
        // keeps the loaded values.
        endpointType.addValueChangeListener((AbstractField.ComponentValueChangeEvent<ComboBox<DatabaseType>, DatabaseType> valueChange) -> {
            boolean fromClient = valueChange.isFromClient();
            DatabaseType type = valueChange.getValue();
            if (type != null) {
                detailsLayout.setVisible(true);
                if (fromClient) {
                    // Reset the connection fields to the defaults of the chosen type
                    url.setValue(DatabaseTypes.databaseToSampleUrlMap.get(type));
                    if (!this.endpoint.isUsingCustomUrl()) {
                        checkCompletion();
                    }
                    host.setValue("");
                    // When the type has no default port the port is cleared. updateBasicTabEnabled
                    // then disables the Basic tab and selects Custom, because updateUrl relies on
                    // a default port or a localhost placeholder.
                    String defaultPort = DatabaseTypes.databaseToDefaultPortMap.get(type);
                    if (defaultPort != null) {
                        port.setValue(defaultPort);
                    } else {
                        port.clear();
                    }
                    databaseName.clear();
                    // Resetting the radio can fire its listener, which stores a service-name flag.
                    // The next line then clears the flag to null so a new type starts with no
                    // choice.
                    databaseNameOptions.setValue(controller.getMessage("System ID (SID)"));
                    this.endpoint.setUseOracleServiceName(null);
                    basicUserId.clear();
                    basicPassword.clear();
                    customUserId.clear();
                    customPassword.clear();
                    updateBasicTabEnabled(type);
                }
                // This is null only when no full details layout was ever built, as for a remote
                // endpoint without a URL. In that case the type box is disabled.
                if (this.basicAuthentication != null) {
                    // For ORACLE the name field is labeled as a SID and narrowed to one column, so
                    // the SID/Service Name radio sits beside it. Every other type gives the name
                    // the full two-column width and hides the radio.
                    if (type.equals(DatabaseTypes.ORACLE)) {
                        databaseName.setLabel(controller.getMessage("System ID (SID)"));
                        basicForm.setColspan(databaseName, 1);
                        databaseNameOptions.setVisible(true);
                    } else {
                        databaseName.setLabel(controller.getMessage("Database Name"));
                        databaseNameOptions.setVisible(false);
                        basicForm.setColspan(databaseName, 2);
                    }
                    // The authentication choice appears only for the SQL_SERVER types. Other types
                    // are forced back to Database Native with the credential fields shown. The URL
                    // is left alone because updateUrl is false.
                    if (type.equals(DatabaseTypes.SQL_SERVER) || type.equals(DatabaseTypes.SQL_SERVER_AZURE)) {
                        basicAuthentication.setVisible(true);
                        customAuthentication.setVisible(true);
                    } else {
                        basicAuthentication.setVisible(false);
                        basicAuthentication.setValue(controller.getMessage("Database Native"));
                        customAuthentication.setVisible(false);
                        customAuthentication.setValue(controller.getMessage("Database Native"));
                        toggleWindowsAuthentication(false, false);
                    }
                    // The three BIGQUERY fields hold advanced properties rather than URL parts, so
                    // they are shown only for that type.
                    boolean isBigQuery = type.equals(DatabaseTypes.BIGQUERY);
                    bigQueryLocation.setVisible(isBigQuery);
                    bigQueryProjectId.setVisible(isBigQuery);
                    bigQuerySecurityPath.setVisible(isBigQuery);
                }
            } else {
                detailsLayout.setVisible(false);
            }
            // The type is stored on every user change, including a clear, and on programmatic
            // non-null sets. The programmatic clear at the start of refreshDetailsLayout therefore
            // leaves the endpoint's stored type untouched until the snapshot is reapplied.
            if (fromClient || type != null) {
                endpoint.setType(type);
                if (fromClient) {
                    canvas.refresh();
                    // Highlight database name or host in the URL
                    if (this.detailsTabSheet != null
                            && this.detailsTabSheet.isVisible() && this.endpoint.isUsingCustomUrl()) {
                        highlightUrl();
                    }
                }
            }
        });
        canvas.addListenersToToggleDeleteShortcut(endpointType);
        
        // If the first endpoint is write only, the second one can't be
        updateEndpointTypes(!isFirst && canvas.getFirstEndpoint().getType().isWriteOnly());

        displayName = new TextField(controller.getMessage("Display Name/Group"));
        displayName.setWidthFull();
        // Typing is limited to characters other than angle, square and curly brackets, pipe,
        // caret, percent, backslash, slash, tilde, backtick, hash, ampersand and whitespace.
        displayName.setAllowedCharPattern("[^<>\\[\\]{}|^%\\\\/~`#&\\s]");
        // LAZY mode with a 500 ms timeout runs validation and the canvas-wide rename only after
        // typing pauses, not on every keystroke.
        displayName.setValueChangeMode(ValueChangeMode.LAZY);
        displayName.setValueChangeTimeout(500);
        // Manual validation leaves the invalid flag to the listener below. isComplete reads that
        // flag.
        displayName.setManualValidation(true);
        displayName.addValueChangeListener(valueChange -> {
            String endpointId = valueChange.getValue();
            // Checks run in order: blank, more than 50 characters, then a duplicate id on the
            // canvas. A 51-character name stops at the length check, and only a name passing all
            // three renames the endpoint.
            boolean invalid = true;
            if (StringUtils.isEmpty(endpointId)) {
                displayName.setErrorMessage(controller.getMessage("The display name can't be blank"));
            } else if (endpointId.length() > 50) {
                displayName.setErrorMessage(controller.getMessage("The display name is too long"));
            } else if (canvas.doesEndpointIdExist(endpointId, isFirst)) {
                displayName.setErrorMessage(controller.getMessage("An endpoint with this display name already exists"));
            } else {
                invalid = false;
                // A valid name is pushed to the endpoint, the canvas, the progress step and this
                // screen's list, and selected in that list.
                this.endpoint.setId(endpointId);
                canvas.endpointIdUpdated(this.endpoint.getGuid(), endpointId, valueChange.isFromClient());
                canvas.getProgressStepper().setStepName((isFirst ? 0 : 1),
                        endpointId);
                updateEndpointList(endpointId);
                // This runs only on the first screen. When the first endpoint is also the second
                // (multi-primary), the second step and list take the new name. Otherwise the
                // second list is rebuilt with its current selection kept.
                if (this.secondDefineEndpointScreen != null) {
                    if (this.endpoint.equals(canvas.getSecondEndpoint())) {
                        canvas.getProgressStepper().setStepName(1, endpointId);
                        this.secondDefineEndpointScreen.updateEndpointList(endpointId);
                    } else {
                        this.secondDefineEndpointScreen.updateEndpointList(null);
                    }
                }
            }
            // The invalid flag is set before checkCompletion because isComplete reads it.
            displayName.setInvalid(invalid);
            checkCompletion();
        });
        canvas.addListenersToToggleDeleteShortcut(displayName);

        detailsLayout = new VerticalLayout();
        detailsLayout.setPadding(false);

        // Without an endpoint there are no details to build, so the endpoint chooser is popped
        // open instead.
        if (this.endpoint != null) {
            refreshDetailsLayout();
        } else {
            openComboBox();
        }

        add(endpointType, detailsLayout);
    }
    
    /**
     * Rebuilds the chooser items: NEW_ENDPOINT first, then canvas endpoint ids sorted
     * case-insensitively. It then selects the requested id if present; otherwise NEW_ENDPOINT when
     * it is the only item; otherwise the earlier selection. For example, a canvas whose endpoints
     * are all filtered out yields just NEW_ENDPOINT, which is selected.
     */
    public void updateEndpointList(String endpointIdToSelect) {
        if (this.endpointComboBox == null) {
            return;
        }

        // Every setValue below must reach the listener while this guard is raised, or it would
        // delete and create endpoints.
        updatingEndpointList = true;
        
        ConfigCanvasEndpoint otherEndpoint = isFirst ? this.canvas.getSecondEndpoint() :
            this.canvas.getFirstEndpoint(); 
        
        // The current value is read before setItems replaces the items, so it can be selected
        // again afterwards.
        String originalSelectedEndpointId = this.endpointComboBox.getValue();

        ComboBox.ItemFilter<String> endpointFilter = (itemId, filterText) -> {
            return !CommonUiUtils.isFilteredOut(itemId, filterText);
        };

        List<String> endpointIdList = new ArrayList<String>();
        endpointIdList.add(NEW_ENDPOINT);
        endpointIdList.addAll(canvas.getEndpointList().stream().filter(e -> {
            // When adding a replication, each candidate other than this screen's endpoint is
            // dropped if it is linked, in either direction, to the other side's endpoint. A pair
            // that already replicates is then not offered again. On the first screen the other
            // endpoint itself is exempt from this check.
            if (this.canvas.isAddingNewReplication() && !e.equals(endpoint) && otherEndpoint != null &&
                    (!isFirst || !e.equals(otherEndpoint))) {
                if (e.getLink(otherEndpoint.getGuid()) != null ||
                        otherEndpoint.getLink(e.getGuid()) != null) {
                    return false;
                }
            }
            // Endpoints created behind NEW_ENDPOINT, on this screen or on the second screen, are
            // never listed as existing ones.
            return !e.getGuid().equals(this.newEndpointGuid) && (this.secondDefineEndpointScreen == null ||
                    !e.getGuid().equals(this.secondDefineEndpointScreen.newEndpointGuid));
        }).map(e -> e.getId()).sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList()));

        this.endpointComboBox.setItems(endpointFilter, endpointIdList);
        if (endpointIdToSelect != null && endpointIdList.contains(endpointIdToSelect)) {
            this.endpointComboBox.setValue(endpointIdToSelect);
        } else if (endpointIdList.size() == 1) {
            this.endpointComboBox.setValue(NEW_ENDPOINT);
        } else if (originalSelectedEndpointId != null) {
            this.endpointComboBox.setValue(originalSelectedEndpointId);
        }

        updatingEndpointList = false;
    }
    
    /**
     * Undoes what the chooser listener set up for the previous selection. An endpoint created
     * behind NEW_ENDPOINT is deleted from the canvas. For an existing endpoint only the
     * first-to-second link is removed. Either way this screen's canvas slot is cleared.
     */
    private void deleteEndpointOrLink(String endpointId) {
        // This is the same localized label as NEW_ENDPOINT.
        if (controller.getMessage("<New Endpoint>").equals(endpointId)) {
            canvas.deleteEndpoint(newEndpointGuid);
        } else if (this.endpoint != null) {
            if (!isFirst) {
                canvas.getFirstEndpoint().removeLink(this.endpoint.getGuid());
            } else if (canvas.getSecondEndpoint() != null) {
                this.endpoint.removeLink(canvas.getSecondEndpoint().getGuid());
            }
        }

        if (isFirst) {
            canvas.setFirstEndpoint(null);
        } else {
            canvas.setSecondEndpoint(null);
        }
    }

    /**
     * Types with a default port enable and select the Basic tab. Others disable it and select
     * Custom. Selecting a tab fires the tab listener, which stores the custom-URL flag. Nothing
     * happens before the tab sheet exists.
     */
    private void updateBasicTabEnabled(DatabaseType type) {
        if (this.detailsTabSheet != null) {
            String defaultPort = DatabaseTypes.databaseToDefaultPortMap.get(type);
            if (defaultPort != null) {
                this.detailsTabSheet.getTabAt(0).setEnabled(true);
                this.detailsTabSheet.setSelectedIndex(0);
            } else {
                this.detailsTabSheet.getTabAt(0).setEnabled(false);
                this.detailsTabSheet.setSelectedIndex(1);
            }
        }
    }

    /**
     * Selects the placeholder part of the URL so the user can type over it. The placeholder is the
     * last "databasename" when that is found past position 0 and the type is not a SQL_SERVER one,
     * or when it occurs more than once. Otherwise it is "localhost", if found past position 0. For
     * a SQL_SERVER URL holding "databasename=databasename" the count is 2, so the value half is
     * selected.
     */
    private void highlightUrl() {
        String urlValue = this.url.getValue();
        if (urlValue != null) {
            // Highlight database name or host in the URL
            final String DATABASENAME = "databasename";
            final String HOSTNAME = "localhost";
            int index = urlValue.lastIndexOf(DATABASENAME);
            
            // $0 is the field element and $1/$2 are the start and end offsets. Scrolling back to 0
            // keeps the start of the URL visible after focusing.
            String js = "$0.querySelector('[slot=\"input\"]').focus();" +
                "$0.querySelector('[slot=\"input\"]').setSelectionRange($1, $2);" +
                "$0.querySelector('[slot=\"input\"]').scrollLeft = 0;";
            
            if ((index <= 0 || DatabaseTypes.SQL_SERVER.equals(endpointType.getValue()) ||
                    DatabaseTypes.SQL_SERVER_AZURE.equals(endpointType.getValue())) &&
                    StringUtils.countMatches(urlValue, DATABASENAME) <= 1) {
                index = urlValue.lastIndexOf(HOSTNAME);
                if (index > 0) {
                    UI.getCurrent().getPage().executeJs(js, url.getElement(),
                        index, index + HOSTNAME.length());
                }
            } else {
                UI.getCurrent().getPage().executeJs(js, url.getElement(),
                    index, index + DATABASENAME.length());
            }
        }
    }

    /**
     * Rebuilds the details for the current endpoint and fills them from a fresh snapshot. A
     * remote, deployed endpoint with no URL only gets a disabled type and name. Any other endpoint
     * gets the full Basic/Custom form, which is locked when it cannot be edited here.
     */
    private void refreshDetailsLayout() {
        detailsLayout.removeAll();
        if (this.endpoint.isRemote() && this.endpoint.isDeployed() &&
                this.endpoint.getUrl() == null) {
            // No connection information is available for this endpoint, so only show the display name
            endpointType.setVisible(true);
            endpointType.setEnabled(false);
            displayName.setEnabled(false);
            detailsLayout.add(displayName,  ConfigCanvas.createInfoLayout(controller.getMessage(
                    "This endpoint is remote and its connection information is unavailable.")));
            
            if (this.endpoint.getType() != null) {
                endpointType.setValue(this.endpoint.getType());
            }
            detailsLayout.setVisible(endpointType.getValue() != null);
            if (this.endpoint.getId() != null) {
                displayName.setValue(this.endpoint.getId());
            }
        } else {
            // The type is cleared first. The later restore to the snapshot type is then a real
            // change, so the type listener adjusts visibility for the new fields. A programmatic
            // clear does not touch the endpoint's stored type.
            if (!endpointType.isEmpty()) {
                endpointType.clear();
            }
            endpointType.setEnabled(true);
            // A non-renamable endpoint keeps its display name read-only even when the rest is
            // editable.
            displayName.setEnabled(this.endpoint.isRenamable());

            Icon errorIcon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
            errorIcon.getStyle().set("min-height", "24px").set("min-width", "24px");
            connectionFailedSpan = new Span();
            connectionFailedLayout = new HorizontalLayout(errorIcon, connectionFailedSpan);
            connectionFailedLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            connectionFailedLayout.getStyle().set("color", "var(--lumo-error-color)").set("font-weight", "600");

            host = new TextField(controller.getMessage("Hostname or IP Address"));
            host.getStyle().set("padding-top", "4px");
            host.setValueChangeMode(ValueChangeMode.EAGER);
            // Host, port and database name write into the endpoint on each keystroke. The URL is
            // regenerated from those stored values only on blur, so typing does not keep rewriting
            // it.
            host.addValueChangeListener((AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                this.endpoint.setHost(valueChange.getValue());
            });
            host.addBlurListener(blurEvent -> {
                updateUrl();
            });
            canvas.addListenersToToggleDeleteShortcut(host);

            port = new TextField(controller.getMessage("Port"));
            port.getStyle().set("padding-top", "4px");
            // Only digits can be typed into the port.
            port.setAllowedCharPattern("[0-9]");
            port.setValueChangeMode(ValueChangeMode.EAGER);
            port.addValueChangeListener((AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                this.endpoint.setPort(valueChange.getValue());
            });
            port.addBlurListener(blurEvent -> {
                updateUrl();
            });
            canvas.addListenersToToggleDeleteShortcut(port);

            databaseName = new TextField(controller.getMessage("Database Name"));
            databaseName.setValueChangeMode(ValueChangeMode.EAGER);
            databaseName.addValueChangeListener((AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                this.endpoint.setDatabaseName(valueChange.getValue());
            });
            databaseName.addBlurListener(blurEvent -> {
                updateUrl();
            });
            canvas.addListenersToToggleDeleteShortcut(databaseName);

            databaseNameOptions = new RadioButtonGroup<String>(
                    null,
                    (AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> valueChange) -> {
                        // The label of the name field follows the chosen option, and the URL is
                        // rebuilt because the service-name form uses a different sample.
                        this.endpoint.setUseOracleServiceName("Service Name".equals(valueChange.getValue()));
                        databaseName.setLabel(valueChange.getValue());
                        updateUrl();
                    },
                    controller.getMessage("System ID (SID)"), controller.getMessage("Service Name"));

            basicAuthentication = new Select<String>();
            basicAuthentication.setLabel(controller.getMessage("Authentication"));
            basicAuthentication.setVisible(false);
            List<String> authenticationList = new ArrayList<String>();
            authenticationList.add(controller.getMessage("Database Native"));
            authenticationList.add(controller.getMessage("Windows"));
            basicAuthentication.setItems(authenticationList);
            basicAuthentication.setValue(controller.getMessage("Database Native"));
            // Only user changes are copied to the Custom select. That copy is programmatic, so the
            // other select's listener ignores it and the pair cannot loop. Switching to or from
            // Windows also adds or strips the integrated-security suffix on the URL.
            basicAuthentication.addValueChangeListener(valueChange -> {
                if (valueChange.isFromClient()) {
                    customAuthentication.setValue(valueChange.getValue());
                    toggleWindowsAuthentication(valueChange.getValue()
                            .equals(controller.getMessage("Windows")), true);
                    endpoint.setEndpointDetailsChanged(true);
                }
            });

            // Both user id fields write to the endpoint. Only user edits are copied to the twin
            // field, which keeps the mirror from echoing back.
            basicUserId = new TextField(controller.getMessage("User ID"),
                    (AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                        this.endpoint.setUserId(valueChange.getValue());
                        if (valueChange.isFromClient()) {
                            customUserId.setValue(valueChange.getValue());
                        }
                    });
            basicUserId.setValueChangeMode(ValueChangeMode.EAGER);
            basicUserId.addBlurListener(blurEvent -> {
                // A RABBITMQ URL carries the credentials, so it is rebuilt when they change. Other
                // types ignore credentials in updateUrl.
                if (this.endpoint.getType() != null &&
                        this.endpoint.getType().equals(DatabaseTypes.RABBITMQ)) {
                    updateUrl();
                }
            });
            canvas.addListenersToToggleDeleteShortcut(basicUserId);
            // Credential fields get the autocomplete change so the browser does not prefill them.
            disableAutofill(basicUserId);

            basicPassword = new PasswordField(controller.getMessage("Password"),
                    (AbstractField.ComponentValueChangeEvent<PasswordField, String> valueChange) -> {
                        this.endpoint.setPassword(valueChange.getValue());
                        if (valueChange.isFromClient()) {
                            customPassword.setValue(valueChange.getValue());
                        }
                    });
            basicPassword.setValueChangeMode(ValueChangeMode.EAGER);
            basicPassword.addBlurListener(blurEvent -> {
                if (this.endpoint.getType() != null &&
                        this.endpoint.getType().equals(DatabaseTypes.RABBITMQ)) {
                    updateUrl();
                }
            });
            canvas.addListenersToToggleDeleteShortcut(basicPassword);
            disableAutofill(basicPassword);

            // Two columns at every width. The name and authentication span both, while host/port
            // and user/password share a row.
            basicForm = new FormLayout(host, port, databaseName, databaseNameOptions,
                    basicAuthentication, basicUserId, basicPassword);
            basicForm.setSizeFull();
            basicForm.setResponsiveSteps(
                    new FormLayout.ResponsiveStep("0", 2));
            basicForm.setColspan(databaseName, 2);
            basicForm.setColspan(basicAuthentication, 2);

            // Every URL edit is stored. Completion is rechecked only in custom mode, since only
            // there does the URL count toward isComplete.
            url = new TextField(controller.getMessage("URL"),
                    (AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                        this.endpoint.setUrl(valueChange.getValue());
                        if (this.endpoint.isUsingCustomUrl()) {
                            checkCompletion();
                        }
                    });
            url.getStyle().set("padding-top", "4px");
            url.setValueChangeMode(ValueChangeMode.EAGER);
            canvas.addListenersToToggleDeleteShortcut(url);

            customAuthentication = new Select<String>();
            customAuthentication.setLabel(controller.getMessage("Authentication"));
            customAuthentication.setVisible(false);
            customAuthentication.setItems(authenticationList);
            customAuthentication.setValue(controller.getMessage("Database Native"));
            customAuthentication.addValueChangeListener(valueChange -> {
                if (valueChange.isFromClient()) {
                    basicAuthentication.setValue(valueChange.getValue());
                    toggleWindowsAuthentication(valueChange.getValue()
                            .equals(controller.getMessage("Windows")), true);
                    endpoint.setEndpointDetailsChanged(true);
                }
            });

            bigQueryLocation = new TextField(controller.getMessage("DataSet Data Location"));
            bigQueryLocation.setVisible(false);
            bigQueryLocation.setValueChangeMode(ValueChangeMode.EAGER);
            // The BIGQUERY fields store advanced properties under fixed keys.
            // updateOriginalDetails and discardChanges use the same keys.
            bigQueryLocation.addValueChangeListener((AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                this.endpoint.setAdvancedProperty("google.bigquery.location", valueChange.getValue());
            });
            canvas.addListenersToToggleDeleteShortcut(bigQueryLocation);

            bigQueryProjectId = new TextField(controller.getMessage("Project ID"));
            bigQueryProjectId.setVisible(false);
            bigQueryProjectId.setValueChangeMode(ValueChangeMode.EAGER);
            bigQueryProjectId.addValueChangeListener((AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                this.endpoint.setAdvancedProperty("google.bigquery.project.id", valueChange.getValue());
            });
            canvas.addListenersToToggleDeleteShortcut(bigQueryProjectId);

            bigQuerySecurityPath = new TextField(controller.getMessage("JSON Local Security File Path"));
            bigQuerySecurityPath.setVisible(false);
            bigQuerySecurityPath.setValueChangeMode(ValueChangeMode.EAGER);
            bigQuerySecurityPath.addValueChangeListener((AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                this.endpoint.setAdvancedProperty(
                    "google.bigquery.security.credentials.path", valueChange.getValue());
            });
            canvas.addListenersToToggleDeleteShortcut(bigQuerySecurityPath);

            customUserId = new TextField(controller.getMessage("User ID"),
                    (AbstractField.ComponentValueChangeEvent<TextField, String> valueChange) -> {
                        this.endpoint.setUserId(valueChange.getValue());
                        if (valueChange.isFromClient()) {
                            basicUserId.setValue(valueChange.getValue());
                        }
                    });
            customUserId.setValueChangeMode(ValueChangeMode.EAGER);
            canvas.addListenersToToggleDeleteShortcut(customUserId);
            disableAutofill(customUserId);

            customPassword = new PasswordField(controller.getMessage("Password"),
                    (AbstractField.ComponentValueChangeEvent<PasswordField, String> valueChange) -> {
                        this.endpoint.setPassword(valueChange.getValue());
                        if (valueChange.isFromClient()) {
                            basicPassword.setValue(valueChange.getValue());
                        }
                    });
            customPassword.setValueChangeMode(ValueChangeMode.EAGER);
            canvas.addListenersToToggleDeleteShortcut(customPassword);
            disableAutofill(customPassword);

            FormLayout customForm = new FormLayout(url, customAuthentication,
                    bigQueryLocation, bigQueryProjectId, bigQuerySecurityPath,
                    customUserId, customPassword);
            customForm.setSizeFull();
            customForm.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2));
            customForm.setColspan(url, 2);
            customForm.setColspan(customAuthentication, 2);
            customForm.setColspan(bigQuerySecurityPath, 2);

            detailsTabSheet = new TabSheet();
            // The Basic tab must be added first and Custom second; other methods select them by
            // index 0 and 1.
            detailsTabSheet.add(controller.getMessage("Basic"), basicForm);
            detailsTabSheet.add(controller.getMessage("Custom"), customForm);

            detailsTabSheet.setWidthFull();
            detailsTabSheet.addThemeVariants(TabSheetVariant.LUMO_BORDERED,
                    TabSheetVariant.LUMO_TABS_EQUAL_WIDTH_TABS);
            detailsTabSheet.addClassName("bordered-tabsheet");
            // The Custom tab is recognised by its localized label, and the endpoint's custom-URL
            // flag follows the selection. A tab switch by the user regenerates the URL from the
            // Basic values, overwriting a hand-edited one, and highlights the placeholder when
            // landing on Custom.
            detailsTabSheet.addSelectedChangeListener(selectedChange -> {
                boolean isCustom = selectedChange.getSelectedTab().getLabel().equals(controller.getMessage("Custom"));
                this.endpoint.setUsingCustomUrl(isCustom);
                checkCompletion();
                if (selectedChange.isFromClient()) {
                    updateUrl();
                    if (isCustom) {
                        highlightUrl();
                    }
                }
            });

            // The second screen chose the same endpoint as the first (multi-primary). Only an info
            // note is shown; the fields are built but not added, so its type cannot be set twice.
            if (!isFirst && this.endpoint.equals(canvas.getFirstEndpoint())) {
                // Don't allow setting endpoint type for the same endpoint
                this.endpointType.setVisible(false);
                HorizontalLayout multiPrimaryInfoLayout = ConfigCanvas.createInfoLayout(controller.getMessage(
                        "This is multi-primary replication where all '%s' endpoints have matching tables and data.",
                        this.endpoint.getId()));
                multiPrimaryInfoLayout.getStyle().set("margin-top", "16px");
                detailsLayout.add(multiPrimaryInfoLayout);
                detailsLayout.setVisible(true);
            } else {
                endpointType.setVisible(true);
                detailsLayout.add(displayName, connectionFailedLayout, detailsTabSheet);
                detailsLayout.setVisible(endpointType.getValue() != null);
            }

            // The snapshot is taken before the fields are filled. The listeners fired by filling
            // them write back the same values, leaving the snapshot and endpoint in agreement.
            updateOriginalDetails();

            // The type is restored before the other fields. This is a programmatic set, so it lays
            // out the form without resetting values. Custom may still be selected further down.
            if (this.originalEndpointType != null) {
                endpointType.setValue(this.originalEndpointType);
                updateBasicTabEnabled(this.originalEndpointType);
            }
            if (this.originalDisplayName != null) {
                displayName.setValue(this.originalDisplayName);
            }
            // The failure banner is shown only when the last test failed and a type exists, so a
            // new untyped endpoint does not show a stale error.
            updateConnectionFailedLayout(!this.originalConnectionSuccessful &&
                    this.originalEndpointType != null, this.originalExceptionMessage);
            if (this.originalHost != null) {
                host.setValue(this.originalHost);
            }
            if (this.originalPort != null) {
                port.setValue(this.originalPort);
            }
            if (this.originalDatabaseName != null) {
                databaseName.setValue(this.originalDatabaseName);
            }
            if (this.originalEndpointType != null && this.originalEndpointType.equals(DatabaseTypes.ORACLE)) {
                // For ORACLE the radio follows the stored flag. A null flag counts as SID.
                databaseNameOptions.setValue(controller.getMessage(Boolean.TRUE.equals(this.originalUseOracleServiceName) ? "Service Name" : "System ID (SID)"));
            }
            // Selecting the Custom tab programmatically fires its listener without regenerating
            // the URL. The stored URL is restored into the field only here, so on Basic the field
            // starts empty until updateUrl or testConnection fills it.
            if (this.endpoint.isUsingCustomUrl()) {
                detailsTabSheet.setSelectedIndex(1);
                if (this.originalUrl != null) {
                    url.setValue(this.originalUrl);
                }
            }
            if (this.originalUserId != null) {
                basicUserId.setValue(this.originalUserId);
                customUserId.setValue(this.originalUserId);
            }
            if (this.originalPassword != null) {
                basicPassword.setValue(this.originalPassword);
                customPassword.setValue(this.originalPassword);
            }
            // Windows authentication is inferred for the SQL_SERVER types from an
            // integrated-security suffix in the URL together with blank credentials. The toggle is
            // passed false because the URL already has the suffix.
            if (this.originalEndpointType != null
                    && (this.originalEndpointType.equals(DatabaseTypes.SQL_SERVER) ||
                        this.originalEndpointType.equals(DatabaseTypes.SQL_SERVER_AZURE)) &&
                    this.originalUrl != null && this.originalUrl.contains(";integratedSecurity=true")
                    && StringUtils.isBlank(this.originalUserId)
                    && StringUtils.isBlank(this.originalPassword)) {
                basicAuthentication.setValue(controller.getMessage("Windows"));
                customAuthentication.setValue(controller.getMessage("Windows"));
                toggleWindowsAuthentication(true, false);
            }
            if (this.originalEndpointType != null
                    && this.originalEndpointType.equals(DatabaseTypes.BIGQUERY)) {
                // Missing BIGQUERY properties come back as empty strings, so the fields are never
                // set to null.
                bigQueryLocation.setValue(
                    this.endpoint.getAdvancedProperty("google.bigquery.location", ""));
                bigQueryProjectId.setValue(
                    this.endpoint.getAdvancedProperty("google.bigquery.project.id", ""));
                bigQuerySecurityPath.setValue(
                    this.endpoint.getAdvancedProperty(
                        "google.bigquery.security.credentials.path", ""));
            }
            
            checkCompletion();
            
            // Deployed, remote and read-only endpoints keep every input and both tabs disabled.
            // The rest of the class treats a disabled type box as "not editable here".
            if (this.endpoint.isDeployed() || this.endpoint.isRemote() || this.readOnly) {
                // If the endpoint is deployed, the connection information can't be edited via this screen
                this.endpointType.setEnabled(false);
                this.displayName.setEnabled(false);
                this.host.setEnabled(false);
                this.port.setEnabled(false);
                this.databaseName.setEnabled(false);
                this.databaseNameOptions.setEnabled(false);
                this.basicAuthentication.setEnabled(false);
                this.basicUserId.setEnabled(false);
                this.basicPassword.setEnabled(false);
                this.url.setEnabled(false);
                this.customAuthentication.setEnabled(false);
                this.bigQueryLocation.setEnabled(false);
                this.bigQueryProjectId.setEnabled(false);
                this.bigQuerySecurityPath.setEnabled(false);
                this.customUserId.setEnabled(false);
                this.customPassword.setEnabled(false);
                this.detailsTabSheet.getTabAt(0).setEnabled(false);
                this.detailsTabSheet.getTabAt(1).setEnabled(false);
            } else if (originalEndpointType == null) {
                // A new endpoint with no type yet gets its type dropdown opened.
                openComboBox(); // On a new endpoint, start with the source type dropdown
            }
        }
    }

    /**
     * Runs on every attach, so the autocomplete attribute is set again each time the field is
     * re-added to the page.
     */
    private void disableAutofill(TextFieldBase<?, ?> field) {
        field.addAttachListener(attachEvent -> UI.getCurrent().getPage().executeJs(
                "$0.setAttribute('autocomplete', 'one-time-code')",
                field.getElement()));
    }

    /**
     * Called from refreshDetailsLayout and after a successful next(). A later discardChanges
     * therefore rolls back only to the most recent point. The BIGQUERY properties are captured
     * only for that type; for other types the earlier values are kept.
     */
    private void updateOriginalDetails() {
        // Save the current details so they can be restored if the changes are discarded
        originalEndpointType = this.endpoint.getType();
        originalDisplayName = this.endpoint.getId();
        originalPlatform = this.endpoint.getDatabasePlatform(false);
        originalConnectionSuccessful = this.endpoint.isConnectionSuccessful();
        // The comparison base for the flip detection in testConnection is reset to the snapshot.
        previousConnectionSuccessful = originalConnectionSuccessful;
        originalExceptionMessage = this.endpoint.getExceptionMessage();
        originalEndpointDetailsChanged = this.endpoint.endpointDetailsChanged();
        originalHost = this.endpoint.getHost();
        originalPort = this.endpoint.getPort();
        originalDatabaseName = this.endpoint.getDatabaseName();
        originalUseOracleServiceName = this.endpoint.isUseOracleServiceName();
        originalUrl = this.endpoint.getUrl();
        originalUserId = this.endpoint.getUserId();
        originalPassword = this.endpoint.getPassword();
        if (this.originalEndpointType != null && this.originalEndpointType.equals(DatabaseTypes.BIGQUERY)) {
            originalBigQueryLocation = this.endpoint.getAdvancedProperty("google.bigquery.location");
            originalBigQueryProjectId = this.endpoint.getAdvancedProperty("google.bigquery.project.id");
            originalBigQuerySecurityPath = this.endpoint.getAdvancedProperty("google.bigquery.security.credentials.path");
        }
    }

    /**
     * Lists every type keyed in DatabaseTypes.databaseModuleIds, minus write-only ones when asked,
     * sorted by lower-cased name. The previous selection is then set back. That is a programmatic
     * set, so the type listener does not reset the fields.
     */
    private void updateEndpointTypes(boolean hideWriteOnly) {
        ComboBox.ItemFilter<DatabaseType> typeFilter = (typeItem, filterText) -> {
            return !CommonUiUtils.isFilteredOut(typeItem.toString(), filterText);
        };
        
        DatabaseType selectedType = this.endpointType.getValue();
        
        List<DatabaseType> typeList = new ArrayList<DatabaseType>();
        if (hideWriteOnly) {
            for (DatabaseType type : DatabaseTypes.databaseModuleIds.keySet()) {
                if (!type.isWriteOnly()) {
                    typeList.add(type);
                }
            }
        } else {
            typeList.addAll(DatabaseTypes.databaseModuleIds.keySet());
        }
        typeList.sort((first, second) -> 
                first.getName().toLowerCase().compareTo(second.getName().toLowerCase()));
        endpointType.setItems(typeFilter, typeList);
        endpointType.setValue(selectedType);
    }

    /**
     * The message includes the exception text only when it is not blank. This needs
     * connectionFailedSpan, which is built only in the full details layout.
     */
    final void updateConnectionFailedLayout(boolean visible, String exceptionMessage) {
        if (StringUtils.isNotBlank(exceptionMessage)) {
            connectionFailedSpan.setText(
                    controller.getMessage("Endpoint connection failed: %s", exceptionMessage));
        } else {
            connectionFailedSpan.setText(controller.getMessage("Endpoint connection failed"));
        }
        connectionFailedLayout.setVisible(visible);
    }

    // Determine visibility, enabled, disabled, etc., of sidebar buttons based on the data the user has chosen/entered
    private void checkCompletion() {
        boolean complete = isComplete();
        this.canvas.getNextButton().setEnabled(complete);
        this.canvas.setNextButtonTooltip(controller.getMessage(complete
                ? "Save any changes and proceed to the next screen" :
                    "This endpoint's details are incomplete"));
        if (this.testConnectionButton != null) {
            this.testConnectionButton.setEnabled(complete);
            this.testConnectionTooltip.setText(complete
                    ? "Test this endpoint's connection without saving any changes" :
                        "This endpoint's details are incomplete");
        }
    }

    /**
     * A complete endpoint needs an endpoint, a type, and a display name that is non-blank and not
     * flagged invalid. In custom-URL mode the URL must also be non-blank. Host and port are not
     * required. For example, name "src" with a type on Custom and a blank URL gives false.
     */
    private boolean isComplete() {
        boolean complete = this.endpoint != null && this.endpointType.getValue() != null &&
                StringUtils.isNotBlank(this.displayName.getValue()) && !this.displayName.isInvalid();
        if (this.endpoint != null && this.endpoint.isUsingCustomUrl()) {
            complete &= this.url != null && StringUtils.isNotBlank(url.getValue());
        }
        return complete;
    }

    /**
     * Windows authentication hides all four credential fields. Enabling also clears them, and the
     * listeners store empty values. With updateUrl set, the suffix is appended or every occurrence
     * is stripped; for example, "...;integratedSecurity=true" loses the suffix when Database
     * Native is chosen.
     */
    private void toggleWindowsAuthentication(boolean enabled, boolean updateUrl) {
        basicUserId.setVisible(!enabled);
        basicPassword.setVisible(!enabled);
        customUserId.setVisible(!enabled);
        customPassword.setVisible(!enabled);
        if (enabled) {
            if (updateUrl) {
                url.setValue(url.getValue() + ";integratedSecurity=true");
            }
            basicUserId.clear();
            basicPassword.clear();
            customUserId.clear();
            customPassword.clear();
        } else {
            if (updateUrl) {
                url.setValue(url.getValue().replaceAll(";integratedSecurity=true", ""));
            }
        }
    }
    
    private void updateUrl() {
        DatabaseType type = endpoint.getType();
        if (type != null) {
            String sampleUrl = null;
            // For ORACLE with the service-name flag set, a fixed service-name style sample
            // replaces the mapped one.
            if (type.equals(DatabaseTypes.ORACLE) &&
                    Boolean.TRUE.equals(this.endpoint.isUseOracleServiceName())) {
                sampleUrl = "jdbc:oracle:thin:@//127.0.0.1:1521/databasename";
            } else {
                sampleUrl = DatabaseTypes.databaseToSampleUrlMap.get(type);
            }
            String portString = this.endpoint.getPort();
            if (StringUtils.isNotBlank(portString)) {
                // A bare "localhost" gets the port appended. Otherwise the first ":" plus the
                // type's default port is swapped for the entered port.
                if (sampleUrl.contains("localhost") && !sampleUrl.contains("localhost:")) {
                    sampleUrl = sampleUrl.replaceFirst("localhost", "localhost:" + portString);
                } else {
                    String defaultPort = DatabaseTypes.databaseToDefaultPortMap.get(type);
                    sampleUrl = sampleUrl.replaceFirst(":" + defaultPort, ":" + portString);
                }
            }
            String host = this.endpoint.getHost();
            if (StringUtils.isNotBlank(host)) {
                sampleUrl = sampleUrl.replaceFirst("localhost", host);
                sampleUrl = sampleUrl.replaceFirst("127.0.0.1", host);
                sampleUrl = sampleUrl.replaceFirst("endpoint", host);
            }
            String databaseName = this.endpoint.getDatabaseName();
            if (StringUtils.isNotBlank(databaseName)) {
                // In "databasename=databasename" only the value half is replaced, so "sales" gives
                // "databasename=sales". Otherwise every "databasename" becomes the entered name.
                if (sampleUrl.contains("databasename=databasename")) {
                    sampleUrl = sampleUrl.replace("databasename=databasename", "databasename=" + databaseName);
                } else {
                    sampleUrl = sampleUrl.replace("databasename", databaseName);
                }
            }
            // Sample URLs do not carry the suffix, so it is added back here when the Basic select
            // is on Windows.
            if (type.equals(DatabaseTypes.SQL_SERVER) || type.equals(DatabaseTypes.SQL_SERVER_AZURE)) {
                if (basicAuthentication.getValue().equals(controller.getMessage("Windows"))) {
                    sampleUrl += ";integratedSecurity=true";
                }
            } else if (type.equals(DatabaseTypes.RABBITMQ)) {
                String userId = this.endpoint.getUserId();
                // The first "guest" in the URL is replaced by the entered user id.
                if (StringUtils.isNotBlank(userId)) {
                    sampleUrl = sampleUrl.replaceFirst("guest", userId);
                }
                String password = this.endpoint.getPassword();
                if (StringUtils.isNotBlank(password)) {
                    sampleUrl = sampleUrl.replaceFirst(":guest", password);
                }
            }
            // Setting the field fires its listener, which stores the URL on the endpoint.
            url.setValue(sampleUrl);
        }
    }

    @Override
    public void addComponentsToFooter(HorizontalLayout footer) {
        // Footer buttons appear only when editing an endpoint of an existing replication, outside
        // setup and add flows. The endpoint must not be deployed, and a remote one must have a
        // URL.
        if (!this.canvas.isInitialSetup() && !this.canvas.isAddingNewReplication() &&
                !this.endpoint.isDeployed() &&
                (!this.endpoint.isRemote() || this.endpoint.getUrl() != null)) {
            // doWork does nothing; the test runs in doUI on the UI side. There it merges the
            // changed flag, forces a test with notifications, redraws if the status flipped and
            // updates the failure banner.
            testConnectionButton = new Button(controller.getMessage("Test Connection"), clickEvent -> new WorkerDialog<Object>(controller.getMessage("Testing connection..."), new WorkerDialog.Worker<Object>() {
                @Override
                public Object doWork() {
                    return null;
                }

                @Override
                public void doUI(Object data) {
                    endpointDetailsChanged |= endpoint.endpointDetailsChanged();
                    testConnection(true, true, false);
                    redrawDiagramIfNecessary();
                    updateConnectionFailedLayout(!endpoint.isConnectionSuccessful(),
                            endpoint.getExceptionMessage());
                }
            }, controller.getBackgroundRefresherService(), null, false, false).show());
            Div testConnectionDiv = new Div(testConnectionButton);
            testConnectionDiv.getStyle().set("margin-right", "16px");
            testConnectionTooltip = Tooltip.forComponent(testConnectionDiv);

            Button cancelButton = new Button(controller.getMessage("Cancel"), clickEvent -> {
                // Cancel behaves exactly like the sidebar close icon.
                onCloseIconClick();
            });
            cancelButton.getStyle().set("margin-right", "16px");
            cancelButton.setTooltipText(controller.getMessage("Discard any unsaved changes and close the sidebar"));

            footer.add(testConnectionDiv, cancelButton);

            // Remote endpoints get no OK button. When details changed, OK re-verifies them and
            // clears the table cache; otherwise it only redraws.
            if (!this.endpoint.isRemote()) {
                Button okButton = new Button(controller.getMessage("OK"), clickEvent -> {
                    endpoint.setVisitedDefineEndpointScreen(true);
                    this.canvas.closeSidebarAndClearSelection(false, false);
                    if (endpointDetailsChanged || this.endpoint.endpointDetailsChanged()) {
                        removeTablesIfNecessary(null);
                        resetTables();
                    } else {
                        this.canvas.redrawDiagram();
                    }
                });
                okButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
                okButton.setTooltipText(controller.getMessage("Save any changes and close the sidebar"));
                footer.add(okButton);
            }

            // Any checkCompletion call made before this method ran could not reach a button that
            // did not exist yet, so the starting state is set here.
            boolean complete = isComplete();
            testConnectionButton.setEnabled(complete);
            testConnectionTooltip.setText(complete
                    ? "Test this endpoint's connection without saving any changes" :
                        "This endpoint's details are incomplete");
        }
    }

    /**
     * Returns whether the endpoint is connected. force retests an endpoint already marked
     * connected, notify lets DatabaseTypes.testConnection show messages, and callNext passes
     * next() as a callback to it. A null result from that call is treated as success; anything
     * else is stored as the failure message.
     */
    final boolean testConnection(boolean force, boolean notify, boolean callNext) {
        // Testing an endpoint that is not yet connected re-arms the existing-installation warning.
        notifyAboutExistingInstallation |= !this.endpoint.isConnectionSuccessful();

        // Changed details invalidate the previous result, platform and error before anything else
        // is checked.
        if (this.endpoint.endpointDetailsChanged()) {
            // Reset values since endpoint details changed
            this.endpoint.setConnectionSuccessful(false);
            this.endpoint.setDatabasePlatform(null);
            this.endpoint.setExceptionMessage(null);
        }

        if (this.endpoint.isConnectionSuccessful() && !force) {
            return true; // No need to re-test connection
        }

        // On the Basic tab with an empty URL field, the URL is built first. This happens after
        // refreshDetailsLayout, which does not restore the URL on that tab.
        if (url.isEmpty() &&
                detailsTabSheet.getTabAt(0).isSelected()) {
            updateUrl();
        }

        // The success message is shown only for forced, notifying calls such as the Test
        // Connection button, not for next().
        boolean notifyOnSuccess = force && notify;
        String exceptionMessage = DatabaseTypes.testConnection(controller,
                endpointType.getValue(), url, this.endpoint.getUserId(),
                this.endpoint.getPassword(), callNext ? (() -> next()) : null, null, false,
                notify, notify, true);
        this.endpoint.setExceptionMessage(exceptionMessage);
        if (exceptionMessage == null) {
            this.endpoint.setConnectionSuccessful(true);
            if (notifyOnSuccess) {
                // Finding a table named sym_node in the platform's table cache triggers a warning
                // dialog instead of the plain notice. This happens only while the type is
                // editable, and only once until re-armed.
                if (notifyAboutExistingInstallation && this.endpointType.isEnabled()
                        && this.endpoint.getDatabasePlatform().getTableFromCache("sym_node", false) != null) {
                    String description = controller.getMessage("Successfully connected to the database") + ". " +
                            controller.getMessage("SymmetricDS is already installed on the '%s' endpoint. During deployment, " +
                            "if you choose this as the runtime database, any existing configuration will be overwritten.",
                            this.endpoint.getId());
                    new SymmetricDetectedDialog(description).open();
                    notifyAboutExistingInstallation = false;
                } else {
                    CommonUiUtils.notify(controller.getMessage("Successfully connected to the database"));
                }
            }
        } else {
            this.endpoint.setConnectionSuccessful(false);
        }

        // A status flip marks the diagram for a redraw; redrawDiagramIfNecessary performs it.
        if (this.previousConnectionSuccessful != this.endpoint.isConnectionSuccessful()) {
            this.redrawDiagram = true;
        }
        this.previousConnectionSuccessful = this.endpoint.isConnectionSuccessful();

        return this.endpoint.isConnectionSuccessful();
    }

    /**
     * Refreshes endpoints and redraws only when a status flip was recorded, then clears the flag.
     */
    final void redrawDiagramIfNecessary() {
        if (this.redrawDiagram) {
            this.canvas.refreshEndpoints();
            this.canvas.redrawDiagram();
            this.redrawDiagram = false;
        }
    }

    @Override
    public void onAttach(AttachEvent event) {
        super.onAttach(event);
        this.canvas.setSelectedEndpoint(endpoint, true);

        // On re-attach, for example coming back from the second screen, the first screen rebuilds
        // its endpoint list. It also hides write-only types if the second endpoint's type is
        // write-only.
        if (!event.isInitialAttach()) {
            // Refresh the lists in case the second endpoint changed
            if (isFirst && this.canvas.getSecondEndpoint() != null) {
                updateEndpointList(null);
                DatabaseType secondType = this.canvas.getSecondEndpoint().getType();
                updateEndpointTypes(secondType != null ? secondType.isWriteOnly() : false);
            }

            this.canvas.updateSidebarHeader();
        }
    }

    /**
     * The type dropdown takes priority over the endpoint chooser. setTimeout with 0 defers the
     * opening until the browser has processed the current update.
     */
    private void openComboBox() {
        if (this.endpointType != null && this.endpointType.isVisible() && this.endpointType.isEmpty()) {
            // Pop open the source type dropdown
            this.endpointType.getElement().executeJs("setTimeout(() => this.opened = true, 0);");
        } else if (this.endpointComboBox != null && this.endpointComboBox.isEmpty()) {
            // Pop open the endpoint dropdown
            this.endpointComboBox.getElement().executeJs("setTimeout(() => this.opened = true, 0);");        
        }
    }

    public boolean isFirst() {
        return this.isFirst;
    }

    public boolean hasNextButtonBeenClicked() {
        return this.hasNextButtonBeenClicked;
    }

    @Override
    public int getProgressStepperIndex() {
        // The first screen is stepper index 0 and the second is 1.
        return (this.isFirst ? 0 : 1);
    }

    @Override
    public boolean isNextEnabled() {
        return isComplete();
    }

    @Override
    public boolean isPreviousEnabled() {
        // Only the second screen can go back, to the first.
        return !(this.isFirst);
    }

    @Override
    public boolean isPreviousVisible() {
        return !(this.isFirst);
    }

    /**
     * Editable endpoints, other than a second endpoint reusing the first, are verified in a
     * WorkerDialog before navigating. Others move on directly. Navigation goes through
     * canvas.nextScreen, so null is returned.
     */
    @Override
    public ISidebarScreen next() {
        endpoint.setVisitedDefineEndpointScreen(true);
        if (this.endpointType.isEnabled() && (this.isFirst ||
                !this.endpoint.equals(this.canvas.getFirstEndpoint()))) {
            // The details are editable: reset the table cache if they changed, then verify the connection
            new WorkerDialog<Object>(getVerificationMessage(), new WorkerDialog.Worker<Object>() {
                @Override
                public Object doWork() {
                    // Runs in the worker: merges the changed flag and clears cached tables when
                    // the details changed.
                    endpointDetailsChanged |= endpoint.endpointDetailsChanged();
                    if (endpointDetailsChanged) {
                        resetTables();
                    }
                    return null;
                }

                @Override
                public void doUI(Object data) {
                    // Not forced, so a connected endpoint with unchanged details skips the test.
                    boolean connectionSuccessful = testConnection(false, true, true);
                    redrawDiagramIfNecessary();
                    if (connectionSuccessful) {
                        // Success clears the changed flag, marks the step done, may warn about an
                        // existing installation, and moves on. It also takes a new snapshot, so a
                        // later discard no longer undoes these accepted values.
                        endpoint.setEndpointDetailsChanged(false);
                        canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
                        if (notifyAboutExistingInstallation && endpoint.getDatabasePlatform()
                                .getTableFromCache("sym_node", false) != null) {
                            new SymmetricDetectedDialog(controller.getMessage("SymmetricDS is already installed on " +
                                    "the '%s' endpoint. During deployment, if you choose this as the runtime " +
                                    "database, any existing configuration will be overwritten.",
                                    endpoint.getId())).open();
                            notifyAboutExistingInstallation = false;
                        }
                        if (isFirst) {
                            // The second screen is created once and reused, keeping its state
                            // across back and forth.
                            if (secondDefineEndpointScreen == null) {
                                secondDefineEndpointScreen = new DefineEndpointScreen(controller, canvas, false);
                            }
                            canvas.nextScreen(secondDefineEndpointScreen);
                        } else {
                            canvas.nextScreen(new SelectTablesScreen(controller, canvas));
                        }
                        updateOriginalDetails();
                        hasNextButtonBeenClicked = true;
                    }
                }
            }, controller.getBackgroundRefresherService(), null, false, false).show();

        } else {
            // The details can't be edited here, so move on without testing the connection
            redrawDiagramIfNecessary();
            // Nothing can have changed here, so the step is marked complete without a test.
            this.canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
            if (isFirst) {
                if (this.secondDefineEndpointScreen == null) {
                    this.secondDefineEndpointScreen = new DefineEndpointScreen(controller, canvas, false);
                }
                this.canvas.nextScreen(this.secondDefineEndpointScreen);
            } else {
                this.canvas.nextScreen(new SelectTablesScreen(controller, canvas));
            }
            hasNextButtonBeenClicked = true;
        }
        return null;
    }

    private String getVerificationMessage() {
        // The wording depends on whether any tables are already configured for the endpoint.
        return controller.getMessage(endpoint.areAnyTablesConfigured()
                ? "Verifying configuration..." : "Testing connection...");
    }

    private void resetTables() {
        endpoint.clearTableCache();
        // A null marks the source-tables check as not yet done, after the cache is emptied.
        endpoint.setSourceTablesExist(null);
    }

    @Override
    public boolean last() {
        // Marks this step complete and redraws before reporting true.
        this.canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
        this.canvas.redrawDiagram();
        return true;
    }

    @Override
    public void onCloseIconClick() {
        if (endpoint != null) {
            endpoint.setVisitedDefineEndpointScreen(true);
        }
        if (this.secondDefineEndpointScreen != null) {
            // Also discard the second endpoint's changes, deleting it if necessary
            this.secondDefineEndpointScreen.discardChanges(false, true, false);
            if (this.secondDefineEndpointScreen.endpoint != null) {
                this.secondDefineEndpointScreen.endpoint.setVisitedDefineEndpointScreen(true);
            }
        }
        discardChanges(true, true, true);
    }
    
    /**
     * Reverts a rename, also on links naming this endpoint and on its progress step, then
     * optionally closes the sidebar. It restores the snapshot fields when the type is editable. It
     * deletes a not-yet-accepted endpoint only when more than 2 endpoints exist, so with exactly 2
     * nothing is deleted.
     */
    private void discardChanges(boolean closeSidebarAndClearSelection, boolean deleteIfNecessary,
            boolean refreshCanvas) {
        // A disabled display name could not have been edited, so a differing id is left alone.
        if (this.endpoint != null && this.displayName.isEnabled() && 
                !Strings.CS.equals(this.endpoint.getId(), this.originalDisplayName)) {
            this.endpoint.setId(this.originalDisplayName);
            for (ConfigCanvasEndpoint otherEndpoint : this.canvas.getEndpointList()) {
                ConfigCanvasLink link = otherEndpoint.getLink(this.endpoint.getGuid());
                if (link != null) {
                    link.setTargetEndpointId(this.originalDisplayName);
                }
            }
            this.canvas.getProgressStepper().setStepName((isFirst ? 0 : 1), this.originalDisplayName);
        }

        if (closeSidebarAndClearSelection) {
            this.canvas.closeSidebarAndClearSelection(false, false);
        }
        if (this.endpoint != null && this.endpointType.isEnabled()) {
            this.endpoint.setType(this.originalEndpointType);
            this.endpoint.setHost(this.originalHost);
            this.endpoint.setPort(this.originalPort);
            this.endpoint.setDatabaseName(this.originalDatabaseName);
            this.endpoint.setUseOracleServiceName(this.originalUseOracleServiceName);
            this.endpoint.setUserId(this.originalUserId);
            this.endpoint.setPassword(this.originalPassword);
            this.endpoint.setUrl(this.originalUrl);
            if (this.originalEndpointType != null && this.originalEndpointType.equals(DatabaseTypes.BIGQUERY))
            {
                this.endpoint.setAdvancedProperty(
                    "google.bigquery.location", originalBigQueryLocation);
                this.endpoint.setAdvancedProperty(
                    "google.bigquery.project.id", originalBigQueryProjectId);
                this.endpoint.setAdvancedProperty(
                    "google.bigquery.security.credentials.path", originalBigQuerySecurityPath);
            }
            this.endpoint.setDatabasePlatform(this.originalPlatform);
            // Default catalog and schema are cleared to null rather than restored.
            this.endpoint.setDefaultCatalog(null);
            this.endpoint.setDefaultSchema(null);
            this.endpoint.setConnectionSuccessful(this.originalConnectionSuccessful);
            this.endpoint.setExceptionMessage(this.originalExceptionMessage);
            this.endpoint.setEndpointDetailsChanged(this.originalEndpointDetailsChanged);
        }
        // Deletion goes through deleteEndpointOrLink with the chooser's current value. A
        // NEW_ENDPOINT entry deletes the created endpoint; any other entry removes only the link.
        if (deleteIfNecessary && !this.hasNextButtonBeenClicked && this.endpointComboBox != null &&
                this.canvas.getEndpointList().size() > 2) {
            deleteEndpointOrLink(this.endpointComboBox.getValue());
        }
        // If we deleted/added to the canvas but didn't save any changes, we have to refresh
        // the canvas again to put the endpoints back/remove them
        if (refreshCanvas) {
            this.canvas.refreshEndpoints();
            this.canvas.redrawDiagram();
        }
    }

    @Override
    public void onClose(boolean endpointDeleted, Command callback) {
        if (endpoint != null) {
            endpoint.setVisitedDefineEndpointScreen(true);
        }
        // Only renamable endpoints count as renamed.
        boolean displayNameChanged = this.endpoint != null &&
                this.endpoint.isRenamable() && !this.endpoint.getId().equals(this.originalDisplayName);
        if (this.endpoint == null || this.endpoint.isDeployed() || (this.endpoint.isRemote() && !displayNameChanged)) {
            if (callback != null) {
                callback.execute();
            }
        } else {
            endpointDetailsChanged |= this.endpoint.endpointDetailsChanged();
            if (!endpointDeleted && (endpointDetailsChanged || displayNameChanged) && this.endpointType.isEnabled()) {
                ConfirmDialog confirmSaveDialog = new ConfirmDialog(controller.getMessage("Unsaved Changes"),
                        controller.getMessage("The Define Endpoint sidebar has unsaved changes. " + 
                                "Would you like to save these changes or discard them?"),
                                controller.getMessage("Save"), confirmEvent -> {
                                    // Changed details are verified before the callback runs. A
                                    // rename alone only needs the callback and a redraw.
                                    if (endpointDetailsChanged) {
                                        removeTablesIfNecessary(callback);
                                        resetTables();
                                    } else {
                                        if (callback != null) {
                                            callback.execute();
                                        }
                                        this.canvas.redrawDiagram();
                                    }
                                });
                Button discardButton = new Button(controller.getMessage("Discard"));
                discardButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
                discardButton.getStyle().set("margin-right", "16px");
                confirmSaveDialog.setRejectable(true);
                confirmSaveDialog.setRejectButton(discardButton);
                confirmSaveDialog.addRejectListener(rejectEvent -> {
                    // Discard restores the snapshot and may delete the new endpoint before running
                    // the callback.
                    discardChanges(false, true, true);
                    if (callback != null) {
                        callback.execute();
                    }
                });
                confirmSaveDialog.open();
            } else {
                super.onClose(endpointDeleted, callback);
            }
        }
    }

    /**
     * Verifies changed, editable details in a worker without notifications. A write-only endpoint
     * that connects loses its links to every write-only endpoint, in both directions. The UI step
     * then runs the callback, refreshes and redraws. A failed connection in setup flows also marks
     * steps 2, 3 and 4 inactive. A found sym_node table shows a dialog that runs the callback on
     * OK.
     */
    private void removeTablesIfNecessary(Command callback) {
        if (this.endpoint != null && this.endpointType.isEnabled() &&
                (endpointDetailsChanged || this.endpoint.endpointDetailsChanged())) {
            new WorkerDialog<Boolean>(getVerificationMessage(), new WorkerDialog.Worker<Boolean>() {
                @Override
                public Boolean doWork() {
                    String endpointGuid = endpoint.getGuid();
                    if (endpointType.getValue() != null && testConnection(false, false, false)) {
                        endpoint.setEndpointDetailsChanged(false);
                        if (endpoint.isWriteOnly()) {
                            // Remove any links between this endpoint and other write-only endpoints
                            Set<ConfigCanvasEndpoint> writeOnlyEndpointSet =
                                    canvas.getEndpointList().stream()
                                        .filter(endpoint -> endpoint.isWriteOnly())
                                        .collect(Collectors.toSet());
                            for (ConfigCanvasEndpoint writeOnlyEndpoint : writeOnlyEndpointSet) {
                                endpoint.removeLink(writeOnlyEndpoint.getGuid());
                                writeOnlyEndpoint.removeLink(endpointGuid);
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
                @Override
                public void doUI(Boolean connectionSuccessful) {
                    // Wraps the callback with a refresh and redraw. It clears redrawDiagram
                    // because the redraw just happened.
                    Command callbackWrapper = () -> {
                        if (callback != null) {
                            callback.execute();
                        }
                        canvas.refreshEndpoints();
                        canvas.redrawDiagram();
                        redrawDiagram = false;
                    };
                    if (!connectionSuccessful) {
                        if (canvas.isInitialSetup() || canvas.isAddingNewReplication()) {
                            canvas.getProgressStepper().setStepInactive(2);
                            canvas.getProgressStepper().setStepInactive(3);
                            canvas.getProgressStepper().setStepInactive(4);
                        }
                        callbackWrapper.execute();
                    } else if (notifyAboutExistingInstallation && endpointType.isEnabled()
                            && endpoint.getDatabasePlatform() != null && endpoint.getDatabasePlatform()
                            .getTableFromCache("sym_node", false) != null) {
                        // The dialog runs callbackWrapper when OK is clicked, so navigation and
                        // redraw wait for it.
                        new SymmetricDetectedDialog(controller.getMessage("SymmetricDS is already installed on " +
                                "the '%s' endpoint. During deployment, if you choose this as the runtime database, " +
                                "any existing configuration will be overwritten.", endpoint.getId()), callbackWrapper, true).open();
                        notifyAboutExistingInstallation = false;
                    } else {
                        callbackWrapper.execute();
                    }
                }
            }, controller.getBackgroundRefresherService()).show();
        } else {
            // Nothing to verify, so the callback runs straight away and the pending redraw flag is
            // dropped.
            if (callback != null) {
                callback.execute();
            }
            redrawDiagram = false;
        }
    }

    @Override
    public String getNextButtonTooltip() {
        // The tooltip text follows the same completeness check that enables Next.
        return controller.getMessage(isNextEnabled() ?
                "Save any changes and proceed to the next screen" :
                "This endpoint's details are incomplete");
    }

    @Override
    public String getPreviousButtonTooltip() {
        return controller.getMessage("Save any changes and go back to the previous screen");
    }

    @Override
    public String getCloseIconTooltip() {
        return controller.getMessage("Discard any unsaved changes and close the sidebar");
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_connect_to_the_first_endpoint";
    }

    /**
     * A popup dialog used when SymmetricDS is already installed on the endpoint.
     */
    class SymmetricDetectedDialog extends TitledDialog {
        private static final long serialVersionUID = 1L;

        /**
         * A dialog with no callback that still opens the second screen's chooser after OK.
         */
        public SymmetricDetectedDialog(String description) {
            this(description, null, true);
        }

        /**
         * A non-modal dialog that Esc and outside clicks cannot close, so the user must press OK.
         * OK closes it, runs the callback if any, and when asked opens the second screen's
         * dropdown. That last step only applies on the first screen, the only one holding a second
         * screen.
         */
        public SymmetricDetectedDialog(String description, Command callback, boolean openComboBoxIfNecessary) {
            super(controller.getMessage("Found Existing Installation"), controller.getContextPath());
            setWidth("500px");
            setModal(false);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            addClassNames("show-backdrop", "show-in-foreground");

            mainLayout.add(new Span(description));

            getFooter().add(ButtonFactory.createPrimaryButton(controller.getMessage("OK"), clickEvent -> {
                close();
                if (callback != null) {
                    callback.execute();
                }
                if (openComboBoxIfNecessary && secondDefineEndpointScreen != null) {
                    secondDefineEndpointScreen.openComboBox();
                }
            }, false));
        }
    }
}
