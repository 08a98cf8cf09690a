/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.extension;

/**
 * Told how far a data-moving process has come.
 */
public interface IProcessInfoListener {

    void changeDataCount(long totalDataCount, long currentDataCount);
}
