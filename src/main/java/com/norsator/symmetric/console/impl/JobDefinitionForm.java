/*
 * Builds the Vaadin form that creates, edits, copies and deletes job definitions, binding its
 * fields to a JobDefinition through a Binder. initFields decides from the first selected item
 * whether the job is built-in, in which case name, description, type and node group are shown
 * read-only. save validates the binder, writes the field values into either the edited item or a
 * fresh copy, and stores the startup flag and schedule as parameters under the ALL/ALL scope. Only
 * non-built-in jobs are then persisted through the job manager. originalName is set in initFields
 * and read in save to tell a rename from a plain update.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.springframework.scheduling.support.CronTrigger;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.EditableTextField;
import com.norsator.symmetric.console.ui.common.ScheduleEditorDialog;

public class JobDefinitionForm extends AbstractEditForm<JobDefinition> {

    private static final long serialVersionUID = 1L;
    
    /**
     * Job name as it was when the form opened, recorded only when a single non-built-in item is
     * edited; otherwise it stays null and save never takes the rename branch.
     */
    private String originalName;

    public JobDefinitionForm(ConsoleController controller, Set<JobDefinition> itemSet, 
            boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        // Only the first item in the set is checked, and a new item or an empty set is never
        // treated as built-in.
        boolean builtIn = ! newItemFlag &&
                ! itemSet.isEmpty() && 
                (itemSet.iterator().next().getJobType() == JobDefinition.JobType.BUILT_IN);

        if (!builtIn && !newItemFlag && !isBulk) {
            originalName = itemSet.iterator().next().getJobName();
        }
        
        binder = new Binder<>(JobDefinition.class);
        
        // The jobName binding is made further down because its validator reads the clustered
        // checkbox, which does not exist yet at this point.
        TextField jobName = new TextField();
        jobName.setId("jobName");
        // A built-in job's name is shown but can be neither edited nor marked as required.
        jobName.setRequiredIndicatorVisible(! builtIn);
        jobName.setEnabled(! builtIn);
        jobName.setReadOnly(builtIn);
        fieldList.add(new FormField(jobName, controller.getMessage("Job Name")));
        
        TextField description = new TextField();
        description.setId("description");
        binder.forField(description).bind("description");
        description.setEnabled(! builtIn);
        description.setReadOnly(builtIn);
        fieldList.add(new FormField(description, controller.getMessage("Description")));
        
        if (builtIn) {
            // For built-in jobs the type is a fixed unbound text, while nodeGroupId stays bound so
            // the stored group is displayed read-only.
            TextField jobType = new TextField();
            jobType.setId("jobType");
            jobType.setValue(JobDefinition.JobType.BUILT_IN.name());
            jobType.setEnabled(false);
            jobType.setReadOnly(true);
            fieldList.add(new FormField(jobType, controller.getMessage("Job Type")));
            
            TextField nodeGroupId = new TextField();
            nodeGroupId.setId("nodeGroupId");
            binder.forField(nodeGroupId).bind("nodeGroupId");
            nodeGroupId.setEnabled(false);
            nodeGroupId.setReadOnly(true);
            fieldList.add(new FormField(nodeGroupId, controller.getMessage("Node Group")));            
        } else {
            // BUILT_IN is left out of the choices, so a user-defined job can only be BSH, JAVA or
            // SQL.
            List<JobDefinition.JobType> jobTypeList = new ArrayList<>();
            jobTypeList.add(JobDefinition.JobType.BSH);
            jobTypeList.add(JobDefinition.JobType.JAVA);
            jobTypeList.add(JobDefinition.JobType.SQL);
            Select<JobDefinition.JobType> jobType = new Select<>();
            jobType.setItems(jobTypeList);
            jobType.setId("jobType");
            formatComboBox(jobType);
            // The Select starts empty for new items, so a null check is what makes the type
            // mandatory.
            binder.forField(jobType)
                .withValidator(givenvalue -> givenvalue != null,
                    controller.getMessage("%s is required.", "Job Type"))
                .bind("jobType");
            jobType.setRequiredIndicatorVisible(true);
            fieldList.add(new FormField(jobType, controller.getMessage("Job Type")));
            
            List<String> nodeGroupIdList = new ArrayList<>();
            // ALL is placed first, ahead of the configured node groups, as the option that does
            // not limit the job to one group.
            nodeGroupIdList.add("ALL");
            for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
                nodeGroupIdList.add(nodeGroup.getNodeGroupId());
            }
            Select<String> nodeGroupId = new Select<>();
            nodeGroupId.setItems(nodeGroupIdList);
            nodeGroupId.setId("nodeGroupId");
            formatComboBox(nodeGroupId);
            binder.forField(nodeGroupId)
                .withValidator(givenvalue -> givenvalue != null,
                    controller.getMessage("%s is required.", "Node Group"))
                .bind("nodeGroupId");
            nodeGroupId.setRequiredIndicatorVisible(true);
            fieldList.add(new FormField(nodeGroupId, controller.getMessage("Node Group")));
        }

        
        Checkbox automaticStartup = new Checkbox();
        automaticStartup.setId("automaticStartup");
        binder.forField(automaticStartup).bind("automaticStartup");
        fieldList.add(new FormField(automaticStartup, controller.getMessage("Auto Start-up")));
        
        Checkbox clustered = new Checkbox();
        clustered.setId("clustered");
        binder.forField(clustered).bind("clustered");
        fieldList.add(new FormField(clustered, controller.getMessage("Clustered")));
        
        // Blank names are rejected first; when clustered is ticked the name also must not be a key
        // of the cluster lock map, e.g. a lock named ABC makes the name ABC invalid, while with
        // clustered unticked ABC passes.
        Validator<String> jobNameValidator = new Validator<String>() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public ValidationResult apply(String value, ValueContext context) {
                if (StringUtils.isBlank(value)) {
                    return ValidationResult.error(controller.getMessage("%s is required.", "Job Name"));
                }
                if (clustered.getValue().booleanValue()) {
                    Map<String, Lock> locks = controller.getSymmetricEngine().getClusterService().findLocks();
                    if (locks.get(value) != null) {
                        return ValidationResult.error(controller.getMessage("Job Name cannot match existing cluster lock."));
                    }
                }
                return ValidationResult.ok();
            }
        };
        binder.forField(jobName).withValidator(jobNameValidator).bind("jobName");
        
        // Schedule is shown as an edit button followed by a text span rather than an input box;
        // values are changed only through the dialog opened on click.
        EditableTextField schedule = new EditableTextField(null) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void init(String name) {
                // When editing, the schedule shown comes from the first selected item; a new item
                // starts with no value.
                if (! newItemFlag) {
                    setPresentationValue(itemSet.iterator().next().getSchedule());
                }
                HorizontalLayout layout = new HorizontalLayout();
                buildLayout(layout);
                add(layout);
            }
            
            @Override
            public void update() {
                // Relies on the HorizontalLayout added by init being the first child, and rebuilds
                // it so the span reflects the current value.
                HorizontalLayout layout = (HorizontalLayout) this.getChildren().iterator().next();
                buildLayout(layout);
            }

            private void buildLayout(HorizontalLayout layout) {
                button.setClassName("edit-button-text-field");
                layout.removeAll();
                layout.add(button);
                String displayValue = getValue();
                // A value made only of digits is treated as a duration and formatted by
                // ButtonFactory, so a value like 60000 is shown formatted, while a cron expression
                // or Default is shown as stored.
                if (displayValue != null && displayValue.matches("^[0-9]+$")) {
                    displayValue = ButtonFactory.formatDurationFull(Long.parseLong(displayValue));
                }
                Span valueSpan = new Span(displayValue);
                layout.add(valueSpan);
                layout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, valueSpan);
            }
        };
        schedule.setId("schedule");
        Span scheduleSpan = ButtonFactory.getErrorSpan();
        // Both null and the field's own empty value count as missing, and the status handler shows
        // the message in scheduleSpan, which is passed to the FormField below.
        binder.forField(schedule)
                .withValidator(s -> s != null && ! s.equals(schedule.getEmptyValue()),
                    controller.getMessage("%s is required.", "Schedule"))
                .withValidationStatusHandler(ButtonFactory.getValidationHandler(schedule, scheduleSpan))
                .bind("schedule");
        schedule.addClickListener(event -> {
            ScheduleEditorDialog dialog = new ScheduleEditorDialog(
                    controller, schedule, true, true, ! newItemFlag);
            // Disables the form's cancel shortcut while the dialog is open and enables it again
            // once it closes, so the shortcut acts on the dialog alone.
            dialog.addOpenedChangeListener(e -> {
                formListener.getFormLayout().enableCancelShortcut(!e.isOpened());
            });
            dialog.open();
        });
        schedule.setRequiredIndicatorVisible(true);
        fieldList.add(new FormField(schedule, controller.getMessage("Schedule"), scheduleSpan));
        
    }

    @Override
    protected void generateNewItem() {
        newItem = new JobDefinition();
    }

    @Override
    public boolean save(boolean saveAsCopy) {

        // Nothing is written or saved unless every binding validates; otherwise save returns
        // false.
        if (binder.validate().isOk()) {
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            JobDefinition definition = null;
            
            // Write to bean
            if (! newItemFlag) {
                try {
                    // Save-as-copy writes into newItem, creating it on first use, so the item
                    // being edited stays unchanged.
                    if (saveAsCopy) {
                        if (newItem == null) {
                            generateNewItem();
                        }
                        binder.writeBean(newItem);
                    } else {
                        binder.writeBean(itemSet.iterator().next());
                    }
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                if (saveAsCopy) {
                    definition = newItem;
                } else {
                    definition = itemSet.iterator().next();
                }
            } else {
                // Save for new item
                try {
                    binder.writeBean(newItem);
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                definition = newItem;
            }  
            
            String user = controller.getConsoleUser().getUserId();
            // Set properties before saving
            if (newItemFlag) {
                definition.setCreateBy(user);
            }

            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // The startup flag is stored as a parameter for every job, built-in ones included.
            parameterService.saveParameter("ALL", "ALL", definition.getStartParameter(), definition.isAutomaticStartup(), controller.getConsoleUser().getUserId());

            // A schedule of Default removes both overrides so the job falls back to its default
            // schedule.
            if (definition.getSchedule().equals("Default")) {
                parameterService.deleteParameter("ALL", "ALL", definition.getPeriodicParameter());
                parameterService.deleteParameter("ALL", "ALL", definition.getCronParameter());
            } else if (definition.isCronSchedule()) {
                // constructing the trigger rejects an invalid cron expression
                new CronTrigger(definition.getSchedule());
                parameterService.saveParameter("ALL", "ALL", definition.getCronParameter(), definition.getSchedule(), controller.getConsoleUser().getUserId());
                parameterService.deleteParameter("ALL", "ALL", definition.getPeriodicParameter());
            } else {
                // Any non-cron value is stored as the periodic parameter and the cron override is
                // removed, so only one schedule parameter is left set.
                parameterService.saveParameter("ALL", "ALL", definition.getPeriodicParameter(), definition.getSchedule(), controller.getConsoleUser().getUserId());
                parameterService.deleteParameter("ALL", "ALL", definition.getCronParameter());
                // If a value for the cron parameter can still be read after the delete, built-in
                // jobs get an empty string stored over it so the periodic schedule takes effect.
                if (JobDefinition.JobType.BUILT_IN.equals(definition.getJobType()) && parameterService.getString(definition.getCronParameter()) != null) {
                    // overwrite the remaining cron parameter with an empty string
                    parameterService.saveParameter("ALL", "ALL", definition.getCronParameter(), "", controller.getConsoleUser().getUserId());
                }
            }
              
            // Built-in jobs are configured through parameters alone; only other job types are
            // saved through the job manager.
            if (definition.getJobType() != JobDefinition.JobType.BUILT_IN) {
                definition.setLastUpdateBy(user);
                // Branch order matters: new first, then copy, then rename, then plain save. For
                // example, with originalName A and the name field changed to B, renameJob(A,
                // definition) is called.
                if (newItemFlag) {
                    // A new job's defaults are taken from the values entered now.
                    definition.setDefaultAutomaticStartup(definition.isAutomaticStartup());
                    definition.setDefaultSchedule(definition.getSchedule());
                    jobManager.saveJob(definition);
                } else if (saveAsCopy) {
                    jobManager.saveJobAsCopy(definition);
                } else if (originalName != null && ! originalName.equals(definition.getJobName())) {
                    jobManager.renameJob(originalName, definition);
                } else {
                    jobManager.saveJob(definition);
                }
                // After a new or normal save originalName follows the saved name, so saving twice
                // under the new name does not rename again; a copy leaves it pointing at the item
                // still being edited.
                if (newItemFlag || ! saveAsCopy) {
                    originalName = definition.getJobName();
                }
            }
            addEvent(newItemFlag ? "Job Created" : "Job Modified", definition.getJobName());
            // From here on the form is in edit state, so a second save does not create the job
            // again.
            newItemFlag = false; // Change from new to edit state
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    @Override
    public void delete() {
        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // Each selected job is removed by name together with its start, cron and periodic
        // parameters, and one deletion event is logged per job.
        for (JobDefinition definition : itemSet) {
            jobManager.removeJob(definition.getJobName());
            parameterService.deleteParameter(definition.getStartParameter());
            parameterService.deleteParameter(definition.getCronParameter());
            parameterService.deleteParameter(definition.getPeriodicParameter());
            addEvent("Job Deleted", definition.getJobName());
        }

        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        // In bulk mode no field order is returned.
        if (!isBulk) {
            orderedFields.add("jobName");
            orderedFields.add("description");
            orderedFields.add("jobType");
            orderedFields.add("nodeGroupId");
            orderedFields.add("automaticStartup");
            orderedFields.add("clustered");
            orderedFields.add("schedule");
            orderedFields.add("requiresRegistration");
        }
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return "jobName";
    }

    @Override
    public String getHelpSectionName() {
        return "_jobs";
    }
    
}
