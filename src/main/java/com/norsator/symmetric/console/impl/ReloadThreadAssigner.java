/*
 * Works in two passes over the same extract requests: one gives extract threads to requests in
 * status NE (logged as extracting), and one gives load threads to requests in status OK (logged as
 * loading). Each pass sizes a per-node thread pool with calculateThreadCount and seeds each node's
 * per-thread row totals from requests that already hold threads. It then gives each unassigned
 * request the least loaded thread under a row cap. The same request may gain both thread ids, and
 * the combined set of changed requests is returned. addDynamicQueues separately expands the reload
 * queue into numbered per-thread queues.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IReloadQueueThreadAssigner;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.ExtractRequest.ExtractStatus;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns reload extract and load threads to extract requests, spreading the rows across the
 * thread workloads of each node.
 */
public class ReloadThreadAssigner implements IBuiltInExtensionPoint, IReloadQueueThreadAssigner, ISymmetricEngineAware {

    /**
     * Value of initial.load.queue.use.all.threads, also used as its default, that lets
     * initWorkloadByNode choose the thread count from the load's own settings.
     */
    final static protected String AUTO = "auto";

    final protected Logger logger = LoggerFactory.getLogger(new EncodedString(new long[]{1278760054575187713L, 708597516668529269L,
            -6828260145649147778L, 716491715332151442L, -332565345809892134L, 4386048267040986492L,
            -1896426193850702384L, -1994859665260498025L}).toString());

    protected ISymmetricEngine engine;

    protected IParameterService parameterService;

    protected IConfigurationService configurationService;

    protected IOutgoingBatchService outgoingBatchService;

    protected IDataService dataService;

    protected ISqlMap sqlMap;

    /**
     * Returns a set, so a request given both an extract and a load thread appears once.
     */
    public Collection<ExtractRequest> assignThreadsToExtractRequests(List<ExtractRequest> extractRequests, Channel reloadChannel) {

        int maxExtractThreadCount = parameterService.getInt("initial.load.extract.thread.per.server.count");

        int maxSyncThreadCount = parameterService.getInt("initial.load.queue.sync.thread.count");

        // The minimum of 1 keeps at least one thread per workload, even when the configured
        // maximum is smaller than the number of workloads.
        int extractThreadCount = calculateThreadCount(extractRequests, 1, maxExtractThreadCount, ExtractStatus.NE);

        int syncThreadCount = calculateThreadCount(extractRequests, 1, maxSyncThreadCount, ExtractStatus.OK);

        Map<Long, TableReloadRequest> loads = loadTableReloadRequests(extractRequests);

        Set<ExtractRequest> requestsToUpdate = new HashSet<ExtractRequest>();

        requestsToUpdate.addAll(assignThreads(extractRequests, reloadChannel, extractThreadCount, loads, ExtractStatus.NE));

        requestsToUpdate.addAll(assignThreads(extractRequests, reloadChannel, syncThreadCount, loads, ExtractStatus.OK));

        return requestsToUpdate;
    }

    /**
     * Splits maxThreadCount evenly over the distinct node and load pairs with this status, using
     * integer division and never going below minThreadCount; for example, a maximum of 10 over 3
     * pairs gives 3, and over 0 pairs gives minThreadCount.
     */
    protected int calculateThreadCount(List<ExtractRequest> extractRequests, int minThreadCount, int maxThreadCount, ExtractStatus status) {

        Set<String> workload = new HashSet<String>();

        Set<String> workloadNodes = new HashSet<String>();

        for (ExtractRequest request : extractRequests) {
            if (request.getStatus() == status) {
                workload.add(request.getNodeId() + "+" + request.getLoadId());
                workloadNodes.add(request.getNodeId());
            }
        }
        
        // For loading, nodes that have ready queues but no requests in this list also count as
        // workloads and take a share of the threads; with ready queues turned off, a single load
        // thread is used.
        if (status == ExtractStatus.OK) {
            if (!parameterService.is("sync.use.ready.queues")) {
                return 1;
            }
            
            Map<String, Collection<String>> readyQueuesCache = outgoingBatchService.getReadyQueues(false);
            for (String nodeId : readyQueuesCache.keySet()) {
                if (! workloadNodes.contains(nodeId)) {
                    workload.add(nodeId);
                }
            }
        }

        return Integer.max(workload.size() == 0 ? 0 : maxThreadCount / workload.size(), minThreadCount);
    }

    protected Collection<ExtractRequest> assignThreads(List<ExtractRequest> extractRequests, Channel reloadChannel, int totalThreadCount,
            Map<Long, TableReloadRequest> loads, ExtractRequest.ExtractStatus status) {

        List<ExtractRequest> requestsToUpdate = new ArrayList<ExtractRequest>();

        boolean isMaxWorkload = false;

        // Row cap per thread: for example, 10 batches of 10000 rows allow 100000 rows before
        // findLeastLoadedThread skips a thread.
        int maxRows = reloadChannel.getMaxBatchToSend() * reloadChannel.getMaxBatchSize();

        // Passing true keeps every request with this status, whether or not it already has a
        // thread.
        List<ExtractRequest> requests = filterRequests(extractRequests, status, true);

        Map<String, List<Long>> workloadByNode = null;

        // For loading, the map is built even with no OK requests as long as any request exists,
        // because the partial pass below adds its nodes to it.
        if (!requests.isEmpty() || (status == ExtractRequest.ExtractStatus.OK && !extractRequests.isEmpty())) {
            workloadByNode = buildWorkloadByNode(requests, reloadChannel.getMaxBatchSize(), totalThreadCount, loads);
        }

        if (!requests.isEmpty()) {
            logger.info("Found {} extract requests to assign threads for {} with {} threads", requests.size(),
                    status == ExtractRequest.ExtractStatus.NE ? "extracting" : "loading",
                    totalThreadCount);
            isMaxWorkload = assignRequestThreads(requests, requestsToUpdate, maxRows, workloadByNode, status);
        }

        // assignRequestThreads returns true when no request needed a thread or when every node
        // ended full, and in both cases this pass is skipped. Otherwise, NE requests whose
        // getThreadId() is set are also given load threads, and their nodes are added to the
        // workload map.
        if (status == ExtractRequest.ExtractStatus.OK && !isMaxWorkload) {
            List<ExtractRequest> requestsForExtract = filterRequests(extractRequests, ExtractRequest.ExtractStatus.NE, false);

            if (!requestsForExtract.isEmpty()) {
                logger.info("Found {} extract requests partial to assign threads for loading with {} threads", requestsForExtract.size(),
                        totalThreadCount);
                initWorkloadByNode(workloadByNode, requestsForExtract, totalThreadCount, loads);
                assignRequestThreads(requestsForExtract, requestsToUpdate, maxRows, workloadByNode, status);
            }
        }

        return requestsToUpdate;
    }

    protected List<ExtractRequest> filterRequests(List<ExtractRequest> requests, ExtractStatus status, boolean unassigned) {
        List<ExtractRequest> filteredRequests = new ArrayList<ExtractRequest>();
        for (ExtractRequest request : requests) {
            if (request.getStatus() == status && (unassigned || request.getThreadId() != null)) {
                filteredRequests.add(request);
            }
        }
        return filteredRequests;
    }

    /**
     * Gives each request without a thread for this status the least loaded thread of its node and
     * adds its rows to that thread. A node is marked full when a request finds every thread at or
     * over maxRows, and the last request of a node decides its mark. Returns true only when every
     * marked node is full, which includes the case where no request needed a thread.
     */
    protected boolean assignRequestThreads(List<ExtractRequest> requests, List<ExtractRequest> requestsToUpdate, int maxRows,
            Map<String, List<Long>> workloadByNode, ExtractStatus status) {
        Map<String, Boolean> maxWorkloadByNode = new HashMap<String, Boolean>();
        logWorkload(workloadByNode);
        for (ExtractRequest request : requests) {

            Integer threadId = request.getThreadId(status);

            if (threadId == null) {
                List<Long> workloads = workloadByNode.get(request.getNodeId());
                threadId = findLeastLoadedThread(workloads, maxRows);

                if (threadId != null) {
                    request.setThreadId(threadId, status);
                    workloads.set(threadId, workloads.get(threadId) + request.getRows());
                    requestsToUpdate.add(request);
                    maxWorkloadByNode.put(request.getNodeId(), false);
                    logger.info("Assigning load ID {} extract request {} table {} to {} thread {}",
                            request.getLoadId(),
                            request.getRequestId(),
                            request.getTableName(),
                            status == ExtractRequest.ExtractStatus.NE ? "extract" : "load",
                            threadId);
                    logWorkload(workloadByNode);
                } else {
                    maxWorkloadByNode.put(request.getNodeId(), true);
                }              
            }
        }
        boolean isMaxWorkload = true;
        for (Boolean maxWorkload : maxWorkloadByNode.values()) {
            boolean nodeMaxWorkload = maxWorkload;
            isMaxWorkload &= nodeMaxWorkload;
        }
        return isMaxWorkload;
    }

    /**
     * Scans in index order and takes a thread only when its total is strictly smaller, so ties go
     * to the lower index. For example, [500, 200, 200] with maxRows 1000 gives 1, while [1000,
     * 1200] gives null.
     */
    protected Integer findLeastLoadedThread(List<Long> workloads, int maxRows) {

        Integer threadId = null;

        long smallestRowCount = Long.MAX_VALUE;

        for (int i = 0; i < workloads.size(); i++) {
            long rowCount = workloads.get(i);
            if (rowCount < smallestRowCount && rowCount < maxRows) {
                threadId = i;
                smallestRowCount = rowCount;
            }
        }

        return threadId;
    }
    
    protected void logWorkload(Map<String, List<Long>> workload) {
        if (logger.isDebugEnabled()) {          
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Entry<String, List<Long>> i : workload.entrySet()) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append("Node ").append(i.getKey()).append(" ").append(i.getValue());
                first = false;
            }
            logger.debug("Workload: {}", sb);
        }
    }

    protected Map<Long, TableReloadRequest> loadTableReloadRequests(List<ExtractRequest> extractRequests) {

        Map<Long, TableReloadRequest> loads = new HashMap<Long, TableReloadRequest>();

        // Table reload requests are fetched only when constraints are deferred, once per load id.
        // Otherwise the map stays empty, and the auto thread mode falls back to one thread per
        // node.
        if (parameterService.is("initial.load.defer.create.constraints")) {
            for (ExtractRequest request : extractRequests) {
                TableReloadRequest load = loads.get(request.getLoadId());
                if (load == null) {
                    load = dataService.getTableReloadRequest(request.getLoadId());
                    loads.put(load.getLoadId(), load);
                }
            }
        }

        return loads;
    }

    /**
     * Seeds each node's thread totals with requests that already hold a thread for their status.
     * Each such request counts at least a quarter batch, so 100 rows with a batch size of 10000
     * add 2500. Thread ids beyond the node's list are ignored.
     */
    protected Map<String, List<Long>> buildWorkloadByNode(List<ExtractRequest> requests, int maxBatchSize, int totalThreadCount,
            Map<Long, TableReloadRequest> loads) {

        Map<String, List<Long>> workloadByNode = new HashMap<String, List<Long>>();

        initWorkloadByNode(workloadByNode, requests, totalThreadCount, loads);

        for (ExtractRequest request : requests) {

            List<Long> workloads = workloadByNode.get(request.getNodeId());

            Integer threadId = request.getThreadId(request.getStatus());

            if (threadId != null && threadId < workloads.size()) {
                workloads.set(threadId, workloads.get(threadId) + Long.max(request.getRows(), maxBatchSize / 4));
            }
        }

        return workloadByNode;
    }

    /**
     * Adds a list of zero totals for each node not yet in the map and leaves existing nodes
     * untouched. The setting true gives every node totalThreadCount threads. The setting auto does
     * so only when the first request seen for the node belongs to a load that creates tables while
     * constraints are deferred. Any other value gives one thread.
     */
    protected void initWorkloadByNode(Map<String, List<Long>> workloadByNode, List<ExtractRequest> requests, int totalThreadCount,
            Map<Long, TableReloadRequest> loads) {
        String initialLoadUseAllThreads = parameterService.getString("initial.load.queue.use.all.threads", AUTO);
        boolean deferConstraints = parameterService.is("initial.load.defer.create.constraints");

        for (ExtractRequest request : requests) {
            List<Long> workloads = workloadByNode.get(request.getNodeId());
            if (workloads == null) {
                workloads = new ArrayList<Long>();

                int threadCount = 1;

                if (initialLoadUseAllThreads.equals(Boolean.TRUE.toString())) {
                    threadCount = totalThreadCount;
                } else if (initialLoadUseAllThreads.equals(AUTO)) {
                    TableReloadRequest load = loads.get(request.getLoadId());
                    if (load != null && load.isCreateTable() && deferConstraints) {
                        threadCount = totalThreadCount;
                    }
                }
                for (int i = 0; i < threadCount; i++) {
                    workloads.add(0l);
                }

                workloadByNode.put(request.getNodeId(), workloads);
            }
        }
    }

    @Override
    public void addDynamicQueues(Collection<String> queues, CommunicationType communicationType) {

        int reloadThreadCount = getReloadThreadCount(communicationType);

        // Adds reload!0 up to reload!n-1 only when the plain reload queue is present; for example,
        // 3 threads add reload!0, reload!1 and reload!2.
        if (queues.contains("reload")) {
            for (int i = 0; i < reloadThreadCount; i++) {
                queues.add("reload!" + i);
            }
        }
    }

    /**
     * Extract communication uses the extract thread count, push and pull use the sync thread
     * count, and any other type uses 1; values of 0 or less also become 1.
     */
    protected int getReloadThreadCount(CommunicationType communicationType) {
        int reloadThreadCount = 1;
        if (communicationType == CommunicationType.EXTRACT) {
            reloadThreadCount = parameterService.getInt("initial.load.extract.thread.per.server.count");
        } else if (communicationType == CommunicationType.PULL || communicationType == CommunicationType.PUSH) {
            reloadThreadCount = parameterService.getInt("initial.load.queue.sync.thread.count");
        }
        reloadThreadCount = reloadThreadCount > 0 ? reloadThreadCount : 1;
        return reloadThreadCount;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        // Must run before any threads are assigned, since every service used here is set only
        // here.
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.configurationService = engine.getConfigurationService();
        this.outgoingBatchService = engine.getOutgoingBatchService();
        this.dataService = engine.getDataService();
    }
}
