/*
 * Builds a resizable dialog that lists insight recommendations on the left and shows the selected
 * one's details on the right. The left side has the total and per-severity counts, a title search
 * box and a single-selection grid. Choosing a row calls showRecommendation, which swaps in that
 * recommendation's badge, descriptions, options and per-node rows. Approve, remind, dismiss and
 * disable actions call the InsightPanel and then remove the item from the shared
 * RecommendationList. The counts and filtered grid are then refreshed, and the dialog closes once
 * the list is empty.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSingleSelectionModel;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Transaction;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitledDialog;

/**
 * The unchecked warning covers the cast of the grid's selection model to GridSingleSelectionModel;
 * serial covers the many Serializable lambda casts used as listeners and value providers.
 */
@SuppressWarnings({ "unchecked", "serial" })
public class InsightsDialog extends TitledDialog {

    private static final long serialVersionUID = 1L;

    // Kept so that updateCounts and showRecommendation can look up localized messages and format
    // dates after the constructor has returned.
    private ConsoleController uiController;
    // Supplies the badge, description and severity-count widgets and carries out approve, dismiss
    // and disable actions; the dialog itself never changes a recommendation's state.
    private InsightPanel insightManager;
    // Shared with the caller and changed in place by both removal methods, so whoever opened the
    // dialog sees removals after it closes.
    private RecommendationList recommendationList;

    private Span recommendationCountSpan;
    private Span countLabelSpan;
    private Icon errorIcon;
    private Span errorCountSpan;
    private Icon warningIcon;
    private Span warningCountSpan;
    private Icon infoIcon;
    private Span infoCountSpan;

    private TextField searchField;
    private Grid<Recommendation> recommendationGrid;

    // Set from the constructor argument and then by showRecommendation on every non-null grid
    // selection; all the top-level action buttons act on this value.
    private Recommendation selectedRecommendation;

    // The fields from here to approveButton are created only when the list is non-empty at
    // construction, so they stay null for an empty list.
    private HorizontalLayout titleLayout;
    private H4 titleHeading;
    // Holds whatever badge is currently inside titleLayout, so showRecommendation can use it as
    // the target of replace.
    private Span badgeSpan;
    private VerticalLayout detailsLayout;
    private Span generatedTimeSpan;
    // The problem and action layouts start empty and are replaced wholesale on each selection;
    // each field always points at the instance currently in detailsLayout.
    private HorizontalLayout problemDescriptionLayout;
    private HorizontalLayout actionDescriptionLayout;
    private RadioButtonGroup<Recommendation.Option> optionGroup;
    private Span singleOptionSpan;
    private Button approveButton;

    // Rebuilt by showRecommendation for each selection and shrunk by removeNodeRecommendation; it
    // is the backing list of nodeGrid.
    private List<NodeRecommendation> nodeRecommendations;
    private Grid<NodeRecommendation> nodeGrid;
    // Kept so its visibility can be toggled per recommendation category.
    private Grid.Column<NodeRecommendation> detailsColumn;

    // Opens with no preselection, so filterRecommendations selects the first listed
    // recommendation.
    public InsightsDialog(ConsoleController controller, InsightPanel insightManager, RecommendationList recommendationList) {
        this(controller, insightManager, recommendationList, null);
    }

    // A selectedRecommendation that is not in the list is ignored, because filterRecommendations
    // then falls back to the first item.
    public InsightsDialog(ConsoleController controller, InsightPanel insightManager, RecommendationList recommendationList, Recommendation selectedRecommendation) {
        super(controller.getMessage("Insights"), controller.getContextPath());
        this.uiController = controller;
        this.insightManager = insightManager;
        this.recommendationList = recommendationList;
        this.selectedRecommendation = selectedRecommendation;

        this.setHeight("90%");
        this.setWidth("90%");
        this.setResizable(true);

        // Section for showing total recommendations
        recommendationCountSpan = new Span(String.valueOf(this.recommendationList.size()));
        recommendationCountSpan.getStyle().set("font-size", "2rem");
        countLabelSpan = new Span();
        // Exactly one item uses the singular message; zero and two or more both use the plural.
        if (this.recommendationList.size() == 1) {
            countLabelSpan.setText(controller.getMessage("insight."));
        } else {
            countLabelSpan.setText(controller.getMessage("insights."));
        }
        countLabelSpan.getElement().getThemeList().add("font-size-s");
        countLabelSpan.addClassName("less-contrast");
        countLabelSpan.getStyle().set("margin", "0");
        VerticalLayout recommendationCountLayout = new VerticalLayout(recommendationCountSpan, countLabelSpan);
        recommendationCountLayout.setWidth(null);
        recommendationCountLayout.setPadding(false);
        recommendationCountLayout.setSpacing(false);

        // Section for showing per severity recommendation count
        errorIcon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        errorIcon.setSize("16px");
        errorCountSpan = new Span();
        errorCountSpan.getStyle().set("margin-left", "8px");
        errorCountSpan.getElement().getThemeList().add("font-size-s");
        // Each severity row pairs an icon with a count span and a level passed to
        // updateSeverityCount: 300 goes with the error icon, 200 with the warning icon and 100
        // with the info icon.
        this.insightManager.updateSeverityCount(errorIcon, errorCountSpan, this.recommendationList, 300);
        Span outerErrorSpan = new Span(errorIcon, errorCountSpan);
        outerErrorSpan.getStyle().set("margin", "0");

        warningIcon = new Icon(VaadinIcon.WARNING);
        warningIcon.setSize("16px");
        warningCountSpan = new Span();
        warningCountSpan.getStyle().set("margin-left", "8px");
        warningCountSpan.getElement().getThemeList().add("font-size-s");
        this.insightManager.updateSeverityCount(warningIcon, warningCountSpan, this.recommendationList, 200);
        Span outerWarningSpan = new Span(warningIcon, warningCountSpan);
        outerWarningSpan.getStyle().set("margin", "0");

        infoIcon = new Icon(VaadinIcon.INFO_CIRCLE);
        infoIcon.setSize("16px");
        infoCountSpan = new Span();
        infoCountSpan.getStyle().set("margin-left", "8px");
        infoCountSpan.getElement().getThemeList().add("font-size-s");
        this.insightManager.updateSeverityCount(infoIcon, infoCountSpan, this.recommendationList, 100);
        Span outerInfoSpan = new Span(infoIcon, infoCountSpan);
        outerInfoSpan.getStyle().set("margin", "0");

        VerticalLayout recommendationSeverityLayout = new VerticalLayout(outerErrorSpan, outerWarningSpan, outerInfoSpan);
        recommendationSeverityLayout.setWidth(null);
        recommendationSeverityLayout.setPadding(false);
        recommendationSeverityLayout.setSpacing(false);

        // Add total recommendation counts section
        HorizontalLayout totalRecommendationsLayout = new HorizontalLayout(recommendationCountLayout);
        // An expanding empty Span pushes the severity column to the right edge, with the total
        // count on the left.
        totalRecommendationsLayout.addAndExpand(new Span());
        totalRecommendationsLayout.add(recommendationSeverityLayout);
        totalRecommendationsLayout.setWidth(null);
        totalRecommendationsLayout.setSpacing(false);
        totalRecommendationsLayout.addClassName("subtle-border");
        totalRecommendationsLayout.getStyle().set("align-self", "stretch");

        searchField = ButtonFactory.createSearchField();
        searchField.setWidthFull();
        searchField.addClassName("large-text-field-subtle-border");
        searchField.getStyle().set("margin", "0");
        searchField.setLabel(controller.getMessage("Search insights"));
        searchField.setPlaceholder(controller.getMessage("Find an insight"));
        // Each keystroke-driven value change refilters the grid by title and re-picks the
        // selection.
        searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable)
                        (event) -> {
                            filterRecommendations();
                        });

        // The selection model is then made single-select without deselection, so clicking the
        // selected row again does not clear the details pane.
        recommendationGrid = new Grid<>();
        recommendationGrid.addClassName("less-contrast");
        ((GridSingleSelectionModel<Recommendation>) recommendationGrid.getSelectionModel()).setDeselectAllowed(false);
        recommendationGrid.addComponentColumn((ValueProvider<Recommendation, Component> & Serializable)
                (recommendation) -> {
                    // A recommendation with a null or empty node id list renders as an empty Span,
                    // but it still occupies a row.
                    if (recommendation.getNodeIds() != null && !recommendation.getNodeIds().isEmpty()) {
                        Span badge = this.insightManager.createRecommendationBadge(recommendation, true);
                        HorizontalLayout nodeIdLayout = this.insightManager.createNodeIdsLayout(recommendation);
                        VerticalLayout leftRecommendationLayout = new VerticalLayout(badge, nodeIdLayout);
                        leftRecommendationLayout.setSpacing(false);
                        leftRecommendationLayout.getStyle().set("padding", "8px 0");

                        Span mostRecentEventTimeSpan = new Span(ButtonFactory.formatDateAgo(recommendation.getLastEventTime()));
                        mostRecentEventTimeSpan.getElement().getThemeList().add("font-size-xs");

                        HorizontalLayout recommendationLayout = new HorizontalLayout(leftRecommendationLayout, mostRecentEventTimeSpan);
                        recommendationLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
                        recommendationLayout.setSpacing(false);

                        return recommendationLayout;
                    } else {
                        return new Span();
                    }
                })
        .setHeader(controller.getMessage("Severity"))
        .setComparator((ValueProvider<Recommendation, Integer> & Serializable)
                (recommendation) -> recommendation.getSeverityRank());
        // Every selection change, including one made in code by filterRecommendations, goes
        // through here; a deselect passes null, which showRecommendation ignores.
        recommendationGrid.addSelectionListener((SelectionListener<Grid<Recommendation>, Recommendation> & Serializable)
                (event) -> {
                    showRecommendation(event.getFirstSelectedItem().orElse(null));
                });
        // Shows when the job named "Monitor" last finished; the engine must have that job
        // registered for getJob to return it.
        Date lastAnalyzedTime = controller.getSymmetricEngine().getJobManager().getJob("Monitor").getLastFinishTime();
        Span lastAnalyzedTimeSpan = new Span(controller.getMessage("Last automatically analyzed on %s.",
                ButtonFactory.formatDate(controller, lastAnalyzedTime)));
        lastAnalyzedTimeSpan.getElement().getThemeList().add("font-size-s");
        lastAnalyzedTimeSpan.addClassName("less-contrast");
        lastAnalyzedTimeSpan.getStyle().set("margin", "0 8px 8px 8px");

        VerticalLayout recommendationOverviewLayout = new VerticalLayout(
                totalRecommendationsLayout,
                searchField,
                recommendationGrid,
                lastAnalyzedTimeSpan);
        // The grid takes all leftover height, so the search box and the footer line keep their
        // natural sizes.
        recommendationOverviewLayout.expand(recommendationGrid);
        recommendationOverviewLayout.setWidth("460px");
        recommendationOverviewLayout.setPadding(false);
        recommendationOverviewLayout.setSpacing(false);
        recommendationOverviewLayout.getStyle().set("padding-top", "24px")
                .set("border-right", "1px solid var(--lumo-contrast-20pct)");

        VerticalLayout recommendationDetailsLayout;
        // The details pane and its controls are built only when there is something to show; with
        // an empty list the right side is a bare layout.
        if (this.recommendationList.size() > 0) {
            titleHeading = new H4();
            titleHeading.getStyle().set("padding", "16px 0 16px 16px");
            titleHeading.addClassName("less-contrast");
            badgeSpan = new Span();
            titleLayout = new HorizontalLayout(titleHeading, badgeSpan);

            Span lastGeneratedSpan = new Span(controller.getMessage("Last Generated"));
            lastGeneratedSpan.getStyle().set("font-weight", "600");
            lastGeneratedSpan.addClassName("less-contrast");
            generatedTimeSpan = new Span();
            generatedTimeSpan.getStyle().set("margin", "0 0 16px 0");
            generatedTimeSpan.addClassName("less-contrast");

            Span recommendationSpan = new Span(controller.getMessage("Recommendation"));
            recommendationSpan.getStyle().set("font-weight", "600");
            recommendationSpan.addClassName("less-contrast");

            problemDescriptionLayout = new HorizontalLayout();
            actionDescriptionLayout = new HorizontalLayout();

            // The renderer shows each option by its label, and LUMO_VERTICAL stacks the choices.
            optionGroup = new RadioButtonGroup<>();
            optionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            optionGroup.setRenderer(new ComponentRenderer<>((value) -> {
                return new Span(value.getLabel());
            }));
            singleOptionSpan = new Span();

            // Approves the selected recommendation with the id of the chosen option; the button is
            // visible only when showRecommendation has set an option value.
            approveButton = new Button(controller.getMessage("Approve"), (event) -> {
                // optionGroup holds the first option by default, even when it is hidden and shown
                // as singleOptionSpan because there is only one.
                this.insightManager.approveRecommendation(this.selectedRecommendation, optionGroup.getValue().getId());
                removeRecommendation();
            });
            approveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
            approveButton.getStyle().set("margin-right", "12px");

            // The remind entries dismiss for a fixed number of milliseconds: 86400000 is 24 × 60 ×
            // 60 × 1000, one day; 604800000 is seven days.
            MenuBar remindMeBar = new MenuBar();
            remindMeBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE, MenuBarVariant.LUMO_SMALL);

            MenuItem remindMeItem = remindMeBar.addItem(controller.getMessage("Remind me"));
            remindMeItem.add(ButtonFactory.getDropdownIcon());
            // Each handler dismisses first and then calls removeRecommendation, which moves the
            // selection to another item or closes the dialog.
            remindMeItem.getSubMenu().addItem(controller.getMessage("1 day"), (event) -> {
                this.insightManager.dismissRecommendation(this.selectedRecommendation, 86400000L);
                removeRecommendation();
            });
            remindMeItem.getSubMenu().addItem(controller.getMessage("1 week"), (event) -> {
                this.insightManager.dismissRecommendation(this.selectedRecommendation, 604800000L);
                removeRecommendation();
            });
            // 2629746000 ms is 30.436875 days, the mean Gregorian month of 365.2425 / 12 days.
            remindMeItem.getSubMenu().addItem(controller.getMessage("1 month"), (event) -> {
                this.insightManager.dismissRecommendation(this.selectedRecommendation, 2629746000L);
                removeRecommendation();
            });

            // Dismiss passes a zero duration, unlike the remind entries, which pass a length of
            // time.
            Button dismissButton = new Button(controller.getMessage("Dismiss"), (event) -> {
                this.insightManager.dismissRecommendation(this.selectedRecommendation, 0L);
                removeRecommendation();
            });
            dismissButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
            dismissButton.getStyle().set("background-color", "var(--warning-color)").set("color", "#192739F0");

            // Disabling also removes the recommendation from this dialog's list right away.
            Button disableButton = new Button(controller.getMessage("Disable"), (event) -> {
                this.insightManager.disableRecommendation(this.selectedRecommendation);
                removeRecommendation();
            });
            disableButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_SMALL);

            HorizontalLayout buttonLayout = new HorizontalLayout(approveButton, remindMeBar);
            buttonLayout.addAndExpand(new Span());
            buttonLayout.add(dismissButton, disableButton);
            buttonLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            buttonLayout.getStyle().set("margin-top", "16px");

            detailsLayout = new VerticalLayout(
                    lastGeneratedSpan,
                    generatedTimeSpan,
                    recommendationSpan,
                    problemDescriptionLayout,
                    actionDescriptionLayout,
                    optionGroup,
                    singleOptionSpan,
                    buttonLayout);
            detailsLayout.setWidth(null);
            detailsLayout.setSpacing(false);
            detailsLayout.getStyle().set("margin", "8px 16px").set("align-self", "stretch");
            detailsLayout.addClassName("subtle-border");

            // Heads the per-node grid that shows where the selected recommendation applies.
            Span impactedNodesSpan = new Span(controller.getMessage("Impacted Nodes"));
            impactedNodesSpan.getStyle().set("margin", "16px 0 16px 16px").set("font-weight", "600");
            impactedNodesSpan.addClassName("less-contrast");

            nodeGrid = new Grid<>();
            nodeGrid.addClassName("less-contrast");
            nodeGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
            // The node rows cannot be selected; each acts only through the buttons and menu in its
            // own columns.
            nodeGrid.setSelectionMode(Grid.SelectionMode.NONE);
            nodeGrid.addColumn((ValueProvider<NodeRecommendation, Object> & Serializable)
                    (nodeRecommendation) -> nodeRecommendation.getNodeId())
                .setHeader(controller.getMessage("Node Id"))
                    .setSortable(true);
            nodeGrid.addColumn((ValueProvider<NodeRecommendation, Object> & Serializable)
                    (nodeRecommendation) -> nodeRecommendation.getNodeGroupId())
                .setHeader(controller.getMessage("Group"))
                    .setSortable(true);
            // The cell shows relative text like "formatDateAgo", but the comparator sorts on the
            // real Date, so the order stays chronological rather than alphabetical.
            nodeGrid.addColumn((ValueProvider<NodeRecommendation, Object> & Serializable)
                    (nodeRecommendation) -> ButtonFactory.formatDateAgo(nodeRecommendation.getEventTime()))
                .setHeader(controller.getMessage("Last Generated"))
                    .setComparator((ValueProvider<NodeRecommendation, Date> & Serializable)
                            (nodeRecommendation) -> nodeRecommendation.getEventTime());
            // Shown only for the "block" category, as set in showRecommendation; it is built for
            // every row regardless.
            detailsColumn = nodeGrid.addComponentColumn((ValueProvider<NodeRecommendation, Component> & Serializable)
                    (nodeRecommendation) -> {
                        Button detailsButton = new Button(controller.getMessage("Details"), (event) -> {
                            // Details are looked up by the parent recommendation's title, the node
                            // id and that node's event time.
                            Map<String, Object> details = controller.getMonitorService().getRecommendationDetails(
                                    nodeRecommendation.getRecommendation().getTitle(),
                                    nodeRecommendation.getNodeId(),
                                    nodeRecommendation.getEventTime());
                            // A null map is reported with a notification instead of opening a
                            // dialog.
                            if (details != null) {
                                // The transactions come as a JSON string under the
                                // "transactionList" key.
                                String detailsJson = (String) details.get("transactionList");
                                // The anonymous TypeToken subclass keeps the generic
                                // Collection<Transaction> type for Gson, which a plain class
                                // literal would lose.
                                Type transactionCollectionType = new TypeToken<Collection<Transaction>>(){}.getType();
                                // Sets the column order that ObjectDetailsDialog is given for
                                // showing the transactions.
                                String[] blockColumnOrder = { "id", "username", "remoteIp", "remoteHost", "status", "reads", "writes", "blockingId", "startTime", "text" };
                                (new ObjectDetailsDialog<>(controller, detailsJson, Transaction.class, transactionCollectionType, blockColumnOrder)).open();
                            } else {
                                CommonUiUtils.notify(controller.getMessage("Failed to retrieve details"));
                            }
                        });
                        detailsButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                        return detailsButton;
                    })
                .setFlexGrow(0)
                    .setWidth("110px");
            // A row gets an approve button only when its parent recommendation is actionable;
            // other rows show an empty Span.
            nodeGrid.addComponentColumn((ValueProvider<NodeRecommendation, Component> & Serializable)
                    (nodeRecommendation) -> {
                        if (nodeRecommendation.getRecommendation().isActionable()) {
                            Button gridApproveButton = new Button(controller.getMessage("Approve"), (event) -> {
                                // Approves this node alone; removeNodeRecommendation then drops
                                // the row and updates the shared list.
                                this.insightManager.approveNodeRecommendation(nodeRecommendation, 1, true);
                                removeNodeRecommendation(nodeRecommendation);
                            });
                            gridApproveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
                            return gridApproveButton;
                        } else {
                            return new Span();
                        }
                    })
                .setFlexGrow(0)
                    .setWidth("110px");
            // Same three remind durations as the top-level menu, but each applies to one node and
            // then calls removeNodeRecommendation.
            nodeGrid.addComponentColumn((ValueProvider<NodeRecommendation, Component> & Serializable)
                    (nodeRecommendation) -> {
                        MenuBar gridRemindMeBar = new MenuBar();
                        gridRemindMeBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE, MenuBarVariant.LUMO_SMALL);

                        MenuItem gridRemindMeItem = gridRemindMeBar.addItem(controller.getMessage("Remind me"));
                        gridRemindMeItem.add(ButtonFactory.getDropdownIcon());
                        gridRemindMeItem.getSubMenu().addItem(controller.getMessage("1 day"), (event) -> {
                            this.insightManager.dismissNodeRecommendation(nodeRecommendation, 86400000L, true);
                            removeNodeRecommendation(nodeRecommendation);
                        });
                        gridRemindMeItem.getSubMenu().addItem(controller.getMessage("1 week"), (event) -> {
                            this.insightManager.dismissNodeRecommendation(nodeRecommendation, 604800000L, true);
                            removeNodeRecommendation(nodeRecommendation);
                        });
                        gridRemindMeItem.getSubMenu().addItem(controller.getMessage("1 month"), (event) -> {
                            this.insightManager.dismissNodeRecommendation(nodeRecommendation, 2629746000L, true);
                            removeNodeRecommendation(nodeRecommendation);
                        });

                        return gridRemindMeBar;
                    })
                .setFlexGrow(0)
                    .setWidth("150px");

            recommendationDetailsLayout = new VerticalLayout(
                    titleLayout,
                    detailsLayout,
                    impactedNodesSpan,
                    nodeGrid);
            recommendationDetailsLayout.setPadding(false);
            recommendationDetailsLayout.setSpacing(false);
            recommendationDetailsLayout.getStyle().set("margin", "0");
        } else {
            // Left empty so the horizontal layout still has two children; no selection can reach
            // showRecommendation because the grid has no rows.
            recommendationDetailsLayout = new VerticalLayout();
        }

        // mainLayout comes from TitledDialog; its padding and margin are removed so the two panes
        // fill the dialog.
        mainLayout.setPadding(false);
        mainLayout.getStyle().set("margin", "0");
        HorizontalLayout horizontalLayout = new HorizontalLayout(recommendationOverviewLayout, recommendationDetailsLayout);
        horizontalLayout.setSizeFull();
        horizontalLayout.setSpacing(false);
        horizontalLayout.getStyle().set("margin", "0");
        mainLayout.add(horizontalLayout);

        // Runs once the grid and details pane exist: it loads the rows and selects the preselected
        // item or the first one, and that selection fills the details pane.
        filterRecommendations();
    }

    // Recomputes the header from the current list, with the same singular and plural rule as the
    // constructor.
    private void updateCounts() {
        int recommendationCount = recommendationList.size();
        recommendationCountSpan.setText(String.valueOf(recommendationCount));
        if (recommendationCount == 1) {
            countLabelSpan.setText(uiController.getMessage("insight."));
        } else {
            countLabelSpan.setText(uiController.getMessage("insights."));
        }
        // The severity counts are handed the whole list, not the filtered grid, so they do not
        // change with the search text.
        insightManager.updateSeverityCount(errorIcon, errorCountSpan, recommendationList, 300);
        insightManager.updateSeverityCount(warningIcon, warningCountSpan, recommendationList, 200);
        insightManager.updateSeverityCount(infoIcon, infoCountSpan, recommendationList, 100);
    }

    // Title-filters the shared list into the grid, then keeps the current selection if it is still
    // shown. Otherwise it selects the first visible row, or clears the selection when nothing
    // matches.
    private void filterRecommendations() {
        List<Recommendation> filteredRecommendationList = new ArrayList<>();
        String searchValue = searchField.getValue();
        // A blank search shows everything; CommonUiUtils.isFilteredOut decides matching for any
        // non-blank text.
        if (!StringUtils.isBlank(searchValue)) {
            for (Recommendation recommendation : recommendationList) {
                if (!CommonUiUtils.isFilteredOut(recommendation.getTitle(), searchValue)) {
                    filteredRecommendationList.add(recommendation);
                }
            }
        } else {
            // With no filter the grid is given the shared list object itself rather than a copy.
            filteredRecommendationList = recommendationList;
        }
        recommendationGrid.setItems(filteredRecommendationList);
        // For example, searching "lag" when the selection's title lacks it moves the selection to
        // the first matching title.
        if (filteredRecommendationList.contains(selectedRecommendation)) {
            recommendationGrid.select(selectedRecommendation);
        } else if (!filteredRecommendationList.isEmpty()) {
            // Selecting in code fires the selection listener, so the details pane updates to this
            // item.
            recommendationGrid.select(filteredRecommendationList.get(0));
        } else {
            // The listener then gets null, and the details pane keeps showing the last
            // recommendation.
            recommendationGrid.deselectAll();
        }
    }

    // Refreshes the details pane in place; it returns without change on null, which also keeps it
    // from touching fields that are null when the dialog opened with an empty list.
    private void showRecommendation(Recommendation recommendation) {
        // Null comes from deselectAll, for example when a search matches nothing.
        if (recommendation != null) {
            selectedRecommendation = recommendation;
            titleHeading.setText(recommendation.getTitle());
            Span newRecommendationBadge = insightManager.createRecommendationBadge(recommendation, false);
            newRecommendationBadge.getStyle().set("margin-top", "17px");
            // replace needs the component that is currently shown, so the field is moved to the
            // new badge on the next line.
            titleLayout.replace(badgeSpan, newRecommendationBadge);
            badgeSpan = newRecommendationBadge;
            // Shows relative and absolute forms side by side, joined by " | ".
            generatedTimeSpan.setText(ButtonFactory.formatDateAgo(recommendation.getLastEventTime()) + " | " +
                    ButtonFactory.formatDate(uiController, recommendation.getLastEventTime()));
            HorizontalLayout newProblemDescriptionLayout = insightManager.createProblemDescriptionLayout(recommendation);
            detailsLayout.replace(problemDescriptionLayout, newProblemDescriptionLayout);
            problemDescriptionLayout = newProblemDescriptionLayout;
            HorizontalLayout newActionDescriptionLayout;
            // A recommendation with no action description gets a hidden empty layout, so the next
            // replace still has a target.
            if (recommendation.getActionDescription() != null) {
                newActionDescriptionLayout = insightManager.createActionDescriptionLayout(recommendation);
            } else {
                newActionDescriptionLayout = new HorizontalLayout();
                newActionDescriptionLayout.setVisible(false);
            }
            // The margin is set after both branches so it applies whether or not the layout is
            // visible.
            newActionDescriptionLayout.getStyle().set("margin", "8px 0 16px 0");
            detailsLayout.replace(actionDescriptionLayout, newActionDescriptionLayout);
            actionDescriptionLayout = newActionDescriptionLayout;
            List<Recommendation.Option> optionList = recommendation.getOptions();
            // Options are shown only for actionable recommendations with at least one option;
            // otherwise the option controls and the approve button are all hidden.
            if (recommendation.isActionable() && optionList != null && !optionList.isEmpty()) {
                optionGroup.setItems(optionList);
                // The first option is always preselected, so approving without choosing uses it.
                optionGroup.setValue(optionList.get(0));
                // Two or more options show radio buttons; exactly one shows its label as plain
                // text instead.
                if (optionList.size() > 1) {
                    optionGroup.setVisible(true);
                    singleOptionSpan.setVisible(false);
                } else {
                    optionGroup.setVisible(false);
                    singleOptionSpan.setText(optionList.get(0).getLabel());
                    singleOptionSpan.setVisible(true);
                }
                approveButton.setVisible(true);
            } else {
                optionGroup.setVisible(false);
                singleOptionSpan.setVisible(false);
                approveButton.setVisible(false);
            }
            // The node rows are rebuilt from the recommendation by the panel;
            // removeNodeRecommendation later edits this same list.
            nodeRecommendations = insightManager.toNodeRecommendations(recommendation);
            nodeGrid.setItems(nodeRecommendations);
            // The Details column appears only when the category equals "block"; a null category
            // hides it.
            detailsColumn.setVisible("block".equals(recommendation.getCategory()));
        }
    }

    // Drops the acted-on recommendation, then either closes the dialog or refreshes counts and the
    // selection.
    private void removeRecommendation() {
        // Removal happens before the empty check, so acting on the last item closes the dialog.
        recommendationList.remove(selectedRecommendation);
        if (recommendationList.isEmpty()) {
            this.close();
        } else {
            updateCounts();
            // filterRecommendations moves the selection to another row, and the listener updates
            // selectedRecommendation to that row.
            filterRecommendations();
            // selectedRecommendation is still the removed item only when the search matched no
            // remaining row; clearing the search then refilters the full list and selects its
            // first item.
            if (!recommendationList.contains(selectedRecommendation)) {
                searchField.clear();
            }
        }
    }

    // Handles an action on one node row: it updates the grid and the shared list, then refreshes
    // like removeRecommendation.
    private void removeNodeRecommendation(NodeRecommendation nodeRecommendation) {
        nodeRecommendations.remove(nodeRecommendation);
        // The grid is reloaded after every removal.
        nodeGrid.setItems(nodeRecommendations);
        // The shared list applies its own removal rule here, so the empty check below is done
        // after that call.
        recommendationList.removeNodeRecommendation(nodeRecommendation);
        // The dialog closes once the shared list has no recommendations left.
        if (recommendationList.isEmpty()) {
            this.close();
        } else {
            updateCounts();
            // Refiltering keeps the current selection if it is still listed; otherwise it picks
            // another row or clears the selection.
            filterRecommendations();
            // As in removeRecommendation, a selection left on a missing item means the search hid
            // every remaining row, so the search is cleared to show them all.
            if (!recommendationList.contains(selectedRecommendation)) {
                searchField.clear();
            }
        }
    }

}
