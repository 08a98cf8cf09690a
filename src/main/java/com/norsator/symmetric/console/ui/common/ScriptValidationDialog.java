package com.norsator.symmetric.console.ui.common;

import bsh.Parser;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;

import java.io.Serializable;
import java.io.StringReader;

import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * A dialog window used to enter and validate Bean Shell scripts.
 */
public class ScriptValidationDialog extends TextEditorDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param title The title of the dialog.
     * @param description The header description.
     * @param formField The field whose value is edited in the dialog.
     * @param controller The console controller.
     */
    public ScriptValidationDialog(String title, String description, HasValue<?, String> formField,
            ConsoleController controller) {
        super(title, description, formField, controller);
        // Clicking outside does not close the dialog and discard the edited script.
        setCloseOnOutsideClick(false);
    }

    @Override
    protected void addButtonsToRightOfCancel() {
        Button validateButton = new Button(controller.getMessage("Validate"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    try {
                        // Wraps the text in a method body so bare statements parse as one
                        // declaration. Line() returns true at end of input. Any syntax error ends
                        // parsing with an exception.
                        Parser parser = new Parser(new StringReader("test() { " + textField.getValue() + "\n}"));
                        while (!parser.Line()) {
                            // Parse until the end of the input; syntax errors are thrown.
                        }
                        CommonUiUtils.notify("", "Valid Bean Shell script.");
                    } catch (Exception e) {
                        // Only the parse error's message is shown. The field value is left as it
                        // is.
                        CommonUiUtils.notify("", e.getMessage());
                    }
                });
        getFooter().add(validateButton);

    }

}
