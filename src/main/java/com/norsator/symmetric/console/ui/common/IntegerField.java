package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.function.SerializablePredicate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text field for a whole number: it accepts digits only and keeps its value as a String. The
 * validators added with addValidator are checked on every value change; the first one that fails
 * marks the field invalid with its message.
 */
public class IntegerField extends TextField {

    private static final long serialVersionUID = 1L;

    private Map<SerializablePredicate<String>, String> validators = new LinkedHashMap<>();

    public IntegerField() {
        setAllowedCharPattern("[0-9]");
        setManualValidation(true);
        addValueChangeListener(event -> checkValidators(event.getValue()));
    }

    public void addValidator(SerializablePredicate<String> validator, String errorMessage) {
        validators.put(validator, errorMessage);
    }

    protected void checkValidators(String value) {
        for (Map.Entry<SerializablePredicate<String>, String> entry : validators.entrySet()) {
            if (!entry.getKey().test(value)) {
                setErrorMessage(entry.getValue());
                setInvalid(true);
                return;
            }
        }
        setErrorMessage(null);
        setInvalid(false);
    }

}
