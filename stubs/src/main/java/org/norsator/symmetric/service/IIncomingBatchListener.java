/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.DataContext;

public interface IIncomingBatchListener extends IExtensionPoint {

    boolean isInterestedInBatches();

    void batchStarted(DataContext context, ISymmetricDialect dialect);

    void batchCommitted(DataContext context, ISymmetricDialect dialect);
}
