package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.io.stage.IStagedResource;

public interface ICompareService extends IBuiltInExtensionPoint {

    public void process();

    public List<CompareRequest> findUnprocessedCompareRequests();

    public List<CompareRequest> findCompareRequests(String nodeId, long batchId);

    public void insertCompareRequest(CompareRequest request);

    /**
     * These variants take a caller's transaction, so a batch of requests is written inside it
     * rather than in its own transaction.
     */
    public void insertCompareRequests(ISqlTransaction transaction, List<CompareRequest> requests);

    public void updateCompareRequest(CompareRequest request);

    public void updateCompareRequests(ISqlTransaction transaction, List<CompareRequest> requests);

    public void cancelCompareRequest(String nodeId, long batchId, String userId);

    public List<CompareStatus> findActiveCompareStatuses();
    
    public List<CompareStatus> findAllCompareStatuses();

    public CompareStatus findCompareStatus(String nodeId, long batchId);

    /**
     * A table status is keyed by node, batch and table number, and isSource picks which side of
     * the compare it belongs to.
     */
    public CompareTableStatus findCompareTableStatus(
            String nodeId, long batchId, int tableNumber, boolean isSource);

    public List<CompareTableStatus> findCompareTableStatuses(String nodeId, long batchId);

    public void updateCompareTableStatus(CompareTableStatus status);

    /**
     * All three handlers return a boolean result; put reads from the given stream and get writes
     * to the given stream.
     */
    public boolean handleStartCompare(String sourceNodeId, String targetNodeId, long batchId,
            int tableNumber);

    public boolean handlePutCompare(String sourceNodeId, String targetNodeId, long batchId,
            int tableNumber, String sql, InputStream is);

    public boolean handleGetCompare(String sourceNodeId, String targetNodeId, long batchId,
            int tableNumber, String sql, OutputStream outputStream);

    public IStagedResource findResource(CompareTableStatus tableStatus, String fileName);
}
