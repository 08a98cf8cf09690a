/*
 * Provides the console screen that lists a node's background jobs in a single-select grid and lets
 * users create, edit, delete and script them, depending on role privileges. fillGrid builds the
 * rows from the job manager's built-in jobs plus its custom job definitions. Each selection change
 * reapplies parameter-driven schedule and auto-start settings, then rebuilds the button bar so
 * enabled states and tooltips follow the selection. The Edit Script button opens
 * EditScriptsDialog, which hosts a ScriptEditorPanel wrapping a JobScriptEditor; saving writes the
 * script into the job definition, persists it through the job manager and refreshes this panel.
 * The dialog and editor share the cancelButton and cancelShortcut fields so the Escape shortcut
 * can be removed and restored while the editor has something open.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CodeEditorPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

@SuppressWarnings("serial")
public class JobEditPanel extends AbstractGridPanel implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * Set to this panel in addButtonsMiddle so the script dialog's save handler can call onRefresh
     * on it.
     */
    JobEditPanel panel;

    /**
     * Created lazily, once, in addButtonsMiddle; itemSelected and noItemsSelected test it for null
     * because they can run before the button exists.
     */
    Button editScriptButton;

    /**
     * Stays null until the first init call, so init uses it as a guard that runs the one-time grid
     * and button setup only once.
     */
    Button refreshButton;

    /**
     * Belongs to the most recently opened script dialog; JobScriptEditor re-registers the Escape
     * shortcut on it.
     */
    Button cancelButton;

    /**
     * Escape shortcut on cancelButton; null while the editor has removed it, which tells
     * JobScriptEditor whether it must be added back.
     */
    ShortcutRegistration cancelShortcut;

    @SuppressWarnings("unchecked")
    public JobEditPanel(final ConsoleController controller) {
        super("These are background processes that perform various " + "functions on a periodic schedule for this node.", controller);
    }

    @Override
    public void init() {
        // The base setup runs first, so the grid, buttonLayout and the multi-select listener
        // registration exist before they are replaced below.
        super.init();
        if (refreshButton == null) {
            // The inherited multi-select listener is removed before switching to single selection,
            // so only onSelectionChanged reacts to selection events.
            itemMultiSelectListenerRegistration.remove();
            grid.setSelectionMode(Grid.SelectionMode.SINGLE);

            grid.addItemClickListener(defaultItemClickListener);
            // Every selection change goes through onSelectionChanged, which refreshes job settings
            // and the button bar.
            grid.addSelectionListener((SelectionListener<Grid<JobDefinition>, JobDefinition> & Serializable) this::onSelectionChanged);

            refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
            refreshButton.getStyle().set("margin", "4px 4px 4px 0");
            refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) this::onRefreshClick);

            buttonLayout.add(refreshButton);

            // The select-all link is hidden because the grid no longer allows more than one
            // selected row.
            selectAllLink.setVisible(false);
        }
    }

    @Override
    protected void resetButtonLayout() {

        buttonLayout.removeAll();

        // Evaluated once and used for both blocks below; without read access to either job
        // privilege, only refresh (through addButtonsRight's neighbours), search and the column
        // toggler remain, and refresh is not added either since addButtonsLeft sits inside this
        // block.
        boolean canModify = gridCanBeModified();

        if (canModify) {
            // Bar order when allowed: refresh, New, separator, Edit, Delete, the middle buttons,
            // an expanding spacer, the right-hand buttons, then search and column toggler.
            addButtonsLeft(buttonLayout);

            StringBuilder tooltipNew = new StringBuilder();
            // The check appends its own tooltip text to the builder, so a disabled New button
            // explains the missing privilege while an enabled one gets an empty title.
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title", tooltipNew.toString());
            buttonLayout.add(newButton);
            buttonLayout.add(buildSeperater());
        }

        if (canModify) {
            buttonLayout.add(editButton);
            StringBuilder tooltipEdit = new StringBuilder();
            // Edit needs both a selected row and write privilege; with nothing selected the
            // tooltip stays empty because isEditEnabled is never called.
            editButton.setEnabled(!grid.getSelectedItems().isEmpty() && isEditEnabled(tooltipEdit));
            editButton.getElement().setAttribute("title", tooltipEdit.toString());

            StringBuilder tooltip = new StringBuilder();
            // Delete is enabled only for a single selected non-built-in job and write privilege;
            // see isDeleteEnabled.
            deleteButton.setEnabled(isDeleteEnabled(tooltip));
            deleteButton.getElement().setAttribute("title", tooltip.toString());
            buttonLayout.add(deleteButton);
            addButtonsMiddle(buttonLayout);
        }

        Span spacer = new Span();
        buttonLayout.add(spacer);
        // Expanding the spacer pushes everything added after it to the far end of the flex layout.
        buttonLayout.expand(spacer);

        addButtonsRight(buttonLayout);

        buttonLayout.add(searchField, columnVisibilityToggler);

    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        buttonLayout.add(refreshButton);
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        // Recorded here because this method runs whenever the bar is rebuilt, before any dialog
        // can be opened from it.
        panel = this;
        if (editScriptButton == null) {
            editScriptButton = new Button(message("Edit Script"));
            editScriptButton.getStyle().set("margin", "4px");
            editScriptButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) this::onEditScriptClick);
        }

        // Lacking write privilege disables the button and sets a tooltip naming the role; it can
        // still be shown below if read privilege is held.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Edit Script Jobs")) {
            editScriptButton.setEnabled(false);
            editScriptButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        // Read privilege alone controls visibility, so a read-only user sees a disabled Edit
        // Script button.
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Jobs")) {
            buttonLayout.add(editScriptButton);
        }

        // With no selection the button is forced off; when a row is selected, its enabled state
        // comes from itemSelected, which onSelectionChanged calls before rebuilding the bar.
        if (grid.getSelectedItems().isEmpty()) {
            noItemsSelected();
        }

        Span spacer = new Span();
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);

    }

    @Override
    public String getTitleKey() {
        return "Jobs";
    }

    @Override
    public String getEditTitle() {
        // The %s placeholder is left for the job name to be filled in by the caller.
        return "Edit \'%s\' Job";
    }

    @Override
    public String getNewTitle() {
        return "New Job";
    }

    protected String jobNameOf(JobDefinition item) {
        return item.getJobName();
    }

    @Override
    protected AbstractEditForm<JobDefinition> createForm(boolean newItemFlag, boolean deleteFlag) {
        // Before the form is built, each selected definition gets its schedule refreshed: the cron
        // parameter wins, then the periodic parameter, then the definition's default; for example
        // a blank cron value with a set periodic value yields the periodic value.
        Set<JobDefinition> selectedDefinitions = grid.getSelectedItems();
        for (JobDefinition definition : selectedDefinitions) {
            String cron = controller.getSymmetricEngine().getParameterService().getString(definition.getCronParameter());
            String periodic = controller.getSymmetricEngine().getParameterService().getString(definition.getPeriodicParameter());
            if (!StringUtils.isEmpty(cron)) {
                definition.setSchedule(cron);
            } else if (!StringUtils.isEmpty(periodic)) {
                definition.setSchedule(periodic);
            } else {
                definition.setSchedule(definition.getDefaultSchedule());
            }
        }

        // The selection set is passed as-is, so for a new item with nothing selected the form
        // receives an empty set.
        return new JobDefinitionForm(controller, selectedDefinitions, newItemFlag, deleteFlag);
    }

    @Override
    protected void itemSelected() {
        if (editScriptButton != null) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Jobs")) {
                // With write privilege the button follows the selection: only a single custom
                // (non-built-in) job enables it.
                editScriptButton.setEnabled(isCustomJobSelected());
            } else {
                editScriptButton.setEnabled(false);
                editScriptButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
    }

    @Override
    protected void noItemsSelected() {
        if (editScriptButton != null) {
            editScriptButton.setEnabled(false);
        }
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(JobDefinition.class);

    }

    @Override
    protected void fillGrid(Grid grid) {
        // The item list is reused rather than replaced when it already exists, so it is emptied
        // first to avoid duplicate rows on refresh.
        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();

        if (itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<JobDefinition>();
        }

        // Both loops apply the same name filter from the search box.
        String searchValue = searchField.getValue();

        for (IJob job : jobManager.getJobs()) {
            JobDefinition definition = job.getJobDefinition();
            // Only BUILT_IN definitions are taken from the running jobs; custom ones come from the
            // next loop so each job appears once.
            if (!CommonUiUtils.isFilteredOut(definition.getJobName(), searchValue)
                    && JobDefinition.JobType.BUILT_IN.equals(definition.getJobType())) {
                itemList.add(definition);
            }
        }

        for (JobDefinition definition : jobManager.getCustomJobDefinitions()) {
            if (!CommonUiUtils.isFilteredOut(definition.getJobName(), searchValue)) {
                itemList.add(definition);
            }
        }

        // The selection is read before setItems so it can be restored after the items are
        // replaced.
        Set<JobDefinition> selectedItems = grid.getSelectedItems();

        grid.setItems(itemList);

        // Only the first selected item is restored, matching single-selection mode, and only when
        // an equal definition is still in the new list, such as after a search that still matches
        // it.
        if (!selectedItems.isEmpty()) {
            if (itemList.contains(selectedItems.iterator().next())) {
                grid.select(selectedItems.iterator().next());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();

        // The default jobName column is dropped from the toggler and the grid, then re-added with
        // an icon renderer under the same key, so code that looks columns up by "jobName" keeps
        // working.
        columnVisibilityToggler.removeColumn(grid.getColumnByKey("jobName"));

        grid.removeColumnByKey("jobName");
        // A component column cannot sort on its own, so the comparator sorts rows by the plain job
        // name.
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer<>((SerializableFunction<JobDefinition, Label> & Serializable) JobEditPanel::jobLabel))
                .setKey("jobName").setHeader(controller.getMessage("Job Name"))
                .setComparator((ValueProvider<JobDefinition, String> & Serializable) JobEditPanel::jobNameValue).setResizable(true), controller.getMessage("Job Name"));

        // The three audit columns are placed last; hideColumns keeps them out of view.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("jobName"), grid.getColumnByKey("description"), grid.getColumnByKey("nodeGroupId"),
                grid.getColumnByKey("jobType"), grid.getColumnByKey("lastUpdateTime"), grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime")));

    }

    protected boolean isCustomJobSelected() {
        boolean enableDelete = false;

        // Exactly one selected row is required; no selection or a larger selection returns false.
        if (grid.getSelectedItems().size() == 1) {
            JobDefinition jobDefinition = (JobDefinition) grid.getSelectedItems().iterator().next();
            enableDelete = (jobDefinition.getJobType() != JobDefinition.JobType.BUILT_IN);
        }
        return enableDelete;
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Both false branches append the same role message as the tooltip, including when the
        // selected job is built-in.
        if (isCustomJobSelected()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            return false;
        }

    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
            return true;
        } else {
            // A null role is shown as "unknown" so the tooltip never reads 'null'.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }

    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Jobs")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }

    }

    @Override
    protected boolean gridCanBeModified() {
        // Read access to either job privilege is enough to show the modify buttons; whether each
        // button is enabled is decided separately by the write checks.
        return controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Jobs")
                || controller.getConsoleUser().hasPrivilegeRead("Edit Script Jobs");
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "jobName";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "jobName" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, which fixes the order of these four columns.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("jobName", controller.getMessage("Job Name"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("nodeGroupId", controller.getMessage("Node Group"));
        columns.put("jobType", controller.getMessage("Job Type"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // The audit columns are hidden rather than removed, so setColumnOrder and the column
        // toggler can still find them by key.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    // help set correct cron and autoStart settings
    protected void applyJobSettings(IJob job) {
        // Schedule precedence matches createForm: a non-empty cron value, else a non-empty
        // periodic value, else the definition's default schedule.
        String cron = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getCronParameter());
        String periodic = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getPeriodicParameter());
        if (!StringUtils.isEmpty(cron)) {
            job.getJobDefinition().setSchedule(cron);
        } else if (!StringUtils.isEmpty(periodic)) {
            job.getJobDefinition().setSchedule(periodic);
        } else {
            job.getJobDefinition().setSchedule(job.getJobDefinition().getDefaultSchedule());
        }
        String autoStartValue = controller.getSymmetricEngine().getParameterService().getString(job.getJobDefinition().getStartParameter());
        // A blank start parameter falls back to the job's deprecated start parameter when one is
        // defined, then to the definition's default.
        if (StringUtils.isEmpty(autoStartValue) && job.getDeprecatedStartParameter() != null) {
            autoStartValue = controller.getSymmetricEngine().getParameterService().getString(job.getDeprecatedStartParameter());
        }
        if (StringUtils.isEmpty(autoStartValue)) {
            autoStartValue = String.valueOf(job.getJobDefinition().isDefaultAutomaticStartup());
        }
        // Both "1" and any case of "true" count as enabled; for example "1" gives true, "TRUE"
        // gives true, and "yes" or "0" gives false.
        boolean autoStart = "1".equals(autoStartValue) || Boolean.parseBoolean(autoStartValue);
        job.getJobDefinition().setAutomaticStartup(autoStart);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jobs";
    }

    @Override
    protected String getId(IModelObject item) {
        return jobNameOf((JobDefinition) item);
    }

    private static String jobNameValue(JobDefinition job) {
        return job.getJobName();
    }

    /**
     * Built-in jobs show a cog icon; every other job type shows a text-file icon.
     */
    private static Label jobLabel(JobDefinition definition) {
        return new Label(
                definition.getJobType() == JobDefinition.JobType.BUILT_IN ? VaadinIcon.COG
                        : VaadinIcon.FILE_TEXT,
                definition.getJobName());
    }

    private void onEditScriptClick(ClickEvent<Button> event) {
        // Guarded because the click can arrive with nothing selected; only the first selected
        // definition is edited.
        if (!grid.getSelectedItems().isEmpty()) {
            new EditScriptsDialog((JobDefinition) grid.getSelectedItems().iterator().next()).open();
        }
    }

    private void onRefreshClick(ClickEvent<Button> event) {
        onRefresh();
    }

    private void onSelectionChanged(SelectionEvent<Grid<JobDefinition>, JobDefinition> event) {
        if (event.getFirstSelectedItem().isPresent()) {
            // The live job is looked up by name so its definition gets the current parameter
            // values; a missing job or definition skips that step but the buttons are still
            // updated.
            IJob job = controller.getSymmetricEngine().getJobManager().getJob(event.getFirstSelectedItem().get().getJobName());
            if (job != null && job.getJobDefinition() != null) {
                applyJobSettings(job);
            }

            itemSelected();

        } else {
            noItemsSelected();
        }

        // Rebuilding the bar after the selection hooks lets Edit and Delete recompute their
        // enabled state and tooltips for the new selection.
        resetButtonLayout();

    }

    /**
     * Modal script editor for one job; every close path runs through closeEditor so unsaved edits
     * prompt for confirmation.
     */
    class EditScriptsDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        private final ScriptEditorPanel editorPanel;

        private VerticalLayout bodyLayout;

        /**
         * Editor text when the dialog opened, compared with the current text to detect unsaved
         * changes.
         */
        private final String originalScript;

        /**
         * Ctrl+M shortcut registered on the whole UI, so it has to be removed on close or it would
         * outlive the dialog.
         */
        private ShortcutRegistration sizeShortcut;

        @SuppressWarnings("unchecked")
        public EditScriptsDialog(final JobDefinition job) {
            this.editorPanel = new ScriptEditorPanel(job);
            // Read through the same getValue as closeEditor, so in Java mode both sides include
            // the same generated header and compare consistently.
            this.originalScript = editorPanel.getEditor().getValue();

            setModal(true);
            setResizable(true);
            // Outside clicks are ignored so a stray click cannot discard edits without the
            // confirmation in closeEditor.
            setCloseOnOutsideClick(false);

            // The browser size arrives asynchronously; the callback then sizes the dialog, for
            // example a 1400 by 900 body gives 1200px by 800px.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) this::fitToBodyOnOpen);
            // Ctrl+M switches between full size and the fitted size; see toggleSize.
            sizeShortcut = UI.getCurrent().addShortcutListener((Command & Serializable) this::toggleSize, Key.KEY_M, KeyModifier.CONTROL);

            VerticalLayout content = new VerticalLayout();

            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle("[" + job.getJobName() + "] Jobs");

            bodyLayout = new VerticalLayout();
            bodyLayout.setSpacing(true);
            bodyLayout.setWidthFull();
            bodyLayout.setClassName("dialog-content");

            content.addAndExpand(bodyLayout);

            editorPanel.setHeight("200px");

            bodyLayout.add(editorPanel);
            bodyLayout.expand(editorPanel);

            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) this::onValidateClick);

            final Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), false);
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onSaveClick(job, event));
            // Save follows the same read-privilege check as the grid's modify buttons.
            saveButton.setEnabled(gridCanBeModified());

            cancelButton = new Button(controller.getMessage("Cancel"));
            // The registration is kept so JobScriptEditor can remove and restore Escape while its
            // own popups are open.
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) this::onCancelClick);

            // Validation compiles Java source, so the Validate button is offered only for Java
            // jobs.
            if (editorPanel.isJavaJob()) {
                getFooter().add(validateButton);
            }
            getFooter().add(cancelButton, saveButton);

        }

        @SuppressWarnings("unchecked")
        protected boolean save() {
            try {
                // The editor text is copied into the definition before it is persisted; any
                // failure from either step is logged, the user is notified, and false keeps the
                // dialog open.
                editorPanel.saveExpression();
                controller.getSymmetricEngine().getJobManager().saveJob(editorPanel.job);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }
        }

        @Override
        public void close() {
            // Routes the Dialog's own close, including Cancel and Escape, through the
            // unsaved-changes check.
            closeEditor(false);
        }

        public void closeEditor(boolean force) {
            String script = editorPanel.getEditor().getValue();
            // Closes at once when forced, when both texts are null, or when they are equal; any
            // other difference asks for confirmation first.
            if (force || (originalScript == null && script == null) || (originalScript != null && originalScript.equals(script))) {
                // The shortcut is removed and nulled so a second close call does not try to remove
                // it again.
                if (sizeShortcut != null) {
                    sizeShortcut.remove();
                    sizeShortcut = null;
                }
                super.close();
            } else {
                new ConfirmDialog(controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"), controller.getMessage("Yes"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) this::onCloseConfirmed, controller.getMessage("No"),
                        (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) EditScriptsDialog::onCloseCancelled).open();

            }
        }

        /**
         * Choosing No only dismisses the confirmation; the editor stays open with its edits.
         */
        private static void onCloseCancelled(ConfirmDialog.CancelEvent e) {
        }

        private void onCloseConfirmed(ConfirmDialog.ConfirmEvent e) {
            // Forcing skips the comparison, which would otherwise find the same difference and ask
            // again.
            closeEditor(true);
        }

        private void onCancelClick(ClickEvent<Button> event) {
            close();
        }

        private void onSaveClick(JobDefinition job, ClickEvent<Button> event) {
            // On failure nothing else happens, so the user can correct the script and try again.
            if (save()) {
                addEvent("Job Modified", job.getJobName());
                panel.onRefresh();
                // Forced because originalScript still holds the pre-save text and would trigger
                // the confirmation.
                closeEditor(true);
            }
        }

        private void onValidateClick(ClickEvent<Button> event) {
            editorPanel.validateScript();
        }

        private void toggleSize() {
            // Anything other than a 100% width counts as fitted, so the first Ctrl+M maximizes and
            // the next one fits the dialog back to the browser body.
            if (!"100%".equals(this.getWidth())) {
                this.setWidth("100%");
                this.setHeight("100%");
            } else {
                UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) this::fitToBody);
            }
        }

        private void fitToBody(ExtendedClientDetails details) {
            // Leaves 200px of width and 100px of height around the dialog; a 1000px-wide body
            // gives 800px.
            this.setWidth((details.getBodyClientWidth() - 200) + "px");
            this.setHeight((details.getBodyClientHeight() - 100) + "px");
        }

        private void fitToBodyOnOpen(ExtendedClientDetails details) {
            this.setWidth((details.getBodyClientWidth() - 200) + "px");
            this.setHeight((details.getBodyClientHeight() - 100) + "px");
        }

    }

    class ScriptEditorPanel extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        protected JobScriptEditor editor;

        protected JobDefinition job;

        public ScriptEditorPanel(JobDefinition job) {
            setSpacing(true);
            setSizeFull();
            this.getStyle().set("margin", "0");
            this.getStyle().set("padding", "0");
            this.job = job;
            this.editor = new JobScriptEditor();
            // The mode is set before the value below, so the editor and JobScriptEditor.getValue
            // treat the text as Java or as BeanShell from the start.
            if (isJavaJob()) {
                this.editor.setMode(CodeEditorPanel.EditorMode.JAVA);
            } else {
                this.editor.setMode(CodeEditorPanel.EditorMode.BSH);
            }
            editor.setSizeFull();
            addAndExpand(editor);
            // Loads the stored expression; every job type other than JAVA uses BeanShell mode.
            editor.setValue(job.getJobExpression());
        }

        public JobScriptEditor getEditor() {
            return editor;
        }

        protected Method findMethod(String methodName) {
            Method[] methods = JavaDatabaseWriterFilter.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
            return null;
        }

        protected void validateScript() {
            editor.validate();
        }

        private final boolean isJavaJob() {
            return job.getJobType().equals(JobDefinition.JobType.JAVA);
        }

        protected void saveExpression() {
            // Stores whatever the JobScriptEditor reports as its value, which in Java mode is the
            // wrapped class source.
            job.setJobExpression(editor.getValue());
        }
    }

    class JobScriptEditor extends CodeEditorPanel {
        private static final long serialVersionUID = 1L;

        public JobScriptEditor() {
            super();
            setInterfaceClasses(IExtensionPoint.class);
            // Called with true when the editor opens something of its own: Escape is detached from
            // the Cancel button so it does not close the dialog, then reattached on false; the
            // null checks stop a double removal or a second registration.
            shortcutToggler = opened -> {
                if (opened && cancelShortcut != null) {
                    cancelShortcut.remove();
                    cancelShortcut = null;
                } else if (!opened && cancelShortcut == null) {
                    cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                }
            };
        }

        @Override
        public String getValue() {
            // In Java mode the typed method body is wrapped into a CustomJavaJob class extending
            // JavaJob, with the body inside doJob and two closing braces appended; other modes
            // return the raw text.
            if (CodeEditorPanel.EditorMode.JAVA.equals(mode)) {
                return "import org.norsator.symmetric.job.JavaJob;\nimport org.apache.commons.lang3.StringUtils;\n"
                        + "import org.norsator.symmetric.ISymmetricEngine;\nimport org.norsator.symmetric.model.JobDefinition.JobType;\n"
                        + "import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;\n\npublic class CustomJavaJob extends JavaJob {\n\n"
                        + "     public void doJob(boolean force) throws Exception {\n" + editor.getValue() + "\n" + "}\n" + "}";
            } else {
                return editor.getValue();
            }
        }

        @Override
        protected void compile() throws Exception {
            // Compiles the full wrapped source, not just the typed body; a compile error
            // propagates to the caller as an exception.
            JobEditPanel.this.controller.getSymmetricEngine().getExtensionService().getCompiledClass(this.getValue());
        }

        @Override
        protected int countHeaderLines() {
            return ("import org.norsator.symmetric.job.JavaJob;\nimport org.apache.commons.lang3.StringUtils;\n"
                    + "import org.norsator.symmetric.ISymmetricEngine;\nimport org.norsator.symmetric.model.JobDefinition.JobType;\n"
                    + "import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;\n\npublic class CustomJavaJob extends JavaJob {\n\n"
                    + "     public void doJob(boolean force) throws Exception {\n")
                    .split("\n").length;
        }
    }
}
