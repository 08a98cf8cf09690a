/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

/**
 * Told about the progress of a {@link DataProcessor}.
 */
public interface IDataProcessorListener {

    boolean beforeBatchStarted(DataContext context);

    void afterBatchStarted(DataContext context);

    void beforeBatchEnd(DataContext context);

    void batchSuccessful(DataContext context);

    void batchInError(DataContext context, Throwable ex);

    void batchProgressUpdate(DataContext context);

    void dataRowProcessed();
}
