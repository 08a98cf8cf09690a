/*
 * Side column that lists monitor recommendations ("insights") and lets the user act on them.
 * Collapsed, it is a narrow strip showing one icon whose badge holds the active count. Expanded,
 * it shows severity counts and one card per recommendation. A background refresh first loads the
 * active list, the dismissed list and the disabled-insight count from the monitor service into
 * fields, then redraws the badge and content from those fields. Each user action (approve,
 * dismiss, snooze, disable, undo dismissal) calls the monitor service, records a console event and
 * edits the in-memory lists, then calls refreshContent to rebuild the cards.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;

public class InsightPanel extends VerticalLayout implements BackgroundRefreshListener {

    private static final long serialVersionUID = 1L;

    private ConsoleController controller;

    /**
     * Active recommendations. loadBackgroundData replaces the whole list, while approve, dismiss,
     * disable and undo edit it in place between loads.
     */
    private RecommendationList recommendations = new RecommendationList();
    /**
     * Dismissed recommendations, grouped like the active list. It drives the "Dismissed" count and
     * is the source of the undo dialog's rows.
     */
    private RecommendationList dismissedRecommendations = new RecommendationList();
    /**
     * Flat per-node rows for the undo dialog. They are rebuilt each time the dismissed count is
     * clicked, and the open dialog removes rows from this same list as they are undone.
     */
    private List<NodeRecommendation> dismissedNodeRecommendations = new ArrayList<>();
    
    /**
     * Recounted from the monitors on every background load, and also incremented locally by
     * disableRecommendation so the count changes before the next load.
     */
    private int disabledCount;

    // Views & Components
    private CircleIcon insightButton;
    /**
     * Stays null until the panel is first expanded. It marks that every component field below has
     * been built, which refreshContent checks before touching them.
     */
    private VerticalLayout expandedPanel;
    private Span insightCountSpan;
    private Span dismissedCountSpan;
    private Span disabledCountSpan;
    private Icon errorIcon;
	private Span errorCountSpan;
	private Icon warningIcon;
	private Span warningCountSpan;
	private Icon infoIcon;
	private Span infoCountSpan;
	private Span totalCountBadge;
	private VerticalLayout recommendationsLayout;
	/**
	 * Finish time of the "Monitor" job. It stays null while the job manager has not started, and
	 * the "last analyzed" line is hidden while it is null.
	 */
	private Date lastAnalyzedTime;
	private Span lastAnalyzedSpan;

    public InsightPanel(ConsoleController controller) {
        this.controller = controller;

        // A zero height with a full minimum height lets the column stretch to its container's
        // height instead of following its content.
        setHeight("0");
        setMinHeight("100%");
        // Collapsed width. collapse() restores the same value and expandPanel widens to 460px, so
        // these values must be kept in step.
        setWidth("54px");

        setMargin(false);
        setPadding(false);
        setSpacing(false);

        getStyle().set("background-color", "var(--lumo-base-color)");

        setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        
        insightButton = new CircleIcon(controller.getContextPath(), "/icons/insight.svg", true);
        insightButton.addClickListener(() -> expandPanel());
        // Kept hidden until applyBackgroundData has a count to show.
        insightButton.setBadgeVisible(false);
        add(insightButton);
    }

    private void expandPanel() {
        // Clearing first means only one of the icon or the expanded panel is ever a child of this
        // column.
        removeAll();
        
        setWidth("460px");

        // The expanded panel is built only once and reused on later expansions. Since
        // refreshContent keeps rebuilding it while collapsed, it already holds current data when
        // re-added.
        if (expandedPanel == null) {
	        // Header Layout
	        H5 title = new H5(controller.getMessage("System Insights"));
	        title.getStyle().set("margin-bottom", "0");
	        
	        totalCountBadge = new Span();
	        totalCountBadge.getElement().getThemeList().add("badge primary pill small");
	        totalCountBadge.setVisible(false);

	        CircleIcon innerExpandIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.EXPAND);
	        // The dialog receives the full active list and this panel, so the whole set of
	        // insights can be browsed at once.
	        innerExpandIcon.addClickListener(() -> new InsightsDialog(controller, this, recommendations).open());

	        CircleIcon collapseIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.ARROW_LEFT);
	        collapseIcon.addClickListener(() -> collapse());

	        HorizontalLayout titleLayout = new HorizontalLayout(title, totalCountBadge);
	        // An expanding empty span pushes the expand and collapse icons to the right edge of
	        // the header.
	        titleLayout.addAndExpand(new Span());
	        titleLayout.add(innerExpandIcon, collapseIcon);
	        titleLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
	        titleLayout.setPadding(true);
	        
	        Hr topDivider = new Hr();
	        topDivider.getStyle().set("margin-top", "0");

	        // Description
	        Span descriptionSpan = new Span(controller.getMessage("System Insights are proactive algorithmic recommendations that can help you optimize and enhance your system."));
	        descriptionSpan.getElement().getThemeList().add("font-size-s");
	        
	        VerticalLayout innerDescriptionLayout = new VerticalLayout(descriptionSpan);
	        
	        Icon closeIcon = new Icon(VaadinIcon.CLOSE);
	        closeIcon.setSize("16px");
	        closeIcon.setColor("var(--lumo-primary-color)");
	        closeIcon.getStyle().set("cursor", "pointer").set("margin", "16px 16px 0 0");
	        
	        HorizontalLayout descriptionLayout = new HorizontalLayout(innerDescriptionLayout, closeIcon);
	        descriptionLayout.expand(innerDescriptionLayout); 
	        descriptionLayout.addClassName("blue-tinted-background");
	        descriptionLayout.getStyle().set("margin-bottom", "16px");
	        
	        // This hides only the description block. Because the panel is built once, it stays
	        // hidden across later collapse and expand cycles.
	        closeIcon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable)event -> {
	        	descriptionLayout.setVisible(false);
	        });
	        
	        // Recommendation List Section
	        insightCountSpan = new Span();
	        insightCountSpan.getStyle().set("font-weight", "600").set("margin-top", "4px");
	        
	        dismissedCountSpan = new Span();
	        dismissedCountSpan.addClassName("less-contrast");
	        dismissedCountSpan.getStyle().set("font-weight", "600").set("margin-top", "4px");
	        // The listener is always attached, but it does nothing when there is nothing
	        // dismissed. refreshContent sets the pointer cursor only when this span can actually
	        // open the dialog.
	        dismissedCountSpan.addClickListener(((ComponentEventListener<ClickEvent<Span>> & Serializable)event -> {
            	if (!dismissedRecommendations.isEmpty()) {
            		// Each dismissed recommendation is expanded into one row per node, including a
            		// node-group lookup, so the dialog lists current data and no stale rows.
            		dismissedNodeRecommendations.clear();
            		for (Recommendation recommendation : dismissedRecommendations) {
            			dismissedNodeRecommendations.addAll(toNodeRecommendations(recommendation));
            		}
            		
            		new UndoDismissalDialog().open();
            	}
            }));
	        
	        disabledCountSpan = new Span();
	        disabledCountSpan.addClassName("less-contrast");
	        disabledCountSpan.getStyle().set("font-weight", "600").set("margin-top", "4px");
	        
	        HorizontalLayout headerLayout = new HorizontalLayout(insightCountSpan, dismissedCountSpan, disabledCountSpan);
	        
	        errorIcon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
	        errorIcon.setSize("16px");
	        errorIcon.getStyle().set("margin-left", "8px");
	        
	        errorCountSpan = new Span();
	        errorCountSpan.getStyle().set("margin-left", "8px");
	        errorCountSpan.getElement().getThemeList().add("font-size-s");
	        
	        warningIcon = new Icon(VaadinIcon.WARNING);
	        warningIcon.setSize("16px");
	        warningIcon.getStyle().set("margin-left", "12px");
	        
	        warningCountSpan = new Span();
	        warningCountSpan.getStyle().set("margin-left", "8px");
	        warningCountSpan.getElement().getThemeList().add("font-size-s");
	        
	        infoIcon = new Icon(VaadinIcon.INFO_CIRCLE);
	        infoIcon.setSize("16px");
	        infoIcon.getStyle().set("margin-left", "12px");
	        
	        infoCountSpan = new Span();
	        infoCountSpan.getStyle().set("margin-left", "8px");
	        infoCountSpan.getElement().getThemeList().add("font-size-s");
	        
	        HorizontalLayout recommendationLevelCountLayout = new HorizontalLayout(errorIcon, errorCountSpan, warningIcon, warningCountSpan, infoIcon, infoCountSpan);
	        recommendationLevelCountLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
	        recommendationLevelCountLayout.setSpacing(false);
	        recommendationLevelCountLayout.getStyle().set("margin-top", "0");
	        
	        VerticalLayout recommendationCountLayout = new VerticalLayout(headerLayout, recommendationLevelCountLayout);
	        recommendationCountLayout.setSpacing(false);
	        recommendationCountLayout.getStyle().set("padding", "8px");
	        
	        recommendationsLayout = new VerticalLayout();
	        recommendationsLayout.setMargin(false);
	        recommendationsLayout.setPadding(false);
	        recommendationsLayout.setSpacing(false);
	        
	        Scroller recommendationScroller = new Scroller(recommendationsLayout);
	        recommendationScroller.setWidthFull();
	        recommendationScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
	        
	        Hr bottomDivider = new Hr();
	        bottomDivider.getStyle().set("margin", "0 0 8px 0");
	        
	        lastAnalyzedSpan = new Span();
	        lastAnalyzedSpan.getElement().getThemeList().add("font-size-s");
	        lastAnalyzedSpan.addClassName("less-contrast");
	        lastAnalyzedSpan.getStyle().set("margin", "0 8px 8px 8px");
	        
	        // Content Layout
	        expandedPanel = new VerticalLayout(titleLayout, topDivider, descriptionLayout, recommendationCountLayout);
	        // The scroller takes all remaining height, keeping the bottom divider and the "last
	        // analyzed" line pinned under the list.
	        expandedPanel.addAndExpand(recommendationScroller);
	        expandedPanel.add(bottomDivider, lastAnalyzedSpan);
	        expandedPanel.setMargin(false);
	        expandedPanel.setPadding(false);
	        expandedPanel.setSpacing(false);
	        
	        // Fills the new components with whatever data the last background load left in the
	        // fields.
	        refreshContent();
        }
        
        add(expandedPanel);
    }
    
    /**
     * Redraws every count and every card from the fields. It returns early until the panel has
     * been expanded once, and it must run after any change to recommendations,
     * dismissedRecommendations or disabledCount, because nothing else updates the view.
     */
    public void refreshContent() {
    	if (expandedPanel != null) {
	        // Recommendation Count Summary Section
	        // Note : refreshContent() needs to also be called after we refresh recommendations
	        if (recommendations != null) {
	        	// The header badge shows the raw total, including recommendations whose severity
	        	// is none of 300, 200 or 100.
	        	totalCountBadge.setVisible(recommendations.size() > 0);
	        	totalCountBadge.setText(String.valueOf(recommendations.size()));
	        	
	        	// A count of exactly one uses the singular message. Zero and larger counts use the
	        	// plural format, e.g. 3 gives "3 Insights".
	        	if (recommendations.size() == 1) {
	        		insightCountSpan.setText(controller.getMessage("1 Insight"));
	        	} else {
	        		insightCountSpan.setText(controller.getMessage("%d Insights", recommendations.size()));
	        	}
	        } else {
	        	totalCountBadge.setVisible(false);
	        	insightCountSpan.setText(controller.getMessage("%d Insights", 0));
	        }
	        
	        // The pointer cursor matches the click listener's non-empty check, so the span only
	        // looks clickable when the undo dialog would open.
	        if (dismissedRecommendations != null && !dismissedRecommendations.isEmpty()) {
	        	dismissedCountSpan.setText(controller.getMessage("%d Dismissed", dismissedRecommendations.size()));
	        	dismissedCountSpan.getStyle().set("cursor", "pointer");
	        } else {
	        	dismissedCountSpan.setText(controller.getMessage("%d Dismissed", 0));
	        	dismissedCountSpan.getStyle().remove("cursor");
	        }
	        
	        disabledCountSpan.setText(controller.getMessage("%d Disabled", disabledCount));
	        
	        // Severities 300, 200 and 100 are shown as Error, Warning and Info, as
	        // updateSeverityCount's labels show.
	        updateSeverityCount(errorIcon, errorCountSpan, recommendations, 300);
	        updateSeverityCount(warningIcon, warningCountSpan, recommendations, 200);
	        updateSeverityCount(infoIcon, infoCountSpan, recommendations, 100);
	        
	        // Recommendations Section
	        recommendationsLayout.removeAll();
	        
	        // Cards appear in severity order: errors, then warnings, then info. A recommendation
	        // with any other severity value gets no card, though it is still counted in the total.
	        addRecommendationPanelsToLayout(filterBySeverity(recommendations, 300));
	        addRecommendationPanelsToLayout(filterBySeverity(recommendations, 200));
	        addRecommendationPanelsToLayout(filterBySeverity(recommendations, 100));

	        // The text is always set, and visibility alone decides whether it appears when no
	        // analysis time is known.
	        lastAnalyzedSpan.setText(controller.getMessage("Last automatically analyzed on %s.", ButtonFactory.formatDate(controller, lastAnalyzedTime)));
	        lastAnalyzedSpan.setVisible(lastAnalyzedTime != null);
    	}
    }
    
    /**
     * Builds one card per recommendation in the list given. That same list is passed to
     * InsightsDialog from the Details menu, so the dialog opens on the chosen item within its own
     * severity group.
     */
    private void addRecommendationPanelsToLayout(RecommendationList recommendationList) {
    	for (Recommendation recommendation : recommendationList) {
    		// A null width lets this column size itself to the badge and node ids instead of
    		// filling the row.
    		VerticalLayout topLeftLayout = new VerticalLayout(createRecommendationBadge(recommendation, true), createNodeIdsLayout(recommendation));
	        topLeftLayout.setWidth(null);
	        topLeftLayout.setPadding(false);
	        topLeftLayout.setSpacing(false);
	        topLeftLayout.getStyle().set("margin", "0");

	        Date mostRecentEventTime = recommendation.getMostRecentEventTime();
	        // Recommendations without an event time show an empty label, which keeps the close
	        // icon in the same position.
	        Span mostRecentEventTimeSpan = new Span(mostRecentEventTime != null ? ButtonFactory.formatDateAgo(recommendation.getMostRecentEventTime()) : "");
	        mostRecentEventTimeSpan.getElement().getThemeList().add("font-size-xs");
	        mostRecentEventTimeSpan.addClassName("less-contrast");
	        mostRecentEventTimeSpan.getStyle().set("margin", "3px 0 0 0");

	        CircleIcon closeIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
	        closeIcon.getStyle().set("margin-left", "8px");
	        // The small close icon snoozes for one day (86,400,000 ms = 24 h). It does not dismiss
	        // indefinitely the way the Dismiss entries do, which pass 0.
	        closeIcon.addClickListener(() -> dismissRecommendation(recommendation, 86400000L));
	        
	        HorizontalLayout topLayout = new HorizontalLayout(topLeftLayout);
	        topLayout.addAndExpand(new Span());
	        topLayout.add(mostRecentEventTimeSpan, closeIcon);
	        
	        MenuBar detailsBar = new MenuBar();
	        detailsBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE, MenuBarVariant.LUMO_SMALL);
	        // "Details" and the submenu's "View details" open the same dialog.
	        detailsBar.addItem(controller.getMessage("Details"), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> new InsightsDialog(controller, this, recommendationList, recommendation).open());
	        
	        MenuItem detailsItem = detailsBar.addItem(ButtonFactory.getDropdownIcon());
	        detailsItem.getSubMenu().addItem(controller.getMessage("View details"), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> new InsightsDialog(controller, this, recommendationList, recommendation).open()).getElement().getStyle().set("color", "var(--lumo-primary-text-color)");
	        detailsItem.getSubMenu().addItem(controller.getMessage("Dismiss"), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> dismissRecommendation(recommendation, 0L)).getElement().getStyle().set("color", "var(--warning-text-color)");
	        // This disabled item only labels the three snooze durations below it.
	        detailsItem.getSubMenu().addItem(controller.getMessage("Remind me in...")).setEnabled(false);
	        detailsItem.getSubMenu().addItem(controller.getMessage("1 day"), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> dismissRecommendation(recommendation, 86400000L));
	        detailsItem.getSubMenu().addItem(controller.getMessage("1 week"), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> dismissRecommendation(recommendation, 604800000L));
	        // 2,629,746,000 ms is 30.436875 days. dismissNodeRecommendation matches this exact
	        // value to label the event "1 month".
	        detailsItem.getSubMenu().addItem(controller.getMessage("1 month"), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> dismissRecommendation(recommendation, 2629746000L));
	        detailsItem.getSubMenu().addComponent(new Hr());
	        detailsItem.getSubMenu().addItem(controller.getMessage("Disable"), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> disableRecommendation(recommendation)).getElement().getStyle().set("color", "var(--lumo-error-text-color)");

	        HorizontalLayout bottomLayout = new HorizontalLayout(detailsBar);
	        bottomLayout.addAndExpand(new Span());
	        
	        // Approvable recommendations get Approve with approval option 1. All others get a
	        // Dismiss button that dismisses indefinitely.
	        if (recommendation.isApprovable()) {
		        Button approveButton = new Button(controller.getMessage("Approve"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> approveRecommendation(recommendation, 1));
		        approveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
		        bottomLayout.add(approveButton);
	        } else {
	        	Button dismissButton = new Button(controller.getMessage("Dismiss"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> dismissRecommendation(recommendation, 0L));
	        	dismissButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
	        	dismissButton.getStyle().set("background-color", "var(--warning-color)").set("color", "#192739F0");
	        	bottomLayout.add(dismissButton);
	        }
	        
	        bottomLayout.getStyle().set("margin-top", "8px");
	        bottomLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
	        
	        VerticalLayout recommendationPanel;
	        
	        // The action row is added only when an action description exists. Otherwise the card
	        // has just the header, the problem and the buttons.
	        if (recommendation.getActionDescription() != null) {
	        	recommendationPanel = new VerticalLayout(topLayout, createProblemDescriptionLayout(recommendation), createActionDescriptionLayout(recommendation), bottomLayout);
	        } else {
	        	recommendationPanel = new VerticalLayout(topLayout, createProblemDescriptionLayout(recommendation), bottomLayout);
	        }
	        
	        recommendationPanel.setSpacing(false);
	        recommendationPanel.addClassName("subtle-border");
	        recommendationPanel.getStyle().set("align-self", "stretch");
	        
	        recommendationPanel.setWidth(null);
	        recommendationsLayout.add(recommendationPanel);
    	}
    }
    
    /**
     * The label text depends on the severity. A severity other than 300, 200 or 100 leaves the
     * text unchanged but still changes the muted style. For example, two recommendations at 200
     * give "2 Warning" with a warning-coloured icon, while none give "0 Warning" with the icon and
     * text muted.
     */
    public void updateSeverityCount(Icon icon, Span span, List<Recommendation> recommendationList, int severity) {
    	List<Recommendation> filteredRecommendationList = filterBySeverity(recommendationList, severity);
    	
    	if (severity == 300) {
    		span.setText(String.format("%d Error", filteredRecommendationList.size()));
    	} else if (severity == 200) {
    		span.setText(String.format("%d Warning", filteredRecommendationList.size()));
    	} else if (severity == 100) {
    		span.setText(String.format("%d Info", filteredRecommendationList.size()));
    	}
    	
    	if (filteredRecommendationList.size() > 0) {
    		if (severity == 300) {
    			icon.setColor("var(--lumo-error-color)");
    		} else if (severity == 200) {
    			icon.setColor("var(--warning-color)");
    		} else if (severity == 100) {
    			icon.setColor("var(--lumo-primary-color)");
    		}
    		
    		icon.removeClassName("less-contrast");
    		span.removeClassName("less-contrast");
    	} else {
    		// A null color clears any severity color set by an earlier refresh, so a count that
    		// drops to zero looks muted.
    		icon.setColor(null);
    		icon.addClassName("less-contrast");
    		span.addClassName("less-contrast");
    	}
    }
    
    /**
     * Returns a new list holding the recommendations whose severity equals the value given, in
     * their original order. A null input gives an empty list, which lets refreshContent pass a
     * null active list through.
     */
    public RecommendationList filterBySeverity(List<Recommendation> recommendationList, int severity) {
    	RecommendationList filteredRecommendationList = new RecommendationList();
    	
    	if (recommendationList != null) {
	    	for (Recommendation recommendation : recommendationList) {
	    		if (severity == recommendation.getSeverity()) {
	    			filteredRecommendationList.addRecommendation(recommendation);
	    		}
	    	}
    	}
    	
    	return filteredRecommendationList;
    }
    
    /**
     * Severity 300 becomes an error badge and 200 a warning badge. Every other value falls through
     * to the info style. useMonitorId chooses between the monitor id and the plain severity word
     * for the label.
     */
    public Span createRecommendationBadge(Recommendation recommendation, boolean useMonitorId) {
    	Icon icon;
    	Span badge;

        if (recommendation.getSeverity() == 300) {
            icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
            badge = new Span(icon, new Span(useMonitorId ? recommendation.getMonitorId() : "Error"));
            badge.getElement().getThemeList().add("error");
        } else if (recommendation.getSeverity() == 200) {
        	icon = new Icon(VaadinIcon.WARNING);
        	badge = new Span(icon, new Span(useMonitorId ? recommendation.getMonitorId() : "Warning"));
        	badge.addClassName("warning-badge");
        } else {
        	icon = new Icon(VaadinIcon.INFO_CIRCLE);
        	badge = new Span(icon, new Span(useMonitorId ? recommendation.getMonitorId() : "Info"));
        }
        
        // Minimum sizes stop the icon from shrinking when the badge label is long.
        icon.getStyle()
	        .set("min-height", "21px")
	        .set("min-width", "21px")
	        .set("padding", "var(--lumo-space-xs)")
	        .set("box-sizing", "border-box");
        
        badge.getElement().getThemeList().add("badge pill");
        badge.getStyle().set("height", "fit-content");
        
        return badge;
    }
    
    /**
     * Joins node ids until adding the next would make the text longer than 25 characters, and
     * shows the rest as a "+N" badge. For example, "alpha", "beta" and "gamma-server-01" give
     * "alpha, " (7), then "alpha, beta, " (7+4+2 = 13). The third id would need 13+15+2 = 30 > 25,
     * so the text is "alpha, beta" plus "+1".
     */
    public HorizontalLayout createNodeIdsLayout(Recommendation recommendation) {
    	String nodeIds = "";
    	Set<String> nodeIdSet = recommendation.getNodeEventTimes().keySet();
    	
    	int nodeIdsRemaining = nodeIdSet.size();
    	
    	for (String nodeId : nodeIdSet) {
    		// The empty check lets the first id through even when it alone is longer than 25
    		// characters, so a card always names at least one node when any exist.
    		if (StringUtils.isNotEmpty(nodeIds) && (nodeIds.length() + nodeId.length() + 2 > 25)) {
    			break;
    		}
    		
    		nodeIds += nodeId + ", ";
    		--nodeIdsRemaining;
    	}
    	
    	// Drops the trailing ", ". The length guard leaves the text empty when the recommendation
    	// has no nodes.
    	if (nodeIds.length() > 1) {
    		nodeIds = nodeIds.substring(0, nodeIds.length() - 2);
    	}
    	
    	Span nodeIdSpan = new Span(nodeIds);
    	nodeIdSpan.getElement().getThemeList().add("font-size-xs");
        nodeIdSpan.addClassName("less-contrast");
        nodeIdSpan.getStyle().set("margin-top", "8px");
        
        HorizontalLayout nodeIdLayout = new HorizontalLayout(nodeIdSpan);
        nodeIdLayout.getStyle().set("margin", "0");
    	
    	// The badge counts only the ids left out of the text.
    	if (nodeIdsRemaining > 0) {
    		Span nodeIdsRemainingBadge = new Span("+" + nodeIdsRemaining);
    		nodeIdsRemainingBadge.getElement().getThemeList().add("badge pill small font-size-xs");
    		nodeIdsRemainingBadge.addClassName("less-contrast-badge");
    		nodeIdsRemainingBadge.getStyle().set("margin-top", "6px").set("padding-top", "4px").set("padding-bottom", "4px");
    		
    		nodeIdLayout.add(nodeIdsRemainingBadge);
    	}

        return nodeIdLayout;
    }
    
    public HorizontalLayout createProblemDescriptionLayout(Recommendation recommendation) {
    	CircleIcon problemDescriptionIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.QUESTION_CIRCLE_O);
        
    	Span problemDescriptionSpan = new Span(recommendation.getProblemDescription());
        problemDescriptionSpan.getElement().getThemeList().add("font-size-s");
        problemDescriptionSpan.addClassName("less-contrast");
        // pre-line keeps line breaks inside the problem description while still wrapping long
        // lines.
        problemDescriptionSpan.getStyle().set("margin-left", "8px")
        								 .set("white-space", "pre-line");

        HorizontalLayout problemDescriptionLayout = new HorizontalLayout(problemDescriptionIcon, problemDescriptionSpan);
        problemDescriptionLayout.setSpacing(false);
        problemDescriptionLayout.getStyle().set("margin-top", "8px");
        problemDescriptionLayout.setVerticalComponentAlignment(Alignment.CENTER, problemDescriptionSpan);

        return problemDescriptionLayout;
    }
    
    public HorizontalLayout createActionDescriptionLayout(Recommendation recommendation) {
    	CircleIcon actionDescriptionIcon = new CircleIcon(controller.getContextPath(), "/icons/insight.svg", false, true);
        
    	Span actionDescriptionSpan = new Span(recommendation.getActionDescription());
        actionDescriptionSpan.getElement().getThemeList().add("font-size-s");
        actionDescriptionSpan.addClassName("less-contrast");
        actionDescriptionSpan.getStyle().set("margin-left", "8px");

        HorizontalLayout actionDescriptionLayout = new HorizontalLayout(actionDescriptionIcon, actionDescriptionSpan);
        actionDescriptionLayout.setSpacing(false);
        actionDescriptionLayout.getStyle().set("margin-top", "8px");
        actionDescriptionLayout.setVerticalComponentAlignment(Alignment.CENTER, actionDescriptionSpan);

        return actionDescriptionLayout;
    }
    
    /**
     * Produces one row per node entry, carrying that node's event time. The node group id is left
     * null when the node service cannot find the node.
     */
    public List<NodeRecommendation> toNodeRecommendations(Recommendation recommendation) {
    	List<NodeRecommendation> nodeRecommendationList = new ArrayList<NodeRecommendation>();
    	
    	for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation.getNodeEventTimes().entrySet()) {
    		String nodeId = eventTimeByNodeIdEntry.getKey();
    		String nodeGroupId = null;
    		
    		Node node = controller.getSymmetricEngine().getNodeService().findNode(nodeId);
    		if (node != null) {
    			nodeGroupId = node.getNodeGroupId();
    		}
    		
    		nodeRecommendationList.add(new NodeRecommendation(recommendation, nodeId, nodeGroupId, eventTimeByNodeIdEntry.getValue()));
    	}
    	
    	return nodeRecommendationList;
    }
    
    /**
     * Approves each node's entry on the service with refreshing turned off, then removes the whole
     * recommendation and redraws once.
     */
    public void approveRecommendation(Recommendation recommendation, int approvalOption) {
    	for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation.getNodeEventTimes().entrySet()) {
    		approveNodeRecommendation(new NodeRecommendation(recommendation, eventTimeByNodeIdEntry.getKey(), eventTimeByNodeIdEntry.getValue()), approvalOption, false);
    	}
    	
    	recommendations.remove(recommendation);
    	refreshContent();
    }
    
    /**
     * Applies the approval through the monitor service, then records a console event. Only when
     * refreshContent is true does it remove this single node's part from the active list and
     * redraw. Callers that pass false must update the lists themselves.
     */
    public void approveNodeRecommendation(NodeRecommendation nodeRecommendation, int approvalOption, boolean refreshContent) {
    	String monitorId = nodeRecommendation.getRecommendation().getMonitorId();
        String nodeId = nodeRecommendation.getNodeId();
        Date eventTime = nodeRecommendation.getEventTime();
    	String userId = controller.getConsoleUser().getUserId();

        controller.getMonitorService().approveRecommendation(monitorId, nodeId, eventTime, approvalOption, userId);
        
        String currentNodeId = controller.getSymmetricEngine().getNodeId();
        // Uses the same "monitor_id; node_id; event_time" detail format as the dismiss, undo and
        // resolve events.
        String eventPk = "monitor_id = " + monitorId + "; node_id = " + nodeId + "; event_time = " + ButtonFactory.formatDate(controller, eventTime);
        controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Approve Insight",
        		currentNodeId, currentNodeId, nodeId, eventPk));

    	if (refreshContent) {
    		recommendations.removeNodeRecommendation(nodeRecommendation);
    		refreshContent();
    	}
    }
    
    /**
     * Dismisses every node's entry on the service for the given duration, where 0 means
     * indefinitely. It then moves the whole recommendation from the active list to the dismissed
     * list and redraws.
     */
    public void dismissRecommendation(Recommendation recommendation, long duration) {
    	for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation.getNodeEventTimes().entrySet()) {
    		dismissNodeRecommendation(new NodeRecommendation(recommendation, eventTimeByNodeIdEntry.getKey(), eventTimeByNodeIdEntry.getValue()), duration, false);
    	}
    	
    	recommendations.remove(recommendation);
    	dismissedRecommendations.addRecommendation(recommendation);
    	
    	refreshContent();
    }
    
    public void dismissNodeRecommendation(NodeRecommendation nodeRecommendation, long duration, boolean refreshContent) {
    	String monitorId = nodeRecommendation.getRecommendation().getMonitorId();
        String nodeId = nodeRecommendation.getNodeId();
        Date eventTime = nodeRecommendation.getEventTime();
        
        controller.getMonitorService().dismissRecommendation(monitorId, nodeId, eventTime, duration);
        
        String currentNodeId = controller.getSymmetricEngine().getNodeId();
        String details = "monitor_id = " + monitorId + "; node_id = " + nodeId + "; event_time = " + ButtonFactory.formatDate(controller, eventTime);
        
        // Only the four durations offered in the menu get a label. Any other duration is logged
        // without a dismissal suffix.
        if (duration == 0L) {
        	details += "; Dismissed indefinitely";
        } else if (duration == 86400000L) {
        	details += "; Dismissed for 1 day";
        } else if (duration == 604800000L) {
        	details += "; Dismissed for 1 week";
        } else if (duration == 2629746000L) {
        	details += "; Dismissed for 1 month";
        }
        
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Dismiss Insight",
        		currentNodeId, currentNodeId, nodeId, details));
        
        if (refreshContent) {
        	// Only this node's part moves. mergeNodeRecommendation adds it to the dismissed list,
        	// alongside any parts of the same recommendation that were dismissed earlier.
        	recommendations.removeNodeRecommendation(nodeRecommendation);
        	dismissedRecommendations.mergeNodeRecommendation(nodeRecommendation);
        	
        	refreshContent();
        }
    }
    
    /**
     * Turns off the recommendation's monitor, then marks every unresolved event of that monitor as
     * resolved, logging one console event per change. Each event is logged against the local
     * engine node, with the affected node given in the details. The recommendation then leaves the
     * active list without entering the dismissed list, and the disabled count goes up by one.
     */
    public void disableRecommendation(Recommendation recommendation) {
    	IMonitorService monitorService = controller.getMonitorService();
    	String monitorId = recommendation.getMonitorId();
    	String nodeId = controller.getSymmetricEngine().getNodeId();
    	
    	for (Monitor monitor : monitorService.getMonitors()) {
    		// Monitor ids are matched exactly, and the loop stops at the first match, so only one
    		// monitor is changed.
    		if (monitor.getMonitorId().equals(monitorId)) {
    			monitor.setEnabled(false);
    			monitorService.saveMonitor(monitor);
    			
    			controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Monitor Modified", nodeId, nodeId, null, monitorId));
    			break;
    		}
    	}
    	
    	for (MonitorEvent event : monitorService.getMonitorEventsByMonitorId(monitorId)) {
    		if (!event.isResolved()) {
    			monitorService.updateMonitorEventAsResolved(event);
    			
    			String eventPk = "monitor_id = " + monitorId + "; node_id = " + event.getNodeId() + "; event_time = " + ButtonFactory.formatDate(controller, event.getEventTime());
    			controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Resolve Monitor Event", nodeId, nodeId, null, eventPk));
    		}
    	}
    	
    	recommendations.remove(recommendation);
    	++disabledCount;
    	refreshContent();
    }
    
    /**
     * The badge is recalculated before the icon is shown, so it reflects approvals, dismissals and
     * disables made while the panel was open.
     */
    private void collapse() {
        removeAll();
        setWidth("54px");
        
        updateInsightButtonBadge();
        
        add(insightButton);
    }

    /**
     * Reads all data into fields and returns null, since Void carries nothing. Whole lists are
     * replaced, so local edits made since the last load give way to what the monitor service now
     * reports.
     */
    public Void loadBackgroundData(ISymmetricEngine engine) {
    	// When the job manager is not started, lastAnalyzedTime keeps its previous value.
    	if (engine.getJobManager().isStarted()) {
    		lastAnalyzedTime = engine.getJobManager().getJob("Monitor").getLastFinishTime();
    	}
    	
        IMonitorService monitorService = controller.getMonitorService();
        
		recommendations = monitorService.getRecommendations(false);
		dismissedRecommendations = monitorService.getRecommendations(true);
		
		// The count is reset before recounting. Only monitors marked as insights that are also
		// disabled are counted.
		disabledCount = 0;
		
		for (Monitor monitor : monitorService.getMonitors()) {
			if (monitor.isInsight() && !monitor.isEnabled()) {
				++disabledCount;
			}
		}
    	
    	return null;
    }
    
    /**
     * Applies what loadBackgroundData stored: the collapsed icon's badge first, then the expanded
     * content, which stays untouched until the panel has been opened once.
     */
    public void applyBackgroundData(Void backgroundData) {
    	updateInsightButtonBadge();
    	refreshContent();
    }
    
    /**
     * Shows the exact count from 1 to 9 and "9+" above that. For example, 12 active
     * recommendations display "9+". An empty or null list hides the badge.
     */
    private void updateInsightButtonBadge() {
    	if (recommendations != null && recommendations.size() > 0) {
    		if (recommendations.size() <= 9) {
    			insightButton.setBadgeText(String.valueOf(recommendations.size()));
    		} else {
    			insightButton.setBadgeText("9+");
    		}
    		
    		insightButton.setBadgeVisible(true);
    	} else {
    		insightButton.setBadgeVisible(false);
    	}
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // Nothing travels in backgroundData. applyBackgroundData reads the fields that
        // loadBackgroundData filled.
        applyBackgroundData((Void) backgroundData);
    }
    
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return loadBackgroundData(engine);
    }
    
    /**
     * Dialog listing dismissed recommendations per node, built from the outer panel's
     * dismissedNodeRecommendations. Each undo applies on the monitor service and is logged at
     * once, while the panel's own lists change only when the dialog closes.
     */
    class UndoDismissalDialog extends TitledDialog {
        private static final long serialVersionUID = 1L;
        
        public UndoDismissalDialog() {
            super(controller.getMessage("Undo Dismissal"), controller.getContextPath());
            
            // Collects the rows undone across several clicks, so the panel's lists can be updated
            // in one pass when the dialog closes.
            Set<NodeRecommendation> undismissedNodeRecommendationSet = new HashSet<>();
            
            setHeight("600px");
            setWidth("900px");
            setResizable(true);
            
            Grid<NodeRecommendation> dismissedRecommendationGrid = new Grid<>();
            dismissedRecommendationGrid.setSizeFull();
            dismissedRecommendationGrid.getStyle().set("margin", "0");
            dismissedRecommendationGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
            dismissedRecommendationGrid.setSelectionMode(Grid.SelectionMode.NONE);

            dismissedRecommendationGrid.addColumn((ValueProvider<NodeRecommendation, String> & Serializable) rowItem -> rowItem.getNodeId())
                .setHeader(controller.getMessage("Node Id"))
                .setSortable(true)
                .setFlexGrow(0)
                .setWidth("150px");

            dismissedRecommendationGrid.addColumn((ValueProvider<NodeRecommendation, String> & Serializable) rowItem -> rowItem.getRecommendation().getProblemDescription())
            	.setHeader(controller.getMessage("What's happening"))
            	.setSortable(true);
            
            // Each row gets its own button bound to that row's item.
            dismissedRecommendationGrid.addComponentColumn((ValueProvider<NodeRecommendation, Button> & Serializable) item -> {
	        	Button undoDismissalButton = new Button(controller.getMessage("Undo Dismissal"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
	        		String monitorId = item.getRecommendation().getMonitorId();
	                String nodeId = item.getNodeId();
	                Date eventTime = item.getEventTime();
	                
	                controller.getMonitorService().undoDismissalForRecommendation(monitorId, nodeId, eventTime);
	                
	                String currentNodeId = controller.getSymmetricEngine().getNodeId();
	                String details = "monitor_id = " + monitorId + "; node_id = " + nodeId + "; event_time = " + ButtonFactory.formatDate(controller, eventTime);
	                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Undo Dismissal for Insight",
	                		currentNodeId, currentNodeId, nodeId, details));
	                
	                // The row is recorded for the close handler before being removed from the
	                // shared list.
	                undismissedNodeRecommendationSet.add(item);
	            	
	            	dismissedNodeRecommendations.remove(item);
	            	
	            	// Undoing the last row closes the dialog. Otherwise the grid is reloaded from
	            	// the shortened list so the undone row disappears.
	            	if (dismissedNodeRecommendations.isEmpty()) {
	            		close();
	            	} else {
	            		dismissedRecommendationGrid.setItems(dismissedNodeRecommendations);
	            	}
	        	});
	        	undoDismissalButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
	        	
	        	return undoDismissalButton;
            }).setFlexGrow(0)
            .setWidth("160px");
            
            dismissedRecommendationGrid.setItems(dismissedNodeRecommendations);
            
            mainLayout.setPadding(false);
            mainLayout.getStyle().set("margin", "0").remove("border-top");
            
            mainLayout.add(dismissedRecommendationGrid);
            
            // When the dialog closes, each undone row is merged back into the active list and
            // removed from the dismissed list, followed by one redraw. If nothing was undone, the
            // panel is left as it was.
            addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event -> {
            	if (!event.isOpened()) {
            		if (!undismissedNodeRecommendationSet.isEmpty()) {
            	    	for (NodeRecommendation nodeRecommendation : undismissedNodeRecommendationSet) {
            	    		recommendations.mergeNodeRecommendation(nodeRecommendation);
            	    		dismissedRecommendations.removeNodeRecommendation(nodeRecommendation);
            	    	}
            	    	
            	        refreshContent();
            		}
            	}
            });
        }
    }
}
