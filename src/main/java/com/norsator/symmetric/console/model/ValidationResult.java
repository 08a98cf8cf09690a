/*
 * Pairs a VALID or INVALID status with a message. Both are set once in the constructor and only
 * read afterwards, and neither is checked for null.
 */
package com.norsator.symmetric.console.model;

public class ValidationResult {

    public static enum ValidationStatus {
        VALID, INVALID
    }

    private ValidationStatus status;

    private String message;

    public ValidationResult(ValidationStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

}
