/*
 * Provides the console screen that lists the engine's extensions in a grid and lets users create,
 * delete, copy and edit them, with a separate modal dialog for editing an extension's script text.
 * The panel supplies titles, columns, privilege checks and grid filling to its grid-panel base
 * class. The edit button and double-clicks both open an EditScriptsDialog. That dialog wraps a
 * ScriptEditorLayout, whose CodeEditorField compiles the text through the extension service for
 * validation. The dialog saves through the same service and then refreshes the panel. The Escape
 * shortcut on the dialog's cancel button is kept in panel fields so the editor field can release
 * and restore it.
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
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;

import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.AceCompletionProvider;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CodeEditorPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

public class ExtensionEditPanel extends AbstractGridPanel<Extension> implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    Button editButton;

    /**
     * Holds this panel once addButtonsMiddle has run, so dialogs opened from the listeners receive
     * the panel to refresh after a save.
     */
    ExtensionEditPanel panel;    
    /**
     * Set by each EditScriptsDialog and read by CodeEditorField to re-register Escape, so it
     * always refers to the most recently built dialog.
     */
    Button cancelButton;
    ShortcutRegistration escapeShortcut;
    /**
     * Guards init so the base class item click listener is replaced at most once, even if init
     * runs again.
     */
    boolean listenerPending = true;
    
    public ExtensionEditPanel(final ConsoleController controller) {
        super("Extensions are custom code written to a plug-in interface, " + 
            "which allows them to run inside the engine and change its default behavior.", controller);
    }
    
    @Override
    public void init() {
        super.init();
        if (listenerPending) {
            // Removes the base class click handling so that single clicks select and double-clicks
            // open the script editor, instead of the default behavior.
            itemClickListenerRegistration.remove();
            this.defaultItemClickListener = (ComponentEventListener<ItemClickEvent<Extension>> & Serializable)
                    componentEvent -> onItemDoubleClick(componentEvent);
            this.grid.addItemClickListener(defaultItemClickListener);
            listenerPending = false;
        }
    }
    
    @Override
    public String getTitleKey() {
        return "Extensions";
    }
    
    @Override
    public String getEditTitle() {
        return "Edit '%s' Extension";
    }

    @Override
    public String getNewTitle() {
        return "New Extension";
    }

    protected String extensionIdOf(Extension item) {
        return item.getExtensionId(); 
    }
    
    @Override
    protected AbstractEditForm<Extension> createForm(boolean newItemFlag, boolean deleteFlag) {
        return new ExtensionForm(controller, this.grid.getSelectedItems(), newItemFlag, deleteFlag);
    }


    @Override
    protected void itemSelected() {
        // The button is null until addButtonsMiddle has created it.
        if (editButton != null) {
            // Script editing works on one extension, so the button is enabled only when exactly
            // one row is selected and the user has write privilege.
            if (grid.getSelectedItems().size() == 1) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
                    editButton.setEnabled(true);
                    editButton.getElement().removeAttribute("title");
                } else {
                    editButton.setEnabled(false);
                }
            } else {
                editButton.setEnabled(false);
            }
        }
        // Runs apart from the branches above so a user without write privilege gets the role
        // tooltip whatever the selection size.
        if (editButton != null && !controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
            editButton.getElement().setAttribute("title", 
                    String.format("Your role '%s' does not have the privileges needed for this action.", 
                    controller.getConsoleUser().getRole()));
        }
    }

    @Override
    protected void noItemsSelected() {
        if (editButton != null) {
            this.editButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        this.editButton = new Button(message("Edit Script"));
        this.editButton.getStyle().set("margin", "4px");
        // Captured here because the panel reference is handed to dialogs created later from
        // listener lambdas.
        panel = this;
        this.editButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                componentEvent -> onEditButtonClick(componentEvent));
        if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
            this.editButton.setEnabled(true);
        } else {
            this.editButton.setEnabled(false);
            this.editButton.getElement().setAttribute("title", 
                    String.format("Your role '%s' does not have the privileges needed for this action.", 
                    controller.getConsoleUser().getRole()));                
        }
        // Users with read but not write privilege still see the button, but it stays disabled with
        // the role tooltip; users without read privilege do not see it at all.
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Extensions")) {
            buttonLayout.add(editButton);
        }
        // Brings the initial enabled state in line with an empty selection, since itemSelected has
        // not run yet.
        if (this.grid.getSelectedItems().isEmpty()) {
            noItemsSelected();
        }
    }

    @Override
    protected void initGrid() {
        // Creates a grid from the Extension bean, so a column exists for each bean property; the
        // extra ones are hidden in hideColumns.
        grid = new Grid<Extension>(Extension.class);
    }
    
    @Override
    protected void fillGrid(Grid<Extension> grid) {
        IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
        
        // Reuses the existing list when there is one. With a search value, only extensions whose
        // ID passes CommonUiUtils.isFilteredOut are added; with a blank value, the service's full
        // list replaces it.
        if (itemList != null) {
            itemList.clear();
        }
        
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<Extension> allExtensions = extensionService.getExtensions();
            for (Extension extension : allExtensions) {
                if (!CommonUiUtils.isFilteredOut(extension.getExtensionId(), searchValue)) {
                    itemList.add(extension);
                }
            }            
        } else {
            itemList = extensionService.getExtensions();
        }
        updateItems(itemList);
    }
    
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Returns false with no tooltip when nothing is selected; the role tooltip appears only
        // when rows are selected but the user lacks write privilege.
        if (!this.grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) return true;
            tooltip.append(String.format(
                "Your role '%s' does not have the privileges needed for this action.", 
                controller.getConsoleUser().getRole()));
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) return true;
        // Falls back to "unknown" so the tooltip never shows a null role.
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format(
            "Your role '%s' does not have the privileges needed for this action.", 
            consoleRoleId));
        return false;            
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {        
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) return true;
        // Same rule as isNewEnabled: write privilege enables the action, otherwise the role or
        // "unknown" goes into the tooltip.
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }          
        tooltip.append(String.format(
            "Your role '%s' does not have the privileges needed for this action.", 
            consoleRoleId));
        return false;            
    }
    
    @Override
    protected boolean gridCanBeModified() {
        // Either read privilege is enough; the script dialog uses this result to enable its Save
        // button.
        return controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Extensions") || 
                controller.getConsoleUser().hasPrivilegeRead("Edit Script Extensions");
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "extensionId";
    }
    
    @Override
    protected String[] getFilterColumns() {    
        String[] columns = {"extensionId"};
        return columns;
    }

    @Override
    protected Map<String,String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, which fixes the left-to-right order of the
        // columns.
        Map<String,String> columns = new LinkedHashMap<>();
        columns.put("extensionId", controller.getMessage("Extension ID"));
        columns.put("nodeGroupId", controller.getMessage("Node Group"));
        columns.put("extensionType", controller.getMessage("Type"));
        columns.put("interfaceName", controller.getMessage("Interface Name"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("extensionOrder", controller.getMessage("Order"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // These audit columns come from the bean-based grid but are not part of the visible column
        // set.
        this.grid.getColumnByKey("lastUpdateTime").setVisible(false);
        this.grid.getColumnByKey("lastUpdateBy").setVisible(false);
        this.grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_extensions";
    }
    
    @Override
    protected String getId(Extension item) {
        return extensionIdOf(item);
    }

    private void onEditButtonClick(ClickEvent<Button> e) {
        // Opens the dialog for the first item of the selection; itemSelected only enables the
        // button when exactly one item is selected.
        if (!grid.getSelectedItems().isEmpty()) {
            new EditScriptsDialog(this.grid.getSelectedItems().iterator().next(), panel).open();
        }
    }

    private void onItemDoubleClick(ItemClickEvent<Extension> e) {
        // Each click replaces the selection with the clicked row, so a multi-row selection
        // collapses to a single row.
        grid.deselectAll();
        grid.select(e.getItem());
        // Only the second click of a double-click opens the editor, and only for users with script
        // write privilege; other users just get the row selected.
        if (e.getClickCount() == 2 && e.getItem() != null) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
                new EditScriptsDialog(e.getItem(), panel).open();
            }
        }
    }
            
    class EditScriptsDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        /**
         * Owns the editor and the Extension being edited; saving copies the editor text into that
         * same Extension object.
         */
        private final ScriptEditorLayout scriptEditor;
        private final ExtensionEditPanel parentPanel;
        private VerticalLayout editorLayout;
        /**
         * Text as loaded from the extension, compared in close to decide whether unsaved changes
         * exist.
         */
        private final String originalText;
        /**
         * Registered on the UI rather than the dialog, so close removes it.
         */
        private ShortcutRegistration toggleShortcut;

        public EditScriptsDialog(Extension extension, ExtensionEditPanel panel) {
 
            scriptEditor = new ScriptEditorLayout(extension);
            parentPanel = panel;
            originalText = extension.getExtensionText();
            
            setModal(true);
            setResizable(true);
            setCloseOnOutsideClick(false);
            
            // Sizes the dialog from the browser window asynchronously; for a 1400 by 900 window it
            // becomes 1200px by 800px.
            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                (Page.ExtendedClientDetailsReceiver & Serializable) this::onDetailsSize);
            
            toggleShortcut = UI.getCurrent().addShortcutListener(
                (Command & Serializable)this::onShortcutToggle, Key.KEY_M, KeyModifier.CONTROL);
            
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle("[" + extension.getExtensionId() + "] Extension Code");
          
            editorLayout = new VerticalLayout();
            editorLayout.setSpacing(true);
            editorLayout.setWidthFull();
            editorLayout.setClassName("dialog-content");

            content.addAndExpand(editorLayout);

            MenuBar builtInVariableMenu = new MenuBar();
            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            builtInVariables.add(ButtonFactory.getDropdownIcon());
            
            ComponentEventListener<ClickEvent<MenuItem>> addVariable = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable)
                componentEvent -> onVariableClick(componentEvent);
            
            // A HashMap gives no defined order, so the labels are copied and sorted before
            // building the submenu.
            Map<String,Class<?>> builtInVariableMap = new HashMap<>();
            builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);    
            builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);
            
            // The same label-to-type map is passed to the completion provider below, so menu
            // entries and completions share one variable set.
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            Collections.sort(variables);
            
            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, addVariable);
            }
            
            editorLayout.add(builtInVariableMenu);

            // Completion suggestions are recomputed on each value change of the underlying Ace
            // editor.
            scriptEditor.getEditor().getEditor().addValueChangeListener(
                    new AceCompletionProvider(scriptEditor.getEditor().getEditor(), builtInVariableMap));
  
            scriptEditor.setHeight("200px");
            editorLayout.add(scriptEditor);
            editorLayout.expand(scriptEditor);
 
            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener(
                (ComponentEventListener<ClickEvent<Button>> & Serializable)
                componentEvent -> onValidateClick(componentEvent));

            Button saveButton = ButtonFactory.createPrimaryButton(
                controller.getMessage("Save"),false);
            saveButton.addClickListener(
                (ComponentEventListener<ClickEvent<Button>> & Serializable)
                (componentEvent) -> onSaveClick(extension, componentEvent));
            // Save depends on read privilege, through gridCanBeModified.
            saveButton.setEnabled(gridCanBeModified());
            cancelButton = new Button(controller.getMessage("Cancel"));
            // Stored in the panel field so CodeEditorField can remove and restore it while its
            // popup is open.
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                componentEvent -> onCancelClick(componentEvent));
            getFooter().add(validateButton, cancelButton, saveButton);         
        }
        
        /**
         * Copies the editor text into the extension before persisting it. On any exception it
         * logs, notifies the user and returns false so the dialog stays open. The copied text
         * stays in the extension object even when the save fails.
         */
        protected boolean save() {
            try {
                scriptEditor.saveText();
                controller.getSymmetricEngine().getExtensionService().saveExtension(scriptEditor.extension);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message(
                        "Failed to save.  Please check settings and try again."));
                return false;
            }
        }
        
        @Override
        public void close() {
            // Routes a plain close through the unsaved-change check.
            close(false);
        }
        
        /**
         * With force false, a dialog is shown when the text differs from the original: "a" versus
         * "a" closes at once, null versus "" asks first, and null versus null closes at once.
         */
        public void close(boolean force) {
            String script = scriptEditor.getEditor().getValue();
            // Ask for confirmation only when the script text was changed
            if (!force && (originalText != null || script != null) && (originalText == null || !originalText.equals(script))) {
                new ConfirmDialog(
                    controller.getMessage("Close Editor?"), 
                    controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"), 
                    controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e -> {
                        // The Yes answer calls back with force true, which skips the comparison
                        // and really closes.
                        close(true);
                    }, 
                    controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) e -> {
                    //no-op
                    }).open();
            } else {
                // Drops the UI-level Ctrl+M listener so it does not outlive the dialog.
                if (toggleShortcut != null) {
                    toggleShortcut.remove();
                    toggleShortcut = null;
                }
                super.close();
            }
        }
        
        private void onCancelClick(ClickEvent<Button> e) {
            close();
        }

        private void onSaveClick(Extension extension, ClickEvent<Button> e) {
            if (save()) {
                // Records the change, refreshes the grid, then forces the close because the text
                // is already saved and needs no confirmation.
                ExtensionEditPanel.this.addEvent("Extension Modified", extension.getExtensionId());
                parentPanel.onRefresh();
                close(true);
             }
        }
        
        private void onValidateClick(ClickEvent<Button> e) {
            scriptEditor.validateScript();
        }
        
        private void onVariableClick(ClickEvent<MenuItem> e) {
            // Menu text is "<variable> - <type>"; insert only the variable name
            String variable = e.getSource().getText().substring(0, 
                e.getSource().getText().indexOf(" "));
            scriptEditor.getEditor().getEditor().replaceTextAtCurrentSelection(variable);               
        }
        
        // Ctrl+M switches between full size and the default size
        private void onShortcutToggle() {
            // Any width other than "100%" switches to full size; at full size the window details
            // are fetched again to return to the window-relative size.
            if (!"100%".equals(getWidth())) {
                setWidth("100%");
                setHeight("100%");
            } else {
                UI.getCurrent().getPage().retrieveExtendedClientDetails(
                    (Page.ExtendedClientDetailsReceiver & Serializable) this::onDetailsSizeFull);
            }
        }

        private void onDetailsSizeFull(ExtendedClientDetails details) {
            // Keeps a 200px horizontal and 100px vertical margin from the browser's inner window
            // size.
            setWidth(details.getWindowInnerWidth() - 200 + "px");
            setHeight(details.getWindowInnerHeight() - 100 + "px");
        }
  
        private void onDetailsSize(ExtendedClientDetails details) {
            setWidth(details.getWindowInnerWidth() - 200 + "px");
            setHeight(details.getWindowInnerHeight() - 100 + "px");
        }
    }

    class ScriptEditorLayout extends VerticalLayout {
        private static final long serialVersionUID = 1L;
        
        protected CodeEditorField editor;
        protected Extension extension;

        public ScriptEditorLayout(Extension extension) {
            setSpacing(true);
            setSizeFull();
            getStyle().set("margin", "0");
            
            this.extension = extension;
            editor = new CodeEditorField();
            // Java extensions get the Java editor mode; every other extension type gets the BSH
            // mode.
            if (isJavaType()) {
                editor.setMode(CodeEditorPanel.EditorMode.JAVA);
            } else {
                editor.setMode(CodeEditorPanel.EditorMode.BSH);                    
            }
 
            editor.setSizeFull();
            addAndExpand(editor);
            
            // Loads the stored text after the mode is set; this is the value EditScriptsDialog
            // keeps as originalText.
            editor.setValue(extension.getExtensionText());   
            editor.setMethod(null);
        }
        
        public CodeEditorField getEditor() {
            return editor;
        }
        
        /**
         * Looks through the public methods of JavaDatabaseWriterFilter and returns the first whose
         * name matches, or null when none does. Overloads are not told apart.
         */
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
        
        private final boolean isJavaType() {           
            // Calls equals on the stored type, so the type is expected to be non-null.
            return extension.getExtensionType().equals(Extension.EXTENSION_TYPE_JAVA);
        }
        
        protected void saveText() {
            extension.setExtensionText(editor.getValue());
        }
    }

    class CodeEditorField extends CodeEditorPanel {
        private static final long serialVersionUID = 1L;

        public CodeEditorField() {
            
            // Gives the editor the extension point interface as its interface class.
            setInterfaceClasses(IExtensionPoint.class);
            
            // Release the Escape shortcut of the cancel button while the editor popup is open
            shortcutToggler = opened -> {
                // Runs when the editor popup opens or closes: opening removes Escape from the
                // cancel button, and closing re-registers it once. The null check keeps a second
                // open or close from acting twice.
                if (opened && escapeShortcut != null) {
                    escapeShortcut.remove();
                    escapeShortcut = null;                                    
                } else if (!opened && escapeShortcut == null) {
                    escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                }
            };

        }
        
        @Override
        protected int countHeaderLines() {
            // Returns zero, telling the base panel that no header lines come before the user's
            // code.
            return 0;
        }
        
        @Override
        protected void compile() throws Exception {
            // Compiles by handing the whole editor text to the extension service; any compilation
            // exception propagates to the caller of compile.
            controller.getSymmetricEngine().getExtensionService().getCompiledClass(getValue());            
        }        
        
    }

}
