package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.service.ICompareService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.web.AbstractUriHandler;
import org.norsator.symmetric.web.IInterceptor;
import org.norsator.symmetric.web.ServletUtils;

/**
 * Custom {@link AbstractUriHandler} to handle compare service requests.
 */
public class CompareUriHandler extends AbstractUriHandler {

    protected INodeService nodeService;

    protected ICompareService compareService;

    public CompareUriHandler(ISymmetricEngine engine, IInterceptor[] interceptors) {
        super("/compare/*", engine.getParameterService(), interceptors);
        this.nodeService = engine.getNodeService();
        // May be null when no compare extension is registered; handle checks for this and replies
        // 600.
        this.compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
    }

    public void handle(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        String remoteNodeId = ServletUtils.getParameter(req, "nodeId");
        log.debug("Compare requested from node {} at remote address {}", remoteNodeId,
                req.getRemoteAddr());
        NodeSecurity nodeSecurity = nodeService.findNodeSecurity(remoteNodeId, true);
        if (nodeSecurity != null && !nodeSecurity.isRegistrationEnabled()) {
            if (compareService != null) {
                String sourceNodeId = ServletUtils.getParameter(req, "sourceNodeId");
                long compareId = ServletUtils.getParameterAsNumber(req, "compareId");
                // The number is parsed as a long and narrowed to int, so a value beyond the int
                // range wraps.
                int stepNumber = (int) ServletUtils.getParameterAsNumber(req, "stepNum");
                String method = req.getMethod();
                try {
                    String level = ServletUtils.getParameter(req, "level");
                    boolean success = false;
                    // Any method other than GET or PUT leaves success false and is answered 671.
                    if (method.equals("GET")) {
                        // Only the parameter's presence counts; the pull in
                        // ResourceTransferHandler sends download=true.
                        if (req.getParameter("download") != null) {
                            success = compareService.handleGetCompare(remoteNodeId, sourceNodeId,
                                    compareId, stepNumber, level, res.getOutputStream());
                        } else {
                            success = compareService.handleStartCompare(remoteNodeId, sourceNodeId,
                                    compareId, stepNumber);
                        }
                    } else if (method.equals("PUT")) {
                        success = compareService.handlePutCompare(remoteNodeId, sourceNodeId,
                                compareId, stepNumber, level, createInputStream(req));
                    }
                    // A handler returning false is answered with 671 "Service not ready", and its
                    // output is left as it was.
                    if (!success) {
                        ServletUtils.sendError(res, 671,
                                "Service not ready");
                    }
                } catch (RuntimeException e) {
                    log.error("Failed to handle " + method + " request for compare " + sourceNodeId
                            + "-" + compareId + "-" + stepNumber, e);
                    ServletUtils.sendError(res, 600, "Service error: "
                            + e.getClass().getSimpleName());
                }
            } else {
                ServletUtils.sendError(res, 600, "Missing compare service");
            }
        } else {
            // Sent both for an unknown node and for a node whose registration is enabled.
            ServletUtils.sendError(res, 659, "Node not found");
        }
    }
}
