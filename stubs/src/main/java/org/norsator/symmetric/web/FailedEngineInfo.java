/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

/**
 * An engine that could not start.
 */
public class FailedEngineInfo {

    protected String engineName;

    protected String propertyFileName;

    protected String errorMessage;

    protected Throwable exception;

    public FailedEngineInfo(String engineName, String propertyFileName, String errorMessage, Throwable exception) {
        this.engineName = engineName;
        this.propertyFileName = propertyFileName;
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    public String getEngineName() {
        return engineName;
    }

    public String getPropertyFileName() {
        return propertyFileName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Throwable getException() {
        return exception;
    }
}
