/*
 * Runs table data comparisons between nodes. Each scheduled process() pass reads compare requests
 * and cancels those flagged cancelled. It turns new requests into one compare status plus one
 * numbered table status per table, and queues table steps for execution. Queued steps are
 * registered in executingCompare and handed to the node communication service, which calls back
 * execute(). There each step is dispatched by its status and level to the table, chunk, row or
 * repair handler. Remote nodes drive the same steps through handleStartCompare, handleGetCompare
 * and handlePutCompare, which exchange staged payloads. setSymmetricEngine must run first, since
 * it builds the SQL map and the handlers everything else uses.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.AbstractCompareService;
import com.norsator.symmetric.console.impl.ChunkCompareHandler;
import com.norsator.symmetric.console.impl.CompareAbortException;
import com.norsator.symmetric.console.impl.CompareRequestComparator;
import com.norsator.symmetric.console.impl.CompareTableProcessor;
import com.norsator.symmetric.console.impl.CompareTableStatusComparator;
import com.norsator.symmetric.console.impl.LicenseStatus;
import com.norsator.symmetric.console.impl.RepairHandler;
import com.norsator.symmetric.console.impl.ResourceTransferHandler;
import com.norsator.symmetric.console.impl.RowCompareHandler;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.exception.HttpException;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.RemoteNodeStatus;
import org.norsator.symmetric.model.RemoteNodeStatuses;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.INodeCommunicationService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.transport.OfflineException;
import org.norsator.symmetric.util.SymmetricUtils;
import org.norsator.util.AppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the compare service, as an engine-aware built-in extension, and as the executor that
 * the node communication service calls back for each queued COMPARE lock. The inherited engine,
 * parameterService and extensionService fields are set in setSymmetricEngine.
 */
public class CompareService extends AbstractCompareService
        implements ICompareService, IBuiltInExtensionPoint, ISymmetricEngineAware,
        INodeCommunicationService.INodeCommunicationExecutor {

    protected final Logger log = LoggerFactory.getLogger(CompareService.class);

    /**
     * Looked up from the extension service on the first process() pass, not in setSymmetricEngine.
     * process() reads isLicensed() from it before it handles any request.
     */
    protected LicenseStatus licenseService;

    /**
     * Named SQL statements, built in setSymmetricEngine from the platform and the table prefix, so
     * every query in this class needs that call to have run first.
     */
    protected ISqlMap sqlMap;

    /**
     * Table steps handed to the node communication service, keyed by source node, compare id and
     * step number. queueExecution puts entries under its synchronized monitor, while execute reads
     * and removes them without that monitor, hence the concurrent map. execute removes its entry
     * in finally, so the same step can be queued again later.
     */
    protected Map<String, CompareTableStatus> executingCompare = new ConcurrentHashMap<>();

    /**
     * Handler that execute calls for steps at level T.
     */
    protected CompareTableProcessor compareTable;

    /**
     * Handler that execute calls for steps at level C.
     */
    protected ChunkCompareHandler compareChunk;

    /**
     * Handler that execute calls for steps at level R.
     */
    protected RowCompareHandler compareRow;

    /**
     * Handler that execute calls for level F steps, and on the source for steps at status FI.
     */
    protected RepairHandler compareRepair;

    /**
     * Transfer handler, created in setSymmetricEngine with the engine and this service like the
     * other handlers.
     */
    protected ResourceTransferHandler transportMan;

    /**
     * Runs one scheduled pass, only on a node that has an identity and only while it holds the
     * cluster lock named Compare. Each loop iteration reads pending requests, splits them into
     * cancel, queue and create lists, and acts on them. The loop repeats only while some list was
     * non-empty and compare.immediate.if.request.found is set. Any exception ends the pass with an
     * error log rather than a rethrow.
     */
    public void process() {
        if (engine.getNodeService().findIdentity() != null &&
                engine.getClusterService().lock("Compare")) {
            try {
                // Fetched once and kept in the field, so later passes skip the extension lookup.
                if (licenseService == null) {
                    licenseService = (LicenseStatus) engine.getExtensionService().getExtensionPoint(LicenseStatus.class);
                }

                // Number of table steps each running compare may have queued in one pass, default
                // 1. Multiplied by the number of running compares, it also forms the starting
                // thread demand passed to processRequests.
                int perRequestCount = parameterService.getInt("compare.queue.per.request.count", 1);
                boolean progress = licenseService.isLicensed();
                // Without a license the loop body never runs, so no request is cancelled, queued
                // or created on this node.
                if (!progress) {
                    log.info("Compare is not licensed, so no compare requests are processed");
                }

                while (progress) {
                    // The select is bound with this node's id three times and the current time;
                    // which rows qualify is decided by the named SQL.
                    List<CompareRequest> requests =
                            engine.getSqlTemplate().query(
                                    sqlMap.getSql("selectCompareRequestsToProcessSql"),
                                    new CompareRequestRowMapper(),
                                    new Object[] { engine.getNodeId(),
                                            new Date(),
                                            engine.getNodeId(),
                                            engine.getNodeId() });

                    List<CompareRequest> requestsToProcess = new ArrayList<CompareRequest>();
                    List<CompareRequest> requestsToCancel = new ArrayList<CompareRequest>();
                    Map<String, CompareRequest> requestsToExecute = new HashMap<String, CompareRequest>();

                    // Cancelled requests are checked first, so a cancelled request is never queued
                    // or created even if it is already processed. Processed requests are keyed by
                    // source node and compare id, and putIfAbsent keeps the first request of each
                    // key, since all requests of one compare share its table statuses.
                    for (CompareRequest request : requests) {
                        if (request.isCancelled()) {
                            requestsToCancel.add(request);
                        } else if (request.isProcessed()) {
                            requestsToExecute.putIfAbsent(
                                    buildKey(request.getSourceNodeId(), request.getCompareId()),
                                    request);
                        } else {
                            requestsToProcess.add(request);
                        }
                    }

                    // Cancellation runs first, so steps are interrupted and marked before
                    // queueRequests could hand them out again. New requests are created last, so
                    // the demand from compares already running limits how many new ones start.
                    // Example: 3 running compares with a per-request count of 2 give a starting
                    // demand of 6.
                    cancelRequests(requestsToCancel);
                    queueRequests(requestsToExecute);
                    processRequests(requestsToProcess, requestsToExecute.size() * perRequestCount);

                    // Loops again only when this pass found work of any kind; an empty pass or a
                    // false immediate parameter ends the loop.
                    progress =
                            (requestsToCancel.size() > 0 || requestsToExecute.size() > 0
                                    || requestsToProcess.size() > 0)
                                    && parameterService.is("compare.immediate.if.request.found");

                    if (progress) {
                        // Waits compare.immediate.time.ms before reading requests again, giving
                        // the steps queued in this iteration time to start.
                        AppUtils.sleep(parameterService.getInt("compare.immediate.time.ms"));
                    }
                }
            } catch (Exception e) {
                // Logged, not rethrown, so the finally block below still releases the cluster lock
                // and the scheduler keeps calling this method.
                log.error("Error while processing compare requests", e);
            } finally {
                // Released in every case once taken, including after an exception, so another
                // cluster node can run the next pass.
                engine.getClusterService().unlock("Compare");
            }
        }

    }

    /**
     * Picks table steps to run for each already processed compare and hands them all to
     * queueExecution in one list. The status query is bound with the source node, the compare id
     * and 'OK'. When it returns no rows the compare is completed instead. At most perRequestCount
     * rows are examined per compare. Rows with the error flag are skipped, unless every row has
     * it.
     */
    protected void queueRequests(Map<String, CompareRequest> requestsToExecute) {
        List<CompareTableStatus> tablesToCompare = new ArrayList<CompareTableStatus>();

        // Read again here instead of being passed in; it must match the value process() used to
        // compute the thread demand.
        int perRequestCount = parameterService.getInt("compare.queue.per.request.count", 1);

        for (CompareRequest request : requestsToExecute.values()) {
            List<CompareTableStatus> tableStatuses =
                    engine.getSqlTemplate().query(
                            sqlMap.getSql("selectCompareTableStatusByCompareIdStatusSql"),
                            new CompareTableStatusRowMapper(),
                            new Object[] { request.getSourceNodeId(),
                                    request.getCompareId(),
                                    "OK" });

            // No rows back means no step is left to run for this compare. complete only writes on
            // the node that is the compare's source.
            if (tableStatuses.size() == 0) {
                complete(request);
            } else {
                // Stays true only when every returned step has its error flag set; one clean step
                // switches to the normal path, where errored steps are skipped.
                boolean allInError = true;
                for (CompareTableStatus tableStatus : tableStatuses) {
                    if (!tableStatus.isErrorFlag()) {
                        allInError = false;
                        break;
                    }
                }

                // Sorted only in the all-error case, so the comparator decides which errored steps
                // are retried first; otherwise the query order is kept.
                if (allInError) {
                    Collections.sort(tableStatuses, new CompareTableStatusComparator());
                }

                // The cap counts examined rows, not queued ones. Example with perRequestCount 2
                // and rows [s1 in error, s2, s3]: i=0 skips s1, i=1 queues s2, and the loop stops,
                // so only one step is queued this pass.
                for (int i = 0; i < tableStatuses.size() && i < perRequestCount; i++) {
                    CompareTableStatus tableStatus = tableStatuses.get(i);

                    if (!tableStatus.isErrorFlag() || allInError) {
                        // Attaching the request lets queueExecution skip steps of a cancelled
                        // compare and lets execute find the request's node ids.
                        tableStatus.setCompareRequest(request);
                        tablesToCompare.add(tableStatus);
                    }
                }
            }
        }

        // One call for all compares, so the free thread count applies to the combined list in the
        // order built above.
        queueExecution(tablesToCompare);
    }

    /**
     * Queues one table step and reports whether it counts as running. With cluster.lock.enabled
     * off it returns true at once. Otherwise it polls the statuses returned by the list form up to
     * 10 times at 500 ms intervals, about 5 seconds. It returns true as soon as they hold an
     * entry. If no poll finds one, or the sleep is interrupted, it returns false. It synchronizes
     * on the same monitor as the list form.
     */
    protected synchronized boolean queueExecution(CompareTableStatus tableStatus) {
        List<CompareTableStatus> list = new ArrayList<CompareTableStatus>();
        list.add(tableStatus);

        // Calls the list form with a one-element list, so the free-thread and lock-age checks
        // apply to this single step too.
        RemoteNodeStatuses nodeStatuses = queueExecution(list);

        // isRunning starts true only when cluster locking is off, so the polling loop below runs
        // only with cluster locking on.
        boolean isRunning = !parameterService.is("cluster.lock.enabled");

        if (!isRunning) {
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the wait early and reports not running.
                    return isRunning;
                }

                // The statuses object is the one passed to execute for this step, so any entry in
                // it counts as the step having started.
                if (nodeStatuses.size() > 0) {
                    isRunning = true;
                    return isRunning;
                }
            }
        }

        return isRunning;
    }

    /**
     * Hands each step to the node communication service as a COMPARE lock, up to the number of
     * free COMPARE threads. A step is sent only when its lock has no lock time, or was taken
     * before now minus compare.lock.timeout.ms. Otherwise the step is left for a later pass. The
     * returned statuses object is the one that each execute call receives.
     */
    protected synchronized RemoteNodeStatuses queueExecution(List<CompareTableStatus> tableStatuses) {
        INodeCommunicationService nodeCommunicationService =
                engine.getNodeCommunicationService();
        RemoteNodeStatuses nodeStatuses =
                new RemoteNodeStatuses(engine.getConfigurationService().getChannels(false));
        // Read once per call, so all steps in the list compete for the same snapshot of free
        // threads.
        int availableThreads =
                nodeCommunicationService
                        .getAvailableThreads(NodeCommunication.CommunicationType.COMPARE);

        if (log.isDebugEnabled() && tableStatuses.size() > 0) {
            log.debug("There are {} tables to compare and {} threads available", tableStatuses.size(), availableThreads);
        }

        // The index counts every entry, so a skipped cancelled step still uses a slot. Example:
        // with 2 free threads and [cancelled a, b, c], only b is handed out and c waits for a
        // later pass.
        for (int i = 0; i < tableStatuses.size() && i < availableThreads; i++) {
            CompareTableStatus status = tableStatuses.get(i);
            // Steps without an attached request are still queued; only a request known to be
            // cancelled blocks the step.
            if (status.getCompareRequest() == null || !status.getCompareRequest().isCancelled()) {
                // The lock is looked up by source node, this queue of compare id and step number,
                // and the COMPARE type, so each step of a compare has its own lock.
                String queue = buildKey(status.getCompareId(), status.getStepNumber());
                NodeCommunication lock = nodeCommunicationService.find(status.getSourceNodeId(), queue,
                        NodeCommunication.CommunicationType.COMPARE);

                // The default of 7200000 ms is two hours. Example: a lock taken three hours ago is
                // older than the cutoff and is taken over, while one taken one hour ago blocks the
                // step.
                Date lockTimeout = DateUtils.addMilliseconds(new Date(),
                        -parameterService.getInt("compare.lock.timeout.ms", 7200000));

                if (lock.getLockTime() == null || lock.getLockTime().before(lockTimeout)) {
                    // Registered before execution is requested, because execute finds the step by
                    // rebuilding this key from the lock's node id and queue.
                    String key = buildKey(status.getSourceNodeId(), status.getCompareId(), status.getStepNumber());
                    executingCompare.put(key, status);
                    lock.setDeleteOnUnlock(true);
                    log.debug("Calling for work on compare request {}-{}", status.getSourceNodeId(), queue);
                    // This service is passed as the executor, so the communication service calls
                    // back execute(NodeCommunication, RemoteNodeStatus) for this lock.
                    nodeCommunicationService.execute(lock, nodeStatuses, this);
                } else {
                    // A recent lock means the step is already being worked on, so it is not
                    // registered again.
                    log.debug("Compare request {} is still locked", status.getNodeCompareIdStep());
                }
            }
        }

        return nodeStatuses;
    }

    /**
     * Cancels a compare on a user's request. It interrupts running threads when the compare has an
     * id, waits 500 ms, then runs the cancelCompareRequest update with the user id, the current
     * time, the source node and the compare id. Marking table and compare statuses is left to
     * cancelRequests, for requests that process() reads back as cancelled.
     */
    public void cancelCompareRequest(String sourceNodeId, long compareId, String userId) {
        if (compareId != 0L) {
            interruptProcessInfo(sourceNodeId, compareId);
        }

        // Leaves interrupted threads a moment to stop before the request row is changed.
        AppUtils.sleep(500);

        // The compare id is bound with the dialect's id SQL type, and the other three values with
        // fixed types.
        engine.getSqlTemplate().update(
                sqlMap.getSql("cancelCompareRequest"),
                new Object[] { userId, new Date(), sourceNodeId, compareId },
                new int[] { Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, engine
                        .getSymmetricDialect().getSqlTypeForIds() });
    }

    /**
     * Stops and closes cancelled requests. It first interrupts threads of each affected compare
     * once and waits 500 ms, then updates table statuses, compare statuses and request rows. Which
     * rows change depends on whether this node is the source or the target, and on whether every
     * step of the compare is already CA.
     */
    protected void cancelRequests(List<CompareRequest> requests) {
        if (requests.size() > 0) {
            // Computed before any interrupt. It reads each compare's steps, passes the non-RQ ones
            // to cleanUp, and records whether all of them are CA.
            Map<String, Boolean> allCancelledMap = getAllCancelledMap(requests);

            // Tracks compares already interrupted, so each compare id is interrupted once even
            // when several of its requests are in the list.
            Set<String> interruptedCompareIds = new HashSet<String>();

            for (CompareRequest request : requests) {
                // Requests without a compare id are skipped, since interruptProcessInfo matches
                // threads by that id.
                if (request.getCompareId() != 0L && interruptedCompareIds.add(request.getNodeCompareId())) {
                    boolean isAllCancelled = BooleanUtils.toBoolean(allCancelledMap.get(request.getNodeCompareId()));

                    // Interrupts when the compare is not fully cancelled yet, or when it is and
                    // this node is its target with a positive id. A non-target node sends no
                    // interrupts for a fully cancelled compare.
                    if (!isAllCancelled || (isAllCancelled && request.getTargetNodeId().equals(engine.getNodeId())
                            && request.getCompareId() > 0)) {
                        interruptProcessInfo(request.getSourceNodeId(), request.getCompareId());
                    }
                }
            }

            // Waits once for all interrupted threads, rather than once per request, before any row
            // is written.
            AppUtils.sleep(500);

            // Separate from the interrupt set above, so each compare's status writes also happen
            // once.
            Set<String> cancelledCompareIds =
                    new HashSet<String>();
            // Deduplicates the log line per source node, target node and create time.
            Set<String> cancelledRequestIds =
                    new HashSet<String>();

            // One transaction for all requests, committed after each request. A failure therefore
            // rolls back only the request being written, and earlier requests stay committed.
            ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
            try {
                for (CompareRequest request : requests) {
                    // True only for the first request of each compare, so the status updates below
                    // run at most once per compare.
                    boolean shouldCancelCompareId =
                            request.getCompareId() != 0
                                    && cancelledCompareIds.add(request.getNodeCompareId());
                    boolean isAllCancelled =
                            BooleanUtils.toBoolean(allCancelledMap.get(request.getNodeCompareId()));

                    Date now = new Date();

                    // On the source, steps of a compare that is not yet fully cancelled are
                    // updated by cancelCompareTableStatus with CA. Once all steps are CA, the
                    // source writes nothing more here.
                    if (request.getSourceNodeId().equals(engine.getNodeId()) && shouldCancelCompareId) {
                        if (!isAllCancelled) {
                            transaction.prepareAndExecute(
                                    sqlMap.getSql("cancelCompareTableStatus"),
                                    new Object[] { "CA", now, now, now,
                                            request.getSourceNodeId(),
                                            request.getCompareId(), "OK" });
                            log.info("Cancelled compare request {}", request.getNodeCompareId());
                        }
                    } else if (request.getTargetNodeId().equals(engine.getNodeId()) && isAllCancelled &&
                            shouldCancelCompareId) {
                        // On the target, a fully cancelled compare has its steps updated with OK
                        // and its compare status cancelled, which closes the compare on the
                        // target's side.
                        transaction.prepareAndExecute(
                                sqlMap.getSql("cancelCompareTableStatus"),
                                new Object[] { "OK", now, now, now,
                                        request.getSourceNodeId(),
                                        request.getCompareId(), "OK" });
                        transaction.prepareAndExecute(
                                sqlMap.getSql("cancelCompareStatus"),
                                new Object[] { now, now, request.getSourceNodeId(), request.getCompareId() });
                        log.info("Cancelled compare request {}", request.getNodeCompareId());
                    }

                    // The request row is marked processed and completed on the source only while
                    // it was never processed, and on the target once the compare is fully
                    // cancelled. The log line is written only for requests that were not yet
                    // processed.
                    if ((request.getSourceNodeId().equals(engine.getNodeId()) && !request.isProcessed())
                            || (request.getTargetNodeId().equals(engine.getNodeId()) && isAllCancelled)) {
                        if (!request.isProcessed()
                                && cancelledRequestIds.add(request.getSourceNodeId()
                                        + "|" + request.getTargetNodeId() + "|" + request.getCreateTime())) {
                            log.info("Cancelled compare request between source {} and target {} created on {}",
                                    request.getSourceNodeId(), request.getTargetNodeId(),
                                    request.getCreateTime());
                        }
                        // Set on the request object before updateCompareRequests, because that
                        // method writes every flag from the object as it stands.
                        request.setProcessed(true);
                        request.setCompleted(true);
                        List<CompareRequest> list = new ArrayList<CompareRequest>();
                        list.add(request);
                        updateCompareRequests(transaction, list);
                    }

                    // Commits per request, inside the loop; the rollback in the catch only covers
                    // the request in progress.
                    transaction.commit();
                }
            } catch (RuntimeException e) {
                // Rolls back the uncommitted work of the current request, then rethrows to
                // process(), which logs it.
                transaction.rollback();
                throw e;
            } finally {
                transaction.close();
            }
        }
    }

    /**
     * Maps each source node and compare id to whether every step the query returns is CA. A
     * compare whose query returns no rows maps to true, since the flag starts true and nothing
     * clears it. Requests with compare id 0 get no entry. Callers read a missing entry as false
     * through BooleanUtils.toBoolean.
     */
    protected Map<String, Boolean> getAllCancelledMap(List<CompareRequest> requests) {
        Map<String, Boolean> allCancelledMap = new HashMap<String, Boolean>();
        // Ensures each compare is queried once even when several of its requests are cancelled
        // together.
        Set<String> cancelledCompareIds = new HashSet<String>();

        for (CompareRequest request : requests) {
            if (request.getCompareId() != 0L && cancelledCompareIds.add(request.getNodeCompareId())) {
                List<CompareTableStatus> tableStatuses =
                        engine.getSqlTemplate().query(
                                sqlMap.getSql("selectCompareTableStatusByCompareIdStatusSql"),
                                new CompareTableStatusRowMapper(),
                                new Object[] { request.getSourceNodeId(),
                                        request.getCompareId(),
                                        "OK" },
                                new int[] { Types.VARCHAR, engine.getSymmetricDialect().getSqlTypeForIds(),
                                        Types.CHAR });

                boolean isAllCancelled = true;
                for (CompareTableStatus tableStatus : tableStatuses) {
                    // A single step in any other status makes the compare not fully cancelled.
                    // Example: steps [CA, CA, RQ] give false.
                    isAllCancelled &= tableStatus.getStatus().equals("CA");
                    // Every returned step other than RQ is passed to cleanUp, so this check also
                    // has side effects, including on steps already at CA.
                    if (!tableStatus.getStatus().equals("RQ")) {
                        cleanUp(tableStatus);
                    }
                }

                allCancelledMap.put(request.getNodeCompareId(), isAllCancelled);
            }
        }

        return allCancelledMap;
    }

    /**
     * Interrupts live threads of compare process infos for one compare. It matches execute, start,
     * get and put handlers whose status is not OK, whose source node matches, and whose queue
     * starts with the compare id followed by '|'. The trailing '|' keeps compare id 12 from
     * matching a queue that starts with 123.
     */
    protected void interruptProcessInfo(String sourceNodeId, long compareId) {
        log.info("Compare request {}-{} is cancelled, sending interrupts", sourceNodeId, compareId);

        String queuePrefix = compareId + "|";

        List<ProcessInfo> processInfos =
                engine.getStatisticManager().getProcessInfos();
        for (ProcessInfo processInfo : processInfos) {
            if ((processInfo.getProcessType() == ProcessType.COMPARE_EXECUTE
                    || processInfo.getProcessType() == ProcessType.COMPARE_START_HANDLE
                    || processInfo.getProcessType() == ProcessType.COMPARE_GET_HANDLE
                    || processInfo.getProcessType() == ProcessType.COMPARE_PUT_HANDLE)
                    && processInfo.getStatus() != ProcessInfo.ProcessStatus.OK
                    && processInfo.getQueue().startsWith(queuePrefix)
                    && processInfo.getSourceNodeId().equals(sourceNodeId)) {
                // The thread is the one recorded on the process info; null or finished threads are
                // skipped.
                Thread thread = processInfo.getThread();
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Turns unprocessed requests into compares in one transaction. Consecutive requests with the
     * same target share one new compare id. When the target changes, the previous group's steps
     * and request rows are written. Demand starts from the running compares, and each finished
     * group adds its table count capped at perRequestCount. The loop stops once demand reaches the
     * thread pool, and the remaining requests wait for a later pass.
     */
    protected void processRequests(List<CompareRequest> requests, int threadDemandCount) {
        if (requests.size() > 0) {
            int perRequestCount = parameterService.getInt("compare.queue.per.request.count", 1);
            int threadPoolCount = parameterService.getInt("compare.thread.per.server.count", 1);
            // Scales the per-server thread count by the cluster nodes with a recent heartbeat.
            // Example: 2 threads per server and 3 live nodes give a pool of 6.
            threadPoolCount *= countNodesCluster();

            log.info("Found {} compare requests to process, thread pool size is {} with demand of {}", requests.size(),
                    threadPoolCount, threadDemandCount);

            ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
            try {
                List<TriggerHistory> triggerHistories = new ArrayList<TriggerHistory>();
                List<CompareRequest> compareRequests =
                        new ArrayList<CompareRequest>();
                String lastTargetNodeId = null;
                CompareRequest lastRequest = null;
                long compareId = 0L;

                // Grouping only sees a change of target between neighbours, so requests for one
                // target share a compare only when this sort places them next to each other.
                requests.sort(new CompareRequestComparator());

                Set<String> triggerIds = null;
                Map<String, List<TriggerHistory>> triggerHistByTriggerId = null;

                for (CompareRequest request : requests) {
                    if (lastTargetNodeId == null || !lastTargetNodeId.equals(request.getTargetNodeId())) {
                        // Adds the previous group's demand before a new group is opened. Example:
                        // perRequestCount 1, pool 2, starting demand 1. The first request adds 0,
                        // since no tables are collected yet, so a group opens. At the next target
                        // the first group has tables, demand becomes 2, and the loop breaks.
                        threadDemandCount += triggerHistories.size() > perRequestCount ? perRequestCount
                                : triggerHistories.size();

                        if (threadDemandCount >= threadPoolCount) {
                            // Breaking leaves the current request unstamped and unsaved. The group
                            // collected so far is still written after the loop, because
                            // lastRequest is set.
                            break;
                        }
                        if (lastTargetNodeId != null) {
                            populateCompareTableStatus(transaction, triggerHistories, lastRequest);
                            updateCompareRequests(transaction, compareRequests);
                            triggerHistories.clear();
                            compareRequests.clear();
                        }
                        // A fresh id per target group; every request of the group is stamped with
                        // it below.
                        compareId = engine.getSequenceService().nextVal("compare_id");
                        lastTargetNodeId = request.getTargetNodeId();
                        // Only triggers routed to the target node's group can be compared for that
                        // target.
                        triggerIds = getTriggerIdsForTargetNode(request.getTargetNodeId());
                    }

                    request.setCompareId(compareId);
                    // Marked processed in memory; updateCompareRequests writes this flag and the
                    // compare id when the group is saved.
                    request.setProcessed(true);
                    compareRequests.add(request);

                    // ALL expands to every active trigger history whose trigger is routed to the
                    // target and whose source table name does not start with the configured table
                    // prefix.
                    if (request.getTriggerId().equals("ALL")) {
                        for (TriggerHistory hist : engine.getTriggerRouterService().getActiveTriggerHistories()) {
                            if (!hist.getSourceTableNameLowerCase().startsWith(parameterService.getTablePrefix())) {
                                if (triggerIds.contains(hist.getTriggerId())) {
                                    triggerHistories.add(hist);
                                }
                            }
                        }
                    } else {
                        if (triggerIds.contains(request.getTriggerId())) {
                            // Built once per call, on the first request that names a specific
                            // routed trigger.
                            if (triggerHistByTriggerId == null) {
                                triggerHistByTriggerId = getTriggerHistByTriggerId();
                            }
                            List<TriggerHistory> list = triggerHistByTriggerId.get(request.getTriggerId());
                            // A routed trigger with no active history adds no tables for this
                            // request.
                            if (list != null) {
                                triggerHistories.addAll(list);
                            }
                        } else {
                            // An unrouted trigger id becomes a history with only its source table
                            // name set and no trigger id. populateCompareTableStatus records it as
                            // an ignored error step rather than dropping it.
                            TriggerHistory hist = new TriggerHistory();
                            hist.setSourceTableName(request.getTriggerId());
                            triggerHistories.add(hist);
                        }
                    }

                    // Remembered as the request whose node ids and compare id are used when the
                    // group is written.
                    lastRequest = request;
                }

                // Writes the last group, including one cut short by the demand break. lastRequest
                // stays null only when the first request already hit the demand limit.
                if (lastRequest != null) {
                    populateCompareTableStatus(transaction, triggerHistories, lastRequest);
                    updateCompareRequests(transaction, compareRequests);
                }

                // All groups commit together. A runtime failure rolls back every group written in
                // this call and is rethrown to process().
                transaction.commit();
            } catch (RuntimeException e) {
                transaction.rollback();
                throw e;
            } finally {
                transaction.close();
            }
        }
    }

    /**
     * Inserts one compare status and one step per history for a request group. Tables are ordered
     * by foreign keys and numbered from step 1 in that order. Target names come from the first
     * transform for the two node groups when it runs at EXTRACT, otherwise from the trigger router
     * for the target group. Tables that cannot be compared are stored at status OK with the ignore
     * and error flags set.
     */
    protected void populateCompareTableStatus(ISqlTransaction transaction, List<TriggerHistory> triggerHistories,
            CompareRequest request) {
        List<CompareTableStatus> tableStatuses =
                new ArrayList<CompareTableStatus>();

        boolean isError = false;

        try {
            int stepNumber = 0;
            // Both node lookups run inside the try, so a failed lookup cancels the request through
            // the catch below.
            Node sourceNode = findNode(request.getSourceNodeId(), request);
            Node targetNode = findNode(request.getTargetNodeId(), request);

            log.info("Creating compare request {} from node '{}' to node '{}' for {} tables",
                    request.getCompareId(), request.getSourceNodeId(), request.getTargetNodeId(), triggerHistories.size());

            List<Table> tables = new ArrayList<Table>();
            Map<Table, TriggerHistory> triggerHistoryByTable = new HashMap<Table, TriggerHistory>();
            for (TriggerHistory hist : triggerHistories) {
                Table table = null;
                // A history without a trigger id gets a plain Table built from its names. The
                // others take their definition from the target platform's table cache.
                if (hist.getTriggerId() == null) {
                    table = new Table(hist.getSourceCatalogName(), hist.getSourceSchemaName(), hist.getSourceTableName());
                } else {
                    table = engine.getTargetDialect().getTargetPlatform().getTableFromCache(
                            hist.getSourceCatalogName(), hist.getSourceSchemaName(),
                            hist.getSourceTableName(), false);
                }
                tables.add(table);
                // The map, not the list position, links each table back to its history after the
                // sort reorders the list.
                triggerHistoryByTable.put(table, hist);
            }

            // The sort decides the step numbers. Example: if orders references customers,
            // customers gets the lower step number.
            tables = Database.sortByForeignKeys(tables);

            for (Table table : tables) {
                TriggerHistory hist = triggerHistoryByTable.get(table);

                CompareTableStatus tableStatus = new CompareTableStatus();
                tableStatus.setCompareId(request.getCompareId());
                tableStatus.setSourceNodeId(request.getSourceNodeId());
                tableStatus.setTargetNodeId(request.getTargetNodeId());
                tableStatus.setStepNumber(++stepNumber);
                tableStatus.setLevel("T");
                tableStatus.setStatus("RQ");
                tableStatus.setSourceCatalogName(hist.getSourceCatalogName());
                tableStatus.setSourceSchemaName(hist.getSourceSchemaName());
                tableStatus.setSourceTableName(hist.getSourceTableName());

                String targetCatalog = null;
                String targetSchema = null;
                // Defaults to the source table name with no catalog or schema when neither a
                // transform nor a router supplies other names.
                String targetTableName = hist.getSourceTableName();

                List<TransformService.TransformTableNodeGroupLink> transforms = engine.getTransformService().
                        findTransformsFor(sourceNode.getNodeGroupId(), targetNode.getNodeGroupId(),
                                tableStatus.getSourceTableName());
                // When a transform exists but runs at a point other than EXTRACT, no router is
                // consulted and the default target names are kept.
                if (transforms != null && transforms.size() > 0) {
                    TransformService.TransformTableNodeGroupLink transform = transforms.get(0);
                    if (transform.getTransformPoint() == TransformPoint.EXTRACT) {
                        // Each name is passed through SymmetricUtils.replaceNodeVariables with
                        // both nodes, so per-node variables in the configured names are resolved
                        // for this pair.
                        targetCatalog = SymmetricUtils.replaceNodeVariables(sourceNode, targetNode,
                                transform.getTargetCatalogName());
                        targetSchema = SymmetricUtils.replaceNodeVariables(sourceNode, targetNode,
                                transform.getTargetSchemaName());
                        targetTableName = SymmetricUtils.replaceNodeVariables(sourceNode, targetNode,
                                transform.getTargetTableName());
                    }
                } else {
                    TriggerRouter triggerRouter = engine.getTriggerRouterService().
                            getTriggerRouterByTriggerHist(targetNode.getNodeGroupId(), hist.getTriggerHistoryId(), false);
                    if (triggerRouter != null) {
                        targetCatalog = SymmetricUtils.replaceNodeVariables(sourceNode, targetNode,
                                triggerRouter.getTargetCatalog(targetCatalog, hist));
                        targetSchema = SymmetricUtils.replaceNodeVariables(sourceNode, targetNode,
                                triggerRouter.getTargetSchema(targetSchema, hist));
                        targetTableName = SymmetricUtils.replaceNodeVariables(sourceNode, targetNode,
                                triggerRouter.getTargetTable(hist));
                    }
                }

                tableStatus.setTargetCatalogName(targetCatalog);
                tableStatus.setTargetSchemaName(targetSchema);
                tableStatus.setTargetTableName(targetTableName);

                // Status OK is what execute treats as already ended, so an ignored error step
                // never runs. isError also flags the compare status.
                if (hist.getTriggerId() == null) {
                    tableStatus.setIgnoreFlag(true);
                    tableStatus.setErrorFlag(true);
                    tableStatus.setErrorMessage("Table " + tableStatus.getSourceTableName() +
                            " cannot be compared because it is missing a trigger history.");
                    tableStatus.setStatus("OK");
                    log.warn(tableStatus.getErrorMessage());
                    isError = true;
                } else if (hist.isMissingPk()) {
                    // A table without a primary key can still be compared when the trigger routed
                    // to the target group names sync key columns. Without such a trigger, or with
                    // blank sync key names, it is marked as an ignored error.
                    Trigger trigger = getTriggerForTargetNode(hist.getTriggerId(), targetNode);
                    if (trigger == null) {
                        tableStatus.setIgnoreFlag(true);
                        tableStatus.setErrorFlag(true);
                        tableStatus.setErrorMessage("Table " + tableStatus.getSourceTableName() +
                                " cannot be compared because it is missing primary key and unable to find trigger ID " +
                                hist.getTriggerId() + " to confirm sync key column names");
                        tableStatus.setStatus("OK");
                        log.warn(tableStatus.getErrorMessage());
                        isError = true;
                    } else if (StringUtils.isBlank(trigger.getSyncKeyNames())) {
                        tableStatus.setIgnoreFlag(true);
                        tableStatus.setErrorFlag(true);
                        tableStatus.setErrorMessage("Table " + tableStatus.getSourceTableName() +
                                " cannot be compared because it is missing a primary key, unique key, or sync key." +
                                "  Use Configure -> Table Triggers screen to configure sync key column names.");
                        tableStatus.setStatus("OK");
                        log.warn(tableStatus.getErrorMessage());
                        isError = true;
                    }
                }

                // Every history yields a step, including the ignored error ones, so step numbers
                // have no gaps.
                tableStatuses.add(tableStatus);
            }

        } catch (RuntimeException e) {
            // Steps built before the failure are still inserted below. The request is flagged
            // cancelled and completed, and processRequests saves those flags with
            // updateCompareRequests.
            log.warn("Failed to populate compare table status", e);
            request.setCancelled(true);
            request.setCompleted(true);
            isError = true;
        }

        CompareStatus status = new CompareStatus();
        status.setCompareId(request.getCompareId());
        status.setSourceNodeId(request.getSourceNodeId());
        status.setTargetNodeId(request.getTargetNodeId());
        status.setStartTime(new Date());
        status.setCreateTime(status.getStartTime());
        // Counts every step, including the ignored error ones.
        status.setTablesRequested(tableStatuses.size());
        status.setErrorFlag(isError);

        if (request.isCancelled()) {
            status.setCancelled(true);
            status.setCompleted(true);
            // The end time equals the start time, so a compare cancelled while being built shows
            // zero duration.
            status.setEndTime(status.getStartTime());
        }

        // Compare status first, then its steps, both in the caller's transaction.
        insertCompareStatus(transaction, status);
        insertCompareTableStatus(transaction, tableStatuses);
    }

    /**
     * Groups every active trigger history by trigger id. A trigger with several histories maps to
     * all of them, and processRequests adds them all.
     */
    protected Map<String, List<TriggerHistory>> getTriggerHistByTriggerId() {
        Map<String, List<TriggerHistory>> map = new HashMap<String, List<TriggerHistory>>();

        for (TriggerHistory hist : engine.getTriggerRouterService().getActiveTriggerHistories()) {
            List<TriggerHistory> list = map.get(hist.getTriggerId());
            if (list == null) {
                list = new ArrayList<TriggerHistory>();
                map.put(hist.getTriggerId(), list);
            }
            list.add(hist);
        }

        return map;
    }

    /**
     * Collects the ids of triggers whose routers on this node target the given node's group. An
     * unknown target node yields an empty set. An ALL request then adds no tables, and every named
     * trigger is treated as unrouted.
     */
    protected Set<String> getTriggerIdsForTargetNode(String targetNodeId) {
        Set<String> triggerIds = new HashSet<String>();
        Map<String, List<TriggerRouter>> triggersById =
                engine.getTriggerRouterService().getTriggerRoutersForCurrentNode(false);

        Node targetNode = engine.getNodeService().findNode(targetNodeId);
        if (targetNode != null) {
            for (List<TriggerRouter> triggerRouters : triggersById.values()) {
                for (TriggerRouter triggerRouter : triggerRouters) {
                    if (triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId().
                            equals(targetNode.getNodeGroupId())) {
                        triggerIds.add(triggerRouter.getTriggerId());
                    }
                }
            }
        }

        return triggerIds;
    }

    /**
     * Returns the first trigger whose router targets the node's group. It returns null when the id
     * has no routers or none of them targets that group.
     */
    protected Trigger getTriggerForTargetNode(String triggerId, Node targetNode) {
        Trigger trigger = null;
        Map<String, List<TriggerRouter>> triggersById =
                engine.getTriggerRouterService().getTriggerRoutersForCurrentNode(false);
        List<TriggerRouter> triggerRouters = triggersById.get(triggerId);
        if (triggerRouters != null) {
            for (TriggerRouter triggerRouter : triggerRouters) {
                if (triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId().
                        equals(targetNode.getNodeGroupId())) {
                    trigger = triggerRouter.getTrigger();
                    break;
                }
            }
        }

        return trigger;
    }

    /**
     * Handles a remote start for one step. When the stored step's request exists and is not
     * cancelled, it records a start-handle process and sets the step to NE with a start time. It
     * saves that only when this node is the source, queues the step, and returns queueExecution's
     * answer. In every other case it logs and returns false.
     */
    public boolean handleStartCompare(String remoteNodeId, String sourceNodeId, long compareId,
            int stepNumber) {
        boolean isRunning = false;
        CompareTableStatus tableStatus =
                findCompareTableStatus(sourceNodeId, compareId, stepNumber, true);
        // A step whose compare has no request rows has no attached request and falls to the
        // missing-status warning below.
        if (tableStatus != null && tableStatus.getCompareRequest() != null && !tableStatus.getCompareRequest().isCancelled()) {
            log.info("Received start for compare request {}-{}-{} from node {}", sourceNodeId, compareId,
                    stepNumber, remoteNodeId);

            String queue = buildKey(tableStatus.getCompareId(),
                    tableStatus.getStepNumber());

            ProcessInfo processInfo =
                    engine.getStatisticManager().newProcessInfo(
                            new ProcessInfoKey(tableStatus.getSourceNodeId(), queue,
                                    tableStatus.getTargetNodeId(),
                                    ProcessType.COMPARE_START_HANDLE));
            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
            // Set on the object before queueing, so the copy registered in executingCompare
            // carries NE even where it is not saved.
            tableStatus.setStatus("NE");
            tableStatus.setStartTime(new Date());

            // Only the source saves the status here. On the target the stored row stays RQ while
            // the queued copy says NE, which execute relies on to keep the copy.
            if (isSource(tableStatus)) {
                updateCompareTableStatus(tableStatus);
            }

            isRunning = queueExecution(tableStatus);
            // Set to OK once queueExecution returns, whether or not the step counts as running.
            processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
        } else if (tableStatus != null && tableStatus.getCompareRequest() != null && tableStatus.getCompareRequest().isCancelled()) {
            log.info("Cancelled compare table status for key {}-{}-{} from node {}",
                    sourceNodeId, compareId, stepNumber, remoteNodeId);
        } else {
            log.warn("Missing compare table status for key {}-{}-{} from node {}", sourceNodeId,
                    compareId, stepNumber, remoteNodeId);
        }

        return isRunning;
    }

    /**
     * Streams this node's finished payload for a step to the remote node. It needs a stored step
     * at the requested level and a resource named by getResourceName that exists and is DONE.
     * Otherwise it returns false, with the process info set to OK when only the resource is
     * missing. Copy failures set the error flag and message on the loaded step object.
     */
    public boolean handleGetCompare(String remoteNodeId, String sourceNodeId,
            long compareId, int stepNumber, String level, OutputStream outputStream) {
        CompareTableStatus tableStatus =
                findCompareTableStatus(sourceNodeId, compareId, stepNumber, true);
        boolean success = false;
        if (tableStatus == null) {
            log.warn("Missing compare table status for key {}-{}-{} from node {}", sourceNodeId,
                    compareId, stepNumber, remoteNodeId);
        } else if (tableStatus.getLevel().equals(level)) {
            String queue = buildKey(tableStatus.getCompareId(),
                    tableStatus.getStepNumber());
            ProcessInfo processInfo =
                    engine.getStatisticManager().newProcessInfo(
                            new ProcessInfoKey(tableStatus.getSourceNodeId(), queue,
                                    tableStatus.getTargetNodeId(),
                                    ProcessType.COMPARE_GET_HANDLE));
            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
            IStagedResource resource = findResource(tableStatus, getResourceName(tableStatus));
            // Only a DONE resource is sent, so a payload still being written is never streamed
            // half-finished.
            if (resource != null && resource.exists() && resource.getState() == IStagedResource.State.DONE) {
                log.info("Writing payload for resource {} to node {} for compare request {}", resource.getFile().getName(), remoteNodeId,
                        tableStatus.getNodeCompareIdStep());
                try {
                    IOUtils.copy(resource.getInputStream(), outputStream);
                    processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
                    success = true;
                } catch (IOException e) {
                    processInfo.setStatus(ProcessInfo.ProcessStatus.ERROR);
                    tableStatus.setErrorFlag(true);
                    tableStatus.setErrorMessage(e.getClass().getName() +
                            (e.getMessage() != null ? (": " + e.getMessage()) : ""));
                    log.warn("Failed to send payload for compare request {}-{}-{} because {}", sourceNodeId, compareId, stepNumber,
                            tableStatus.getErrorMessage());
                } finally {
                    // The output stream is closed here too, so the caller must not expect to write
                    // more to it after this call.
                    IOUtils.closeQuietly(outputStream);
                    resource.close();
                }
            } else {
                processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
            }
        } else {
            // Logged at info without a process info, since no transfer was attempted.
            log.info("Not ready to handle GET for {}-{}-{} because level {} does not match requested level {}",
                    sourceNodeId, compareId, stepNumber, tableStatus.getLevel(), level);
        }

        return success;
    }

    /**
     * Receives the remote node's payload for a step into a resource named getResourceName plus
     * -remote. It acts only when the stored step is at the requested level with status NE. An
     * existing DONE resource is kept and counted as success, so a repeated PUT does not rewrite
     * it. The process info ends OK on success and ERROR otherwise.
     */
    public boolean handlePutCompare(String remoteNodeId, String sourceNodeId,
            long compareId, int stepNumber, String level, InputStream inputStream) {
        CompareTableStatus tableStatus =
                findCompareTableStatus(sourceNodeId, compareId, stepNumber, true);
        boolean success = false;
        if (tableStatus == null) {
            log.warn("Missing compare table status for key {}-{}-{} from node {}", sourceNodeId,
                    compareId, stepNumber, remoteNodeId);
        } else if (tableStatus.getLevel().equals(level) && tableStatus.getStatus().equals("NE")) {
            String queue = buildKey(tableStatus.getCompareId(),
                    tableStatus.getStepNumber());
            ProcessInfo processInfo =
                    engine.getStatisticManager()
                            .newProcessInfo(
                                    new ProcessInfoKey(tableStatus.getSourceNodeId(), queue,
                                            tableStatus.getTargetNodeId(),
                                            ProcessType.COMPARE_PUT_HANDLE));
            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);

            IStagedResource resource =
                    findResource(tableStatus, getResourceName(tableStatus) + "-remote");
            // The -remote suffix keeps the received payload apart from this node's own resource
            // for the same step, which handleGetCompare serves.
            if (resource != null && resource.exists() && resource.getState() == IStagedResource.State.DONE) {
                log.debug("Skipping incoming payload for resource {} for node {} for compare request {} because it already exists",
                        resource.getFile().getName(),
                        remoteNodeId,
                        tableStatus.getNodeCompareIdStep());
                success = true;
            } else {
                // A new resource is created only when no finished one exists; it is marked DONE
                // only after the full copy.
                resource = createResource(tableStatus, getResourceName(tableStatus) +
                        "-remote");
                log.info("Receiving payload for resource {} from node {} for compare request {}", resource.getFile().getName(), remoteNodeId,
                        tableStatus.getNodeCompareIdStep());

                try {
                    IOUtils.copy(inputStream, resource.getOutputStream());
                    resource.setState(IStagedResource.State.DONE);
                    success = true;
                } catch (IOException e) {
                    tableStatus.setErrorFlag(true);
                    tableStatus.setErrorMessage(e.getClass().getName() +
                            (e.getMessage() != null ? (": " + e.getMessage()) : ""));
                    log.warn("Failed to write payload for compare request {}-{}-{} because {}", sourceNodeId, compareId, stepNumber,
                            tableStatus.getErrorMessage());
                } finally {
                    // Closes the incoming stream in every case, so the caller must not read from
                    // it after this call.
                    IOUtils.closeQuietly(inputStream);
                    resource.close();
                }

                // Queued whether the copy succeeded or failed. A repeated PUT that found a DONE
                // resource does not queue again.
                queueExecution(tableStatus);
            }

            processInfo.setStatus(success ? ProcessInfo.ProcessStatus.OK : ProcessInfo.ProcessStatus.ERROR);
        } else {
            // Also reached when the level matches but the status is not NE; the log text names the
            // levels only.
            log.info("Not ready to handle PUT for {}-{}-{} because level {} does not match requested level {}",
                    sourceNodeId, compareId, stepNumber, tableStatus.getLevel(), level);
        }

        return success;
    }

    /**
     * Runs one queued step when the node communication service calls back for its lock. The step
     * is found by the lock's node id and queue, refreshed from the database, and dispatched by
     * status, then by level. A normal return marks the remote node online. Offline or HTTP
     * failures mark it offline and leave the step row unchanged, and other runtime failures end
     * the step as an error at OK.
     */
    public void execute(NodeCommunication nodeCom, RemoteNodeStatus nodeStatus) {
        String key = buildKey(nodeCom.getNodeId(), nodeCom.getQueue());
        // A step queued by another path, or already removed, is missing here and is only logged
        // below.
        CompareTableStatus tableStatus = executingCompare.get(key);

        if (tableStatus != null) {
            CompareTableStatus tableStatusDb =
                    findCompareTableStatus(tableStatus.getSourceNodeId(), tableStatus.getCompareId(),
                            tableStatus.getStepNumber(), true);
            // The stored row replaces the queued copy unless it still says RQ while the copy says
            // NE, the state handleStartCompare leaves on the target, where only the copy carries
            // the start.
            if (!(tableStatusDb.getStatus().equals("RQ") &&
                    tableStatus.getStatus().equals("NE"))) {
                tableStatus = tableStatusDb;
            }
        }

        if (tableStatus != null) {
            CompareRequest request = tableStatus.getCompareRequest();
            // The remote node is the target when this node is the source, and the source
            // otherwise. Inside the try it is replaced by the full node record.
            Node remoteNode = new Node(isSource(tableStatus) ?
                    request.getTargetNodeId() : request.getSourceNodeId(), null);

            String queue = buildKey(tableStatus.getCompareId(), tableStatus.getStepNumber());

            ProcessInfo processInfo =
                    engine.getStatisticManager().newProcessInfo(
                            new ProcessInfoKey(tableStatus.getSourceNodeId(), queue,
                                    tableStatus.getTargetNodeId(), ProcessType.COMPARE_EXECUTE));
            // Shows the table name on this node's side of the compare.
            processInfo.setCurrentTableName(isSource(tableStatus) ?
                    tableStatus.getSourceTableName() : tableStatus.getTargetTableName());

            try {
                remoteNode = findNode(remoteNode.getNodeId(), request);

                // The FI, CO and OK statuses are checked before the level. Only the source runs
                // repairs for FI, and only the target marks CO steps as OK.
                if (tableStatus.getStatus().equals("FI")) {
                    if (isSource(tableStatus)) {
                        compareRepair.processRepairs(tableStatus, processInfo);
                    }
                } else if (tableStatus.getStatus().equals("CO")) {
                    if (isTarget(tableStatus)) {
                        markOkCompareTableStatus(tableStatus);
                    }
                } else if (tableStatus.getStatus().equals("OK")) {
                    // The step ended while it waited in the queue, so nothing is run again
                    log.debug("Compare request {} ended while it was queued", tableStatus.getNodeCompareIdStep());
                } else if ("T".equals(tableStatus.getLevel())) {
                    // Steps whose status is not FI, CO or OK are dispatched by level; an unknown
                    // level runs nothing but still reports the node online.
                    compareTable.compareTable(tableStatus, processInfo);
                } else if ("C".equals(tableStatus.getLevel())) {
                    compareChunk.processChunks(tableStatus, processInfo);
                } else if ("R".equals(tableStatus.getLevel())) {
                    compareRow.compareRows(tableStatus, processInfo);
                } else if ("F".equals(tableStatus.getLevel())) {
                    compareRepair.processRepairs(tableStatus, processInfo);
                }

                // Reached only when the handler returned normally, so online is reported only for
                // completed runs.
                fireOnline(remoteNode, nodeStatus);
            } catch (CompareAbortException e) {
                // shouldCancel turns one step's failure into a cancel of the whole compare,
                // through the same update as cancelCompareRequest with system as the user; the
                // step row itself is not changed here.
                if (e.getShouldCancel()) {
                    log.warn("Cancelling compare request {} because {}",
                            tableStatus.getNodeCompareIdStep(),
                            tableStatus.getErrorMessage() != null ?
                                    tableStatus.getErrorMessage() : e.getClass().getName() +
                                            (e.getMessage() != null ? (": " + e.getMessage()) : ""));
                    engine.getSqlTemplate().update(
                            sqlMap.getSql("cancelCompareRequest"),
                            new Object[] { "system",
                                    new Date(),
                                    tableStatus.getSourceNodeId(),
                                    tableStatus.getCompareId() },
                            new int[] { Types.VARCHAR,
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    engine.getSymmetricDialect().getSqlTypeForIds() });
                } else {
                    // Without cancel, only this step ends: it is marked ignored and in error at
                    // status OK, with an end time, and saved.
                    tableStatus.setErrorFlag(true);
                    tableStatus.setErrorMessage(e.getClass().getName() +
                            (e.getMessage() != null ? (": " + e.getMessage()) : ""));
                    tableStatus.setIgnoreFlag(true);
                    tableStatus.setEndTime(new Date());
                    tableStatus.setStatus("OK");
                    log.warn("Ignoring compare request {} because {}",
                            tableStatus.getNodeCompareIdStep(),
                            tableStatus.getErrorMessage());
                    updateCompareTableStatus(tableStatus);
                }
            } catch (RuntimeException e) {
                // Connection failures only update the node status; the step row is not changed.
                if (e instanceof HttpException || e instanceof OfflineException
                        || isOffline(e)) {
                    fireOffline(e, remoteNode, nodeStatus);
                } else {
                    // Any other runtime failure ends the step at OK with the error flag set and an
                    // end time, and saves it.
                    log.error("Failed to compare request " + tableStatus.getNodeCompareIdStep() + ":", e);
                    tableStatus.setErrorFlag(true);
                    tableStatus.setErrorMessage(e.getClass().getName() +
                            (e.getMessage() != null ? (": " + e.getMessage()) : ""));
                    tableStatus.setEndTime(new Date());
                    tableStatus.setStatus("OK");
                    updateCompareTableStatus(tableStatus);
                }
            } finally {
                // Follows the step's error flag, so flags set inside the handlers also mark the
                // process info as ERROR.
                if (tableStatus.isErrorFlag()) {
                    processInfo.setStatus(ProcessInfo.ProcessStatus.ERROR);
                } else {
                    processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
                }
                // Removed in finally after a run, so a failed step can be registered and queued
                // again.
                executingCompare.remove(key);
            }
        } else {
            log.warn("Missing compare table status for key {}", key);
        }
    }

    /**
     * Calls cleanUp first, then closes the step at OK with an end time and saves it through
     * updateCompareTableStatus.
     */
    protected void markOkCompareTableStatus(CompareTableStatus tableStatus) {
        cleanUp(tableStatus);
        tableStatus.setStatus("OK");
        tableStatus.setEndTime(new Date());
        updateCompareTableStatus(tableStatus);
    }

    /**
     * Closes a compare that has no steps left to run. In one transaction it runs
     * completeCompareStatus and completeCompareRequest with the same end time. On any other node
     * than the source it does nothing.
     */
    protected void complete(CompareRequest request) {
        // you can only complete a request that originated at this node
        if (request.getSourceNodeId().equals(engine.getNodeId())) {
            log.info("Completed compare request {}-{}", request.getSourceNodeId(), request.getCompareId());
            ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
            try {
                Date endTime = new Date();
                // End time is bound twice for the compare status and once for the request, keyed
                // by source node and compare id.
                transaction.prepareAndExecute(
                        sqlMap.getSql("completeCompareStatus"),
                        new Object[] { endTime, endTime, request.getSourceNodeId(), request.getCompareId() },
                        new int[] { Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
                                engine.getSymmetricDialect().getSqlTypeForIds() });
                transaction.prepareAndExecute(
                        sqlMap.getSql("completeCompareRequest"),
                        new Object[] { endTime, request.getSourceNodeId(), request.getCompareId() },
                        new int[] { Types.TIMESTAMP, Types.VARCHAR,
                                engine.getSymmetricDialect().getSqlTypeForIds() });
                transaction.commit();
            } catch (RuntimeException e) {
                transaction.rollback();
                throw e;
            } finally {
                transaction.close();
            }
        }
    }

    /**
     * Counts this node's cluster hosts with a heartbeat in the last day, returning 1 when
     * clustering is off or no host qualifies. Example: three hosts with heartbeats 2 hours, 5
     * hours and 2 days ago give 2.
     */
    protected int countNodesCluster() {
        int nodesInCluster = 1;

        if (engine.getClusterService().isClusteringEnabled()) {
            List<NodeHost> hosts = engine.getNodeService().findNodeHosts(engine.getNodeId());

            // hosts with a heartbeat in the last day
            long recentTime = (System.currentTimeMillis() - DateUtils.MILLIS_PER_DAY);
            nodesInCluster = 0;
            for (NodeHost host : hosts) {
                // Hosts without any heartbeat time are not counted.
                if (host.getHeartbeatTime() != null && host.getHeartbeatTime().getTime() > recentTime) {
                    nodesInCluster++;
                }
            }

            // Keeps the result at least 1, so the thread pool computed in processRequests is never
            // zero from this factor.
            if (nodesInCluster == 0) {
                nodesInCluster = 1;
            }
        }

        return nodesInCluster;
    }

    /**
     * No bind values; the filter lives in the named SQL.
     */
    public List<CompareRequest> findUnprocessedCompareRequests() {
        return engine.getSqlTemplate().query(
                sqlMap.getSql("selectUnprocessedCompareRequestSql"),
                new CompareRequestRowMapper(), new Object[] {});
    }

    /**
     * Every request row of one compare; findCompareTableStatus attaches the first of them to a
     * step.
     */
    public List<CompareRequest> findCompareRequests(String sourceNodeId, long compareId) {
        return engine.getSqlTemplate().query(
                sqlMap.getSql("selectCompareRequestSql"),
                new CompareRequestRowMapper(), new Object[] { sourceNodeId, compareId });
    }

    /**
     * Inserts one request in its own transaction, rolling back and rethrowing on a runtime
     * failure.
     */
    public void insertCompareRequest(CompareRequest compareRequest) {
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        try {
            List<CompareRequest> requests =
                    new ArrayList<CompareRequest>();
            requests.add(compareRequest);
            insertCompareRequests(transaction, requests);
            transaction.commit();
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
        }
    }

    /**
     * Batch inserts requests in the caller's transaction, stamping each with one shared update
     * time. The 23 values and 23 types are paired by position, so a new column needs both arrays
     * changed together. Booleans are written as 1 or 0.
     */
    public void insertCompareRequests(ISqlTransaction transaction, List<CompareRequest> requests) {
        int[] types = new int[] {
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP,
                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                Types.VARCHAR, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.TIMESTAMP,
                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, engine.getSymmetricDialect().getSqlTypeForIds(), Types.VARCHAR,
                Types.TIMESTAMP
        };

        Date now = new Date();

        transaction.prepare(sqlMap.getSql("insertCompareRequestSql"));
        for (CompareRequest r : requests) {
            r.setLastUpdateTime(now);
            // Drops the milliseconds from the create time, in place on the request. Example: 5750
            // ms since the epoch becomes 5000. The truncated value is also what
            // updateCompareRequests later binds as the last key.
            r.setCreateTime(new Date((r.getCreateTime().getTime() / 1000) * 1000));
            transaction.addRow(
                    r,
                    new Object[] { r.getSourceNodeId(),
                            r.getTargetNodeId(),
                            r.getTriggerId(),
                            r.getRouterId(),
                            r.getCreateTime(),
                            r.isUseTableChecksum() ? 1 : 0,
                            r.isUseInflight() ? 1 : 0,
                            r.isUseRowLevel() ? 1 : 0,
                            r.isUseChunking() ? 1 : 0,
                            r.isUseScript() ? 1 : 0,
                            r.isUseRepair() ? 1 : 0,
                            r.getChecksumAlgorithm(),
                            r.getDecimalScale(),
                            r.getTimestampScale(),
                            r.getRealScale(),
                            r.isExcludeSurrogate() ? 1 : 0,
                            r.getNotBefore(),
                            r.isProcessed() ? 1 : 0,
                            r.isCompleted() ? 1 : 0,
                            r.isCancelled() ? 1 : 0,
                            r.getCompareId(),
                            r.getLastUpdateBy(),
                            r.getLastUpdateTime() },
                    types);
        }

        // Flushes the batch but leaves the commit to the caller.
        transaction.flush();
    }

    /**
     * Updates one request in its own transaction, rolling back and rethrowing on a runtime
     * failure.
     */
    public void updateCompareRequest(CompareRequest compareRequest) {
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        try {
            List<CompareRequest> requests =
                    new ArrayList<CompareRequest>();
            requests.add(compareRequest);
            updateCompareRequests(transaction, requests);
            transaction.commit();
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
        }
    }

    /**
     * Updates requests in the caller's transaction. It binds 18 changed values, then source node,
     * target node, trigger id, router id and create time as the row key, with types paired by
     * position. Because the create time is part of the key, the request must carry the same create
     * time as the stored row.
     */
    public void updateCompareRequests(ISqlTransaction transaction, List<CompareRequest> requests) {
        int[] types = new int[] {
                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                Types.VARCHAR, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.TIMESTAMP,
                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, engine.getSymmetricDialect().getSqlTypeForIds(), Types.VARCHAR,
                Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.TIMESTAMP
        };

        Date now = new Date();

        transaction.prepare(sqlMap.getSql("updateCompareRequestSql"));
        for (CompareRequest r : requests) {
            // Every request in the batch gets the same update time, which is also written back to
            // the object.
            r.setLastUpdateTime(now);

            transaction.addRow(
                    r,
                    new Object[] { r.isUseTableChecksum() ? 1 : 0,
                            r.isUseInflight() ? 1 : 0,
                            r.isUseRowLevel() ? 1 : 0,
                            r.isUseChunking() ? 1 : 0,
                            r.isUseScript() ? 1 : 0,
                            r.isUseRepair() ? 1 : 0,
                            r.getChecksumAlgorithm(),
                            r.getDecimalScale(),
                            r.getTimestampScale(),
                            r.getRealScale(),
                            r.isExcludeSurrogate() ? 1 : 0,
                            r.getNotBefore(),
                            r.isProcessed() ? 1 : 0,
                            r.isCompleted() ? 1 : 0,
                            r.isCancelled() ? 1 : 0,
                            r.getCompareId(),
                            r.getLastUpdateBy(),
                            r.getLastUpdateTime(),
                            r.getSourceNodeId(),
                            r.getTargetNodeId(),
                            r.getTriggerId(),
                            r.getRouterId(),
                            r.getCreateTime() },
                    types);
        }

        transaction.flush();
    }

    /**
     * No bind values; which compares count as active is decided by the named SQL.
     */
    public List<CompareStatus> findActiveCompareStatuses() {
        return engine.getSqlTemplate().query(
                sqlMap.getSql("selectActiveCompareStatusSql"),
                new CompareStatusRowMapper(), new Object[] {});
    }

    public List<CompareStatus> findAllCompareStatuses() {
        return engine.getSqlTemplate().query(
                sqlMap.getSql("selectAllCompareStatusSql"),
                new CompareStatusRowMapper(), new Object[] {});
    }

    /**
     * A single compare status by source node and compare id.
     */
    public CompareStatus findCompareStatus(String sourceNodeId, long compareId) {
        return engine.getSqlTemplate().queryForObject(
                sqlMap.getSql("selectCompareStatusByCompareIdSql"),
                new CompareStatusRowMapper(), new Object[] { sourceNodeId, compareId });
    }

    /**
     * Inserts one compare status with 12 values paired to 12 types by position, with flags stored
     * as 1 or 0. The caller owns the transaction.
     */
    protected void insertCompareStatus(ISqlTransaction transaction, CompareStatus s) {
        int[] types = new int[] {
                engine.getSymmetricDialect().getSqlTypeForIds(), Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP,
                Types.TIMESTAMP, Types.NUMERIC, Types.NUMERIC, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT,
                Types.TIMESTAMP, Types.TIMESTAMP
        };

        Date now = new Date();

        transaction.prepare(sqlMap.getSql("insertCompareStatusSql"));
        s.setLastUpdateTime(now);
        transaction.addRow(
                s,
                new Object[] { s.getCompareId(),
                        s.getSourceNodeId(),
                        s.getTargetNodeId(),
                        s.getStartTime(),
                        s.getEndTime(),
                        s.getTablesRequested(),
                        s.getTablesCompared(),
                        s.isCompleted() ? 1 : 0,
                        s.isCancelled() ? 1 : 0,
                        s.isErrorFlag() ? 1 : 0,
                        s.getCreateTime(),
                        s.getLastUpdateTime() },
                types);

        transaction.flush();
    }

    /**
     * Loads one step by source node, compare id and step number. When asked and the step exists,
     * the first request of its compare is attached. A compare with no request rows leaves the
     * request unset, which the remote handlers treat as a missing step.
     */
    public CompareTableStatus findCompareTableStatus(String sourceNodeId, long compareId,
            int stepNumber, boolean lookupCompareRequest) {
        CompareTableStatus tableStatus =
                engine.getSqlTemplate().queryForObject(
                        sqlMap.getSql("selectCompareTableStatusSql"),
                        new CompareTableStatusRowMapper(), new Object[] { sourceNodeId, compareId, stepNumber });
        if (tableStatus != null && lookupCompareRequest) {
            List<CompareRequest> requests = findCompareRequests(sourceNodeId, compareId);
            if (requests.size() > 0) {
                tableStatus.setCompareRequest(requests.get(0));
            }
        }

        return tableStatus;
    }

    /**
     * Every step of one compare, in the order the named SQL returns them.
     */
    public List<CompareTableStatus> findCompareTableStatuses(String sourceNodeId, long compareId) {
        return engine.getSqlTemplate().query(
                sqlMap.getSql("selectCompareTableStatusByCompareIdSql"),
                new CompareTableStatusRowMapper(), new Object[] { sourceNodeId, compareId });
    }

    /**
     * Batch inserts steps with one shared update time. It binds 53 values in groups: keys and
     * names, source metrics, target names, target metrics, chunk, row, repair, flags and times.
     * Each value is paired with the type at the same position. The caller owns the transaction.
     */
    public void insertCompareTableStatus(ISqlTransaction transaction,
            List<CompareTableStatus> tableStatuses) {
        Date now = new Date();
        int[] types = new int[] {
                engine.getSymmetricDialect().getSqlTypeForIds(), Types.VARCHAR, Types.NUMERIC, Types.VARCHAR,
                Types.CHAR, Types.CHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,

                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,

                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,

                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,

                Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC,

                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                Types.NUMERIC, Types.NUMERIC,

                Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,

                Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.TIMESTAMP,
                Types.TIMESTAMP, Types.TIMESTAMP };

        transaction.prepare(sqlMap.getSql("insertCompareTableStatusSql"));

        for (CompareTableStatus s : tableStatuses) {
            s.setLastUpdateTime(now);

            transaction.addRow(
                    s,
                    new Object[] { s.getCompareId(),
                            s.getSourceNodeId(),
                            s.getStepNumber(),
                            s.getTargetNodeId(),
                            s.getLevel(),
                            s.getStatus(),
                            s.getSourceCatalogName(),
                            s.getSourceSchemaName(),
                            s.getSourceTableName(),

                            s.getSourceRowCount(),
                            s.getSourceRowCountMillis(),
                            s.getSourceRowExtractMillis(),
                            s.getSourceRowExtractSize(),
                            s.getSourceRowSortMillis(),
                            s.getSourceRowChecksumMillis(),
                            s.getSourceRowFilterMillis(),
                            s.getSourceTableChecksumMillis(),
                            s.getSourceInflightCount(),
                            s.getSourceInflightMillis(),
                            s.getSourceChunkMillis(),

                            s.getTargetCatalogName(),
                            s.getTargetSchemaName(),
                            s.getTargetTableName(),

                            s.getTargetRowCount(),
                            s.getTargetRowCountMillis(),
                            s.getTargetRowExtractMillis(),
                            s.getTargetRowExtractSize(),
                            s.getTargetRowSortMillis(),
                            s.getTargetRowChecksumMillis(),
                            s.getTargetRowFilterMillis(),
                            s.getTargetTableChecksumMillis(),
                            s.getTargetInflightCount(),
                            s.getTargetInflightMillis(),
                            s.getTargetChunkMillis(),

                            s.getChunkMatchCount(),
                            s.getChunkDiffCount(),
                            s.getChunkDiffList(),
                            s.getChunkCompareMillis(),

                            s.getRowMatchCount(),
                            s.getRowDiffCount(),
                            s.getRowMissingCount(),
                            s.getRowExtraCount(),
                            s.getRowCompareMillis(),

                            s.getRepairQueryMillis(),
                            s.getRepairLoadMillis(),
                            s.getRepairRejectCount(),

                            s.isMatchFlag() ? 1 : 0,
                            s.isIgnoreFlag() ? 1 : 0,
                            s.isErrorFlag() ? 1 : 0,
                            s.getErrorMessage(),

                            s.getStartTime(),
                            s.getEndTime(),
                            s.getLastUpdateTime(),
                    },
                    types);
        }

        // Flushes the batch; committing is left to the caller, as in populateCompareTableStatus.
        transaction.flush();
    }

    /**
     * Saves every column of a step, keyed by compare id, source node and step number, in its own
     * transaction. checkInterrupted runs first, before any transaction is opened. When this node
     * is the source and the step is at CO or OK, the compared update for the compare status runs
     * in the same transaction, so both rows commit or roll back together.
     */
    public void updateCompareTableStatus(CompareTableStatus s) {
        checkInterrupted();
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        try {
            // The update time is set on the object too, so the caller sees the value that was
            // saved.
            s.setLastUpdateTime(new Date());
            transaction.prepareAndExecute(
                    sqlMap.getSql("updateCompareTableStatusSql"),
                    new Object[] {

                            s.getTargetNodeId(),
                            s.getLevel(),
                            s.getStatus(),
                            s.getSourceCatalogName(),
                            s.getSourceSchemaName(),
                            s.getSourceTableName(),

                            s.getSourceRowCount(),
                            s.getSourceRowCountMillis(),
                            s.getSourceRowExtractMillis(),
                            s.getSourceRowExtractSize(),
                            s.getSourceRowSortMillis(),
                            s.getSourceRowChecksumMillis(),
                            s.getSourceRowFilterMillis(),
                            s.getSourceTableChecksumMillis(),
                            s.getSourceInflightCount(),
                            s.getSourceInflightMillis(),
                            s.getSourceChunkMillis(),

                            s.getTargetCatalogName(),
                            s.getTargetSchemaName(),
                            s.getTargetTableName(),

                            s.getTargetRowCount(),
                            s.getTargetRowCountMillis(),
                            s.getTargetRowExtractMillis(),
                            s.getTargetRowExtractSize(),
                            s.getTargetRowSortMillis(),
                            s.getTargetRowChecksumMillis(),
                            s.getTargetRowFilterMillis(),
                            s.getTargetTableChecksumMillis(),
                            s.getTargetInflightCount(),
                            s.getTargetInflightMillis(),
                            s.getTargetChunkMillis(),

                            s.getChunkMatchCount(),
                            s.getChunkDiffCount(),
                            s.getChunkDiffList(),
                            s.getChunkCompareMillis(),

                            s.getRowMatchCount(),
                            s.getRowDiffCount(),
                            s.getRowMissingCount(),
                            s.getRowExtraCount(),
                            s.getRowCompareMillis(),

                            s.getRepairQueryMillis(),
                            s.getRepairLoadMillis(),
                            s.getRepairRejectCount(),

                            s.isMatchFlag() ? 1 : 0,
                            s.isIgnoreFlag() ? 1 : 0,
                            s.isErrorFlag() ? 1 : 0,
                            s.getErrorMessage(),

                            s.getStartTime(),
                            s.getEndTime(),
                            s.getLastUpdateTime(),

                            s.getCompareId(),
                            s.getSourceNodeId(),
                            s.getStepNumber() },
                    new int[] {

                            Types.VARCHAR,
                            Types.CHAR, Types.CHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,

                            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                            Types.NUMERIC,

                            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,

                            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                            Types.NUMERIC,

                            Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC,

                            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
                            Types.NUMERIC,

                            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,

                            Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.TIMESTAMP,
                            Types.TIMESTAMP, Types.TIMESTAMP,

                            engine.getSymmetricDialect().getSqlTypeForIds(), Types.VARCHAR, Types.NUMERIC
                    });

            // Runs on every such save, including a repeated save of a step already at OK.
            if (isSource(s) && (s.getStatus().equals("CO") ||
                    s.getStatus().equals("OK"))) {
                transaction.prepareAndExecute(
                        sqlMap.getSql("updateCompareStatusComparedSql"),
                        new Object[] { new Date(), s.getSourceNodeId(), s.getCompareId() },
                        new int[] { Types.TIMESTAMP, Types.VARCHAR, engine.getSymmetricDialect().getSqlTypeForIds() });
            }

            transaction.commit();
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
        }
    }

    /**
     * Delegates unchanged to the inherited lookup.
     */
    @Override
    public IStagedResource findResource(CompareTableStatus status, String name) {
        return super.findResource(status, name);
    }

    /**
     * Wires the service to an engine. It builds the SQL map from the platform and table prefix,
     * takes the parameter and extension services, and creates each handler with the engine and
     * this service. It must run before process() or any query, since those use sqlMap and the
     * handlers.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.sqlMap =
                new CompareServiceSqlMap(engine.getSymmetricDialect().getPlatform(),
                        engine.getTablePrefix());
        this.parameterService = engine.getParameterService();
        this.extensionService = engine.getExtensionService();
        this.compareTable = new CompareTableProcessor(engine, this);
        this.compareChunk = new ChunkCompareHandler(engine, this);
        this.compareRow = new RowCompareHandler(engine, this);
        this.compareRepair = new RepairHandler(engine, this);
        this.transportMan = new ResourceTransferHandler(engine, this);
    }

    /**
     * Maps a request row into a CompareRequest; the scale columns are read as ints and the flag
     * columns as booleans.
     */
    class CompareRequestRowMapper implements ISqlRowMapper<CompareRequest> {
        public CompareRequest mapRow(Row rs) {
            CompareRequest r = new CompareRequest();

            r.setSourceNodeId(rs.getString("source_node_id"));
            r.setTargetNodeId(rs.getString("target_node_id"));
            r.setTriggerId(rs.getString("trigger_id"));
            r.setRouterId(rs.getString("router_id"));
            r.setCreateTime(rs.getDateTime("create_time"));

            r.setUseTableChecksum(rs.getBoolean("use_table_checksum"));
            r.setUseInflight(rs.getBoolean("use_inflight"));
            r.setUseRowLevel(rs.getBoolean("use_row_level"));
            r.setUseChunking(rs.getBoolean("use_chunking"));
            r.setUseScript(rs.getBoolean("use_script"));
            r.setUseRepair(rs.getBoolean("use_repair"));

            r.setChecksumAlgorithm(rs.getString("checksum_algorithm"));

            r.setDecimalScale(rs.getInt("decimal_scale"));
            r.setTimestampScale(rs.getInt("timestamp_scale"));
            r.setRealScale(rs.getInt("real_scale"));

            // exclude_surrogate is read only when the row has that column; otherwise the field
            // keeps the default of a new CompareRequest.
            if (rs.containsKey("exclude_surrogate")) {
                r.setExcludeSurrogate(rs.getBoolean("exclude_surrogate"));
            }

            r.setNotBefore(rs.getDateTime("not_before"));

            r.setProcessed(rs.getBoolean("processed"));
            r.setCompleted(rs.getBoolean("completed"));
            r.setCancelled(rs.getBoolean("cancelled"));

            r.setCompareId(rs.getLong("compare_id"));

            r.setLastUpdateBy(rs.getString("last_update_by"));
            r.setLastUpdateTime(rs.getDateTime("last_update_time"));

            return r;
        }
    }

    /**
     * Maps a compare status row, reading completed, cancelled and the error flag as booleans.
     */
    class CompareStatusRowMapper implements ISqlRowMapper<CompareStatus> {
        public CompareStatus mapRow(Row rs) {
            CompareStatus s = new CompareStatus();

            s.setCompareId(rs.getLong("compare_id"));
            s.setSourceNodeId(rs.getString("source_node_id"));
            s.setTargetNodeId(rs.getString("target_node_id"));
            s.setStartTime(rs.getDateTime("start_time"));
            s.setEndTime(rs.getDateTime("end_time"));
            s.setTablesRequested(rs.getInt("tables_requested"));
            s.setTablesCompared(rs.getInt("tables_compared"));
            s.setCompleted(rs.getBoolean("completed"));
            s.setCancelled(rs.getBoolean("cancelled"));
            s.setErrorFlag(rs.getBoolean("error_flag"));
            s.setCreateTime(rs.getDateTime("create_time"));
            s.setLastUpdateTime(rs.getDateTime("last_update_time"));

            return s;
        }

    }

    /**
     * Maps a step row. step_num becomes the step number and current_level the level that execute
     * dispatches on.
     */
    class CompareTableStatusRowMapper implements ISqlRowMapper<CompareTableStatus> {
        public CompareTableStatus mapRow(Row rs) {
            CompareTableStatus s = new CompareTableStatus();

            s.setCompareId(rs.getLong("compare_id"));
            s.setSourceNodeId(rs.getString("source_node_id"));
            s.setStepNumber(rs.getInt("step_num"));
            s.setTargetNodeId(rs.getString("target_node_id"));
            s.setLevel(rs.getString("current_level"));
            s.setStatus(rs.getString("status"));
            s.setSourceCatalogName(rs.getString("source_catalog_name"));
            s.setSourceSchemaName(rs.getString("source_schema_name"));
            s.setSourceTableName(rs.getString("source_table_name"));

            s.setSourceRowCount(rs.getLong("source_row_count"));
            s.setSourceRowCountMillis(rs.getLong("source_row_count_millis"));
            s.setSourceRowExtractMillis(rs.getLong("source_row_extract_millis"));
            s.setSourceRowExtractSize(rs.getLong("source_row_extract_size"));
            s.setSourceRowSortMillis(rs.getLong("source_row_sort_millis"));
            s.setSourceRowChecksumMillis(rs.getLong("source_row_checksum_millis"));
            s.setSourceRowFilterMillis(rs.getLong("source_row_filter_millis"));
            s.setSourceTableChecksumMillis(rs.getLong("source_table_checksum_millis"));
            s.setSourceInflightCount(rs.getLong("source_inflight_count"));
            s.setSourceInflightMillis(rs.getLong("source_inflight_millis"));
            s.setSourceChunkMillis(rs.getLong("source_chunk_millis"));

            s.setTargetCatalogName(rs.getString("target_catalog_name"));
            s.setTargetSchemaName(rs.getString("target_schema_name"));
            s.setTargetTableName(rs.getString("target_table_name"));

            s.setTargetRowCount(rs.getLong("target_row_count"));
            s.setTargetRowCountMillis(rs.getLong("target_row_count_millis"));
            s.setTargetRowExtractMillis(rs.getLong("target_row_extract_millis"));
            s.setTargetRowExtractSize(rs.getLong("target_row_extract_size"));
            s.setTargetRowSortMillis(rs.getLong("target_row_sort_millis"));
            s.setTargetRowChecksumMillis(rs.getLong("target_row_checksum_millis"));
            s.setTargetRowFilterMillis(rs.getLong("target_row_filter_millis"));
            s.setTargetTableChecksumMillis(rs.getLong("target_table_checksum_millis"));
            s.setTargetInflightCount(rs.getLong("target_inflight_count"));
            s.setTargetInflightMillis(rs.getLong("target_inflight_millis"));
            s.setTargetChunkMillis(rs.getLong("target_chunk_millis"));

            s.setChunkMatchCount(rs.getLong("chunk_match_count"));
            s.setChunkDiffCount(rs.getLong("chunk_diff_count"));
            s.setChunkDiffList(rs.getString("chunk_diff_list"));
            s.setChunkCompareMillis(rs.getLong("chunk_compare_millis"));

            s.setRowMatchCount(rs.getLong("row_match_count"));
            s.setRowDiffCount(rs.getLong("row_diff_count"));
            s.setRowMissingCount(rs.getLong("row_missing_count"));
            s.setRowExtraCount(rs.getLong("row_extra_count"));
            s.setRowCompareMillis(rs.getLong("row_compare_millis"));

            s.setRepairQueryMillis(rs.getLong("repair_query_millis"));
            s.setRepairLoadMillis(rs.getLong("repair_load_millis"));
            // Read as an int, while every other count and timing in this mapper is read as a long.
            s.setRepairRejectCount(rs.getInt("repair_reject_count"));

            s.setMatchFlag(rs.getBoolean("match_flag"));
            s.setIgnoreFlag(rs.getBoolean("ignore_flag"));
            s.setErrorFlag(rs.getBoolean("error_flag"));
            s.setErrorMessage(rs.getString("error_message"));

            s.setStartTime(rs.getDateTime("start_time"));
            s.setEndTime(rs.getDateTime("end_time"));
            s.setLastUpdateTime(rs.getDateTime("last_update_time"));

            return s;
        }

    }

}
