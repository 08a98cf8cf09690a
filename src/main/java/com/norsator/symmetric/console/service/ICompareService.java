/*
 * Declares the built-in service for data compares: storing and reading compare requests, tracking
 * compare and per-table statuses, and answering the start, put and get exchanges of a compare step
 * with a remote node. A compare is identified by its source node and compare id, and each table
 * within it by a step number. The put and get handlers stream their payload through an InputStream
 * or OutputStream and report a boolean result.
 */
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

    public List<CompareRequest> findCompareRequests(String sourceNodeId, long compareId);

    public void insertCompareRequest(CompareRequest request);

    /**
     * Takes the caller's transaction, so the caller decides when the batch is committed.
     */
    public void insertCompareRequests(ISqlTransaction transaction, List<CompareRequest> requests);

    public void updateCompareRequest(CompareRequest request);

    public void updateCompareRequests(ISqlTransaction transaction, List<CompareRequest> requests);

    public void cancelCompareRequest(String sourceNodeId, long compareId, String userId);

    public List<CompareStatus> findActiveCompareStatuses();
    
    public List<CompareStatus> findAllCompareStatuses();

    public CompareStatus findCompareStatus(String sourceNodeId, long compareId);

    /**
     * A table status is keyed by source node, compare id and step number, and lookupCompareRequest
     * also attaches the first compare request of that compare id.
     */
    public CompareTableStatus findCompareTableStatus(
            String sourceNodeId, long compareId, int stepNumber, boolean lookupCompareRequest);

    public List<CompareTableStatus> findCompareTableStatuses(String sourceNodeId, long compareId);

    public void updateCompareTableStatus(CompareTableStatus status);

    /**
     * The three handlers share one key of remote node, source node, compare id and step number.
     */
    public boolean handleStartCompare(String remoteNodeId, String sourceNodeId, long compareId,
            int stepNumber);

    public boolean handlePutCompare(String remoteNodeId, String sourceNodeId, long compareId,
            int stepNumber, String level, InputStream is);

    public boolean handleGetCompare(String remoteNodeId, String sourceNodeId, long compareId,
            int stepNumber, String level, OutputStream outputStream);

    /**
     * Resolves a staged file by name for the given table status.
     */
    public IStagedResource findResource(CompareTableStatus tableStatus, String fileName);
}
