/*
 * Builds a license-violation screen with one block per violation: a warning header, the message,
 * and for some violation types a select and button that change the engine configuration and then
 * log the user out. The "Nodes", "Tables" and "Groups" blocks each pair a select with a delete or
 * uninstall action. The "Rows" block enables a statistics reset only while fewer than three resets
 * are stored for the past year. Those reset dates live in the context service under "stat.reset"
 * as a JSON list, read and written through a Gson adapter for LocalDate.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViolationEditPanel extends VerticalLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;
    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Supplies engines, services, localized messages and logout; every action listener reaches the
     * engine through it at click time.
     */
    ConsoleController controller;

    /**
     * Click listeners read these fields when clicked, not when built, so with several violations
     * of one type each listener acts on the select built last.
     */
    Select<String> nodeSelect;
    Select<TriggerRouter> tableSelect;
    Select<NodeGroup> groupSelect;

    /**
     * Snapshot of links taken when the "Groups" block is built; the group delete listener scans
     * this list and does not reload it.
     */
    List<NodeGroupLink> nodeGroupLinks;

    /**
     * Built only for a "Rows" violation; setupResetButton adds its click listener and needs this
     * field to be set first.
     */
    Button resetButton;

    /**
     * Stacks one display per violation, in list order, inside a half-width column centred in this
     * layout; an empty list gives an empty column.
     */
    public ViolationEditPanel(ConsoleController controller, List<Violation> violations) {
    	this.controller = controller;
    	VerticalLayout wrapper = new VerticalLayout();
    	wrapper.setSpacing(true);
    	wrapper.setWidth("50%");
    	wrapper.setHeight(null);
    	this.add(wrapper);
    	this.setHorizontalComponentAlignment(Alignment.CENTER, wrapper);
        for(Violation violation : violations) {
        	wrapper.add(buildViolationDisplay(violation));
        }
    }

    @Override
    public void init() {

    }

    /**
     * Chooses its action controls by exact, case-sensitive match on the violation type; any other
     * type shows only the header and message.
     */
    private VerticalLayout buildViolationDisplay(Violation violation) {
    	VerticalLayout wrapper = new VerticalLayout();
    	wrapper.setSpacing(true);
    	wrapper.addClassName("violation-display");
    	HorizontalLayout layout = new HorizontalLayout();
    	layout.add(new Icon(VaadinIcon.WARNING));
    	Span violationType = new Span(violation.getType() + " Violation");
    	violationType.addClassName("violation-type");
    	layout.add(violationType);
    	wrapper.add(layout);
    	Span violationMessage = new Span(violation.getMessage());
    	violationMessage.setWidthFull();
    	violationMessage.addClassName("violation-message");
    	wrapper.add(violationMessage);
    	if(violation.getType().equals("Nodes")) {
    		// Offers the engine holder's map keys (engine names) as choices, so the uninstall
    		// listener can look up the engine by that name.
    		Map<String, ServerSymmetricEngine> engines = controller.getSymmetricEngineHolder().getEngines();
    		List<String> engineNames = engines.keySet().stream().collect(Collectors.toList());
    		Collections.sort(engineNames, String.CASE_INSENSITIVE_ORDER);
    		nodeSelect = new Select<String>();
    		nodeSelect.setItems(engineNames);
    		nodeSelect.setWidth("16em");
    		// Disallowing the empty item keeps users from picking a blank entry, though the value
    		// stays null until a name is chosen.
    		nodeSelect.setEmptySelectionAllowed(false);
    		Button nodeUninstallButton = new Button("Uninstall");
    		nodeUninstallButton.addClickListener(event -> {
                // Resolves the chosen engine name to that engine's own node identity, which is
                // then matched against each running engine below.
                Node node = controller.getSymmetricEngine(nodeSelect.getValue()).getNodeService().getCachedIdentity();
                controller.getSymmetricEngine().getNodeService().findAllNodes();
                try {
                    SymmetricEngineHolder engineHolder = controller.getSymmetricEngineHolder();
                    // Uninstalls the first engine whose cached identity equals the chosen node,
                    // then logs out; the return stops the scan, so at most one engine is removed
                    // per click.
                    for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                        Node tmpNode = engine.getNodeService().getCachedIdentity();
                        if (((tmpNode == null && StringUtils.isBlank(node.getNodeId())) || tmpNode.equals(node))) {
                            engineHolder.uninstallEngine(engine);
                            controller.logout();
                            return;
                        }
                    }
                } catch (Exception ex) {
                    log.error("", ex);
                    CommonUiUtils.notify("Error", "Failed to uninstall.  Please check the log file for details.");
                }
            });
    		HorizontalLayout action = new HorizontalLayout();
    		action.setSpacing(true);
    		Span directions = new Span("Please uninstall nodes from the list below in order to become compliant with the license again.");
        	directions.setWidthFull();
        	directions.addClassName("violation-direction");
    		wrapper.add(directions);
    		action.add(nodeSelect);
    		action.add(nodeUninstallButton);
    		wrapper.add(action);
    		wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);
    	} else if(violation.getType().equals("Tables")) {
    		// Each trigger router of the current engine becomes one choice; the delete listener
    		// passes the chosen object straight back to the same service.
    		List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(true);
    		tableSelect = new Select<TriggerRouter>();
    		tableSelect.setItems(triggerRouters);
    		tableSelect.setWidth("16em");
    		tableSelect.setEmptySelectionAllowed(false);
    		Button tableRemoveButton = new Button("Delete");
    		tableRemoveButton.addClickListener(event -> {
                try {
                    controller.getSymmetricEngine().getTriggerRouterService().deleteTriggerRouter(tableSelect.getValue());
                    // Logout follows a successful delete; on failure the catch below notifies
                    // instead.
                    controller.logout();
                } catch (Exception ex) {
                    log.error("", ex);
                    CommonUiUtils.notify("Error", "Failed to remove table from replication.  Please check the log file for details.");
                }
            });
    		HorizontalLayout action = new HorizontalLayout();
    		action.setSpacing(true);
    		Span directions = new Span("Please remove some tables from replication in order to become compliant with the license.");
        	directions.setWidthFull();
        	directions.addClassName("violation-direction");
    		wrapper.add(directions);
    		action.add(tableSelect);
    		action.add(tableRemoveButton);
    		wrapper.add(action);
    		wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);
    	} else if(violation.getType().equals("Rows")) {
    		Span directions = new Span(controller.getMessage("You are allowed to reset the row replication statistics three times per year."));
        	directions.setWidthFull();
        	directions.addClassName("violation-direction");
    		wrapper.add(directions);
    		resetButton = new Button(controller.getMessage("Reset Statistics"));
    		wrapper.add(resetButton);

            wrapper.setHorizontalComponentAlignment(Alignment.CENTER, resetButton);
    		IContextService contextService = controller.getSymmetricEngine().getContextService();
    		// Holds a JSON array of {year, month, day} objects, one per past reset; null means no
    		// reset has been recorded yet.
    		String statResetJson = contextService.getString("stat.reset");
    		if (statResetJson != null) {
                List<LocalDate> statResetDates = parseDates(statResetJson);
                List<LocalDate> updatedStatResetDates = new ArrayList<>();
                // The window is inclusive: a reset exactly one year before today is kept, and one
                // a day earlier is dropped.
                LocalDate oneYearAgo = LocalDate.now();
                oneYearAgo = oneYearAgo.minusYears(1);
                for (LocalDate date : statResetDates) {
                    if (date.isAfter(oneYearAgo) || date.isEqual(oneYearAgo)) {
                        updatedStatResetDates.add(date);
                    }
                }

                // Writes the pruned list back each time this block is built, so stored dates older
                // than a year are removed even if no reset happens.
                contextService.save("stat.reset", toJson(updatedStatResetDates));

                // With three kept dates the button is disabled and gets no listener; with two, the
                // listener is attached and a third reset is allowed.
                if (updatedStatResetDates.size() >= 3) {
                    resetButton.setEnabled(false);
                    resetButton.getElement().setAttribute("title",
                    		controller.getMessage("You have already reset the statistics three times in the past year."));
                } else {
                	setupResetButton();
                }
            } else {
            	setupResetButton();
            }
    	} else if(violation.getType().equals("Groups")) {
    		List<NodeGroup> nodeGroups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
    		// Loaded with false and kept in a field, so the listener below works from the links as
    		// they were when the screen opened.
    		nodeGroupLinks = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);
    		groupSelect = new Select<NodeGroup>();
    		groupSelect.setItems(nodeGroups);
    		Button groupRemoveButton = new Button("Delete");
    		groupRemoveButton.addClickListener(event -> {
                try {
                    NodeGroup deleteGroup = groupSelect.getValue();
                    List<Router> deleteRouters = new ArrayList<Router>();
                    String groupId = deleteGroup.getNodeGroupId();
                    List<NodeGroupLink> deleteLinks = new ArrayList<NodeGroupLink>();
                    // A link matches when the group is its source or its target; a link from the
                    // group to itself is still added only once.
                    for(NodeGroupLink link : nodeGroupLinks) {
                    	if(link.getSourceNodeGroupId().equals(groupId) || link.getTargetNodeGroupId().equals(groupId)) {
	                	    deleteLinks.add(link);
	                		deleteRouters.addAll(controller.getSymmetricEngine().getTriggerRouterService().getRoutersByGroupLink(link));
                    	}
                    }
                    // Deletion runs in order: routers of every matching link, then the links, then
                    // the group itself, so no router or link still names the group when it is
                    // removed.
                    for(Router router : deleteRouters) {
                    	controller.getSymmetricEngine().getTriggerRouterService().deleteRouter(router);
                    }
                    for(NodeGroupLink link : deleteLinks) {
                    	controller.getSymmetricEngine().getConfigurationService().deleteNodeGroupLink(link);
                    }
                    controller.getSymmetricEngine().getConfigurationService().deleteNodeGroup(groupId);
                    controller.logout();
                } catch (Exception ex) {
                    log.error("", ex);
                    CommonUiUtils.notify("Error", "Failed to remove group link.  Please check the log file for details.");
                }
            });
    		HorizontalLayout action = new HorizontalLayout();
    		Span directions = new Span("Please remove some groups to continue. This will also delete the associated group links and routers");
        	directions.setWidthFull();
        	directions.addClassName("violation-direction");
    		wrapper.add(directions);
    		action.setSpacing(true);
    		action.add(groupSelect);
    		action.add(groupRemoveButton);
    		wrapper.add(action);
    		wrapper.setHorizontalComponentAlignment(Alignment.CENTER, action);
    	}
    	return wrapper;
    }


    /**
     * Attaches the reset action to resetButton; called only when the stored dates allow another
     * reset.
     */
    private void setupResetButton() {
    	resetButton.addClickListener(event -> {
			((IThroughputStatisticManager) controller.getSymmetricEngine().getStatisticManager()).deleteStats(DateUtils.addDays(new Date(), -1), new Date(), controller.getSymmetricEngine().getNodeId());
			IContextService contextService = controller.getSymmetricEngine().getContextService();
			// Reloads the stored list at click time and appends today; the list was already pruned
			// when the block was built, so it holds only dates from the past year.
			String statResetJson = contextService.getString("stat.reset");
            List<LocalDate> statResetDates;
            if (statResetJson != null) {
                statResetDates = parseDates(statResetJson);
            } else {
                statResetDates = new ArrayList<>();
            }
            statResetDates.add(LocalDate.now());
            contextService.save("stat.reset", toJson(statResetDates));

            String nodeId = controller.getSymmetricEngine().getNodeId();
            // Records the reset in the console event log under the logged-in user, with this
            // node's id as both node values.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    "Reset Row Statistics", nodeId, nodeId, null, null));
            log.info("The row replication statistics have been reset");
            // Logging out follows every successful reset, as it does for the other actions.
            controller.logout();
        });
    }

    /**
     * Builds a fresh Gson that uses the adapter below; nullSafe makes a null element serialize as
     * JSON null rather than reach writeDate.
     */
    private String toJson(List<LocalDate> listLocalDate) {
        Gson gson = new GsonBuilder().registerTypeAdapter(LocalDate.class,
                new LocalDateAdapter().nullSafe()).create();
        return gson.toJson(listLocalDate);
    }

    /**
     * Reads the stored JSON into a mutable list of LocalDate using the same adapter, so it accepts
     * only the object shape toJson writes.
     */
    private List<LocalDate> parseDates(String jsonString) {
        Gson gson = new GsonBuilder().registerTypeAdapter(LocalDate.class,
                new LocalDateAdapter().nullSafe()).create();
        Type listOfDatesType = new TypeToken<List<LocalDate>>() {}.getType();
        List<LocalDate> listDate = gson.fromJson(jsonString, listOfDatesType);
        return listDate;
    }

    /**
     * Maps a LocalDate to {"year":y,"month":m,"day":d} with numeric fields, so the stored list
     * stays readable without a date-format string.
     */
    private final class LocalDateAdapter extends TypeAdapter<LocalDate> {

        public void writeDate(final JsonWriter jsonWriter, final LocalDate localDate) throws IOException {
        	jsonWriter.beginObject().name("year").value(localDate.getYear())
                    .name("month").value(localDate.getMonthValue())
                    .name("day").value(localDate.getDayOfMonth()).endObject();
        }

        /**
         * Reads the three values by position and ignores the field names, so the fields must come
         * in the year, month, day order that writeDate uses; LocalDate.of throws DateTimeException
         * for an impossible date.
         */
        public LocalDate readDate(final JsonReader jsonReader) throws IOException {
        	jsonReader.beginObject();
        	jsonReader.nextName(); // year
            int year = jsonReader.nextInt();
            jsonReader.nextName(); // month
            int month = jsonReader.nextInt();
            jsonReader.nextName(); // day
            int day = jsonReader.nextInt();
            jsonReader.endObject();
            return LocalDate.of(year, month, day);
        }

		@Override
		public LocalDate read(JsonReader jsonReader) throws IOException {
			return readDate(jsonReader);
		}

		@Override
		public void write(JsonWriter jsonWriter, LocalDate localDate) throws IOException {
			writeDate(jsonWriter, localDate);
		}
    }

    @Override
    public void onRefresh(Object... params) {

    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return false;
    }

    @Override
    public void applicationClosing() {

    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    @Override
    public String getTitleKey() {
        return "License Violation";
    }

}
