/*
 * Mines changes from Cosmos DB containers with change feed processors and turns each changed
 * document into an UPDATE row for the sync engine. The constructor builds one processor per
 * distinct source table that is not one of the engine's own prefixed tables, resolving the
 * database and container from the router target or from defaults, and starts each from the saved
 * continuation token. Processors start on the first setLogTriggerMap call. Their handlers then
 * fill a concurrent queue that hasData and readData drain, and record the latest transaction id as
 * the continuation token. savePositionAndCommit stores that token and commits. Most other reader
 * hooks do nothing.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.ChangeFeedProcessor;
import com.azure.cosmos.ChangeFeedProcessorBuilder;
import com.azure.cosmos.CosmosAsyncClient;
import com.azure.cosmos.CosmosAsyncContainer;
import com.azure.cosmos.CosmosAsyncDatabase;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.ChangeFeedProcessorOptions;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosContainerRequestOptions;
import com.azure.cosmos.models.CosmosContainerResponse;
import com.azure.cosmos.models.ThroughputProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.JournalDataReader;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.MinerException;
import com.norsator.symmetric.log.OpenTransaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Schedulers;

public class CosmosChangeFeedLogMiner implements JournalDataReader {

    private final Logger logger = LoggerFactory.getLogger(CosmosChangeFeedLogMiner.class.getName());
    
    protected ISymmetricEngine engine;
    
    protected CosmosClient syncClient = null;
    
    protected CosmosAsyncClient asyncClient = null;
    
    /**
     * Keyed by fully qualified source table name and filled only in the constructor, so later
     * trigger changes add no processors.
     */
    private Map<String, ChangeFeedProcessor> processors = new HashMap<>();

    /** Set once the processors run; they start when the trigger map is set. */
    protected boolean processorsStarted;

    /**
     * Written by change feed handler threads and drained by the caller of readData, which is why
     * it is a lock-free concurrent queue.
     */
    private Queue<Data> dataQueue = new ConcurrentLinkedQueue<Data>();

    protected Map<String, LogTrigger> logTriggerMap;

    protected String sourceName;
    
    /**
     * Volatile because handler threads replace it. It starts as the value stored under
     * "log.miner.next.id", or null when nothing has been saved yet.
     */
    protected volatile String continuationToken = null;
    
    /**
     * Cleared each time a handler records a new token and set after a save, so
     * savePositionAndCommit writes a given token at most once.
     */
    protected volatile boolean positionSaved;
    
    protected String defaultCatalog;
    
    protected CosmosAsyncContainer leaseContainer;
    
    public CosmosChangeFeedLogMiner(ISymmetricEngine engine) {
        this.engine = engine;
        
        // Both clients are the ones cached on the platform, built here when none exists yet.
        this.syncClient = ((CosmosPlatform)engine.getTargetDialect().getTargetPlatform()).getOrCreateSyncClient(false);
        this.asyncClient = ((CosmosPlatform)engine.getTargetDialect().getTargetPlatform()).getOrCreateAsyncClient(false);
        this.defaultCatalog = ((CosmosPlatform)engine.getTargetDialect().getTargetPlatform()).getDefaultCatalog();
        // Loaded before any processor is built, because createChangeFeedProcessor hands this same
        // token to every processor as its start continuation.
        this.continuationToken = engine.getContextService().getString("log.miner.next.id");
        
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService()
                .getAllTriggerRoutersForCurrentNode(engine.getNodeService().findIdentity().getNodeGroupId());
        
        for (TriggerRouter triggerRouter : triggerRouters) {
            // Tables whose lowercased source name starts with the symmetric dialect's table prefix
            // get no processor.
            if (!triggerRouter.getTrigger().getSourceTableNameLowerCase().startsWith(engine.getSymmetricDialect().getTablePrefix())) {
                // Several routers can share one source table; only the first one seen builds its
                // processor.
                if (!processors.containsKey(triggerRouter.getTrigger().getFullyQualifiedSourceTableName())) {
                    // The database is the router's target catalog or the platform default, and the
                    // container is the router's target table or the trigger's source table; e.g.
                    // no target catalog and target table "orders_copy" gives container
                    // "orders_copy" in the default catalog.
                    ChangeFeedProcessor changeFeedProcessorInstance = createChangeFeedProcessor(asyncClient,
                            triggerRouter.getRouter().getTargetCatalogName() == null 
                            ? defaultCatalog 
                            : triggerRouter.getRouter().getTargetCatalogName(), 
                            triggerRouter.getRouter().getTargetTableName() == null 
                            ? triggerRouter.getTrigger().getSourceTableName() 
                            : triggerRouter.getRouter().getTargetTableName());
                    processors.put(triggerRouter.getTrigger().getFullyQualifiedSourceTableName(), changeFeedProcessorInstance);
                }
            }
        }
        
    } 
    

    
    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
        // The change handlers look documents up in the trigger map, so the processors start only
        // now that it is set.
        if (!processorsStarted) {
            processorsStarted = true;
            for (ChangeFeedProcessor processor : processors.values()) {
                startProcessor(processor);
            }
        }
    }

    @Override
    public void setStartId(long id) {
    }

    @Override
    public void setEndId(long id) {
    }

    @Override
    public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
    }

    @Override
    public boolean hasData() throws MinerException {
        // True only for documents the handlers have queued so far; an empty queue says nothing
        // about pending feed changes.
        return dataQueue.size() > 0;
    }

    @Override
    public Data readData() {
        // poll returns null once the queue is empty.
        return dataQueue.poll();
    }

    @Override
    public synchronized void savePositionAndCommit(ISqlTransaction transaction) {
        // Nothing is written until a handler has recorded a token, and nothing is written again
        // until a newer one arrives.
        if (continuationToken != null && !positionSaved) {
            if (logger.isDebugEnabled()) {
                logger.debug("Change processor saving position at continuation token {} ", continuationToken);
            }
            // The token is saved and the given transaction committed here, which is why
            // handlesSaveOfNextID returns true.
            engine.getContextService().save(transaction, "log.miner.next.id", continuationToken);
            transaction.commit();
            positionSaved = true;
        }
    }

    @Override
    public void open() throws MinerException {
    }

    
    protected void startProcessor(ChangeFeedProcessor changeFeedProcessorInstance)  {
        // The start runs on the boundedElastic scheduler; this waits until it has succeeded or
        // failed.
        CountDownLatch started = new CountDownLatch(1);
        changeFeedProcessorInstance
                .start()
                .subscribeOn(Schedulers.boundedElastic())
                .doOnSuccess(aVoid -> started.countDown())
                .doOnError(e -> {
                    logger.error("Change processor failed to start", e);
                    started.countDown();
                })
                .subscribe();
        try {
            // Blocks the caller until the start succeeds or fails; a start error is only logged,
            // so the caller goes on either way.
            started.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns without waiting, while the
            // processor may still be starting.
            Thread.currentThread().interrupt();
        }
    }
    
    
    
    public ChangeFeedProcessor createChangeFeedProcessor(CosmosAsyncClient client,
            String databaseName, String collectionName) {
        
        // The lease container is created on first use and shared by all processors
        if (leaseContainer == null) {
            leaseContainer = getOrCreateLeaseContainer(client, databaseName, "symmetricds-leases");
        }
        
        ChangeFeedProcessorOptions options = new ChangeFeedProcessorOptions();
        // All processors get the token that was read at construction, not one per container.
        options.setStartContinuation(continuationToken);
        
        logger.info("Creating change processor for continuation token {} ", continuationToken);

        return new ChangeFeedProcessorBuilder()
            .hostName("host - " + collectionName)
            .feedContainer(getOrCreateFeedContainer(client, databaseName, collectionName))
            .leaseContainer(leaseContainer)
            .options(options)
            .handleChanges((List<JsonNode> docs) -> {
                for (JsonNode document : docs) {
                    Data data = new Data();
                    try {
                        logger.debug("Change processor document read: " + document.toPrettyString());
                        // The key is database name, a dot and container name; a missing entry
                        // makes the following lines throw, the catch below prints the error and
                        // the document is not queued.
                        LogTrigger logTrigger = logTriggerMap.get(databaseName + "." + collectionName);
                        // Every document is queued as an UPDATE, whatever change produced it.
                        data.setDataEventType(DataEventType.UPDATE);
                        data.setTableName(collectionName);
                        // The document's _lsn value as text becomes the transaction id, or a
                        // random number when the field is absent.
                        data.setTransactionId(document.get("_lsn") == null ? newTransactionId() : document.get("_lsn").toString());
                        TriggerHistory history = logTrigger.getTriggerHistory();
                        data.setTriggerHistory(history);
                        data.setChannelId(logTrigger.getTrigger().getChannelId());
                        StringBuilder rowData = new StringBuilder();
                        // Values follow the trigger history's column order, comma-joined, with an
                        // empty slot for each missing field; e.g. columns id,name and document
                        // {"id":"a"} give "a" in quotes followed by a trailing comma.
                        for (String columnName : history.getParsedColumnNames()) {
                            if (rowData.length() > 0) {
                                rowData.append(",");
                            }
                                // Only the top-level field of that name is read.
                                JsonNode value = document.get(columnName);
                                rowData.append(value == null ? "" : value.toPrettyString());
                        }
                        data.setRowData(rowData.toString());
                        dataQueue.add(data);
                    } catch (Exception e) {
                        // A failing document is skipped while the rest of the batch goes on.
                        e.printStackTrace();
                    } finally {
                       
                        // Runs even when mapping failed, so the token still moves to this
                        // document's id once that id was set.
                        if (data.getTransactionId() != null) {
                            // Locks the miner itself so the token and the saved flag change
                            // together, never midway through the synchronized
                            // savePositionAndCommit.
                            synchronized (CosmosChangeFeedLogMiner.this) {
                                continuationToken = data.getTransactionId();
                                positionSaved = false;
                                logger.debug("Continuation token read in from change processor : " + continuationToken);
                            }
                        }
                    }
                }
            })
            .buildChangeFeedProcessor();

    }
    
    public String newTransactionId() {
        // Any long, negatives included, as decimal text.
        return String.valueOf(new Random().nextLong());
    }

    public CosmosAsyncContainer getOrCreateFeedContainer(CosmosAsyncClient client, String databaseName, String collectionName) {

        CosmosAsyncDatabase databaseLink = client.getDatabase(databaseName);

        CosmosAsyncContainer collectionLink = databaseLink.getContainer(collectionName);

        CosmosContainerResponse containerResponse = null;

        try {
            // An existing container is used as it is; only a missing one is created below.
            containerResponse = collectionLink.read().block();

            if (containerResponse != null) {
                return collectionLink;
            }
        } catch (RuntimeException ex) {
            if (ex instanceof CosmosException) {
                CosmosException CosmosException = (CosmosException) ex;
                if (CosmosException.getStatusCode() != 404) {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }

        // A new container is partitioned on /pk with 10,000 manual throughput.
        CosmosContainerProperties containerSettings = new CosmosContainerProperties(collectionName, "/pk");

        CosmosContainerRequestOptions requestOptions = new CosmosContainerRequestOptions();
        ThroughputProperties throughputProperties = ThroughputProperties.createManualThroughput(10_000);

        containerResponse = databaseLink.createContainer(containerSettings, throughputProperties, requestOptions).block();

        if (containerResponse == null) {
            throw new RuntimeException(String.format("Failed to create collection %s in database %s.", collectionName, databaseName));
        }

        // The handle is looked up by the created container's id.
        return databaseLink.getContainer(containerResponse.getProperties().getId());
    }
    
    
    public CosmosAsyncContainer getOrCreateLeaseContainer(CosmosAsyncClient client, String databaseName, String leaseCollectionName) {

        CosmosAsyncDatabase databaseLink = client.getDatabase(databaseName);
        CosmosAsyncContainer leaseCollectionLink = databaseLink.getContainer(leaseCollectionName);
        CosmosContainerResponse leaseContainerResponse = null;

        try {
            leaseContainerResponse = leaseCollectionLink.read().block();

            if (leaseContainerResponse != null) {
                // An existing lease container is deleted and rebuilt empty, so no lease from an
                // earlier run survives.
                leaseCollectionLink.delete().block();
                
                // allow time for the delete to complete before recreating
                
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } 
        } catch (RuntimeException ex) {
            if (ex instanceof CosmosException) {
                CosmosException CosmosException = (CosmosException) ex;
                if (CosmosException.getStatusCode() != 404) {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }

        // The lease container is partitioned on /id with 400 manual throughput.
        CosmosContainerProperties containerSettings = new CosmosContainerProperties(leaseCollectionName, "/id");

        CosmosContainerRequestOptions requestOptions = new CosmosContainerRequestOptions();
        ThroughputProperties throughputProperties = ThroughputProperties.createManualThroughput(400);

        leaseContainerResponse = databaseLink.createContainer(containerSettings, throughputProperties, requestOptions).block();

        if (leaseContainerResponse == null) {
            throw new RuntimeException(String.format("Failed to create collection %s in database %s.", leaseCollectionName, databaseName));
        }

        return databaseLink.getContainer(leaseContainerResponse.getProperties().getId());
    }

    
    @Override
    public long getCurrentId() {
        // 0 before any token exists; a token that is not decimal text makes parseLong throw
        // NumberFormatException.
        return continuationToken == null ? 0 : Long.parseLong(continuationToken);
    }

    @Override
    public long getTotalRowsScanned() {
        return 0;
    }

    @Override
    public Collection<OpenTransaction> getOpenTransactions() {
        return null;
    }

    @Override
    public boolean isWaitsForCommit() {
        return false;
    }

    @Override
    public void close() {
    }
    
    @Override
    public boolean handlesSaveOfNextID() {
        return true;
    }
    
    @Override
    public boolean needsIncomingTransactions() {
        return false;
    }

    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        // not needed
    }

    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return null;
    }
    
    @Override
    public void setTransaction(ISqlTransaction transaction) {
        
    }
}
