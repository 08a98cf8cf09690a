/*
 * Builds the console form that edits one notification, a new notification, or several at once in
 * bulk mode, and writes the result through the monitor service. initFields creates every control,
 * binds most of them to a Binder whose validators stay disabled until save, and wires two
 * listeners. The type listener switches between a free-text expression and the email-address and
 * monitor-filter controls, and the severity slider narrows the monitor choices through
 * updateMonitorIds. save validates, fills the Notification from the controls (whole bean, or only
 * ticked fields in bulk), and hands each item to saveNotification. saveNotification derives the
 * node group and external id, then saves, copies or renames.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.StringSetField;
import com.norsator.symmetric.notification.NotificationChannel;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.validator.EmailValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NotificationForm extends AbstractEditForm<Notification> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shown only for types other than "log" and "email"; save uses its visibility to decide
	 * between storing this raw text and editing the notification's parsed expression.
	 */
	TextArea expression;
	
	/**
	 * Holds the address list; its inner field keeps a typed address that has not yet been added,
	 * which unaddedEmailValidator checks.
	 */
	StringSetField emailAddress;
		
	/**
	 * Range 0 to 3; the stored severity is this value times 100.
	 */
	Slider severityLevel;
		
	MultiSelectComboBox<String> filterForMonitors;
	
	/**
	 * Non-insight monitors, loaded once in initFields; updateMonitorIds filters this list by
	 * severity.
	 */
	List<Monitor> monitorList;
	
	/**
	 * The ids currently offered by filterForMonitors, rebuilt by updateMonitorIds and extended
	 * with any originally selected ids.
	 */
	List<String> filteredMonitorIdList;
	
	/**
	 * Id of the single edited notification as it was when the form opened; stays null for new
	 * items and bulk edits, and saveNotification compares against it to detect a rename.
	 */
	String originalId;
	
    /**
     * Neither email validator is bound to a field through the binder; save applies both by hand.
     */
    private Validator<String> unaddedEmailValidator;
    private Validator<Set<String>> nonEmptyEmailListValidator;

	public NotificationForm(ConsoleController controller,
			Set<Notification> itemSet, boolean newItemFlag, boolean deleteFlag) {
		super(controller, itemSet, newItemFlag, deleteFlag);
	}
	
	@Override
	public void initFields() {
				        
        if (isBulk) {
        	layout.setLabelWidth("12em");
        } else if (!newItemFlag) {
        	// Recorded only for a single existing item, so a later id change can be saved as a
        	// rename.
        	originalId = itemSet.iterator().next().getNotificationId();
        }
        
        binder = new Binder<>(Notification.class);
        // Keeps binder errors from showing while the user is still typing; save turns validators
        // on only for its own check.
        binder.setValidatorsDisabled(true);

        // Passes when the inner field is empty, the email control is hidden, or the form is in
        // bulk mode, so a typed but unadded address blocks saving.
        unaddedEmailValidator = Validator.from(value -> 
        	value.equals(emailAddress.getField().getEmptyValue()) || !emailAddress.isVisible() || isBulk, 
        			controller.getMessage("Did you mean to add this Email Address?"));

        // Passes when at least one address is listed, or under the same hidden or bulk exemptions.
        nonEmptyEmailListValidator = Validator.from(value -> 
        	!value.isEmpty() || !emailAddress.isVisible() || isBulk, 
        			controller.getMessage("At least one Email Address is required."));

        TextField notificationId = new TextField();
        notificationId.setId("notificationId");
        notificationId.setWidth("16em");
        // Blank is allowed in bulk mode because the bulk branch of save has no case for this field
        // and never changes ids.
        binder.forField(notificationId)
        	.withValidator(value -> !StringUtils.isBlank(value) || isBulk, 
        				controller.getMessage("%s is required.", "Notification Id"))
        	.bind("notificationId");
        notificationId.setRequiredIndicatorVisible(!isBulk);
    	fieldList.add(new FormField(notificationId, controller.getMessage("Notification Id")));
    	
        List<String> targetNodeList = new ArrayList<>();
        // The first choice is the local external id followed by " only"; saveNotification
        // recognises that suffix and targets just this node.
        targetNodeList.add(controller.getSymmetricEngine().getParameterService().getExternalId() + " only");
        targetNodeList.add("ALL");
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
    		targetNodeList.add(nodeGroup.getNodeGroupId());
    	}
    	Select<String> targetNode = new Select<String>();
    	targetNode.setItems(targetNodeList);
        // When one item is being edited and its stored target (for example a node group that no
        // longer exists) is not among the choices, it is appended so the Select can still show it.
        if (itemSet.size() == 1 && !targetNodeList.contains(itemSet.iterator().next().getTargetNode())) {
    		String currentTargetNode = itemSet.iterator().next().getTargetNode();
        	targetNodeList.add(currentTargetNode);
        	targetNode.setItems(targetNodeList);
        	targetNode.setValue(currentTargetNode);
        }
    	targetNode.setId("targetNode");
    	formatComboBox(targetNode);
        binder.forField(targetNode)
    		.withValidator(value -> value != null || isBulk, 
    					controller.getMessage("%s is required.", "Target Nodes"))
    		.bind("targetNode");
        targetNode.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetNode, controller.getMessage("Target Nodes")));
    	
        List<String> typeList = new ArrayList<>();
    	// Channel names come from the registered NotificationChannel extensions; "log" and "email"
    	// are given special controls below.
    	for (NotificationChannel notificationType : controller.getSymmetricEngine().getExtensionService()
    			.getExtensionPointList(NotificationChannel.class)) {
    		typeList.add(notificationType.getChannel());
    	}
    	Select<String> type = new Select<String>();
    	type.setItems(typeList);
    	type.setId("type");
    	formatComboBox(type);
        binder.forField(type)
    		.withValidator(value -> value != null || isBulk, 
    					controller.getMessage("%s is required.", "Notification Type"))
    		.bind("type");
        type.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(type, controller.getMessage("Notification Type")));

        expression = new TextArea();
        expression.setWidth("80%");
        expression.setHeight("124px");
        expression.setId("expression");
        // The stored type of a single existing item sets the initial visibility; for new or bulk
        // items the expression, email and monitor controls all start hidden until the type
        // listener runs.
        boolean originalIsLog = !isBulk && !newItemFlag && itemSet.iterator().next().getType().equals("log");
        boolean originalIsEmail = !isBulk && !newItemFlag && itemSet.iterator().next().getType().equals("email");
        expression.setVisible(!isBulk && !newItemFlag && !originalIsLog && !originalIsEmail);
        FormField expressionField = new FormField(expression, controller.getMessage("Expression"));
    	fieldList.add(expressionField);

        // Each added entry is checked by EmailValidator, and the whole list by
        // nonEmptyEmailListValidator.
        emailAddress = new StringSetField(new EmailValidator("Invalid e-mail address {0}"), 
        		nonEmptyEmailListValidator, binder);
        emailAddress.setWidth("362px");
        emailAddress.setId("email");
        emailAddress.setVisible(originalIsEmail);
        FormField emailField = new FormField(emailAddress, controller.getMessage("Email Address"));
    	fieldList.add(emailField);
    	
    	severityLevel = new Slider(0, 3);
    	severityLevel.setId("severityLevel");
    	// Label beside the slider, updated by the slider listener with the level's name.
    	Span severityLevelSpan = new Span(controller.getMessage("<Any>"));
		fieldList.add(new FormField(severityLevel, 
    			controller.getMessage("Severity Level"), severityLevelSpan));
		
    	filterForMonitors = new MultiSelectComboBox<>();
    	filterForMonitors.setWidth("32em");
    	filterForMonitors.setId("filterForMonitors");
    	filterForMonitors.setAutoExpand(MultiSelectComboBox.AutoExpandMode.VERTICAL);
    	filterForMonitors.setVisible(originalIsLog || originalIsEmail);
    	// Insight monitors are excluded from the filter choices.
    	monitorList = controller.getMonitorService().getMonitors().stream().filter(m -> !m.isInsight())
    			.collect(Collectors.toList());
    	List<String> originalFilteredMonitorIdList = null;
        // Restores a single item's expression: the raw text when the text area is shown, otherwise
        // its email list and the monitor ids it filters on.
        if (!newItemFlag && !isBulk) {
        	String originalExpressionString = itemSet.iterator().next().getExpressionString();
        	if (StringUtils.isNotBlank(originalExpressionString)) {
        		Notification.Expression originalExpression = itemSet.iterator().next().getExpression();
	    		if (expression.isVisible()) {
	    			expression.setValue(originalExpressionString);
	    		} else {
		        	if (emailAddress.isVisible() && originalExpression instanceof Notification.EmailExpression) {
			    		Notification.EmailExpression emailExpression = (Notification.EmailExpression)originalExpression;
			            List<String> emails = emailExpression.getEmails();
			            if (emails != null) {
				    		for (String email : emails) {
				    			emailAddress.addString(email);
				    		}
			            }
		        	}
		    		originalFilteredMonitorIdList = originalExpression.getMonitorIds();
	    		}
        	}
        }
		Map<Integer,String> severityLevelNames = Monitor.getSeverityLevelNames();
		// Slider value 2 looks up key 200 in the severity names; a missing key shows "<Any>". The
		// monitor choices are then recalculated for the new threshold.
		severityLevel.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, Integer>> & 
				Serializable)
			event -> {
				String labelText = severityLevelNames.get(event.getValue() * 100);
				severityLevelSpan.setText(labelText != null ? labelText : controller.getMessage("<Any>"));
				updateMonitorIds();
			});
		// Converts the stored severity back to a slider step, for example 300 becomes 3; a new
		// item starts at 0.
		int originalSeverityLevel = newItemFlag ? 0 : itemSet.iterator().next().getSeverityLevel() / 100;
		severityLevel.setValue(originalSeverityLevel);
		if (!severityLevelNames.containsKey(originalSeverityLevel)) {
			// force activation in case originalSeverityLevel is Any Level
			updateMonitorIds();
		}
		// By this point filteredMonitorIdList has been rebuilt by updateMonitorIds during the
		// setup above.
		if (originalFilteredMonitorIdList != null) {
			// add any originally used monitor that might no longer be in list of available monitors
			for (String monitorId : originalFilteredMonitorIdList) {
				if (!filteredMonitorIdList.contains(monitorId)) {
					filteredMonitorIdList.add(monitorId);
				}
			}
			// Sorted case-insensitively, so "alpha", "Beta" and "gamma" keep that order.
			filteredMonitorIdList.sort(String.CASE_INSENSITIVE_ORDER);
	    	filterForMonitors.setItems(filteredMonitorIdList);	    			    	
			filterForMonitors.setValue(originalFilteredMonitorIdList);
		}
    	FormField filterForMonitorsField = new FormField(filterForMonitors, controller.getMessage("Filter for Monitors (to Include)"));
    	fieldList.add(filterForMonitorsField);
    	
    	// Toggles each control together with its FormField wrapper so that labels hide as well.
    	type.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> &
    			Serializable)
    		event -> {
    			boolean isLog = event.getValue().equals("log");
    			boolean isEmail = event.getValue().equals("email");
    			expression.setVisible(!isLog && !isEmail);
    			expressionField.setVisible(!isLog && !isEmail);
    			emailAddress.setVisible(isEmail);
    			emailField.setVisible(isEmail);
    			filterForMonitors.setVisible(isLog || isEmail);
    			filterForMonitorsField.setVisible(isLog || isEmail);
    			// Switching between "log" and "email" keeps the current monitor choices and
    			// selection; coming from any other type (including no prior value) rebuilds them,
    			// because the filter has just become visible.
    			if (!"log".equals(event.getOldValue()) && !"email".equals(event.getOldValue())) {
    				updateMonitorIds();
    			}
    		});
    	
    	Checkbox enabled = new Checkbox();
    	enabled.setId("enabled");
    	binder.forField(enabled)
    		.bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
	}
	
	@Override
	protected void generateNewItem() {
		// External id and node group default to "ALL", but saveNotification recomputes both from
		// the target node before storing.
		Notification notification = new Notification();
		notification.setExternalId("ALL");
		notification.setNodeGroupId("ALL");
		notification.setEnabled(true);
		newItem = notification;
	}
	
	/**
	 * Does nothing while the filter is hidden. With slider 2 the threshold is 200: a monitor at
	 * severity 100 is dropped from the choices and deselected, and a selected id that matches no
	 * loaded monitor is kept.
	 */
	protected void updateMonitorIds() {
		if (filterForMonitors.isVisible()) {
			filteredMonitorIdList = new ArrayList<>();
			Set<String> selectedMonitorIdSet = new HashSet<String>(filterForMonitors.getValue());
			for (Monitor monitor : monitorList) {
				if (monitor.getSeverityLevel() >= severityLevel.getValue() * 100) {
					filteredMonitorIdList.add(monitor.getMonitorId());
				} else {
					selectedMonitorIdSet.remove(monitor.getMonitorId());
				}
			}
			// keep selected monitors that are no longer in the list of available monitors
			for (String monitorId : selectedMonitorIdSet) {
				if (!filteredMonitorIdList.contains(monitorId)) {
					filteredMonitorIdList.add(monitorId);
				}
			}
			filteredMonitorIdList.sort(String.CASE_INSENSITIVE_ORDER);
	    	filterForMonitors.setItems(filteredMonitorIdList);	    			    	
			filterForMonitors.setValue(selectedMonitorIdSet);
		}
	}
	
    /**
     * Shows the message on the field and returns false for an error; otherwise clears the invalid
     * state and returns true.
     */
    protected boolean processValidationResult(ValidationResult result, HasValidation field) {
        if (result.isError()) {
            field.setErrorMessage(result.getErrorMessage());
            field.setInvalid(true);
            return false;
        } else {
            field.setInvalid(false);
            return true;
        }
    }
	
	@Override
	public boolean save(boolean saveAsCopy) {
	    // Both email checks run before the binder validation and report on their own controls: the
	    // inner text field for an unadded address and the whole control for an empty list.
	    ValueContext cx = new ValueContext(binder, emailAddress.getField());
	    boolean noUnaddedEmails = processValidationResult(unaddedEmailValidator.apply(
	            emailAddress.getField().getValue(), cx), emailAddress.getField());
	    ValueContext emailListContext = new ValueContext(binder, emailAddress);
	    boolean nonEmptyEmailList = processValidationResult(nonEmptyEmailListValidator.apply(
	            emailAddress.getValue(), emailListContext), emailAddress);

		// Validators are switched off again in both branches so that later edits are not flagged
		// until the next save.
		binder.setValidatorsDisabled(false);
	    	    
        if (binder.validate().isOk() && noUnaddedEmails && nonEmptyEmailList) {	
        	binder.setValidatorsDisabled(true);
        	if (!isBulk) {
		    	Notification notification;
		        if (!newItemFlag) { 
		            try {
		            	if (saveAsCopy) {
		            		// A copy writes into newItem, creating it first if needed, so the
		            		// edited original stays unchanged.
		            		if (newItem == null) {
		            			generateNewItem();    			
		            		}
		            		binder.writeBean(newItem);
		            	} else {
		            		binder.writeBean(itemSet.iterator().next());
		            	}
		            } catch (ValidationException e) {
		                // A failed write only shows a notice; saving continues with the bean as it
		                // stands.
		                CommonUiUtils.notify("Failed to write to bean");
		            }
		            if (saveAsCopy) {
		            	notification = newItem;
		            } else {
		            	notification = itemSet.iterator().next();
		            }
		        } else {
		            try {
		                binder.writeBean(newItem);
		            } catch (ValidationException e) {
		                CommonUiUtils.notify("Failed to write to bean");
		            }
		            notification = newItem;
		        }
		        
		        notification.setSeverityLevel(severityLevel.getValue() * 100);
		        if (expression.isVisible()) {
		        	notification.setExpression(expression.getValue());
		        } else {
		        	// This local expression is the notification's parsed expression, not the text
		        	// area; its email list and monitor ids are replaced in place and set back.
		        	Notification.Expression expression = notification.getExpression();
		        	if (expression instanceof Notification.EmailExpression) {
		        		Notification.EmailExpression emailExpression = (Notification.EmailExpression)expression;
		            	if (emailAddress.getValue() != null) {
		            		emailExpression.setEmails(new ArrayList<>(emailAddress.getValue()));
		            	} else {
		            		emailExpression.setEmails(new ArrayList<>());
		            	}
		        	}
		            expression.setMonitorIds(filterForMonitors.getValue());
		            notification.setExpression(expression);
		        }
		        
		        saveNotification(saveAsCopy, notification);
		        addEvent(newItemFlag ? "Notification Created" : "Notification Modified", 
		        		notification.getNotificationId());
        	} else {
        		// In bulk mode each item receives only the fields whose checkbox is ticked,
        		// matched by component id; the notification id is never changed.
        		for (Notification notification : itemSet) {
	            	for (FormField formField : fieldList) {
						HasValue<?, ?> field = formField.getField();
						Checkbox checkbox = formField.getCheckbox();
			        	if (checkbox != null && checkbox.getValue().booleanValue() && field instanceof Component) {
		            		switch (((Component)field).getId().orElse("")) {
		            		case "targetNode":
			            		notification.setTargetNode((String)field.getValue());
			            		break;
		            		case "type":
			            		notification.setType((String)field.getValue());
			            		break;
		            		case "expression":
		            			// Expression, email and monitor edits apply only while their
		            			// control is visible for the type currently selected in the form.
		            			if (expression.isVisible()) {
		            				notification.setExpression(expression.getValue());
		            			}
			            		break;
		            		case "email":
		            			if (emailAddress.isVisible() && 
		                        		notification.getExpression() instanceof Notification.EmailExpression) {
		                        		Notification.EmailExpression emailExpression = (Notification.EmailExpression)notification.getExpression();
		                		    	List<String> emailListValue = new ArrayList<>(emailAddress.getValue());						    	
		                		    	emailExpression.setEmails(emailListValue);
		                		    	notification.setExpression(emailExpression);
		                        	}
			            		break;
		            		case "severityLevel":
		    		        	notification.setSeverityLevel(severityLevel.getValue() * 100);
			            		break;
		            		case "filterForMonitors":
		            			if (filterForMonitors.isVisible()) {
			            			Notification.Expression expression = notification.getExpression();
			    		            expression.setMonitorIds(filterForMonitors.getValue());
			    		            notification.setExpression(expression);
		            			}
			            		break;
		            		case "enabled":
			            		notification.setEnabled((Boolean)field.getValue());
			            		break;
			            	}
			        	}
	            	}
	        		// Each item is saved separately, so the node group and audit fields are
	        		// derived per item.
	        		saveNotification(saveAsCopy, notification);              
            	}
		    	addEvent("Notification Modified", 
		    			itemSet.stream().map(notification -> notification.getNotificationId())
		    				.collect(Collectors.toSet()));
        	}
	        // Lets the owning view react, for example by refreshing its list.
	        if (formListener != null) {
	        	formListener.formSaved();
	        }
	        return true;
        } else {
    		binder.setValidatorsDisabled(true);
        	return false;
        }
	}
	
	public void saveNotification(boolean saveAsCopy, Notification notification) {
        // A target ending in " only" pins the notification to this node's external id and group;
        // any other target, such as "ALL" or a group id, becomes the node group with external id
        // "ALL".
        if (notification.getTargetNode().endsWith(" only")) {
        	notification.setExternalId(controller.getSymmetricEngine().getParameterService().getExternalId());
        	notification.setNodeGroupId(
            		controller.getSymmetricEngine().getParameterService().getNodeGroupId());
        } else {
        	notification.setNodeGroupId(notification.getTargetNode());
        	notification.setExternalId("ALL");
        }

	    notification.setLastUpdateBy(controller.getConsoleUser().getUserId());
	    notification.setLastUpdateTime(new Date());
        
        // Copy takes precedence; otherwise an unchanged id, a new item, a bulk edit or no recorded
        // original id is a plain save, and a changed id renames the stored record from originalId.
        if (saveAsCopy) {
        	controller.getMonitorService().saveNotificationAsCopy(notification);
        } else if (isBulk || newItemFlag || originalId == null || originalId.equals(notification.getNotificationId())) {
        	controller.getMonitorService().saveNotification(notification);
        } else {
        	controller.getMonitorService().renameNotification(originalId, notification);
        }
	}
	
	@Override
	public void delete() {
		IMonitorService monitorService = controller.getMonitorService();
		// Deletes by id one at a time, then records a single event listing every deleted id.
		for (Notification notification : itemSet) {
    		monitorService.deleteNotification(notification.getNotificationId());
		}
    	addEvent("Notification Deleted", 
    			itemSet.stream().map(notification -> notification.getNotificationId())
    				.collect(Collectors.toSet()));
        if (formListener != null) {
        	formListener.formDeleted();
        }
	}
	
	@Override
	protected List<String> getOrderedFieldIds() {
		// These ids match the setId calls in initFields; the email control's id is "email".
		List<String> orderedFields = new ArrayList<>();
		orderedFields.add("notificationId");
		orderedFields.add("targetNode");
		orderedFields.add("type");
		orderedFields.add("expression");
		orderedFields.add("email");
		orderedFields.add("severityLevel");
		orderedFields.add("filterForMonitors");
		orderedFields.add("enabled");
		return orderedFields;
	}

	@Override
	public String getKeyId() {
		return "notificationId";
	}

	@Override
	public String getHelpSectionName() {
		return "_notifications";
	}
}
