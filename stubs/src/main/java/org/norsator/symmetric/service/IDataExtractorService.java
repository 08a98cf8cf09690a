/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.io.Writer;
import java.util.List;

import org.norsator.symmetric.io.stage.StagingFileLock;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.OutgoingBatch;

public interface IDataExtractorService {

    boolean extractOnlyOutgoingBatch(String nodeId, long batchId, Writer writer);

    StagingFileLock acquireStagingFileLock(OutgoingBatch batch);

    List<ExtractRequest> getTablesForExtractByLoadId(long loadId);

    List<ExtractRequest> getTablesForExtractByLoadIdAndNodeId(long loadId, String nodeId);
}
