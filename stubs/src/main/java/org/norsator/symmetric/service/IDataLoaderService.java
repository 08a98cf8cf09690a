/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.io.IOException;
import java.util.List;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.symmetric.transport.IIncomingTransport;

public interface IDataLoaderService {

    List<String> getAvailableDataLoaderFactories();

    List<ConflictNodeGroupLink> getConflictSettingsNodeGroupLinks();

    List<ConflictNodeGroupLink> getConflictSettinsNodeGroupLinksFromDb(NodeGroupLink link);

    void save(ConflictNodeGroupLink settings);

    void saveAsCopy(ConflictNodeGroupLink settings);

    void rename(String oldId, ConflictNodeGroupLink settings);

    void delete(ConflictNodeGroupLink settings);

    void clearCache();

    List<IncomingBatch> loadDataBatch(String batchData);

    List<IncomingBatch> loadDataFromTransport(ProcessInfo processInfo, Node sourceNode, IIncomingTransport transport)
            throws IOException;

    void ignoreCurrentDataInError(IncomingBatch batch, boolean ignoreBatch, int lineNumber);

    IncomingError getCurrentIncomingError(long batchId, String nodeId);

    void updateIncomingError(IncomingError incomingError);
}
