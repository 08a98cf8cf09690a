/*
 * Shows load filters as rows in a console grid and lets users edit each filter's scripts in a
 * modal dialog. fillGrid pulls the rows from the engine's load filter service and narrows them by
 * the search field. The privilege checks then switch the grid buttons on or off and set their
 * tooltips. A double click or the Edit Scripts button opens an EditScriptsDialog, which wraps a
 * ScriptPanel holding six ScriptEditor tabs. Save copies the tab texts back onto the row object,
 * stores it through the service and refreshes the grid. The outer panel holds the dialog's Cancel
 * button and its Escape shortcut, so each ScriptEditor can turn that shortcut off while one of its
 * popups is open.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.AceCompletionProvider;
import com.norsator.symmetric.console.ui.common.CodeEditorPanel;
import com.norsator.symmetric.console.ui.common.CodeEditorPanel.EditorMode;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.tabs.Tabs.SelectedChangeEvent;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDdlReader;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter.JavaLoadFilter;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabSheet.EnhancedTab;
import org.slf4j.Logger;

public class LoadFilterEditPanel extends AbstractGridPanel implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until addButtonsMiddle runs, which is why itemSelected and noItemsSelected check
     * it before use.
     */
    Button editButton;
    
    /**
     * Set to this in addButtonsMiddle and handed to each EditScriptsDialog, so Save can call
     * onRefresh on the grid that opened it.
     */
    LoadFilterEditPanel panel;

    /**
     * Cancel button of the most recently built EditScriptsDialog. ScriptEditor uses it to register
     * the Escape shortcut again.
     */
    Button cancelButton;

    /**
     * Current Escape registration on the dialog's Cancel button. It is null while an editor popup
     * has removed it.
     */
    ShortcutRegistration escapeShortcut;

    /**
     * Ensures the click listener is swapped only on the first init call, even if init runs more
     * than once.
     */
    boolean initPending = true;

    public LoadFilterEditPanel(final ConsoleController controller) {
        super("Dynamic actions taken during the data load can be configured here." 
                +"  Bean shell scripts can be provided to take specific actions when events come through the data loader.", controller);
    }

    public void init() {
        super.init();
        if (initPending) {
            // Replace the default click handling so a double click opens the script editor
            itemClickListenerRegistration.remove();
            defaultItemClickListener = (ComponentEventListener<ItemClickEvent<LoadFilterNodeGroupLink>> & Serializable) event -> {
                // Clearing the selection first leaves exactly the clicked row selected, which is
                // the case itemSelected treats as editable.
                grid.deselectAll();
                grid.select(event.getItem());
                // Only a double click on a real row opens the editor; single clicks just select.
                if (event.getClickCount()==2 && event.getItem()!=null) {
                    EditScriptsDialog dlg = new EditScriptsDialog(event.getItem(), panel);
                    dlg.open();
                }                
            };
            // The lambda is also kept in defaultItemClickListener, so that field refers to the
            // listener that is actually registered.
            grid.addItemClickListener(defaultItemClickListener);
            initPending = false;
        }
    }

    public String getTitleKey() {
        return "Load Filters";
    }
    
    public String getEditTitle() {
        return "Edit '%s' Load Filter";
    }
    
    public String getNewTitle() {
        return "New Load Filter";
    }

    @Override
    protected AbstractEditForm<LoadFilterNodeGroupLink> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the grid's current selection together with the new and delete flags,
        // so one form class serves create, edit and delete.
        return new LoadFilterForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    protected String getFilterId(LoadFilterNodeGroupLink item) {
        return item.getLoadFilterId();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void itemSelected() {       
        // The button is enabled only when exactly one row is selected and the user has write
        // privilege for script filters. Zero or several selected rows leave it disabled.
        if (grid.getSelectedItems().size() == 1) {   
            if (editButton != null) {
                if(controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters")) {
                    editButton.setEnabled(true);
                } else {
                    editButton.setEnabled(false);
                }
            }
        } else {
            editButton.setEnabled(false);            
        }
        // Whenever the button ends up disabled, whether from missing privilege or from the
        // selection count, the tooltip names the user's role.
        if (!editButton.isEnabled()) {
            editButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
        }        
    }

    @Override
    protected void noItemsSelected() {
        if (editButton!=null) {
            editButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        editButton = new Button(message("Edit Scripts"));
        editButton.getStyle().set("margin", "4px");
        // Captured here so that lambdas, including the one installed by init, can pass this panel
        // to the dialog.
        panel = this;
        editButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> {
            if (!grid.getSelectedItems().isEmpty()) {
                // With several rows selected, only the first one returned by the selection's
                // iterator is edited.
                EditScriptsDialog dlg = new EditScriptsDialog((LoadFilterNodeGroupLink) grid.getSelectedItems().iterator().next(), panel);
                dlg.open();
            }
        });
        // Read privilege decides the initial enabled state and whether the button is shown at all.
        // The noItemsSelected call below then disables it until a row is picked.
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
            editButton.setEnabled(true);
        } else {
            editButton.setEnabled(false);
            editButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
            buttonLayout.add(editButton);
        }
        // Starts the button disabled, because no row is selected when the buttons are built.
        this.noItemsSelected();
    }
    
    @SuppressWarnings("unchecked")
    protected void initGrid() {
        grid = new Grid(LoadFilterNodeGroupLink.class);
    }
    
    @SuppressWarnings("unchecked")
    protected void fillGrid(@SuppressWarnings("rawtypes") Grid grid) {
        ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();
        // The same list object is cleared and refilled when a search is active, so filtered rows
        // are added to an emptied list.
        if (itemList!=null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        // A blank or whitespace-only search shows every link. Otherwise each link is kept unless
        // CommonUiUtils.isFilteredOut rejects its load filter id for the search text.
        if (!StringUtils.isBlank(searchValue)) {
            List<LoadFilterNodeGroupLink> allLoadFilters = loadFilterService.getLoadFilterNodeGroupLinks();
            for (LoadFilterNodeGroupLink loadFilter : allLoadFilters) {
                if (!CommonUiUtils.isFilteredOut(loadFilter.getLoadFilterId(), searchValue)) {
                    itemList.add(loadFilter);
                }
            }
        } else {
           // Without a search, itemList is replaced by the list the service returns, not refilled.
           itemList = loadFilterService.getLoadFilterNodeGroupLinks();
        }
        updateItems(itemList);
    }
    
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, this returns false and adds no tooltip text. With a selection, it
        // needs write privilege on Create/Edit/Delete Load Filters.
        if (!grid.getSelectedItems().isEmpty()) {
            if(controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                
                return false;
            }
        } else {
            return false;
        }        
    }
    
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if(controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
            return true;
        } else {
            // When the user has no role, the tooltip shows "unknown" in place of a role name.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole()!=null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }            
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            
            return false;
        }
    }   
    
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Unlike isDeleteEnabled, this does not look at the selection. Only the write privilege
        // decides, and a null role shows as "unknown".
        if(controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole()!=null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }            
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            
            return false;
        }
    }

    protected boolean gridCanBeModified() {
        // Either read privilege is enough for the grid to count as modifiable.
        return controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Load Filters") || 
                controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters");
    }

    @Override
    protected String getKeyColumn() {
        return "loadFilterId";
    }
    
    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "loadFilterId" };
        return columns;
    }

    @SuppressWarnings("rawtypes")
    protected Map<String,String> getVisibleGridColumns() {
        // LinkedHashMap keeps these property names and their localized headers in insertion order.
        Map<String,String> columns = new LinkedHashMap<String,String>();
        columns.put("loadFilterId", controller.getMessage("Filter Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("loadFilterType", controller.getMessage("Type"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("loadFilterOrder", controller.getMessage("Filter Order"));
        columns.put("failOnError", controller.getMessage("Fail On Error"));
        columns.put("events", controller.getMessage("Events"));
        return columns;
    }
    
    protected void hideColumns() {
        // These keys refer to bean property columns that the Grid(Class) constructor in initGrid
        // creates. getColumnByKey must find each one for setVisible to be called.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_load_filters";
    }

    @Override
    protected String getId(IModelObject item) {
        // The cast assumes every item handed to this panel is a LoadFilterNodeGroupLink.
        return getFilterId((LoadFilterNodeGroupLink) item);
    }

    /**
     * Modal editor for one load filter's six scripts. It saves through the service and asks for
     * confirmation before discarding edited text.
     */
    class EditScriptsDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        private final ScriptPanel scriptPanel;

        private final LoadFilterEditPanel panel;

        private VerticalLayout layout;

        /**
         * Snapshot of all six scripts joined together when the dialog opens. tryClose compares it
         * with the joined editor texts to detect changes.
         */
        private String originalScripts;

        @SuppressWarnings( "unchecked" )
        public EditScriptsDialog(final LoadFilterNodeGroupLink loadFilter, LoadFilterEditPanel panel) {
            this.scriptPanel = new ScriptPanel(loadFilter);
            this.panel = panel;

            // Same order as the editors so unchanged scripts compare equal on close
            this.originalScripts = loadFilter.getBeforeWriteScript() + loadFilter.getAfterWriteScript()
                    + loadFilter.getBatchCompleteScript() + loadFilter.getBatchCommitScript()
                    + loadFilter.getBatchRollbackScript() + loadFilter.getHandleErrorScript();

            setModal(true);
            setResizable(true);
            setCloseOnOutsideClick(false);
            // The size comes from the browser asynchronously. With a 1400 by 900 body, the dialog
            // becomes 1200px wide and 800px high.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                setWidth(details.getBodyClientWidth() - 200 + "px");
                setHeight(details.getBodyClientHeight() - 100 + "px");
            });
            // Ctrl+M toggles between full screen and the default size
            UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
                // getWidth returns the last width set, so after one toggle it reads "100%" and the
                // next toggle restores the size computed from the browser.
                if (!"100%".equals(getWidth())) {
                    setWidth("100%");
                    setHeight("100%");
                } else {
                    UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                        setWidth(details.getBodyClientWidth() - 200 + "px");
                        setHeight(details.getBodyClientHeight() - 100 + "px");
                    });
                }
            }, Key.KEY_M, KeyModifier.CONTROL);

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            this.setHeaderTitle(message("Scripts"));
            
            layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setWidthFull();
            layout.setClassName("dialog-content");
            content.addAndExpand(layout);

            // A fixed starting height plus expand lets the script panel take the spare height of
            // the dialog layout.
            scriptPanel.setHeight("250px");
            this.layout.add(scriptPanel);
            this.layout.expand(scriptPanel);

            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> {
                scriptPanel.validateScript();
            });

            Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), false);
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> {
                // Order matters: the event is recorded and the grid refreshed only after a
                // successful save. tryClose(true) then closes without comparing texts.
                if (save()) {
                    addEvent("Load Filter Modified", loadFilter.getLoadFilterId());
                    panel.onRefresh();
                    tryClose(true);
                }
            });
            // Either write privilege allows saving, while the Validate and Cancel buttons stay
            // available to everyone who can open the dialog.
            saveButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters") ||
                    controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters"));

            cancelButton = new Button(controller.getMessage("Cancel"));
            // The registration is kept on the outer panel so ScriptEditor can remove it and add it
            // again around editor popups.
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> {
                tryClose(false);
            });
            getFooter().add(validateButton, cancelButton, saveButton);
        }

        protected boolean save() {
            // Any exception from copying or saving is logged and shown as a notification. The
            // method then returns false, so the dialog stays open with the user's text.
            boolean saved = true;
            try {
                // applyScripts must run first, because saveLoadFilter stores the filter object
                // that applyScripts updates from the tabs.
                scriptPanel.applyScripts();
                controller.getSymmetricEngine().getLoadFilterService().saveLoadFilter(scriptPanel.loadFilter);
            } catch (Exception ex) {
                saved = false;
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
            }

            return saved;
        }

        /**
         * Every close request goes through tryClose(false), so unsaved edits trigger the
         * confirmation first.
         */
        public void close() {
            tryClose(false);
        }

        public void tryClose(boolean force) {
            String scripts = "";
            // The editors list has the same order as the snapshot, so unchanged scripts join to
            // the same string.
            for (ScriptEditor editor : scriptPanel.getEditors()) {
                scripts += editor.getValue();
            }

            // With force true, the dialog closes right away. Otherwise it closes only when the
            // joined text equals the snapshot.
            if (force || (originalScripts == null && scripts == null)
                    || (originalScripts != null && originalScripts.equals(scripts))) {
                super.close();
            } else {
                ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"),
                        controller.getMessage("Yes"),  (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) componentEvent -> {
                            // Yes closes with force so the comparison is skipped. No does nothing
                            // and leaves the dialog open.
                            tryClose(true);
                        },
                        controller.getMessage("No"),  (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) componentEvent -> {
                        });
                dialog.open();
            }
        }
    }

    /**
     * Builds the six script tabs for one load filter, with variable menus for BSH filters. It
     * tracks the selected editor and copies the tab texts back onto the filter.
     */
    class ScriptPanel extends VerticalLayout {
        private static final long serialVersionUID = 1L;

        protected TabSheet scriptTabs;

        /**
         * Assigned only in onTabChanged. Menu insertions, validation and the last constructor line
         * all act on this editor.
         */
        protected ScriptEditor currentEditor;

        protected List<ScriptEditor> editors;

        protected LoadFilterNodeGroupLink loadFilter;

        /**
         * Remains null unless the filter is BSH and its target table was found, which is why
         * onTabChanged checks it.
         */
        protected MenuItem dataVariablesMenu;

        @SuppressWarnings("unchecked")
        public ScriptPanel(LoadFilterNodeGroupLink loadFilter) {
            setSpacing(true);
            setSizeFull();
            getStyle().set("margin", "0");

            this.loadFilter = loadFilter;
            // Stays null for non-BSH filters. It is read only in the BSH branch further down,
            // which builds the completion providers.
            Map<String, Class<?>> builtInVariableMap = null;

            if (isBshLoadFilter()) {
                HorizontalLayout menuLayout = new HorizontalLayout();
                MenuBar builtInVariableMenu = new MenuBar();
                MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
                builtInVariables.add(ButtonFactory.getDropdownIcon());

                // Inserts the variable name (text before the first space) at the cursor
                ComponentEventListener<ClickEvent<MenuItem>> addVariable = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
                    int insertIndex = currentEditor.getCursorPosition();
                    String text = currentEditor.getValue();
                    MenuItem item = event.getSource();
                    // Keeps the text before the first space of the menu label. For example, "data
                    // - CsvData" inserted at cursor 4 of "x = ;" gives "x = data;".
                    String variable = item.getText().substring(0, item.getText().indexOf(" "));
                    if (text != null) {
                        currentEditor.setValue(text.substring(0, insertIndex) + variable + text.substring(insertIndex));
                    } else {
                        currentEditor.setValue(variable);
                    }
                };
                
                // The keys are the localized menu labels and the values are the types given to the
                // completion providers. A HashMap has no order, so the labels are sorted before
                // building the menu.
                builtInVariableMap = new HashMap<String, Class<?>>();
                builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
                builtInVariableMap.put(controller.getMessage("data - CsvData"), CsvData.class);
                builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
                builtInVariableMap.put(controller.getMessage("error - Exception"), Exception.class);
                builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
                builtInVariableMap.put(controller.getMessage("table - Table"), Table.class);

                List<String> variables = new ArrayList<String>(builtInVariableMap.keySet());
                Collections.sort(variables);
                for (String variable : variables) {
                    builtInVariables.getSubMenu().addItem(variable, addVariable);
                }

                menuLayout.add(builtInVariableMenu);

                MenuBar dataVariableMenu = new MenuBar();

                IDdlReader ddlReader = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader();
                // The DDL reader looks up the target table by catalog, schema and table name. When
                // it returns null, no Data Variables menu is built.
                Table table = ddlReader.readTable(loadFilter.getTargetCatalogName(),
                        loadFilter.getTargetSchemaName(), loadFilter.getTargetTableName());
                if (table != null) {
                    dataVariablesMenu = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
                    dataVariablesMenu.add(ButtonFactory.getDropdownIcon());

                    String[] columnNames = table.getColumnNames();
                    String[] oldColumnNames = table.getColumnNames();

                    for (int i = 0; i < oldColumnNames.length; i++) {
                        // Adds an "old_" variant for each column. For columns ID and NAME, the
                        // sorted list is ID, NAME, old_ID, old_NAME, because uppercase letters
                        // sort before lowercase in natural String order.
                        oldColumnNames[i] = "old_" + oldColumnNames[i];
                    }
                    columnNames = ArrayUtils.addAll(columnNames, oldColumnNames);
                    Arrays.sort(columnNames);

                    // Reassigning the variable does not affect the built-in items already added
                    // with the first listener. This listener inserts the whole label, not just a
                    // prefix.
                    addVariable = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
                        int insertIndex = currentEditor.getCursorPosition();
                        String text = currentEditor.getValue();
                        MenuItem item = event.getSource();
                        if (text != null) {
                            currentEditor.setValue(text.substring(0, insertIndex) + item.getText()
                                    + text.substring(insertIndex));
                        } else {
                            currentEditor.setValue(item.getText());
                        }
                    };
                    
                    for (String columnName : columnNames) {
                        // Labels are upper-cased, so the example list appears as ID, NAME, OLD_ID,
                        // OLD_NAME, and that exact text is inserted.
                        dataVariablesMenu.getSubMenu().addItem(columnName.toUpperCase(), addVariable);
                    }
                    menuLayout.add(dataVariableMenu);
                }
                this.add(menuLayout);
            }

            scriptTabs = new TabSheet();
            scriptTabs.addThemeVariants(TabsVariant.LUMO_SMALL);
            scriptTabs.setSizeFull();
            // The listener is registered before any editor is added, so currentEditor gets set as
            // tabs are created.
            scriptTabs.addSelectedTabChangeListener((ComponentEventListener<SelectedChangeEvent> & Serializable) componentEvent -> {
                onTabChanged(componentEvent);
            });

            // The order of these calls fixes the tab order. applyScripts and tryClose both depend
            // on it.
            ScriptEditor beforeWriteScriptEditor = addEditor(controller.getMessage("Before Write"));
            ScriptEditor afterWriteScriptEditor = addEditor(controller.getMessage("After Write"));
            ScriptEditor batchCompleteScriptEditor = addEditor(controller.getMessage("Batch Complete"));
            ScriptEditor batchCommitScriptEditor = addEditor(controller.getMessage("Batch Commit"));
            ScriptEditor batchRollbackScriptEditor = addEditor(controller.getMessage("Batch Rollback"));
            ScriptEditor handleErrorScriptEditor = addEditor(controller.getMessage("Handle Error"));

            beforeWriteScriptEditor.setValue(loadFilter.getBeforeWriteScript());
            afterWriteScriptEditor.setValue(loadFilter.getAfterWriteScript());
            batchCompleteScriptEditor.setValue(loadFilter.getBatchCompleteScript());
            batchCommitScriptEditor.setValue(loadFilter.getBatchCommitScript());
            batchRollbackScriptEditor.setValue(loadFilter.getBatchRollbackScript());
            handleErrorScriptEditor.setValue(loadFilter.getHandleErrorScript());

            if (isJavaLoadFilter()) {
                beforeWriteScriptEditor.setInterfaceClasses(JavaLoadFilter.class);
                afterWriteScriptEditor.setInterfaceClasses(JavaLoadFilter.class);
                batchCompleteScriptEditor.setInterfaceClasses(JavaLoadFilter.class);
                batchCommitScriptEditor.setInterfaceClasses(JavaLoadFilter.class);
                batchRollbackScriptEditor.setInterfaceClasses(JavaLoadFilter.class);
                handleErrorScriptEditor.setInterfaceClasses(JavaLoadFilter.class);

                // Uses the first public method named execute that getMethods reports. If none
                // exists, the editors receive null.
                Method execute = null;
                for (Method method : JavaLoadFilter.class.getMethods()) {
                    if (method.getName().equals("execute")) {
                        execute = method;
                        break;
                    }
                }

                beforeWriteScriptEditor.setMethod(execute);
                afterWriteScriptEditor.setMethod(execute);
                batchCompleteScriptEditor.setMethod(execute);
                batchCommitScriptEditor.setMethod(execute);
                batchRollbackScriptEditor.setMethod(execute);
                handleErrorScriptEditor.setMethod(execute);
                

            } else if (isBshLoadFilter()) {
                // Each BSH editor gets its own completion provider over the shared built-in
                // variable map.
                beforeWriteScriptEditor.getEditor().addValueChangeListener(
                        new AceCompletionProvider(beforeWriteScriptEditor.getEditor(),
                                builtInVariableMap));
                afterWriteScriptEditor.getEditor().addValueChangeListener(
                        new AceCompletionProvider(afterWriteScriptEditor.getEditor(),
                                builtInVariableMap));
                batchCompleteScriptEditor.getEditor().addValueChangeListener(
                        new AceCompletionProvider(batchCompleteScriptEditor.getEditor(),
                                builtInVariableMap));
                batchCommitScriptEditor.getEditor().addValueChangeListener(
                        new AceCompletionProvider(batchCommitScriptEditor.getEditor(),
                                builtInVariableMap));
                batchRollbackScriptEditor.getEditor().addValueChangeListener(
                        new AceCompletionProvider(batchRollbackScriptEditor.getEditor(),
                                builtInVariableMap));
                handleErrorScriptEditor.getEditor().addValueChangeListener(
                        new AceCompletionProvider(handleErrorScriptEditor.getEditor(),
                                builtInVariableMap));
            }

            // The editors are listed in the same order as the tabs and as the originalScripts
            // snapshot.
            editors = new ArrayList<ScriptEditor>();
            editors.add(beforeWriteScriptEditor);
            editors.add(afterWriteScriptEditor);
            editors.add(batchCompleteScriptEditor);
            editors.add(batchCommitScriptEditor);
            editors.add(batchRollbackScriptEditor);
            editors.add(handleErrorScriptEditor);

            addAndExpand(scriptTabs);
            // Only works if the tab-change listener has already assigned currentEditor while the
            // tabs were added. It sets the selected editor to the Before Write script.
            currentEditor.setValue(loadFilter.getBeforeWriteScript());
        }

        protected ScriptEditor addEditor(String caption) {
            ScriptEditor scriptEditor = new ScriptEditor();

            // JAVA and BSH filters get matching editor modes. Every other filter type gets SQL
            // mode.
            if (isJavaLoadFilter()) {
                scriptEditor.setMode(EditorMode.JAVA);
            } else if (isBshLoadFilter()) {
                scriptEditor.setMode(EditorMode.BSH);
            } else {
                scriptEditor.setMode(EditorMode.SQL);
            }
            // Clears the method by default. Java filters have it set afterwards in the
            // constructor.
            scriptEditor.setMethod(null);
            scriptEditor.setSizeFull();
            scriptTabs.add(scriptEditor, caption);

            return scriptEditor;
        }

        public ScriptEditor getCurrentEditor() {
            return currentEditor;
        }

        public List<ScriptEditor> getEditors() {
            return editors;
        }

        protected void validateScript() {
            // Only the currently selected tab is validated, not all six scripts.
            currentEditor.validate();
        }

        private final boolean isJavaLoadFilter() {
            return loadFilter.getLoadFilterType() == LoadFilterType.JAVA;
        }

        private final boolean isBshLoadFilter() {
            return loadFilter.getLoadFilterType() == LoadFilterType.BSH;
        }

        // Tabs are read in the order the editors were added
        protected void applyScripts() {
            // Makes exactly six next() calls, so the TabSheet must iterate over exactly the six
            // editors, in the order they were added.
            Iterator<Component> i = scriptTabs.iterator();
            loadFilter.setBeforeWriteScript(((ScriptEditor) i.next()).getValue());
            loadFilter.setAfterWriteScript(((ScriptEditor) i.next()).getValue());
            loadFilter.setBatchCompleteScript(((ScriptEditor) i.next()).getValue());
            loadFilter.setBatchCommitScript(((ScriptEditor) i.next()).getValue());
            loadFilter.setBatchRollbackScript(((ScriptEditor) i.next()).getValue());
            loadFilter.setHandleErrorScript(((ScriptEditor) i.next()).getValue());
        }

        @SuppressWarnings("unchecked")
        private void onTabChanged(SelectedChangeEvent event) {
            EnhancedTab selectedTab = scriptTabs.getSelectedTab();
            // Reads the selected tab twice; both reads come from the same selection, so
            // selectedTab and currentEditor describe one tab.
            currentEditor = (ScriptEditor) scriptTabs.getSelectedTab().getComponent();

            if (dataVariablesMenu != null) {
                String caption = selectedTab.getName();
                // Data Variables can be inserted only on the Before Write and After Write tabs,
                // matched against their localized captions.
                dataVariablesMenu.setEnabled(caption.equals(controller.getMessage("Before Write")) ||
                        caption.equals(controller.getMessage("After Write")));
            }
        }
    }

    /**
     * Defined as an inner class of the panel, not of the dialog, so the toggler below reaches the
     * panel's cancelButton and escapeShortcut fields.
     */
    class ScriptEditor extends CodeEditorPanel {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings("unchecked")
        public ScriptEditor() {
            // These default interfaces are replaced by JavaLoadFilter when the ScriptPanel edits a
            // Java filter.
            setInterfaceClasses(IDatabaseWriterFilter.class, IDatabaseWriterErrorHandler.class);
            // Escape closes the dialog only while no editor popup is open
            shortcutToggler = (opened) -> {
                // Each transition acts only once. Opening removes the shortcut only if it is
                // registered, and closing adds it again only if it is missing.
                if (opened && escapeShortcut!=null) {
                    escapeShortcut.remove();
                    escapeShortcut = null;
                } else if (!opened && escapeShortcut==null) {
                    escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                }
            };            
        }

        @Override
        protected void compile() throws Exception {
            IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
            // Wraps the editor text as the body of execute in a class that implements
            // JavaLoadFilter. The compiled class is discarded, and any exception passes to the
            // caller through the throws clause.
            extensionService.getCompiledClass(""
                    + 
                    "import org.norsator.symmetric.load.*;\n"
                    + "import org.norsator.symmetric.io.data.*;\n"
                    + "import org.norsator.db.model.*;\n"
                    + "import java.util.*;\n"
                    + "public class JavaDatabaseWriterFilterExt implements JavaDatabaseWriterFilter.JavaLoadFilter { \n"
                    + "    public boolean execute(DataContext context, Table table, CsvData data, Exception error) {\n\n" + getValue()
                    + "\n\n" + "   }\n"
                    + "}\n");

        }

        protected int countHeaderLines() {
            // The header line count comes from JavaDatabaseWriterFilter instead of being counted
            // from the wrapper text in compile.
            return JavaDatabaseWriterFilter.countHeaderLines();
        }
    }
}
