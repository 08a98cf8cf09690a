/*
 * A dialog that edits one engine parameter stored for a given external id and node group. The
 * constructor picks an input widget from the parameter's type and loads the stored override,
 * falling back to the service's effective value and decrypting "enc:" values. It adds helper menus
 * for SQL and BeanShell parameters and footer buttons that depend on write privilege. Save turns
 * the widget back into a string, saves it (or deletes it when null), logs a console event, closes,
 * then calls onParameterChanged; Restore does the same with null after a confirmation. The cancel
 * button's Escape shortcut is removed while nested dialogs or notifications are open and added
 * back afterwards.
 */
package com.norsator.symmetric.console.impl;

import bsh.Parser;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AceCompletionProvider;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScriptConstants;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loading, saving and the change callback are public, non-final methods, so a subclass can
 * redirect where values come from and go to, or react after the dialog closes.
 */
public class ParameterEditPopup extends BaseDialog {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds whichever widget the constructor chose; later code casts it by type, and createMenuBar
     * and insertBuiltInVariable cast it to AceEditor, so they are only reached for editor-based
     * parameters.
     */
    protected HasSize editComponent;

    protected Button cancelButton;

    /**
     * Null means Escape is currently detached; setEscapeShortcutEnabled relies on this to decide
     * whether to add or remove the registration.
     */
    protected ShortcutRegistration escapeShortcut;

    /**
     * Scope of the stored override, used both when loading in loadParameters and when saving or
     * deleting in saveParameter.
     */
    private String externalId;
    private String nodeGroupId;

    /**
     * Passed through to onParameterChanged; nothing in this class assigns them, so they stay null
     * unless a subclass sets them.
     */
    protected TypedProperties oldParams = null;
    protected TypedProperties newParams = null;

    public ParameterEditPopup(ConsoleController controller,
            ParameterMetaData param, String externalId, String nodeGroupId) {
        super(controller, "Edit Parameter : %s", param.getKey());

        this.externalId = externalId;
        this.nodeGroupId = nodeGroupId;

        setResizable(true);

        // Register this shortcut listener directly with the UI (Ctrl+M toggles full size).
        UI.getCurrent().addShortcutListener(
                (Command & Serializable) () -> toggleFullSize(), Key.KEY_M, KeyModifier.CONTROL)
                .bindLifecycleTo(this);

        // Holds the description, any helper menus and the field; addAndExpand lets it fill the
        // dialog body.
        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();
        layout.setMargin(false);
        layout.setClassName("dialog-content");
        addAndExpand(layout);

        if (StringUtils.isNotBlank(param.getDescription())) {
            Span description = new Span(param.getDescription());
            description.setWidthFull();
            layout.add(description);
        }

        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();

        setWidth("660px");
        setHeight("550px");
        // Only code-type parameters whose key contains "bsh" get the Built-in Variables menu,
        // completion and the Validate button; other code types get a plain Java-mode editor.
        final boolean isBsh = param.isCodeType() && param.getKey().contains("bsh");
        // Type checks run in order and the first match wins. Checkboxes and single-line fields
        // shrink the dialog to 400px high, while text areas and editors keep 550px and fill it.
        if (param.isBooleanType()) {
            editComponent = new Checkbox(param.getKey());
            setHeight("400px");
        } else if (param.isTextBoxType()) {
            setResizable(true);
            editComponent = new TextArea(param.getKey());
            editComponent.setSizeFull();
        } else if (param.isSqlType()) {
            AceEditor editor = ButtonFactory.createAceEditor();
            editor.setMode(AceMode.sql);
            editComponent = editor;
            editComponent.setSizeFull();
        } else if (param.isXmlType()) {
            AceEditor editor = ButtonFactory.createAceEditor();
            editor.setMode(AceMode.xml);
            editComponent = editor;
            editComponent.setSizeFull();
        } else if (param.isCodeType()) {
            AceEditor editor = ButtonFactory.createAceEditor();
            editor.setMode(AceMode.java);
            editComponent = editor;
            editComponent.setSizeFull();
        } else if (param.isIntType()) {
            // This section is to provide a little more validation for integer
            // type fields
            String key = param.getKey();
            editComponent= new TextField(key);
            TextField textField = (TextField)editComponent;
            Integer intVal = 0;
            // The binder adds the converter's error message for non-integer input. setBean puts
            // the bean's 0 into the field at once, and the loaded value written further down
            // overwrites it; saveClicked reads the field text directly rather than the bean.
            Binder<Integer> binder = new Binder<Integer>();
            binder.setBean(intVal);

            binder.forField(textField)
                  .withConverter(new StringToIntegerConverter(
                          controller.getMessage("Value must be an integer")))
                  .bind(nVal -> getIntValue(nVal),
                        (m,n)-> setIntValue(m,n));

            editComponent.setWidthFull();
            setHeight("400px");
        } else {
            editComponent = new TextField(param.getKey());
            editComponent.setWidthFull();
            setHeight("400px");
        }

        Button restoreButton = null;

        // Only overrides stored for this external id and node group are returned here, so value is
        // null when none exists.
        TypedProperties params = loadParameters();
        Object value = params.get(param.getKey());

        // Engine and console parameter metadata are merged to find the default. Restore is offered
        // only when an override exists and either its key is unknown or its text differs from the
        // default; for example, stored "true" with default "false" shows Restore, while stored
        // "false" does not.
        Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData();
        map.putAll(ConsoleProperties.getDefaultParameters());

        if (value != null) {
            if (map.get(param.getKey()) == null
                    || !((String) value).equals(map.get(param.getKey()).getDefaultValue())) {
                restoreButton = new Button("Restore");
            }
        }

        // With no stored override, the dialog shows the effective value the parameter service
        // resolves for the key.
        if (StringUtils.isBlank((String) value)) {
            value = parameterService.getString(param.getKey());
        }

        // The checkbox needs a Boolean; parseBoolean gives true only for "true" in any case, so
        // any other text shows as unchecked.
        if (param.isBooleanType()) {
            try {
                value = Boolean.parseBoolean((String) value);
            } catch (Exception e) {
                value = Boolean.parseBoolean(param.getDefaultValue());
            }
        }

        if (value != null) {
            // Encrypted values are stored with an "enc:" prefix; the prefix is stripped and the
            // rest decrypted so the user edits plain text, and saveParameter adds the prefix back.
            if (param.isEncryptedType() && ((String) value).startsWith("enc:")) {
                value = controller.getSymmetricEngine().getSecurityService()
                        .decrypt(((String) value).substring("enc:".length()));
            }
            // AceEditor is not an AbstractField, so it needs its own String setter.
            if (editComponent instanceof AceEditor) {
                ((AceEditor) editComponent).setValue((String) value);
            } else if (editComponent instanceof AbstractField) {
                ((AbstractField) editComponent).setValue(value);
            }
        }

        // SQL parameters get Commands and Variables menus that insert script keywords into the
        // editor.
        if (param.isSqlType()) {
            HorizontalLayout dropDownLayout = new HorizontalLayout();

            // Offer drop down menu options specific to Sql type in
            // the Parameters screen.
            // "Commands" drop down menu contains SQL script commands specific
            // to parameter of type SQL.
            Map<String, Class<?>> commandMap = new HashMap<>();
            // Only the keys matter here; createMenuBar sorts and lists them, and the String.class
            // values are not read.
            for (String command : ScriptConstants.COMMANDS) {
                commandMap.put(command, String.class);
            }

            MenuBar commandMenu = createMenuBar("Commands", commandMap, editComponent);
            dropDownLayout.add(commandMenu);

            // "Variables" drop down menu contains available SQL variables.
            Map<String, Class<?>> variableMap = new HashMap<>();
            for (String variable : ScriptConstants.VARIABLES) {
                variableMap.put(variable, String.class);
            }

            MenuBar variableMenu = createMenuBar("Variables", variableMap, editComponent);
            dropDownLayout.add(variableMenu);

            layout.add(dropDownLayout);
        }

        // BeanShell parameters get a menu of the variables a script can use, plus completion on
        // those names.
        if (isBsh) {
            MenuBar builtInVariableMenu = new MenuBar();
            final MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            builtInVariables.add(ButtonFactory.getDropdownIcon());

            // Built in Variables drop down menu contains beanshell specific variables
            // <variable name> - <type>
            final Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            // Labels follow "name - Type"; insertBuiltInVariable inserts only the text before the
            // first space, so "engine - ISymmetricEngine" inserts "engine". The mapped classes are
            // handed to AceCompletionProvider.
            builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
            builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);

            // HashMap key order is unspecified, so names are sorted to give a stable menu.
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            Collections.sort(variables);

            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, e->{
                    insertBuiltInVariable(e);
                });
            }

            layout.add(builtInVariableMenu);

            ((AceEditor) editComponent).addValueChangeListener(new AceCompletionProvider((AceEditor) editComponent, builtInVariableMap));
        }

        VerticalLayout fieldLayout = new VerticalLayout();
        fieldLayout.setSizeFull();
        if (editComponent != null) {
            fieldLayout.add((Component) editComponent);
        }
        layout.add(fieldLayout);
        // Expanding the field layout lets the widget take the height left after the description
        // and menus.
        layout.expand(fieldLayout);

        if (restoreButton != null) {
            restoreButton.addClickListener((e) -> restoreClicked(controller, param, e));
            // Without write privilege on the Parameters Screen the button stays visible but
            // disabled, with a tooltip naming the user's role.
            if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
                restoreButton.setEnabled(true);
            } else {
                restoreButton.setEnabled(false);
                restoreButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
            getFooter().add(restoreButton);
        }

        if (isBsh) {
            Button validateButton = new Button(controller.getMessage("Validate"), e -> validateScript(e));
            getFooter().add(validateButton);
        }

        cancelButton = new Button(controller.getMessage("Cancel"));
        // The registration is kept so Escape can be detached while a confirmation or notification
        // is open and reattached later.
        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        cancelButton.addClickListener((e) -> closeDialog(e));

        Button saveButton = new Button(controller.getMessage("Save"));
        saveButton.addClassName("primary");
        saveButton.addClickListener((e) -> saveClicked(param, e));
        // Same privilege rule as Restore: Save is disabled with a role tooltip when the user
        // cannot write parameters.
        if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }
        getFooter().add(cancelButton, saveButton);
    }

    /**
     * This method generates the 'Commands' & 'Variables' menu items based on supplied arguments.
     * @param menuName The title of the menu item.
     * @param menuMap The dropdown submenu values and types
     * @param edit Not used; values are applied to the dialog's edit component.
     * @return the generated menu bar
     */
    protected MenuBar createMenuBar(String menuName, Map<String, Class<?>> menuMap, HasSize edit) {
        // The cast means this method only works when the dialog holds an AceEditor, which is true
        // for the SQL branch that calls it.
        final AceEditor editor = (AceEditor)editComponent;
        MenuBar menu = new MenuBar();
        MenuItem menuItems = menu.addItem(menuName);
        menuItems.add(ButtonFactory.getDropdownIcon());

        List<String> variables = new ArrayList<>(menuMap.keySet());
        Collections.sort(variables);

        for (String variable : variables) {
            // Each submenu item inserts its own label text into the editor through
            // applyCommandText.
            menuItems.getSubMenu().addItem(variable, e->{
                applyCommandText(editor, e);
            });
        }

        return menu;
    }

    /**
     * Hook with no behaviour here; it runs after the dialog has closed, getting the saved string,
     * or null after a restore.
     */
    public void onParameterChanged(TypedProperties oldParams, TypedProperties newParams,
            String value) {
    }

    public TypedProperties loadParameters() {
        return controller.getSymmetricEngine().getParameterService()
                .getDatabaseParameters(externalId, nodeGroupId);
    }

    /**
     * A non-null value is saved under the current user's id, prefixed with "enc:" after encryption
     * when required; null deletes the override so the parameter falls back to its inherited value.
     * A console event naming the key is logged in both cases, with this node as both source and
     * target.
     */
    public void saveParameter(String key, Object value, boolean isEncrypted) {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();

        if (value != null) {
            if (isEncrypted) {
                value = "enc:" + controller.getSymmetricEngine().getSecurityService()
                        .encrypt((String) value);
            }
            parameterService.saveParameter(externalId, nodeGroupId, key, value,
                    controller.getConsoleUser().getUserId());

            // Turning cluster locking on makes the cluster service refresh its lock entries right
            // away.
            if (key.equals("cluster.lock.enabled") && value.toString().equalsIgnoreCase("true")) {
                controller.getSymmetricEngine().getClusterService().refreshLockEntries();
            }
        } else {
            parameterService.deleteParameterWithUpdate(externalId, nodeGroupId, key);
        }

        String nodeId = controller.getSymmetricEngine().getNodeId();

        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Edit Parameter", nodeId, nodeId, null,
                key));
    }

    /**
     * Enables or disables the 'Escape' key as a click shortcut for the cancel button.
     * @param enable true to register the shortcut, false to remove it
     */
    protected void setEscapeShortcutEnabled(boolean enable) {
        // The null checks keep at most one Escape registration; enabling when already enabled, or
        // disabling when already disabled, does nothing.
        if (enable && escapeShortcut == null) {
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE).bindLifecycleTo(this);
        }
        else if (!enable && escapeShortcut != null ) {
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }

    /**
     * The applyCommandText method adds or replaces the value when a menu item has been selected.
     * @param editor
     * @param e
     */
    private static void applyCommandText(AceEditor editor, ClickEvent e){
        String text = editor.getValue();
        MenuItem item = (MenuItem)e.getSource();

        String var = item.getText();

        if (var.startsWith("comment")) {
            if (var.contains("begin")) {
                var = "/*";
            } else if (var.contains("end")) {
                var = "*/";
            } else {
                var =  var.substring(var.length() - 2, var.length());
            }
        }

        // An editor with a null value receives the text as its whole content; otherwise the text
        // replaces the current selection or is inserted at the cursor.
        if (text != null) {
            editor.replaceTextAtCurrentSelection(var);
        } else {
            editor.setValue(var);
        }
    }

    private void saveClicked(ParameterMetaData param, ClickEvent event) {
        String fieldValue = null;

        // This section is to provide a little more validation for integer
        // type fields
        if (param.isIntType()) {
            // Commas and periods are stripped before the check, so "1,000" is saved as "1000". A
            // failure shows a notification and returns, leaving the dialog open.
            fieldValue = ((TextField)editComponent).getValue().trim();
            fieldValue = fieldValue.replaceAll("[,.]", "");
            if (! FormatUtils.isInteger(fieldValue)) {
                Notification.show("Value is not an integer. Could not save.");
                return;
            }
        } else if (editComponent instanceof AceEditor) {
            fieldValue = ((AceEditor) editComponent).getValue();
        } else if (editComponent instanceof AbstractField) {
            // Checkbox values become "true" or "false"; other fields already hold strings.
            if (((AbstractField<?, ?>) editComponent).getValue() instanceof Boolean) {
                fieldValue = String
                        .valueOf(((AbstractField<?, ?>) editComponent).getValue());
            } else {
                fieldValue = (String) ((AbstractField<?, ?>) editComponent).getValue();
            }
        }

        // The value is saved before the dialog closes, and the hook runs last.
        saveParameter(param.getKey(), fieldValue, param.isEncryptedType());
        close();
        onParameterChanged(oldParams, newParams, fieldValue);
    }

    private void closeDialog(ClickEvent event) {
        close();
    }

    private void validateScript(ClickEvent event) {
        try {
            // The script is wrapped as the body of a method named test so loose statements parse.
            // Line() returns true at end of input, so the loop parses one statement per pass, and
            // a syntax error throws and its message is shown instead.
            Parser parser = new Parser(new StringReader("test() { " + ((AceEditor) editComponent).getValue() + "}"));
            while (!parser.Line()) {}

            CommonUiUtils.notify("", "Valid Bean Shell script." , opened -> {
                // Escape is detached while the notification is open so it does not also close this
                // dialog, then reattached when it closes.
                setEscapeShortcutEnabled(!opened);
            });
        } catch (Exception e) {
            CommonUiUtils.notify("", e.getMessage() , opened -> {
                setEscapeShortcutEnabled(!opened);
            });
        }
    }

    private void restoreClicked(
            ConsoleController controller,
            ParameterMetaData param, @SuppressWarnings("unused") ClickEvent event) {

        // Escape is detached so it cannot close this popup behind the confirmation. Only the No
        // path reattaches it, because Yes closes the popup.
        setEscapeShortcutEnabled(false);

        ConfirmDialog confirmDialog = new ConfirmDialog(controller.getMessage("Restore Parameter?"),
            controller.getMessage("Are you sure you want to restore the original value of this parameter?"),
            controller.getMessage("Yes"), e -> onRestoreConfirmed(param, e),
            controller.getMessage("No"), e -> onRestoreCancelled(e));

        confirmDialog.open();
    }

    private void onRestoreCancelled(@SuppressWarnings("unused") ConfirmDialog.CancelEvent e) {
        setEscapeShortcutEnabled(true);
    }

    private void onRestoreConfirmed(ParameterMetaData param,
            @SuppressWarnings("unused") ConfirmDialog.ConfirmEvent e) {
        // Restoring means deleting the stored override, so the parameter falls back to its
        // inherited value.
        saveParameter(param.getKey(), null, param.isEncryptedType());
        this.close();
        onParameterChanged(oldParams, newParams, null);
    }

    private void insertBuiltInVariable(ClickEvent event) {
        // This method inserts the variable text into the edit component.

        final AceEditor editor = (AceEditor)editComponent;
        String text = editor.getValue();
        MenuItem item = (MenuItem)event.getSource();
        // Keeps the text before the first space, turning a "name - Type" label into just the
        // variable name.
        String var = item.getText().substring(0, item.getText().indexOf(" "));
        if (text != null) {
            editor.replaceTextAtCurrentSelection(var);
        } else {
            editor.setValue(var);
        }
    }
    private static void setIntValue(Integer bean, Integer value) {
        bean = value;
    }
    /**
     * Getter for the integer binder; it returns the bean, which setBean set to 0.
     */
    private static Integer getIntValue(Integer bean) {
        return bean;
    }

    private void toggleFullSize() {
        // Any width other than "100%" counts as the normal size, so the first Ctrl+M maximizes,
        // and the next one always returns to 660x550, even if the dialog started at 400px high or
        // was resized.
        if (!"100%".equals(this.getWidth()) ) {
            // Switch to full size
            this.setWidth("100%");
            this.setHeight("100%");
        } else {
            // Switch to default size
            this.setWidth("660px");
            this.setHeight("550px");
        }
    }
}
