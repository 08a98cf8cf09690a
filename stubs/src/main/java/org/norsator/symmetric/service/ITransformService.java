/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;

import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;

public interface ITransformService {

    List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns);

    List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns, boolean replaceTokens);

    List<TransformColumn> getTransformColumnsForTable(String transformId);

    Map<String, Object> getColumnTransforms();

    List<TransformTableNodeGroupLink> findTransformsFor(NodeGroupLink link, TransformPoint transformPoint);

    List<TransformTableNodeGroupLink> findTransformsFor(String sourceNodeGroupId, String targetNodeGroupId, String table);

    void saveTransformTable(TransformTableNodeGroupLink transformTable, boolean saveTransformColumns);

    void saveTransformTableAsCopy(String originalId, TransformTableNodeGroupLink transformTable);

    void renameTransformTable(String oldId, TransformTableNodeGroupLink transformTable);

    void deleteTransformTable(String transformTableId);

    void clearCache();
}
