/*
 * Turns trigger routers that have a data refresh type into work for each target node: either a
 * table compare request or a table reload request. process groups the current node's enabled,
 * non-system trigger routers by router, then calls createComparesAndReloads for each enabled node
 * in the router's target group. A compare is chosen only for the refresh types auto and
 * differences, and only when the license check passes and the cached source table has a primary
 * key, a unique index or sync key names. Every other case falls back to a reload.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.LicenseStatus;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IProDataRefreshService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProDataRefreshService implements IProDataRefreshService, ISymmetricEngineAware {

    protected final Logger log = LoggerFactory.getLogger(ProDataRefreshService.class);
    protected ISymmetricEngine engine;
    /**
     * Loaded lazily by getLicenseService.
     */
    protected LicenseStatus licenseService;
    
    @Override
    public void process() {
        // Nothing is scheduled until this node has an identity. The identity also supplies the
        // group whose trigger routers are examined.
        if (engine.getNodeService().findIdentity() == null) {
            return;
        }

        // Keyed by Router, so the grouping relies on Router's equals and hashCode.
        Map<Router, List<TriggerRouter>> routerTriggerMap = new HashMap<Router, List<TriggerRouter>>();
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getAllTriggerRoutersForCurrentNode(
                engine.getNodeService().findIdentity().getNodeGroupId());
        for (TriggerRouter triggerRouter : triggerRouters) {
            // Tables whose name starts with the symmetric dialect's table prefix are never
            // refreshed. The startsWith test is case-sensitive.
            if (triggerRouter.isEnabled() && !triggerRouter.getTrigger().getSourceTableName()
                    .startsWith(engine.getSymmetricDialect().getTablePrefix())) {               
                if (isReloadConfiguredTable(triggerRouter)) {
                    if (routerTriggerMap.get(triggerRouter.getRouter()) == null) {
                        routerTriggerMap.put(triggerRouter.getRouter(), new ArrayList<TriggerRouter>());
                    }
                    routerTriggerMap.get(triggerRouter.getRouter()).add(triggerRouter);
                }
            }
        }

        for (Map.Entry<Router, List<TriggerRouter>> entry : routerTriggerMap.entrySet()) {
            Router router = entry.getKey();

            Collection<Node> targetNodes = engine.getNodeService().findEnabledNodesFromNodeGroup(
                    router.getNodeGroupLink().getTargetNodeGroupId());

            // Each enabled node of the router's target group receives requests for every trigger
            // router in this router's list.
            Iterator<Node> iterator = targetNodes.iterator();
            while (iterator.hasNext()) {
                createComparesAndReloads(entry.getValue(), iterator.next().getNodeId(), router);
            }

        }

    }

    protected void createComparesAndReloads(List<TriggerRouter> triggerRouters, String targetNodeId, Router router) {
        // One timestamp is shared by all requests made in this call, for both create time and last
        // update time.
        Date createTime = new Date();

        ICompareService compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);

        for (TriggerRouter triggerRouter : triggerRouters) {

            // Any other non-blank refresh type goes straight to a reload. Calling equals on the
            // refresh type is safe here, because isReloadConfiguredTable has already required it
            // to be non-blank.
            if (triggerRouter.getDataRefreshType().equals("auto") || triggerRouter.getDataRefreshType().equals("differences")) {
            	Trigger trigger = triggerRouter.getTrigger();
            	// Table metadata comes from the target platform's cache. A null result fails the
            	// eligibility check and leads to a reload.
            	Table table = engine.getTargetDialect().getTargetPlatform().getTableFromCache(trigger.getSourceCatalogName(), trigger.getSourceSchemaName(), trigger.getSourceTableName(), false);
                if (isTableEligibleForCompare(table, trigger)) {

                    CompareRequest request = new CompareRequest();
                    request.setSourceNodeId(engine.getNodeId());
                    request.setTargetNodeId(targetNodeId);
                    request.setTriggerId(triggerRouter.getTriggerId());
                    request.setRouterId(router.getRouterId());
                    request.setCreateTime(createTime);
                    request.setChecksumAlgorithm("CRC32");
                    request.setUseRepair(true);
                    request.setDecimalScale(2);
                    request.setTimestampScale(3);
                    request.setRealScale(6);
                    request.setLastUpdateBy("Data Refresh Job");
                    request.setLastUpdateTime(createTime);
                    // The request becomes eligible 30 seconds after creation: created at time t,
                    // it is not processed before t plus 30 s.
                    request.setNotBefore(DateUtils.addSeconds(createTime, 30));
                    request.setUseInflight(false);
                    request.setUseChunking(true);
                    request.setUseRowLevel(true);
                    request.setUseTableChecksum(true);
                    
                    compareService.insertCompareRequest(request);
                } else {
                    createReload(targetNodeId, triggerRouter, createTime);
                }

            } else {
                createReload(targetNodeId, triggerRouter, createTime);
            }
        }
    }

    /**
     * Reload requests always set delete-first. Their create-table flag follows the
     * data.refresh.create.first parameter.
     */
    protected void createReload(String targetNodeId, TriggerRouter triggerRouter, Date createTime) {
        TableReloadRequest request = new TableReloadRequest();        
        
        request.setSourceNodeId(engine.getNodeId());
        request.setTargetNodeId(targetNodeId);
        request.setTriggerId(triggerRouter.getTriggerId());
        request.setRouterId(triggerRouter.getRouter().getRouterId());
        request.setDeleteFirst(true);
        request.setCreateTable(engine.getParameterService().is("data.refresh.create.first"));
        request.setCreateTime(createTime);
        request.setLastUpdateBy("Data Refresh Job");
        
        engine.getDataService().insertTableReloadRequest(request);
    }

    /**
     * Checks, in order: the license, that the cached table is present, then some row key, meaning
     * a primary key, at least one unique index or non-empty sync key names. Any failed check
     * returns false, and the caller then schedules a reload instead.
     */
    protected boolean isTableEligibleForCompare(Table table, Trigger trigger) {
        if (!getLicenseService().isLicensed()) {
            return false;
        }
        
        if (table == null) {
            return false;
        }
        
        if (!(table.hasPrimaryKey()
                || table.getUniqueIndices().length != 0
                || !StringUtils.isEmpty(trigger.getSyncKeyNames()))) {
            return false;
        }
        
        return true;
    }
    
    protected boolean isReloadConfiguredTable(TriggerRouter triggerRouter) {
        // A blank or null refresh type means the trigger router takes no part in data refresh.
        return StringUtils.isNotBlank(triggerRouter.getDataRefreshType());
    }

    
    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }
    
    protected LicenseStatus getLicenseService() {
        // The service is cached after the first lookup. If the lookup returns null, the next call
        // looks it up again.
        if (licenseService == null) {
            licenseService = (LicenseStatus) engine.getExtensionService().getExtensionPoint(LicenseStatus.class);
        }
        return licenseService;
    }

}
