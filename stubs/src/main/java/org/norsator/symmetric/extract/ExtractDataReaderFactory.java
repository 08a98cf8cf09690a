/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.extract;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.data.reader.IExtractDataFilter;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Node;

/**
 * Makes the reader that extracts a batch.
 */
public class ExtractDataReaderFactory {

    protected ISymmetricEngine engine;

    public ExtractDataReaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public ExtractDataReader getReader(IDatabasePlatform sourcePlatform, IExtractDataReaderSource source, Node sourceNode,
            Node targetNode, IDatabasePlatform targetPlatform) {
        List<IExtractDataFilter> filters = engine.getExtensionService().getExtensionPointList(IExtractDataFilter.class);
        return new ExtractDataReader(sourcePlatform, source, filters, false, targetPlatform);
    }
}
