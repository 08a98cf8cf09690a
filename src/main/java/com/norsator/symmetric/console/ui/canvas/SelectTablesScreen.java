/*
 * Builds the table-selection step of the replication setup wizard: one scrollable panel per
 * transfer direction between the canvas's first and second endpoints, each listing the table
 * groups configured for that link and offering View, Remove and Add dialogs. The dialogs write
 * their changes through the endpoint objects (addTables, removeTables,
 * setIncomingTableCountForLink). They then refresh the owning panel, the canvas diagram and the
 * wizard's Next button. The Add dialog steps through up to three views inside one window: picking
 * tables, reviewing missing foreign-key parent tables, and choosing one-way or bidirectional
 * transfer. Moving past this screen first runs a background check for configured tables that are
 * absent from their source database, and asks the user what to do with them before the subset data
 * screen opens.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.MissingTablesLayout;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tatu.TwinColSelect;

public class SelectTablesScreen extends AbstractSidebarScreen {
    private static final long serialVersionUID = 1L;

    /**
     * Panel for first-to-second endpoint transfers; stays null when the first endpoint's type
     * reports write-only, and the View/Remove/Add flows, next() and MissingTableDialog all check
     * it for null before use.
     */
    private SelectTablesLayout outgoingLayout;
    /**
     * Panel for second-to-first transfers; stays null when the second endpoint is write-only or
     * when both endpoints share the same id, so only one panel is shown for a same-id pair.
     */
    private SelectTablesLayout incomingLayout;

    public SelectTablesScreen(ConsoleController controller, ConfigCanvas canvas) {
        super(controller, canvas, controller.getMessage("Select Tables"),
                controller.getMessage("Determine which link between endpoints to transfer tables between."));

        // When this screen is reached outside initial setup and outside adding a new replication,
        // the stepper's steps 3 and 4, which follow this screen's index 2, are shown as inactive
        // on entry.
        if (!canvas.isInitialSetup() && !canvas.isAddingNewReplication()) {
            canvas.getProgressStepper().setStepInactive(3);
            canvas.getProgressStepper().setStepInactive(4);
        }

        ConfigCanvasEndpoint sourceEndpoint = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint targetEndpoint = canvas.getSecondEndpoint();

        // A null endpoint type is treated as not write-only, so a panel is still built; only a
        // type that reports write-only suppresses the panel where that endpoint is the sender.
        if (sourceEndpoint.getType() == null || !sourceEndpoint.getType().isWriteOnly()) {
            outgoingLayout = new SelectTablesLayout(sourceEndpoint, targetEndpoint);
            add(outgoingLayout);
        }

        if (targetEndpoint.getType() == null || !targetEndpoint.getType().isWriteOnly()) {
            // The comparison uses the endpoint ids, not guids, so two endpoints with equal ids get
            // only the outgoing panel; finish() in the Add dialog relies on this by checking
            // incomingLayout for null.
            if (!sourceEndpoint.getId().equals(targetEndpoint.getId())) {
                incomingLayout = new SelectTablesLayout(targetEndpoint, sourceEndpoint);
                add(incomingLayout);
            }
        }

        // Reports the first-to-second guid pair to the canvas as the selected link whenever this
        // screen is constructed.
        canvas.setSelectedLink(sourceEndpoint.getGuid(), targetEndpoint.getGuid());
    }

    @Override
    public int getProgressStepperIndex() {
        // Index of this screen in the progress stepper; every setStepComplete, setStepInactive and
        // setStepActive call in this file passes this value.
        return 2;
    }

    @Override
    public boolean isNextEnabled() {
        ConfigCanvasEndpoint sourceEndpoint = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint targetEndpoint = canvas.getSecondEndpoint();
        // Next is allowed when either direction carries at least one table; for example 0 outgoing
        // and 4 incoming tables still enables it, and only 0 in both directions disables it.
        return canvas.getFirstEndpoint().getTableCount(targetEndpoint.getGuid()) > 0
                || canvas.getSecondEndpoint().getTableCount(sourceEndpoint.getGuid()) > 0;
    }

    @Override
    public boolean isPreviousVisible() {
        return canvas.hasPreviousScreen();
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public ISidebarScreen next() {
        // next() does no navigation itself and returns null: the WorkerDialog runs doWork, which
        // only gathers data, and then doUI, which either opens MissingTableDialog or marks this
        // step complete and moves the canvas to SubsetDataScreen.
        new WorkerDialog<Void>(controller.getMessage("Verifying configuration..."),
                new WorkerDialog.Worker<Void>() {

                    // Keyed by the sending endpoint's guid concatenated with the receiving
                    // endpoint's guid, so guids "A1" and "B2" give "A1B2" for one direction and
                    // "B2A1" for the other; an entry is made only for a direction with at least
                    // one missing table.
                    private Map<String, Set<ConfigCanvasTable>> missingSourceTableMap = new HashMap<>();

                    @Override
                    public Void doWork() {
                        ConfigCanvasEndpoint sourceEndpoint = canvas.getFirstEndpoint();
                        ConfigCanvasEndpoint targetEndpoint = canvas.getSecondEndpoint();
                        // Only directions that have a panel are checked, so the direction from a
                        // write-only endpoint, or the reverse direction of a same-id pair, is
                        // never examined.
                        if (outgoingLayout != null) {
                            checkForMissingSourceTables(sourceEndpoint, targetEndpoint);
                        }
                        if (incomingLayout != null) {
                            checkForMissingSourceTables(targetEndpoint, sourceEndpoint);
                        }
                        return null;
                    }

                    private void checkForMissingSourceTables(ConfigCanvasEndpoint sourceEndpoint,
                            ConfigCanvasEndpoint targetEndpoint) {
                        String targetEndpointGuid = targetEndpoint.getGuid();
                        Set<ConfigCanvasTable> missingSourceTableSet =
                                sourceEndpoint.getMissingSourceTableSet(targetEndpointGuid, true);
                        // Empty sets are not stored, which lets doUI treat an empty map as nothing
                        // missing and go straight on.
                        if (!missingSourceTableSet.isEmpty()) {
                            missingSourceTableMap.put(sourceEndpoint.getGuid() + targetEndpointGuid, missingSourceTableSet);
                        }
                    }

                    @Override
                    public void doUI(Void data) {
                        // Any missing table in either direction opens the dialog instead of
                        // advancing; MissingTableDialog's Confirm button then decides whether to
                        // advance.
                        if (!missingSourceTableMap.isEmpty()) {
                            MissingTableDialog dialog = new MissingTableDialog(missingSourceTableMap);
                            dialog.open();
                        } else {
                            canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
                            canvas.nextScreen(new SubsetDataScreen(controller, canvas));
                        }
                    }
                }, controller.getBackgroundRefresherService(), null, false, false).show();

        return null;
    }

    @Override
    public boolean last() {
        // last() marks this step complete when either direction has tables and inactive otherwise,
        // and returns true in both cases.
        ConfigCanvasEndpoint sourceEndpoint = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint targetEndpoint = canvas.getSecondEndpoint();

        if (sourceEndpoint.getTableCount(targetEndpoint.getGuid()) > 0
                || targetEndpoint.getTableCount(sourceEndpoint.getGuid()) > 0) {
            canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
        } else {
            canvas.getProgressStepper().setStepInactive(getProgressStepperIndex());
        }

        return true;
    }

    @Override
    public String getNextButtonTooltip() {
        // Uses the same test as isNextEnabled, so the tooltip always matches the enabled state
        // computed here.
        return controller.getMessage(isNextEnabled() ? "Proceed to the next screen" : "Select at least one table first");
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_configuration";
    }

    /**
     * Panel for one transfer direction: a header with the source icon and id, an arrow, and the
     * target icon and id, then the list of table groups, with View, Remove and Add buttons aligned
     * to the bottom right. refresh() rebuilds the list and the greyed or full-color look from the
     * source endpoint's table groups for the target guid, and every dialog in this file calls it
     * after changing that link.
     */
    class SelectTablesLayout extends Scroller {
        private static final long serialVersionUID = 1L;

        private ConfigCanvasEndpoint sourceEndpoint;

        private ConfigCanvasEndpoint targetEndpoint;

        private Component sourceEndpointIcon;
        private Span sourceEndpointIdSpan;

        private Icon arrowIcon;

        private Component targetEndpointIcon;
        private Span targetEndpointIdSpan;

        private VerticalLayout tableLayout;

        private Button viewButton;
        private Tooltip viewTooltip;

        private Button removeButton;
        private Tooltip removeTooltip;

        public SelectTablesLayout(
                ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint) {
            this.sourceEndpoint = sourceEndpoint;
            this.targetEndpoint = targetEndpoint;

            sourceEndpointIcon = ButtonFactory.getEndpointIcon(controller.getContextPath(), sourceEndpoint.getType());
            targetEndpointIcon = ButtonFactory.getEndpointIcon(controller.getContextPath(), targetEndpoint.getType());

            String sourceEndpointId = sourceEndpoint.getId();
            sourceEndpointIdSpan = new Span(sourceEndpointId);
            // All header parts start with low contrast; refresh() removes that class once the link
            // has at least one table group and adds it back when the link is empty.
            sourceEndpointIdSpan.addClassName("less-contrast");

            arrowIcon = new Icon(VaadinIcon.ARROW_RIGHT);
            arrowIcon.addClassName("less-contrast");

            String targetEndpointId = targetEndpoint.getId();
            targetEndpointIdSpan = new Span(targetEndpointId);
            targetEndpointIdSpan.addClassName("less-contrast");

            HorizontalLayout linkLayout = new HorizontalLayout(sourceEndpointIcon, sourceEndpointIdSpan,
                    arrowIcon, targetEndpointIcon, targetEndpointIdSpan);
            linkLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

            tableLayout = new VerticalLayout();
            tableLayout.setPadding(false);
            tableLayout.setMargin(false);

            // View opens a read-only grid of every table from every group on this link; it is
            // enabled by refresh() only when at least one group exists.
            viewButton = new Button(controller.getMessage("View"), event -> {
                ViewTablesDialog dialog = new ViewTablesDialog(sourceEndpoint, targetEndpoint);
                dialog.open();
            });
            viewButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            Div viewDiv = new Div(viewButton);
            viewTooltip = Tooltip.forComponent(viewDiv);

            removeButton = new Button(controller.getMessage("Remove"), event -> {
                // Inside the lambda, this still refers to the panel, so the Remove and Add dialogs
                // receive the panel they must refresh after changing the link.
                RemoveTablesDialog dialog = new RemoveTablesDialog(this, sourceEndpoint, targetEndpoint);
                dialog.open();
            });
            removeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            // Remove is disabled up front on a read-only screen; refresh() also disables it when
            // the link has no table groups, whatever the permission.
            removeButton.setEnabled(!readOnly);
            Div removeDiv = new Div(removeButton);
            removeTooltip = Tooltip.forComponent(removeDiv);

            Button addButton = new Button(controller.getMessage("Add"), event -> {
                AddTablesDialog dialog = new AddTablesDialog(this, sourceEndpoint, targetEndpoint);
                dialog.open();
            });
            addButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            Div addDiv = new Div(addButton);
            String addDivTooltipText;
            // Add is disabled when the screen is read-only or an error message is visible; when
            // both hold, the read-only tooltip text wins because it is tested first.
            if (readOnly || errorMessageVisible) {
                addButton.setEnabled(false);
                if (readOnly) {
                    addDivTooltipText = controller.getMessage("Requires write permission");
                } else {
                    addDivTooltipText = controller.getMessage("Requires valid connection details");
                }
            } else {
                addDivTooltipText = controller.getMessage("Open the Add Tables dialog for '%s' to '%s'",
                        sourceEndpointId, targetEndpointId);
            }
            Tooltip.forComponent(addDiv).setText(addDivTooltipText);

            VerticalLayout leftLayout = new VerticalLayout(linkLayout, tableLayout);
            // The link and table list take at most 70% of the width, and the expanding empty Span
            // between it and the buttons pushes the buttons to the right edge.
            leftLayout.getStyle().set("max-width", "70%");

            HorizontalLayout mainLayout = new HorizontalLayout(leftLayout);
            mainLayout.addAndExpand(new Span());
            mainLayout.add(viewDiv, removeDiv, addDiv);
            mainLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, viewDiv, removeDiv, addDiv);

            setContent(mainLayout);
            setWidthFull();
            // The panel is capped at 42% of the available height and scrolls vertically once the
            // table-group rows overflow it.
            setMaxHeight("42%");
            setScrollDirection(ScrollDirection.VERTICAL);

            addClassName("subtle-border-disabled");
            getStyle().set("padding", "0 8px 0 0")
                    .set("margin-left", "0");

            // The initial refresh sets the panel's look and fills the rows from the link's current
            // configuration.
            refresh();
        }

        public void refresh() {
            // Rows are cleared before rebuilding so repeated calls after each change never
            // duplicate them.
            tableLayout.removeAll();

            List<ConfigCanvasLink.ConfigCanvasTableGroup> tableGroupList =
                    sourceEndpoint.getTableGroupList(targetEndpoint.getGuid());
            // Counts table groups, not tables; one group row can stand for many tables.
            int tableCount = tableGroupList.size();

            // With groups present the header returns to full color, View and Remove become usable
            // (Remove only when not read-only), and one row is built per group; with none, the
            // icons get a grayscale filter, both buttons are disabled and a single placeholder row
            // is shown.
            if (tableCount > 0) {
                sourceEndpointIcon.getStyle().remove("filter");
                sourceEndpointIdSpan.removeClassName("less-contrast");
                arrowIcon.removeClassName("less-contrast");
                targetEndpointIcon.getStyle().remove("filter");
                targetEndpointIdSpan.removeClassName("less-contrast");
                viewButton.setEnabled(true);
                viewTooltip.setText(controller.getMessage("Open the View Tables dialog for '%s' to '%s'",
                        sourceEndpoint.getId(), targetEndpoint.getId()));
                removeButton.setEnabled(!readOnly);
                removeTooltip.setText(readOnly ? controller.getMessage("Requires write permission") :
                    controller.getMessage("Open the Remove Tables dialog for '%s' to '%s'",
                        sourceEndpoint.getId(), targetEndpoint.getId()));

                for (int i = 0; i < tableCount; i++) {
                    // Each row receives its position in the group list; the row's delete icon
                    // passes that position to removeTables, which is why the rows are rebuilt
                    // after every removal so that positions keep matching the list.
                    addLayoutForTableGroup(tableGroupList.get(i), i);
                }

                removeClassName("subtle-border-disabled");
                addClassName("subtle-border");
            } else {
                sourceEndpointIcon.getStyle().set("filter", "grayscale(1)");
                sourceEndpointIdSpan.addClassName("less-contrast");
                arrowIcon.addClassName("less-contrast");
                targetEndpointIcon.getStyle().set("filter", "grayscale(1)");
                targetEndpointIdSpan.addClassName("less-contrast");
                viewButton.setEnabled(false);
                viewTooltip.setText(controller.getMessage(readOnly ?
                        "No tables selected" : "Select at least one table first"));
                removeButton.setEnabled(false);
                removeTooltip.setText(controller.getMessage(readOnly ?
                        "Requires write permission" : "Select at least one table first"));

                // A null group makes addLayoutForTableGroup render the "No tables selected" label
                // instead of a group row.
                addLayoutForTableGroup(null, 0);

                removeClassName("subtle-border");
                addClassName("subtle-border-disabled");
            }
        }

        /**
         * Renders one group row: a label with the table count and any non-default channel, capture
         * ID prefix, target catalog and target schema, plus, on a writable screen, a delete icon
         * that removes the whole group from the link.
         */
        private void addLayoutForTableGroup(ConfigCanvasLink.ConfigCanvasTableGroup tableGroup, int index) {
            Label label = new Label();
            label.addClassName("less-contrast");

            if (tableGroup != null) {
                int tableCount = tableGroup.getTableSet().size();
                String labelText = controller.getMessage("Sending <b>%d</b> table", tableCount);
                // Pluralizes by appending "s" to the message, so 1 gives "table" and 2 or more
                // give "tables".
                if (tableCount > 1) {
                    labelText += "s";
                }

                // Only a channel other than "default" is mentioned; getChannelId is compared with
                // equals on itself, so the group's channel id must be non-null here.
                boolean hasChannel = !tableGroup.getChannelId().equals("default");
                boolean hasTriggerIdPrefix = StringUtils.isNotBlank(tableGroup.getTriggerIdPrefix());

                // A blank group target catalog or schema falls back to the target endpoint's
                // default, so a group without an explicit target still shows where its tables
                // land.
                String targetCatalog = StringUtils.defaultIfBlank(
                        tableGroup.getTargetCatalog(), targetEndpoint.getDefaultCatalog());
                String targetSchema = StringUtils.defaultIfBlank(
                        tableGroup.getTargetSchema(), targetEndpoint.getDefaultSchema());
                boolean hasTargetCatalog = StringUtils.isNotBlank(targetCatalog);
                boolean hasTargetSchema = StringUtils.isNotBlank(targetSchema);

                // Example with English messages: 3 tables, channel "orders", blank prefix, no
                // catalog anywhere and target schema "dbo" give "Sending <b>3</b> tables (Channel:
                // <b>orders</b>, Target Schema: <b>dbo</b>)" once the trailing separator is cut.
                if (hasChannel || hasTriggerIdPrefix || hasTargetCatalog || hasTargetSchema) {
                    labelText += " (";
                    if (hasChannel) {
                        labelText +=
                                controller.getMessage("Channel") + ": <b>" + tableGroup.getChannelId() + "</b>, ";
                    }
                    if (hasTriggerIdPrefix) {
                        labelText +=
                                controller.getMessage("Capture ID Prefix") + ": <b>" + tableGroup.getTriggerIdPrefix() + "</b>, ";
                    }
                    if (hasTargetCatalog) {
                        labelText +=
                                controller.getMessage("Target Catalog") + ": <b>" + targetCatalog + "</b>, ";
                    }
                    if (hasTargetSchema) {
                        labelText +=
                                controller.getMessage("Target Schema") + ": <b>" + targetSchema + "</b>, ";
                    }
                    // Drop the trailing ", " separator
                    labelText = labelText.substring(0, labelText.length() - 2) + ")";
                }

                label.setText(labelText);

                HorizontalLayout tableGroupLayout = new HorizontalLayout(label);

                // Read-only screens get the label alone with no delete icon, so the padding that
                // separates the label from the icon is applied only here.
                if (!readOnly) {
                    label.getStyle().set("padding-left", "8px");

                    CircleIcon deleteIcon =
                            new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
                    // Deleting a group removes it by its row index, copies the source's new table
                    // count to the target as the incoming count for this link, and clears the
                    // target's incoming-transformed flag when no transforms remain; the canvas and
                    // this panel are then redrawn.
                    deleteIcon.addClickListener((Runnable) () -> {
                        String sourceEndpointGuid = sourceEndpoint.getGuid();
                        String targetEndpointGuid = targetEndpoint.getGuid();

                        sourceEndpoint.removeTables(targetEndpointGuid, index);
                        targetEndpoint.setIncomingTableCountForLink(sourceEndpointGuid,
                                sourceEndpoint.getTableCount(targetEndpointGuid));
                        if (sourceEndpoint.getTransformList(targetEndpointGuid).isEmpty()) {
                            targetEndpoint.setIncomingTransformedForLink(sourceEndpointGuid, false);
                        }

                        // Only the change to no tables in either direction is handled here: the
                        // step becomes active again and the canvas Next button is disabled, while
                        // re-enabling Next is left to the Add dialog's finish().
                        if (sourceEndpoint.getTableCount(targetEndpointGuid) == 0
                                && targetEndpoint.getTableCount(sourceEndpointGuid) == 0) {
                            canvas.getProgressStepper().setStepActive(getProgressStepperIndex());
                            canvas.getNextButton().setEnabled(false);
                            canvas.setNextButtonTooltip(controller.getMessage("Select at least one table first"));
                        }

                        canvas.refreshEndpoints();
                        canvas.redrawDiagram();
                        refresh();
                    });
                    Tooltip.forComponent(deleteIcon).setText(controller.getMessage("Remove table(s)"));
                    tableGroupLayout.addComponentAsFirst(deleteIcon);
                }

                tableGroupLayout.setPadding(false);
                tableGroupLayout.setMargin(false);
                tableGroupLayout.setSpacing(false);

                tableLayout.add(tableGroupLayout);
            } else {
                label.setText(controller.getMessage("No tables selected"));
                tableLayout.add(label);
            }
        }
    }

    /**
     * Read-only grid of every table on one link, with optional source catalog and schema columns,
     * a filter field under each column header and case-insensitive sorting; rows cannot be
     * selected.
     */
    class ViewTablesDialog extends TitledDialog {
        private static final long serialVersionUID = 1L;

        private ConfigCanvasEndpoint sourceEndpoint;

        /**
         * Filled from all groups of the link in group order; because this is a list, a table
         * present in two groups appears twice.
         */
        private List<ConfigCanvasTable> tables = new ArrayList<>();

        private TextField catalogFilter;
        private TextField schemaFilter;
        private TextField tableFilter;

        private Grid<ConfigCanvasTable> tableGrid = new Grid<>();

        public ViewTablesDialog(ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint) {
            super(controller.getMessage("View Tables"), controller.getContextPath());

            this.sourceEndpoint = sourceEndpoint;

            setHeight("770px");
            setWidth("1000px");
            setCloseOnOutsideClick(false);

            List<ConfigCanvasLink.ConfigCanvasTableGroup> tableGroupList =
                    sourceEndpoint.getTableGroupList(targetEndpoint.getGuid());
            for (ConfigCanvasLink.ConfigCanvasTableGroup tableGroup : tableGroupList) {
                tables.addAll(tableGroup.getTableSet());
            }

            tableGrid.setWidthFull();
            tableGrid.setSelectionMode(Grid.SelectionMode.NONE);
            HeaderRow headerRow = tableGrid.appendHeaderRow();
            // Two header rows are appended: the first holds the column titles and the second holds
            // the filter fields.
            HeaderRow filterRow = tableGrid.appendHeaderRow();

            // The catalog column is added only when at least one table has a non-blank catalog
            // after falling back to the source default; otherwise catalogFilter stays null, and
            // isFilteredOut treats a null field as accepting everything. The schema column below
            // follows the same rule.
            if (tables.stream().anyMatch(t -> StringUtils.isNotBlank(getCatalog(t)))) {
                tableGrid.addColumn(item -> getCatalog(item))
                        .setComparator((t0, t1) -> Strings.CI.compare(getCatalog(t0), getCatalog(t1)))
                        .setKey("catalog");
                catalogFilter = createFilterField();
                filterRow.getCell(tableGrid.getColumnByKey("catalog")).setComponent(catalogFilter);
                headerRow.getCell(tableGrid.getColumnByKey("catalog")).setText(controller.getMessage("Source Catalog"));
            }
            if (tables.stream().anyMatch(t -> StringUtils.isNotBlank(getSchema(t)))) {
                tableGrid.addColumn(item -> getSchema(item))
                        .setComparator((t0, t1) -> Strings.CI.compare(getSchema(t0), getSchema(t1)))
                        .setKey("schema");
                schemaFilter = createFilterField();
                filterRow.getCell(tableGrid.getColumnByKey("schema")).setComponent(schemaFilter);
                headerRow.getCell(tableGrid.getColumnByKey("schema")).setText(controller.getMessage("Source Schema"));
            }
            // The name column is always present, so tableFilter is never null.
            tableGrid.addColumn(item -> item.getName())
                    .setComparator((t0, t1) -> t0.getName().compareToIgnoreCase(t1.getName()))
                    .setKey("name");
            tableFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("name")).setComponent(tableFilter);
            headerRow.getCell(tableGrid.getColumnByKey("name")).setText(controller.getMessage("Source Table"));

            for (Grid.Column<ConfigCanvasTable> column : tableGrid.getColumns()) {
                column.setAutoWidth(true).setResizable(true).setSortable(true);
            }

            // Items are loaded before the sort is applied, so the grid first appears already
            // sorted by name.
            refreshGrid();

            // Starts sorted ascending by table name using the case-insensitive comparator set on
            // that column.
            GridSortOrder<ConfigCanvasTable> order =
                    new GridSortOrder<ConfigCanvasTable>(tableGrid.getColumnByKey("name"), SortDirection.ASCENDING);
            List<GridSortOrder<ConfigCanvasTable>> orderList = new ArrayList<>();
            orderList.add(order);
            tableGrid.sort(orderList);

            mainLayout.addAndExpand(tableGrid);

            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            getFooter().add(helpAnchor);

            // While the dialog is open the canvas delete shortcut is turned off by passing false,
            // and it is turned back on when the dialog closes; the Remove and Add dialogs do the
            // same.
            addOpenedChangeListener(event -> canvas.toggleDeleteShortcut(!event.isOpened()));
        }

        private String getCatalog(ConfigCanvasTable table) {
            // A blank catalog falls back to the source endpoint's default, so display, sorting and
            // filtering all use the effective catalog; getSchema does the same for schemas.
            return StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
        }

        private String getSchema(ConfigCanvasTable table) {
            return StringUtils.defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());
        }

        private TextField createFilterField() {
            TextField filter = new TextField();
            filter.addThemeVariants(TextFieldVariant.LUMO_SMALL);
            filter.setWidthFull();
            filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> refreshGrid());
            // In lazy mode with a 200 ms timeout the grid is refiltered only once typing pauses
            // for 200 ms, not on every keystroke.
            filter.setValueChangeMode(ValueChangeMode.LAZY);
            filter.setValueChangeTimeout(200);
            return filter;
        }

        /**
         * Filters are combined with AND: a table is listed only when its catalog, schema and name
         * are each accepted by their own field.
         */
        private void refreshGrid() {
            List<ConfigCanvasTable> filteredTableList = new ArrayList<>();
            for (ConfigCanvasTable table : tables) {
                if (!isFilteredOut(getCatalog(table), catalogFilter) &&
                        !isFilteredOut(getSchema(table), schemaFilter) &&
                        !isFilteredOut(table.getName(), tableFilter)) {
                    filteredTableList.add(table);
                }
            }
            tableGrid.setItems(filteredTableList);
        }

        private boolean isFilteredOut(String text, TextField filterField) {
            if (filterField == null) {
                return false;
            } else {
                return CommonUiUtils.isFilteredOut(text, filterField.getValue());
            }
        }
    }

    /**
     * Dialog for removing tables from one link: a TwinColSelect whose left column is "Tables to
     * Keep" and right column is "Tables to Remove", with a filter over each column; Finish removes
     * the right-hand set from the link and updates both endpoints, the panel and the wizard.
     */
    class RemoveTablesDialog extends TitledDialog {
        private static final long serialVersionUID = 1L;

        private ConfigCanvasEndpoint sourceEndpoint;

        private List<ConfigCanvasTable> tables = new ArrayList<>();

        private Set<ConfigCanvasTable> selectedTables = new HashSet<>();
        /**
         * Ordered by the lowercased fully qualified name, so two tables whose qualified names
         * match ignoring case compare as equal and only one of them is kept in this set.
         */
        private Set<ConfigCanvasTable> viewableTables = new TreeSet<>((t0, t1) ->
                        getFullyQualifiedTableName(t0).toLowerCase().compareTo(getFullyQualifiedTableName(t1).toLowerCase()));

        private ConfigCanvasSourceToTargetLayout sourceToTargetLayout;

        private TwinColSelect<ConfigCanvasTable> tableSelector = new TwinColSelect<ConfigCanvasTable>();
        /**
         * Set only while refreshTableSelector is applying a value programmatically, so the
         * selection listener ignores the events that causes.
         */
        private boolean refreshingTableSelector;

        public RemoveTablesDialog(SelectTablesLayout selectTablesLayout,
                ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint) {
            super(controller.getMessage("Remove Tables"), controller.getContextPath(),
                    null, controller.getMessage("Close the dialog without removing any tables"));

            this.sourceEndpoint = sourceEndpoint;

            setHeight("770px");
            setWidth("1400px");
            setCloseOnOutsideClick(false);

            // The source-to-target layout is used here only for its two filter fields: it gets
            // null endpoints and false flags, and each filter field is given an extra listener
            // that rebuilds the selector's contents.
            sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, null, null,
                    controller.getMessage("Tables to Keep"), controller.getMessage("Tables to Remove"), false, false, false) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                    super.initFilterField(source, filterField, filterLayout);
                    filterField.addValueChangeListener(
                            (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> refreshTableSelector());
                }
            };
            sourceToTargetLayout.init();

            String targetEndpointGuid = targetEndpoint.getGuid();

            List<ConfigCanvasLink.ConfigCanvasTableGroup> tableGroupList =
                    sourceEndpoint.getTableGroupList(targetEndpointGuid);
            for (ConfigCanvasLink.ConfigCanvasTableGroup tableGroup : tableGroupList) {
                tables.addAll(tableGroup.getTableSet());
            }

            // The selector is bound to the same viewableTables set that refreshTableSelector
            // clears and refills, which is why that method ends with refreshAll.
            tableSelector.setItems(viewableTables);
            tableSelector.setHeight(null);
            tableSelector.getStyle().set("padding", "0 8px 8px 8px");
            tableSelector.setItemLabelGenerator((ItemLabelGenerator<ConfigCanvasTable>) (item) -> {
                return getFullyQualifiedTableName(item);
            });

            TwinColSelect.TwinColSelectI18n tableSelectorI18n = TwinColSelect.TwinColSelectI18n.getDefault();
            tableSelectorI18n.setAddAllToSelected(controller.getMessage("Select all tables"));
            tableSelectorI18n.setAddToSelected(controller.getMessage("Select tables"));
            tableSelectorI18n.setRemoveFromSelected(controller.getMessage("Deselect tables"));
            tableSelectorI18n.setRemoveAllFromSelected(controller.getMessage("Deselect all tables"));
            tableSelectorI18n.setToggleSelection(controller.getMessage("Toggle table selection"));
            tableSelector.setI18n(tableSelectorI18n);

            mainLayout.add(sourceToTargetLayout, tableSelector);
            mainLayout.expand(tableSelector);
            mainLayout.setSpacing(false);
            mainLayout.getStyle().set("margin", "0");

            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");

            Button cancelButton = new Button(controller.getMessage("Cancel"), event -> {
                close();
            });
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without removing any tables"));

            Button finishButton = ButtonFactory.createPrimaryButton(controller.getMessage("Finish"), event -> {
                // Finish removes every table in selectedTables from the link, including selected
                // tables the current filters hide, then stores the new outgoing count on the
                // target as its incoming count and clears the target's transformed flag when no
                // transforms remain.
                sourceEndpoint.getLink(targetEndpointGuid).removeTables(selectedTables);

                String sourceEndpointGuid = sourceEndpoint.getGuid();
                int outgoingTableCount = sourceEndpoint.getTableCount(targetEndpointGuid);
                targetEndpoint.setIncomingTableCountForLink(sourceEndpointGuid, outgoingTableCount);
                if (sourceEndpoint.getTransformList(targetEndpointGuid).isEmpty()) {
                    targetEndpoint.setIncomingTransformedForLink(sourceEndpointGuid, false);
                }

                selectTablesLayout.refresh();
                // Next stays enabled when either direction still has tables, for example 0
                // outgoing but 2 incoming, matching isNextEnabled.
                boolean anyTablesSelected =
                        outgoingTableCount > 0 || targetEndpoint.getTableCount(sourceEndpointGuid) > 0;
                canvas.getNextButton().setEnabled(anyTablesSelected);
                canvas.setNextButtonTooltip(controller.getMessage(
                        anyTablesSelected ? "Proceed to the next screen" : "Select at least one table first"));

                canvas.refreshEndpoints();
                canvas.redrawDiagram();
                close();
            });
            // Finish starts disabled and is enabled by the selection listener once at least one
            // table is marked for removal.
            finishButton.setEnabled(false);
            Div finishDiv = new Div(finishButton);
            Tooltip finishTooltip = Tooltip.forComponent(finishDiv)
                    .withText(controller.getMessage("Remove the selected table(s) and close the dialog"));

            getFooter().add(helpAnchor, cancelButton, finishDiv);

            // User moves are applied as deltas to selectedTables, which outlives filter changes;
            // Finish is enabled only while that set is non-empty, and the items are re-bound after
            // each change.
            tableSelector.addSelectionListener((MultiSelectionListener<TwinColSelect<ConfigCanvasTable>, ConfigCanvasTable>) event -> {
                if (!refreshingTableSelector) {
                    selectedTables.addAll(event.getAddedSelection());
                    selectedTables.removeAll(event.getRemovedSelection());

                    if (!selectedTables.isEmpty()) {
                        finishButton.setEnabled(true);
                        finishTooltip.setText(controller.getMessage("Remove the selected table(s) and close the dialog"));
                    } else {
                        finishButton.setEnabled(false);
                        finishTooltip.setText(controller.getMessage("Select at least one table first"));
                    }

                    tableSelector.setItems(viewableTables);
                }
            });

            refreshTableSelector();

            addOpenedChangeListener(event -> canvas.toggleDeleteShortcut(!event.isOpened()));
        }

        /**
         * Builds the qualified name with blank catalog or schema replaced by the source endpoint's
         * defaults; it serves as the item label, the sort key and the filter text.
         */
        private String getFullyQualifiedTableName(ConfigCanvasTable table) {
            String catalog = StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
            String schema = StringUtils.defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());
            return Table.getFullyQualifiedTableName(catalog, schema, table.getName());
        }

        /**
         * Rebuilds the two columns from scratch: the left gets unselected tables accepted by the
         * "available" filter and the right gets selected tables accepted by the "selected" filter;
         * selected tables hidden by a filter remain in selectedTables and are still removed on
         * Finish.
         */
        private void refreshTableSelector() {
            String availableFilter = sourceToTargetLayout.getFilter(true);
            String selectedFilter = sourceToTargetLayout.getFilter(false);

            viewableTables.clear();
            for (ConfigCanvasTable table : tables) {
                if (!selectedTables.contains(table) &&
                        !CommonUiUtils.isFilteredOut(getFullyQualifiedTableName(table), availableFilter)) {
                    viewableTables.add(table);
                }
            }

            Set<ConfigCanvasTable> viewableSelectedTables = new HashSet<>();
            for (ConfigCanvasTable table : selectedTables) {
                if (!CommonUiUtils.isFilteredOut(getFullyQualifiedTableName(table), selectedFilter)) {
                    viewableTables.add(table);
                    viewableSelectedTables.add(table);
                }
            }

            // Suppress the selection listener while the selector is updated programmatically
            refreshingTableSelector = true;
            // Setting only the visible selections would otherwise reach the selection listener as
            // removals of the hidden ones and drop them from selectedTables; the guard keeps the
            // programmatic update from changing that set.
            tableSelector.setValue(viewableSelectedTables);
            tableSelector.getListDataView().refreshAll();
            refreshingTableSelector = false;
        }
    }

    /**
     * Dialog for adding tables to one link. The first view offers tables from a chosen source
     * catalog and schema, with target catalog and schema pickers and advanced options. When the
     * foreign-key option is on, a background check may insert a view listing missing parent
     * tables, followed by a one-way or bidirectional choice. finish() then writes the selection,
     * with the parent tables, to one or both directions.
     */
    class AddTablesDialog extends TitledDialog {
        private static final long serialVersionUID = 1L;

        private final Logger log = LoggerFactory.getLogger(getClass());

        private ISymmetricEngine engine;

        private List<ConfigCanvasTable> tables = new ArrayList<>();

        /**
         * Kept across catalog, schema and filter changes: tables picked in one schema stay
         * selected after switching to another, and finish() adds them all.
         */
        Set<ConfigCanvasTable> selectedTables = new HashSet<>();
        /**
         * Ordered by table name ignoring case, then by fully qualified source name, so tables with
         * the same name in different schemas stay separate elements.
         */
        private Set<ConfigCanvasTable> viewableTables = new TreeSet<>((t0, t1) -> {
                int result = t0.getName().toLowerCase().compareTo(t1.getName().toLowerCase());
                return result != 0 ? result : Strings.CS.compare(
                        t0.getFullyQualifiedSourceTableName(), t1.getFullyQualifiedSourceTableName());
        });

        private SelectTablesLayout selectTablesLayout;

        private ConfigCanvasEndpoint sourceEndpoint;

        private ConfigCanvasEndpoint targetEndpoint;

        /**
         * Tables whose names start with this prefix, ignoring case, are never offered; it comes
         * from the engine, or is "sym_" when there is no engine.
         */
        private String tablePrefix;

        private Select<String> channelSelect;
        private TextField captureIdPrefixField;
        private Checkbox includeForeignKeyParentTablesCheckbox;

        private ConfigCanvasSourceToTargetLayout sourceToTargetLayout;

        private TwinColSelect<ConfigCanvasTable> tableSelector = new TwinColSelect<ConfigCanvasTable>();
        private boolean refreshingTableSelector;

        private boolean foreignKeysSupported;
        private boolean createTableWithoutForeignKeys;

        private VerticalLayout tableSelectionLayout;
        private VerticalLayout foreignKeyLayout;
        /**
         * Parent tables reported as missing by the foreign-key check; finish() merges them into
         * selectedTables, and the Next handler clears the set when the check is skipped.
         */
        Set<ConfigCanvasTable> missingParentTableSet = new HashSet<>();
        private FlexLayout missingParentTableLayout;

        private VerticalLayout bidirectionalLayout;
        /**
         * Set by the radio group; decides whether finish() also adds the tables in the reverse
         * direction and which arrow the summary shows.
         */
        private boolean bidirectionalSelected;
        private VerticalLayout bidirectionalArrowLayout;

        private Button previousButton;
        private Button nextButton;
        private Tooltip nextTooltip;

        public AddTablesDialog(SelectTablesLayout selectTablesLayout,
                ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint) {
            super(controller.getMessage("Add Tables"), controller.getContextPath(),
                    null, controller.getMessage("Close the dialog without adding any tables"));

            this.selectTablesLayout = selectTablesLayout;
            this.sourceEndpoint = sourceEndpoint;
            this.targetEndpoint = targetEndpoint;

            engine = controller.getSymmetricEngine();

            tablePrefix = engine != null ? engine.getTablePrefix() : "sym_";

            setHeight("900px");
            setWidth("1400px");
            setCloseOnOutsideClick(false);

            // With an engine, the node channels are listed except config, heartbeat and system;
            // dynamic and monitor are also dropped when console.web.hide.system.info is on, and
            // any channel flagged for file sync or reload is skipped. Without an engine, the list
            // is "default" plus the canvas context's imported channel ids.
            List<String> channelIdList = new ArrayList<>();
            if (engine != null) {
                boolean hideSystemChannels = engine.getParameterService().is("console.web.hide.system.info");
                List<NodeChannel> channels = engine.getConfigurationService().getNodeChannels(false);
                for (NodeChannel nodeChannel : channels) {
                    String channelId = nodeChannel.getChannelId();
                    boolean include = !channelId.equals("config") &&
                            !channelId.equals("heartbeat") &&
                            !channelId.equals("system");
                    include &= !hideSystemChannels ||
                            (!channelId.equals("dynamic") && !channelId.equals("monitor"));
                    if (include) {
                        Channel channel = nodeChannel.getChannel();
                        if (!channel.isFileSyncFlag() && !channel.isReloadFlag()) {
                            channelIdList.add(channelId);
                        }
                    }
                }
            } else {
                channelIdList.add("default");
                channelIdList.addAll(canvas.getContext().getImportedChannelIdSet());
            }
            // A channel selector is built only when there is more than one choice, preselected to
            // "default"; with a single channel, channelSelect stays null and finish() uses
            // "default".
            if (channelIdList.size() > 1) {
                Collections.sort(channelIdList, String.CASE_INSENSITIVE_ORDER);
                channelSelect = new Select<String>();
                channelSelect.setLabel(controller.getMessage("Channel"));
                channelSelect.setEmptySelectionAllowed(false);
                channelSelect.setItems(channelIdList);
                channelSelect.setValue("default");
            }

            captureIdPrefixField = new TextField(controller.getMessage("Capture ID Prefix"));

            includeForeignKeyParentTablesCheckbox =
                    new Checkbox(controller.getMessage("Include Foreign Key Parent Tables"));
            // Foreign-key handling needs both platforms to support foreign keys; otherwise the
            // checkbox is hidden and the Next handler never starts the foreign-key check.
            foreignKeysSupported = sourceEndpoint.getDatabasePlatform().getDatabaseInfo().isForeignKeysSupported()
                    && targetEndpoint.getDatabasePlatform().getDatabaseInfo().isForeignKeysSupported();
            if (foreignKeysSupported) {
                // The create.table.without.foreign.keys parameter is read only from the source
                // endpoint's engine; with no engine it stays false, so the checkbox starts
                // checked.
                if (sourceEndpoint.getSymmetricEngine() != null) {
                    createTableWithoutForeignKeys = sourceEndpoint.getSymmetricEngine().getParameterService()
                            .is("create.table.without.foreign.keys");
                }
                includeForeignKeyParentTablesCheckbox.setValue(!createTableWithoutForeignKeys);
                // For a write-only target, unchecking the checkbox turns Next into Finish so the
                // dialog can close without further views; the listener is registered after the
                // initial setValue, so that call cannot fire it before nextButton and nextTooltip
                // exist.
                if (isTargetWriteOnly()) {
                    includeForeignKeyParentTablesCheckbox.addValueChangeListener(
                            (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>>) event -> {
                        nextButton.setText(controller.getMessage(event.getValue() ? "Next" : "Finish"));
                        nextTooltip.setText(controller.getMessage(event.getValue() ?
                                "Check foreign keys, then either proceed to the next screen or add the table(s) and close" : "Add the selected table(s) and close the dialog"));
                    });
                }
            } else {
                includeForeignKeyParentTablesCheckbox.setVisible(false);
            }

            FormLayout advancedOptionsForm = new FormLayout(captureIdPrefixField, includeForeignKeyParentTablesCheckbox);
            if (channelSelect != null) {
                advancedOptionsForm.addComponentAsFirst(channelSelect);
            }
            // A single responsive step from width 0 gives three columns at every width.
            advancedOptionsForm.setResponsiveSteps(
                    new FormLayout.ResponsiveStep("0", 3));
            advancedOptionsForm.setWidth("80%");
            advancedOptionsForm.getStyle().set("padding-left", "8px");
            // The advanced options start hidden; the link button toggles their visibility and
            // swaps its own caption to match.
            advancedOptionsForm.setVisible(false);

            Button advancedOptionsButton = ButtonFactory.createLinkButton(controller.getMessage("Advanced options"));
            advancedOptionsButton.setHeight("26px");
            advancedOptionsButton.addClickListener(event -> {
                boolean advancedOptionsVisible = advancedOptionsForm.isVisible();
                if (advancedOptionsVisible) {
                    advancedOptionsButton.setText(controller.getMessage("Advanced options"));
                } else {
                    advancedOptionsButton.setText(controller.getMessage("Hide advanced options"));
                }
                advancedOptionsForm.setVisible(!advancedOptionsVisible);
            });

            HorizontalLayout advancedOptionsLayout = new HorizontalLayout(advancedOptionsForm);
            advancedOptionsLayout.addAndExpand(new Span());
            advancedOptionsLayout.add(advancedOptionsButton);

            // Catalog names are read once when the dialog opens, sorted case-insensitively and
            // captured by the anonymous layout subclass below.
            List<String> sourceCatalogList = getCatalogs(true);
            Collections.sort(sourceCatalogList, String.CASE_INSENSITIVE_ORDER);
            List<String> targetCatalogList = getCatalogs(false);
            Collections.sort(targetCatalogList, String.CASE_INSENSITIVE_ORDER);
            sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, sourceEndpoint,
                    targetEndpoint, null, null, true, true, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void initCatalogSchemaFields(boolean source,
                        Select<String> catalogSelect, Select<String> schemaSelect) {
                    // On the source side the catalog selector is hidden when there are no
                    // catalogs; the schema starts at the source default or, when that is null, the
                    // first listed schema, and only a client-side schema change reloads the table
                    // list, because programmatic changes from refreshSchemas are followed by their
                    // own reload.
                    if (source) {
                        if (sourceCatalogList == null || sourceCatalogList.isEmpty() || sourceCatalogList.get(0) == null) {
                            catalogSelect.setVisible(false);
                        } else {
                            catalogSelect.setItems(sourceCatalogList);
                        }

                        String schema = sourceEndpoint.getDefaultSchema();
                        // Example: no default schema and schemas ["APP", "SALES"] give "APP".
                        if (schema == null && schemaSelect.getListDataView().getItemCount() > 0) {
                            schema = schemaSelect.getListDataView().getItem(0);
                        }
                        schemaSelect.setValue(schema);
                        schemaSelect.addValueChangeListener(
                                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) event -> {
                            if (event.isFromClient()) {
                                refreshTableSelector(true);
                            }
                        });
                    } else {
                        if (targetCatalogList == null || targetCatalogList.isEmpty() || targetCatalogList.get(0) == null) {
                            catalogSelect.setVisible(false);
                        } else {
                            catalogSelect.setItems(targetCatalogList);
                        }
                        // The target schema is set to the target default even if that value is not
                        // among the listed schemas.
                        schemaSelect.setValue(targetEndpoint.getDefaultSchema());
                    }

                    // For a visible catalog selector, any value change reloads the schemas and, on
                    // the source side, the tables. With a null default and fewer than two catalogs
                    // the selector is hidden and the load is done directly. Otherwise the default,
                    // or the first catalog when the default is null, is set, and the listener
                    // performs the load.
                    if (catalogSelect.isVisible()) {
                        catalogSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) event -> {
                            refreshSchemas(source, schemaSelect);
                            if (source) {
                                refreshTableSelector(true);
                            }
                        });
                        String catalog = (source ? sourceEndpoint : targetEndpoint).getDefaultCatalog();
                        int catalogCount = catalogSelect.getListDataView().getItemCount();
                        if (catalog == null && catalogCount < 2) {
                            catalogSelect.setVisible(false);
                            refreshSchemas(source, schemaSelect);
                            if (source) {
                                refreshTableSelector(true);
                            }
                        } else {
                            if (catalog == null && catalogCount >= 2) {
                                catalog = catalogSelect.getListDataView().getItem(0);
                            }
                            catalogSelect.setValue(catalog);
                        }
                    } else {
                        // With no catalog selector only the schemas are loaded here; the source
                        // tables are loaded by the refreshTableSelector(true) call at the end of
                        // the constructor.
                        refreshSchemas(source, schemaSelect);
                    }
                }

                @Override
                protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                    super.initFilterField(source, filterField, filterLayout);

                    // Filter changes refilter the already loaded tables list without reading the
                    // database again.
                    filterField.addValueChangeListener(
                            (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> {
                        filterField.setValue(event.getValue());
                        refreshTableSelector(false);
                    });

                    if (source) {
                        Button refreshTablesButton = new Button(
                                controller.getMessage("Refresh tables"), event -> {
                            // Clearing the endpoint's table cache makes the following getTables
                            // call read the table names from the database again instead of reusing
                            // the cached list.
                            sourceEndpoint.clearTableCache();
                            refreshTableSelector(true);
                        });
                        refreshTablesButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                        refreshTablesButton.setTooltipText(
                                controller.getMessage("Re-read the tables from the '%s' endpoint's database",
                                        sourceEndpoint.getId()));
                        filterLayout.add(refreshTablesButton);
                    }
                }
            };
            sourceToTargetLayout.init();

            tableSelector.setItems(viewableTables);
            tableSelector.setHeight(null);
            tableSelector.getStyle().set("padding", "0 8px 8px 8px");
            // Items are labelled by bare table name; the comparator of viewableTables still keeps
            // same-named tables from different schemas as separate entries.
            tableSelector.setItemLabelGenerator((ItemLabelGenerator<ConfigCanvasTable>) (item) -> {
                return item.getName();
            });

            TwinColSelect.TwinColSelectI18n tableSelectorI18n = TwinColSelect.TwinColSelectI18n.getDefault();
            tableSelectorI18n.setAddAllToSelected(controller.getMessage("Select all tables"));
            tableSelectorI18n.setAddToSelected(controller.getMessage("Select tables"));
            tableSelectorI18n.setRemoveFromSelected(controller.getMessage("Deselect tables"));
            tableSelectorI18n.setRemoveAllFromSelected(controller.getMessage("Deselect all tables"));
            tableSelectorI18n.setToggleSelection(controller.getMessage("Toggle table selection"));
            tableSelector.setI18n(tableSelectorI18n);

            // The three views share the dialog's main layout and switchScreens keeps exactly one
            // of them visible.
            tableSelectionLayout = new VerticalLayout(
                    advancedOptionsLayout, sourceToTargetLayout, tableSelector);
            tableSelectionLayout.setSizeFull();
            tableSelectionLayout.setMargin(false);
            tableSelectionLayout.setPadding(false);
            tableSelectionLayout.setSpacing(false);
            tableSelectionLayout.expand(tableSelector);

            Span foreignKeyHeader =
                    ButtonFactory.createSubHeader(controller, "Missing Foreign Key Parent Tables");
            Span foreignKeyDescription = new Span(
                    controller.getMessage("The following parent tables are not configured for replication. These tables will be added to replication in order to prevent foreign key constraint errors."));
            foreignKeyLayout = new VerticalLayout(foreignKeyHeader, foreignKeyDescription);
            foreignKeyLayout.setSizeFull();
            foreignKeyLayout.setVisible(false);

            Span bidirectionalSpan = new Span(
                    controller.getMessage("Do you want to set up tables in one direction or bidirectionally?"));
            bidirectionalSpan.addClassName("less-contrast");
            bidirectionalSpan.getStyle().set("font-size", "var(--lumo-font-size-l)");
            RadioButtonGroup<String> bidirectionalOptions = new RadioButtonGroup<String>();
            bidirectionalOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            bidirectionalOptions.getStyle().set("padding", "16px");
            bidirectionalOptions.setItems(
                    controller.getMessage("In one direction"), controller.getMessage("Bidirectionally"));
            bidirectionalArrowLayout = new VerticalLayout();
            bidirectionalArrowLayout.setMargin(false);
            bidirectionalArrowLayout.setDefaultHorizontalComponentAlignment(FlexComponent.Alignment.CENTER);
            HorizontalLayout bidirectionalSummary = new HorizontalLayout(
                    createSummaryLayout(true), bidirectionalArrowLayout, createSummaryLayout(false));
            bidirectionalOptions.setValue(controller.getMessage("In one direction"));
            // The choice is found by comparing the selected label with the localized
            // "Bidirectionally" text, so both labels must come from the same getMessage keys used
            // in setItems.
            bidirectionalOptions.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>>) event -> {
                bidirectionalSelected = event.getValue().equals(controller.getMessage("Bidirectionally"));
                refreshBidirectionalSummary();
                nextTooltip.setText(controller.getMessage(bidirectionalSelected ?
                        "Add the selected table(s) bidirectionally and close the dialog" : "Add the selected table(s) and close the dialog"));
            });
            bidirectionalLayout =
                    new VerticalLayout(bidirectionalSpan, bidirectionalOptions, bidirectionalSummary);
            bidirectionalLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, bidirectionalSummary);
            bidirectionalLayout.setSpacing(false);
            bidirectionalLayout.setVisible(false);

            mainLayout.add(tableSelectionLayout, foreignKeyLayout, bidirectionalLayout);
            mainLayout.setSpacing(false);
            mainLayout.getStyle().set("margin", "0");
            add(mainLayout);

            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");

            Button cancelButton = new Button(controller.getMessage("Cancel"), event -> {
                close();
            });
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            Tooltip.forComponent(cancelButton).withPosition(Tooltip.TooltipPosition.TOP)
                    .setText(controller.getMessage("Close the dialog without adding any tables"));

            previousButton = new Button(controller.getMessage("Previous"), event -> {
                // From the bidirectional view, Previous returns to the foreign-key view when
                // foreign keys are supported and missing parents were found; in every other case
                // it goes to table selection, and switchScreens(false, false) then discards the
                // built missing-parent list.
                switchScreens(bidirectionalLayout.isVisible() && foreignKeysSupported && !missingParentTableSet.isEmpty(),
                        false);
            });
            previousButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            previousButton.getStyle().set("margin-right", "10px");
            previousButton.setVisible(false);
            Tooltip.forComponent(previousButton).withPosition(Tooltip.TooltipPosition.TOP)
                    .setText(controller.getMessage("Go back to the previous screen"));

            nextButton = ButtonFactory.createPrimaryButton(controller.getMessage("Next"), event -> {
                // The handler branches on the button's current text: "Next" moves to the next view
                // or starts the foreign-key check, and any other text, that is "Finish", calls
                // finish().
                if (nextButton.getText().equals(controller.getMessage("Next"))) {
                    // When the foreign-key view is showing, Next moves on to the bidirectional
                    // view without repeating the check.
                    if (foreignKeyLayout.isVisible()) {
                        switchScreens(false, true);
                    } else {
                        if (includeForeignKeyParentTablesCheckbox.isVisible()
                                && includeForeignKeyParentTablesCheckbox.getValue()) {
                            // The check runs in the background under a WorkerDialog; inside this
                            // lambda this is the dialog itself, which is what
                            // MissingParentTablesWorker receives.
                            new WorkerDialog<Set<ConfigCanvasTable>>(controller.getMessage("Checking foreign keys..."),
                                    new MissingParentTablesWorker(this, sourceEndpoint, targetEndpoint),
                                    controller.getBackgroundRefresherService(), null, false, false).show();
                        } else {
                            // Clearing the set when the check is skipped keeps results from an
                            // earlier check from being merged into the selection after the
                            // checkbox was unchecked.
                            missingParentTableSet.clear();
                            switchScreens(false, true);
                        }
                    }
                } else {
                    finish();
                }
            });
            // A write-only target whose foreign keys are unsupported or disabled by parameter
            // starts with Finish, since no further views are needed before adding.
            if (isTargetWriteOnly()
                    && (!foreignKeysSupported || createTableWithoutForeignKeys)) {
                nextButton.setText(controller.getMessage("Finish"));
            }
            nextButton.setEnabled(false);
            Div nextDiv = new Div(nextButton);
            nextTooltip = Tooltip.forComponent(nextDiv).withPosition(Tooltip.TooltipPosition.TOP)
                    .withText(controller.getMessage("Select at least one table first"));

            getFooter().add(helpAnchor, cancelButton, previousButton, nextDiv);

            // Same delta tracking as in the Remove dialog; the tooltip differs for a write-only
            // target because Next may then either check foreign keys and continue or add directly.
            tableSelector.addSelectionListener((MultiSelectionListener<TwinColSelect<ConfigCanvasTable>, ConfigCanvasTable>) event -> {
                if (!refreshingTableSelector) {
                    selectedTables.addAll(event.getAddedSelection());
                    selectedTables.removeAll(event.getRemovedSelection());

                    if (!selectedTables.isEmpty()) {
                        nextButton.setEnabled(true);
                        if (nextButton.getText().equals(controller.getMessage("Next"))) {
                            nextTooltip.setText(controller.getMessage(
                                    isTargetWriteOnly() ?
                                    "Check foreign keys, then either proceed to the next screen or add the table(s) and close" :
                                    "Proceed to the next screen"));
                        } else {
                            nextTooltip.setText(controller.getMessage(
                                    "Add the selected table(s) and close the dialog"));
                        }
                    } else {
                        nextButton.setEnabled(false);
                        nextTooltip.setText(controller.getMessage("Select at least one table first"));
                    }

                    tableSelector.setItems(viewableTables);
                }
            });

            refreshTableSelector(true);

            addOpenedChangeListener(event -> canvas.toggleDeleteShortcut(!event.isOpened()));
        }

        private boolean isTargetWriteOnly() {
            // A null type counts as not write-only, matching the screen constructor's test.
            return targetEndpoint.getType() != null && targetEndpoint.getType().isWriteOnly();
        }

        private VerticalLayout createSummaryLayout(boolean source) {
            ConfigCanvasEndpoint endpoint = source ? sourceEndpoint : targetEndpoint;
            HtmlContainer endpointIcon = ButtonFactory.getEndpointIcon(controller.getContextPath(), endpoint.getType());
            endpointIcon.setWidth("48px");
            endpointIcon.setHeight("48px");
            Span endpointSpan = new Span(endpoint.getId());
            endpointSpan.getStyle().set("font-size", "var(--lumo-font-size-xl)");
            VerticalLayout summaryLayout = new VerticalLayout(endpointIcon, endpointSpan);
            summaryLayout.setMargin(false);
            summaryLayout.setDefaultHorizontalComponentAlignment(FlexComponent.Alignment.CENTER);
            return summaryLayout;
        }

        private void refreshBidirectionalSummary() {
            Icon arrowIcon = new Icon(bidirectionalSelected ? VaadinIcon.ARROWS_LONG_H : VaadinIcon.ARROWS_LONG_RIGHT);
            arrowIcon.setSize("64px");
            // The count is the union of the picked tables and the missing parent tables, so 3
            // picked plus 2 parents, one of them already picked, shows 4.
            int tableCount = SetUtils.union(selectedTables, missingParentTableSet).size();
            Span tableLabel = new Label(tableCount == 1 ?
                    controller.getMessage("<span style=\"color:green; font-weight:bold; padding-right:2px;\">1</span> table") :
                    controller.getMessage("<span style=\"color:green; font-weight:bold; padding-right:2px;\">%d</span> tables", tableCount));
            tableLabel.setWidth("max-content");
            tableLabel.getStyle().set("font-size", "var(--lumo-font-size-xl)");
            // The arrow and count are rebuilt on each call, so switching between one-way and
            // bidirectional swaps the arrow icon.
            bidirectionalArrowLayout.removeAll();
            bidirectionalArrowLayout.add(arrowIcon, tableLabel);
        }

        /**
         * Shows one of the three views and resets the footer to match. The foreign-key view builds
         * its item list from missingParentTableSet the first time it is shown; returning to table
         * selection removes that list so the next check rebuilds it.
         */
        final void switchScreens(boolean showForeignKeyScreen, boolean showBidirectionalScreen) {
            if (showForeignKeyScreen) {
                if (missingParentTableLayout == null) {
                    missingParentTableLayout = ButtonFactory.createItemLayout(controller,
                            missingParentTableSet.stream().map(t -> t.getFullyQualifiedSourceTableName())
                            .distinct().collect(Collectors.toList()), null, 250);
                    foreignKeyLayout.add(missingParentTableLayout);
                }
            } else if (showBidirectionalScreen) {
                refreshBidirectionalSummary();
            } else {
                if (missingParentTableLayout != null) {
                    foreignKeyLayout.remove(missingParentTableLayout);
                    missingParentTableLayout = null;
                }
            }

            tableSelectionLayout.setVisible(!showForeignKeyScreen && !showBidirectionalScreen);
            foreignKeyLayout.setVisible(showForeignKeyScreen);
            bidirectionalLayout.setVisible(showBidirectionalScreen);
            previousButton.setVisible(showForeignKeyScreen || showBidirectionalScreen);
            // Example: with a write-only target and foreign keys supported, returning to table
            // selection gives "Next" because the check may still run, while the foreign-key and
            // bidirectional views give "Finish"; a target that is not write-only gets "Next"
            // everywhere except the bidirectional view.
            if (!showBidirectionalScreen
                    && ((!showForeignKeyScreen && foreignKeysSupported) || !isTargetWriteOnly())) {
                nextButton.setText(controller.getMessage("Next"));
                nextTooltip.setText(controller.getMessage(isTargetWriteOnly() ?
                        "Check foreign keys, then either proceed to the next screen or add the table(s) and close" : "Proceed to the next screen"));
            } else {
                nextButton.setText(controller.getMessage("Finish"));
                nextTooltip.setText(controller.getMessage(
                        bidirectionalSelected ? "Add the selected table(s) bidirectionally and close the dialog" :
                        "Add the selected table(s) and close the dialog"));
            }
            // The button is enabled and focused after every switch, so pressing Enter continues
            // from the newly shown view.
            nextButton.setEnabled(true);
            nextButton.focus();
        }

        private void refreshTableSelector(boolean refreshTables) {
            String availableFilter = sourceToTargetLayout.getFilter(true);
            String selectedFilter = sourceToTargetLayout.getFilter(false);

            viewableTables.clear();

            // Only a true argument reloads the table list for the current source catalog and
            // schema; filter changes pass false and reuse the loaded list.
            if (refreshTables) {
                String catalog = sourceToTargetLayout.getSelectedCatalog(true);
                String schema = sourceToTargetLayout.getSelectedSchema(true);
                tables = getTables(catalog, schema);
            }
            for (ConfigCanvasTable table : tables) {
                String tableName = table.getName();
                // Example with the prefix "sym_": "SYM_NODE" is never offered because the prefix
                // test ignores case; tables already selected or already added to this link are
                // also left off the left side.
                if (!Strings.CI.startsWith(tableName, tablePrefix) && !selectedTables.contains(table) &&
                        !sourceEndpoint.hasTableBeenAdded(targetEndpoint.getGuid(), table) &&
                        !CommonUiUtils.isFilteredOut(tableName, availableFilter)) {
                    viewableTables.add(table);
                }
            }

            Set<ConfigCanvasTable> viewableSelectedTables = new HashSet<>();
            // Selected tables are put on the right side even if they belong to a catalog or schema
            // that is no longer selected, as long as the "selected" filter accepts their name.
            for (ConfigCanvasTable table : selectedTables) {
                String tableName = table.getName();
                if (!Strings.CI.startsWith(tableName, tablePrefix) &&
                        !CommonUiUtils.isFilteredOut(tableName, selectedFilter)) {
                    viewableTables.add(table);
                    viewableSelectedTables.add(table);
                }
            }

            // Suppress the selection listener while the selector is updated programmatically
            refreshingTableSelector = true;
            tableSelector.setValue(viewableSelectedTables);
            tableSelector.getListDataView().refreshAll();
            refreshingTableSelector = false;
        }

        public void refreshSchemas(boolean source, Select<String> schemaSelect) {
            // Keeps the earlier schema when it is still listed, otherwise the source side takes
            // the first schema and the target side takes null; for example an old value of "HR"
            // with the list ["APP", "HR"] stays "HR".
            String oldValue = schemaSelect.getValue();
            List<String> schemaList = getSchemas(source);
            Collections.sort(schemaList, String.CASE_INSENSITIVE_ORDER);
            schemaSelect.setItems(schemaList);
            // An empty schema list hides the selector instead of showing an empty choice.
            if (schemaList.size() == 0) {
                schemaSelect.setVisible(false);
            } else {
                schemaSelect.setVisible(true);
                schemaSelect.setValue(schemaList.contains(oldValue) ? oldValue :
                    source ? schemaList.get(0) : null);
            }
        }

        public List<String> getSchemas(boolean source) {
            String catalog = sourceToTargetLayout.getSelectedCatalog(source);
            List<String> schemas = null;
            // Any failure while reading schema names is logged at debug level and treated as an
            // empty list, which hides the schema selector.
            try {
                schemas = (source ? sourceEndpoint : targetEndpoint)
                        .getDatabasePlatform().getDdlReader().getSchemaNames(catalog);
            } catch (Exception e) {
                log.debug("Unable to get schemas for catalog " + catalog, e);
            }
            // Null names are removed before sorting and display.
            if (schemas != null) {
                schemas.removeIf(Objects::isNull);
            } else {
                schemas = new ArrayList<>();
            }
            return schemas;
        }

        public List<String> getCatalogs(boolean source) {
            // Unlike getSchemas there is no catch here, so a failure propagates while the dialog
            // is being built; a null result becomes an empty list and null names are removed.
            List<String> catalogs = (source ? sourceEndpoint : targetEndpoint)
                    .getDatabasePlatform().getDdlReader().getCatalogNames();
            if (catalogs != null) {
                catalogs.removeIf(Objects::isNull);
            } else {
                catalogs = new ArrayList<>();
            }
            return catalogs;
        }

        public List<ConfigCanvasTable> getTables(String catalog, String schema) {
            List<ConfigCanvasTable> tables = new ArrayList<>();

            // The cache is keyed by the catalog and schema currently selected in the source
            // layout; the catalog and schema arguments are used only when building tables on a
            // cache miss.
            String selectedCatalog = sourceToTargetLayout.getSelectedCatalog(true);
            String selectedSchema = sourceToTargetLayout.getSelectedSchema(true);
            List<ConfigCanvasTable> cachedTables =
                    sourceEndpoint.getTablesFromCache(selectedCatalog, selectedSchema);
            // On a cache hit each cached table is copied into a new object with the source-exists
            // flag set.
            if (cachedTables != null) {
                for (ConfigCanvasTable cachedTable : cachedTables) {
                    ConfigCanvasTable table = new ConfigCanvasTable(
                            cachedTable.getCatalog(), cachedTable.getSchema(), cachedTable.getName());
                    table.setSourceTableExists(true);
                    tables.add(table);
                }
            } else {
                // On a miss, a null selected catalog or schema is replaced by the source
                // endpoint's default before asking the DDL reader for plain tables; the sorted
                // result is then cached under the selected values, which may be null.
                List<String> tableNames =
                        sourceEndpoint.getDatabasePlatform().getDdlReader().getTableNames(Objects.toString(
                                selectedCatalog, sourceEndpoint.getDefaultCatalog()), Objects.toString(
                                        selectedSchema, sourceEndpoint.getDefaultSchema()),new String[] { "TABLE" });
                Collections.sort(tableNames, String.CASE_INSENSITIVE_ORDER);
                for (String tableName : tableNames) {
                    ConfigCanvasTable table = new ConfigCanvasTable(catalog, schema, tableName);
                    table.setSourceTableExists(true);
                    tables.add(table);
                }
                sourceEndpoint.cacheTables(selectedCatalog, selectedSchema, tables);
            }

            return tables;
        }

        final void finish() {
            // The channel and capture ID prefix are read only when the prefix field is attached;
            // otherwise the channel is "default", as it also is with no channel selector, and the
            // prefix is null.
            boolean advancedOptionsVisible = captureIdPrefixField.isAttached();
            String channelId = advancedOptionsVisible && channelSelect != null ? channelSelect.getValue() : "default";
            String triggerIdPrefix = advancedOptionsVisible ? captureIdPrefixField.getValue() : null;

            // A target catalog or schema equal to the target endpoint's default is stored as null;
            // for example a default schema of "dbo" with "dbo" selected stores null, while "stage"
            // is stored as "stage".
            String targetCatalog =
                    Strings.CS.equals(sourceToTargetLayout.getSelectedCatalog(false), targetEndpoint.getDefaultCatalog()) ?
                            null : sourceToTargetLayout.getSelectedCatalog(false);
            String targetSchema =
                    Strings.CS.equals(sourceToTargetLayout.getSelectedSchema(false), targetEndpoint.getDefaultSchema()) ?
                            null : sourceToTargetLayout.getSelectedSchema(false);

            String sourceEndpointGuid = sourceEndpoint.getGuid();
            String targetEndpointGuid = targetEndpoint.getGuid();

            boolean matchSourceCatalogSchema = sourceToTargetLayout.isMatchSourceCatalogSchema();
            String defaultSourceCatalog = sourceEndpoint.getDefaultCatalog();
            String defaultSourceSchema = sourceEndpoint.getDefaultSchema();

            // True only when foreign keys are supported, the user unchecked the parent-table
            // option and the parameter did not already turn foreign keys off; the flag is stored
            // on every added table.
            boolean skippedForeignKeyCheck = foreignKeysSupported && !includeForeignKeyParentTablesCheckbox.getValue() &&
                    !createTableWithoutForeignKeys;

            // Missing parent tables are merged in so they are added, counted in the license check
            // and shown in the summary with the picked tables.
            selectedTables.addAll(missingParentTableSet);

            // The license check receives the lowercased set of table names, so names that differ
            // only in case count once.
            canvas.showLicenseViolationWarningIfNecessary(canvas.getLicenseViolationLayout(0,
                    selectedTables.stream().map(t -> t.getName().toLowerCase()).collect(Collectors.toSet()), false, true, true, null));

            for (ConfigCanvasTable selectedTable : selectedTables) {
                // Source catalog and schema values equal to the source defaults are cleared to
                // null; with matchSourceCatalogSchema the target values then copy these possibly
                // cleared source values.
                if (Strings.CS.equals(selectedTable.getCatalog(), defaultSourceCatalog)) {
                    selectedTable.setCatalog(null);
                }
                if (Strings.CS.equals(selectedTable.getSchema(), defaultSourceSchema)) {
                    selectedTable.setSchema(null);
                }
                selectedTable.setTargetCatalog(matchSourceCatalogSchema ? selectedTable.getCatalog() : targetCatalog);
                selectedTable.setTargetSchema(matchSourceCatalogSchema ? selectedTable.getSchema() : targetSchema);
                selectedTable.setSkippedForeignKeyCheck(skippedForeignKeyCheck);
            }

            sourceEndpoint.addTables(targetEndpoint, selectedTables, channelId,
                    triggerIdPrefix, targetCatalog, targetSchema, matchSourceCatalogSchema);
            // The target's incoming count for this link is refreshed from the source's new
            // outgoing count, as the remove paths do.
            targetEndpoint.setIncomingTableCountForLink(sourceEndpointGuid,
                    sourceEndpoint.getTableCount(targetEndpointGuid));

            if (bidirectionalSelected) {
                // Deep copy of the selected tables for the reverse direction
                Gson gson = new Gson();
                Type tableSetType = new TypeToken<Set<ConfigCanvasTable>>(){}.getType();
                Set<ConfigCanvasTable> selectedTablesCopy =
                        gson.fromJson(gson.toJson(selectedTables, tableSetType), tableSetType);

                // In the reverse copy the tables live where the forward direction placed them, so
                // without matching their catalog and schema become the forward target values and
                // their own targets are cleared, sending them back to the first endpoint's
                // defaults.
                for (ConfigCanvasTable table : selectedTablesCopy) {
                    if (!matchSourceCatalogSchema) {
                        table.setCatalog(targetCatalog);
                        table.setSchema(targetSchema);
                    }
                    table.setTargetCatalog(matchSourceCatalogSchema ? table.getCatalog() : null);
                    table.setTargetSchema(matchSourceCatalogSchema ? table.getSchema() : null);
                }

                targetEndpoint.addTables(sourceEndpoint, selectedTablesCopy,
                        channelId, triggerIdPrefix, null, null, matchSourceCatalogSchema);
                // The first endpoint's incoming count is updated from the second endpoint's new
                // outgoing count for the reverse link.
                sourceEndpoint.setIncomingTableCountForLink(targetEndpointGuid,
                        targetEndpoint.getTableCount(sourceEndpointGuid));

                // Both directions changed, so both layouts are refreshed instead of only the one
                // that opened the dialog. Endpoints sharing an id have no incoming layout.
                if (incomingLayout != null) {
                    incomingLayout.refresh();
                }
                outgoingLayout.refresh();
            } else {
                selectTablesLayout.refresh();
            }

            // Adding always leaves at least one table on the link, so the canvas Next button is
            // enabled unconditionally.
            canvas.getNextButton().setEnabled(true);
            canvas.setNextButtonTooltip(controller.getMessage("Proceed to the next screen"));

            canvas.refreshEndpoints();
            canvas.redrawDiagram();
            close();
        }
    }

    /**
     * Modal choice shown when next() found tables missing from their source database: Esc and
     * outside clicks are disabled so Confirm is the only way to close it, and the embedded
     * MissingTablesLayout holds the keep-or-remove option for every direction in the map.
     */
    class MissingTableDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        private MissingTablesLayout missingTableLayout;

        public MissingTableDialog(Map<String, Set<ConfigCanvasTable>> missingSourceTableMap) {
            setHeaderTitle(controller.getMessage("Tables Missing from Database"));
            setHeight("700px");
            setWidth("1000px");
            addThemeVariants(DialogVariant.LUMO_NO_PADDING);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);

            Button confirmButton = ButtonFactory.createPrimaryButton(controller.getMessage("Confirm"), event -> {
                onConfirmButtonClick();
            });

            missingTableLayout = new MissingTablesLayout(controller, canvas,
                    List.of(canvas.getFirstEndpoint(), canvas.getSecondEndpoint()), missingSourceTableMap,
                    controller.getMessage("The following tables couldn't be found in the source database. " +
                        "It won't be possible to configure subset rules or column transforms for these tables. " +
                        "Would you like to keep their configuration or remove it?")) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void optionSelected(boolean removeTables) {
                    confirmButton.setTooltipText(controller.getMessage(
                            removeTables ? "Remove the table configuration and close the dialog" :
                                "Keep the table configuration and close the dialog"));
                }
            };
            missingTableLayout.setSizeFull();
            missingTableLayout.getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");

            add(missingTableLayout);

            getFooter().add(confirmButton);
        }

        private void onConfirmButtonClick() {
            // When removeTablesIfNecessary returns true, the existing panels, the endpoints and
            // the diagram are refreshed; after closing, the wizard advances only if some table
            // remains in either direction, and otherwise the canvas Next button is disabled.
            if (missingTableLayout.removeTablesIfNecessary()) {
                if (outgoingLayout != null) {
                    outgoingLayout.refresh();
                }
                if (incomingLayout != null) {
                    incomingLayout.refresh();
                }
                canvas.refreshEndpoints();
                canvas.redrawDiagram();
            }
            this.close();

            if (isNextEnabled()) {
                canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
                canvas.nextScreen(new SubsetDataScreen(controller, canvas));
            } else {
                canvas.getNextButton().setEnabled(false);
                canvas.setNextButtonTooltip(controller.getMessage("Select at least one table first"));
            }
        }
    }
}
