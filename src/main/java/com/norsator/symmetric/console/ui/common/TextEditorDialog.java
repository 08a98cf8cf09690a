/*
 * Offers an Ace editor in Java mode as a larger popup for editing a string field, copying the
 * field's value in when shown and back out on apply. Callers attach getFocusListener and
 * getBlurListener to a text area: focusing it refreshes the editor from the field and opens the
 * dialog, and the showing flag stops repeat focus events from reopening it until a blur arrives
 * while the dialog is closed.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;

public class TextEditorDialog extends FormDialog {

    private static final long serialVersionUID = 1L;

    private ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> focusListener;

    private ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> blurListener;
    
    /**
     * Both source and destination of the text; apply overwrites it with whatever the editor holds.
     */
    private final HasValue<?, String> formField;
    
    private Span descriptionLayout;

    /**
     * Created in addComponentsToLayout; the constructor's updateValue needs it to exist already.
     */
    protected AceEditor textField;
    /**
     * True from a focus-triggered open until a blur is seen while the dialog is closed.
     */
    boolean showing = false;

    @SuppressWarnings({ "serial", "rawtypes", "unchecked" })
    public TextEditorDialog(String title, String description, HasValue<?, String> formField, ConsoleController controller) {
        super(controller, title, null, false, (Object[])null);
                
        focusListener = (ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> & Serializable) (event) -> {
            if (!showing) {
                showing = true;
                updateValue();
                open();
            }
        };
        
        blurListener = (ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> & Serializable) (event) -> {
            // A blur while the dialog is still open leaves the flag set, so the next focus does
            // not open it a second time.
            if (!isOpened()) {
                showing = false;
            }
        };

        descriptionLayout.setText(description);
        
        cancelButton.setVisible(true);
        
        this.formField = formField;
        
        updateValue();
    }
    
    public void updateValue() {
        String value = formField.getValue();
        // A null field value leaves the editor's previous text in place.
        if (value != null) {
            textField.setValue(value);
        }
    }
    
    @Override
    protected boolean apply() {
        String value = textField.getValue();
        // The field is written before super.apply, so it already holds the new text whatever the
        // parent does next.
        formField.setValue(value);
        return super.apply();
    }

    @Override
    protected void addComponentsToLayout(VerticalLayout fieldLayout) {

        fieldLayout.setWidth("600px");

        descriptionLayout = new Span();
        fieldLayout.add(descriptionLayout);
        descriptionLayout.setWidth("580px");              

        textField = ButtonFactory.createAceEditor();
        textField.setMode(AceMode.java);
        textField.setWidthFull();
        textField.setHeight("425px");
        fieldLayout.add(textField);
        
        // Expanding the editor lets it take the dialog's spare height beyond its fixed 425px.
        fieldLayout.expand(textField);
        
    }

    public ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> getFocusListener() {
        return focusListener;
    }

    public ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> getBlurListener() {
        return blurListener;
    }
    
}
