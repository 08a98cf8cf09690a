/*
 * Extends the select-from-sym source to choose how rows for a select-from-table event are read,
 * based on the target platform. A Mongo target gets a Mongo table source. SQL Server and Sybase
 * ASE get bulk-copy sources when their bcp parameters are set, and every other case gets the
 * inherited source. Callers can also set the target table directly or from a trigger history, and
 * attach a data context that supplies the isSingleLocalTarget flag passed to the bulk sources.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.db.bulk.AseBulkLoader;
import com.norsator.symmetric.db.bulk.MsSqlBcpCommandFactory;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.mongo.MongoSelectFromTableSource;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.SelectFromSymDataSource;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableSource;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public class ProSelectFromSymDataSource extends SelectFromSymDataSource {

    /**
     * Null until setDataContext is called; isSingleLocalTarget reads its flag from it.
     */
    protected DataContext dataContext;

    public ProSelectFromSymDataSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch,
            Node sourceNode, Node targetNode, ProcessInfo processInfo, boolean containsBigLob) {
        super(engine, outgoingBatch, sourceNode, targetNode, processInfo, containsBigLob);
    }
    

    @Override
    protected SelectFromTableSource createSelectFromTableSource(SelectFromTableEvent event) {
        // The choice uses the target dialect's target platform, not the source platform.
        IDatabasePlatform platform = engine.getTargetDialect().getTargetPlatform();
        if (platform instanceof MongoPlatform) {
            MongoPlatform mongoPlatform = (MongoPlatform) engine.getTargetDialect().getTargetPlatform(); 
            return new MongoSelectFromTableSource(engine, outgoingBatch, batch, event, mongoPlatform);
        } else if (platform instanceof MsSql2000DatabasePlatform &&
                parameterService.is("mssql.bulk.extract.use.bcp")) {
            return new MsSqlBcpCommandFactory(engine, outgoingBatch, 
                    batch, event, isSingleLocalTarget());
        } else if (platform instanceof AseDatabasePlatform &&
                parameterService.is("ase.bulk.extract.use.bcp")) {
            return new AseBulkLoader(engine, outgoingBatch, batch, event, isSingleLocalTarget());
        } else {
        return super.createSelectFromTableSource(event);
        }
    }
    
    protected boolean isSingleLocalTarget() {        
        // The result is false when no data context is set or the key is absent; a stored value
        // that is not a Boolean makes the cast throw ClassCastException.
        Boolean isSingleLocalTarget = null;
        if (dataContext != null) {
            isSingleLocalTarget = (Boolean) dataContext.get("isSingleLocalTarget");
        }        
        return isSingleLocalTarget != null ? isSingleLocalTarget.booleanValue() : false;
    }

    public void setTargetTableFromTriggerHist(TriggerHistory triggerHistory) {        
        // The trigger router is found by trigger history id; when none is found, targetTable keeps
        // its previous value.
        TriggerRouter triggerRouter = triggerRoutersByTriggerHist
                .get(triggerHistory.getTriggerHistoryId());
        if (triggerRouter != null) {
            targetTable = columnsAccordingToTriggerHistory
                    .lookup(triggerRouter.getRouterId(), triggerHistory, true, false, false, true);
        }
    }

    public void setTargetTable(Table targetTable) {
        this.targetTable = targetTable;
    }

    public void setDataContext(DataContext dataContext) {
        this.dataContext = dataContext;
    }

}
