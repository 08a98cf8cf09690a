/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;

import org.norsator.db.model.Table;

public class DataMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Data data;

    protected Table table;

    protected TriggerRouter triggerRouter;

    protected Router router;

    protected Channel nodeChannel;

    public DataMetaData(Data data, Table table, TriggerRouter triggerRouter, Channel nodeChannel) {
        this.data = data;
        this.table = table;
        this.triggerRouter = triggerRouter;
        this.router = triggerRouter == null ? null : triggerRouter.getRouter();
        this.nodeChannel = nodeChannel;
    }

    public TriggerHistory getTriggerHistory() {
        return data == null ? null : data.getTriggerHistory();
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public void setTriggerRouter(TriggerRouter triggerRouter) {
        this.triggerRouter = triggerRouter;
    }

    public Router getRouter() {
        return router;
    }

    public void setRouter(Router router) {
        this.router = router;
    }

    public Channel getNodeChannel() {
        return nodeChannel;
    }

    public void setNodeChannel(Channel nodeChannel) {
        this.nodeChannel = nodeChannel;
    }
}
