/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.extension;

/**
 * Told of each step of a long task.
 */
public interface IProgressListener {

    void checkpoint(String engineName, int stepNumber, int totalSteps);
}
