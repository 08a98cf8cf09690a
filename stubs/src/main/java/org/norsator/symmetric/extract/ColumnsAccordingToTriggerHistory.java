/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.extract;

import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * The table a trigger history describes, at the source or, with the router's target names, at
 * the target.
 */
public class ColumnsAccordingToTriggerHistory {

    protected ISymmetricEngine engine;

    protected Node sourceNode;

    protected Node targetNode;

    public ColumnsAccordingToTriggerHistory(ISymmetricEngine engine, Node sourceNode, Node targetNode) {
        this.engine = engine;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
    }

    public Table lookup(String routerId, TriggerHistory triggerHistory, boolean setTargetTableName, boolean useDatabaseDefinition,
            boolean addMissingColumns, boolean useTargetColumns) {
        Table table = null;
        if (useDatabaseDefinition) {
            table = engine.getSymmetricDialect().getTargetPlatform().getTableFromCache(triggerHistory.getSourceCatalogName(),
                    triggerHistory.getSourceSchemaName(), triggerHistory.getSourceTableName(), false);
            if (table != null) {
                table = table.copyAndFilterColumns(triggerHistory.getParsedColumnNames(), triggerHistory.getParsedPkColumnNames(), true,
                        addMissingColumns);
            }
        }
        if (table == null) {
            table = new Table(triggerHistory.getSourceCatalogName(), triggerHistory.getSourceSchemaName(),
                    triggerHistory.getSourceTableName(), triggerHistory.getParsedColumnNames(), triggerHistory.getParsedPkColumnNames());
        } else {
            table = table.copy();
        }
        if (setTargetTableName) {
            TriggerRouter triggerRouter = engine.getTriggerRouterService().findTriggerRouterById(triggerHistory.getTriggerId(), routerId,
                    false);
            if (triggerRouter != null) {
                table.setCatalog(triggerRouter.getTargetCatalog(table.getCatalog(), triggerHistory));
                table.setSchema(triggerRouter.getTargetSchema(table.getSchema(), triggerHistory));
                table.setName(triggerRouter.getTargetTable(triggerHistory));
            }
        }
        return table;
    }
}
