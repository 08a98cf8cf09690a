/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

/**
 * The outcome of checking one permission: FAIL until the check passes.
 */
public class PermissionResult {

    public enum Status {
        PASS, FAIL
    }

    public enum PermissionCategory {
        TABLE_MODIFICATION, TRIGGERS, ADDITIONAL
    }

    private PermissionType permissionType;

    private PermissionCategory category;

    private String testDetails;

    private Status status = Status.FAIL;

    private String solution;

    private Throwable exception;

    public PermissionResult(PermissionType permissionType, String testDetails) {
        this.permissionType = permissionType;
        this.testDetails = testDetails;
        if (permissionType == PermissionType.CREATE_TABLE || permissionType == PermissionType.ALTER_TABLE
                || permissionType == PermissionType.DROP_TABLE) {
            category = PermissionCategory.TABLE_MODIFICATION;
        } else if (permissionType == PermissionType.CREATE_TRIGGER || permissionType == PermissionType.DROP_TRIGGER) {
            category = PermissionCategory.TRIGGERS;
        } else {
            category = PermissionCategory.ADDITIONAL;
        }
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(PermissionType permissionType) {
        this.permissionType = permissionType;
    }

    /**
     * Set from the permission type when the result is made.
     */
    public PermissionCategory getCategory() {
        return category;
    }

    public String getTestDetails() {
        return testDetails;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
