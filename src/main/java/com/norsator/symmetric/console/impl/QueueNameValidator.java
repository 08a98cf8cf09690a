package com.norsator.symmetric.console.impl;

import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Rejects a blank channel queue name and one that holds whitespace or a character that is not
 * safe in a URL.
 */
public class QueueNameValidator implements Validator<String> {

    private static final long serialVersionUID = 1L;

    private static final String INVALID_CHARACTERS = "<>[]{}|^%\\~`#&";

    @Override
    public ValidationResult apply(String value, ValueContext context) {
        if (StringUtils.isBlank(value)) {
            return ValidationResult.error("Queue is required");
        }
        for (char c : value.toCharArray()) {
            if (Character.isWhitespace(c) || INVALID_CHARACTERS.indexOf(c) >= 0) {
                return ValidationResult.error("Queue contains invalid characters and/or whitespace.");
            }
        }
        return ValidationResult.ok();
    }
}
