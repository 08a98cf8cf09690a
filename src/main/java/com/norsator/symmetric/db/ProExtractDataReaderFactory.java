/*
 * Builds the reader that extracts outgoing batch data, always returning a table-group aware
 * reader. It gathers the table group service, the Sybase ASE unitypes setting and the registered
 * extract filters from the engine. A plain select-from-sym source is swapped for the project's
 * subclass. The reader also receives the table groups for the source and target node groups.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.extract.ExtractDataReaderFactory;
import org.norsator.symmetric.extract.SelectFromSymDataSource;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.data.reader.IExtractDataFilter;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Node;

public class ProExtractDataReaderFactory extends ExtractDataReaderFactory {

    public ProExtractDataReaderFactory(ISymmetricEngine engine) {
        super(engine);
    }

    public ExtractDataReader getReader(IDatabasePlatform sourcePlatform, 
            IExtractDataReaderSource source,
            Node sourceNode, Node targetNode, IDatabasePlatform targetPlatform) {
        ITableGroupService tableGroupService = engine.getExtensionService()
                .getExtensionPoint(ITableGroupService.class);
        ISymmetricDialect symmetricDialect = engine.getSymmetricDialect();
        // Read from the dialect's parameter service on every call, so a changed setting takes
        // effect for the next reader.
        boolean isUsingUnitypes = symmetricDialect.getParameterService().is("sybase.ase.convert.unitypes.for.sync");
        List<IExtractDataFilter> filters = engine.getExtensionService().getExtensionPointList(IExtractDataFilter.class);
        // The table-group reader and the initial-load switch need the project's select source in
        // place of the host's.
        if (source instanceof SelectFromSymDataSource && !(source instanceof ProSelectFromSymDataSource)) {
            Batch batch = source.getBatch();
            source = new ProSelectFromSymDataSource(engine, engine.getOutgoingBatchService().findOutgoingBatch(batch.getBatchId(),
                    batch.getTargetNodeId()), sourceNode, targetNode, null, false);
        }
        // Both nodes must be non-null because their group ids are read. This lookup uses the
        // three-argument form, whereas the writer side also passes the JSON writer type.
        return new TableGroupDataReader(engine, 
                source,
                tableGroupService.getTableGroupHierByTableName(sourceNode.getNodeGroupId(),targetNode.getNodeGroupId(), false), 
                filters, isUsingUnitypes, targetPlatform);
    }

}
