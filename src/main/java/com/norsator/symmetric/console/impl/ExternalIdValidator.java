/*
 * Checks a proposed external ID for emptiness, duplication and disallowed characters, both as a
 * binder Validator with messages and as a boolean isValid. The set of taken IDs is filled once in
 * the constructor from the engine's nodes, and only when the uniqueness parameter is on; otherwise
 * it stays empty and every ID counts as unused.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;

public class ExternalIdValidator implements Validator<String> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Snapshot taken at construction; nodes added afterwards are not seen.
     */
    Set<String> externalIds = new HashSet<>();
    
    public ExternalIdValidator(ISymmetricEngine engine) {
        // A null engine skips loading, leaving only the empty and character checks.
        if (engine != null && engine.getParameterService().is("external.id.is.unique.enabled")) {
            for (Node node : engine.getNodeService().findAllNodes()) {
                externalIds.add(node.getExternalId());
            }
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins, so an ID that is both taken and
     * contains '#' is reported as in use. A null value throws NullPointerException on length.
     */
    public ValidationResult validate(String value, ValueContext context) {
        if (value.length() == 0) {
            return ValidationResult.error("Please Enter an External ID");
        } else if (!isUnused(value)) {
            return ValidationResult.error("External ID is already in use. Please choose a new ID.");
        } else if (!hasValidCharacters(value)) {
            return ValidationResult.error("External ID contains invalid character(s) and/or whitespace.");
        } else {
            return ValidationResult.ok();
        }
    }
    
    /**
     * Same checks as validate without the messages; an empty or blank string fails through
     * hasValidCharacters.
     */
    public boolean isValid(String str) {
        return isUnused(str) && hasValidCharacters(str);
    }
    
    private boolean isUnused(String str) {
        return !externalIds.contains(str);
    }

    /**
     * Whitespace is rejected only when the whole string is blank, so 'a b' passes while '  '
     * fails; any one of the listed characters fails the ID.
     */
    private boolean hasValidCharacters(String str) {
        boolean isValid = true;
        if (StringUtils.isBlank(str)) {
            isValid = false;
        } else {
            if (str.contains("<") || str.contains(">") || str.contains("[") || str.contains("]")
                    || str.contains("{") || str.contains("}") || str.contains("|") || str.contains("^")
                    || str.contains("%") || str.contains("\\") || str.contains("~") || str.contains("`")
                    || str.contains("#") || str.contains("&")) {
                isValid = false;
            }
        }
        return isValid;
    }

    @Override
    public ValidationResult apply(String value, ValueContext context) {
        return validate(value, context);
    }
}
