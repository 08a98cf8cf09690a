/*
 * Monitor check that counts nodes with failed TLS trust and, once approved, imports their
 * certificates. check scans the engine's logged error and warning summaries for batch and
 * communication failures whose stack trace contains "PKIX path building failed". It pulls the node
 * id out of each message and reports the number of distinct ids as the event value, plus a JSON
 * recommendation that carries the id set. handleMonitorEvent reads that set back, downloads each
 * node's certificate chain from its sync URL, installs every X.509 certificate as trusted, records
 * a console event per certificate and restarts the engine. setSymmetricEngine must be called
 * before either method, since both use the engine.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.symmetric.util.SymmetricUtils;
import org.norsator.util.FormatUtils;
import org.norsator.util.LogSummary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnknownCertificateAuthorityInsight implements MonitorEventFilter, IBuiltInExtensionPoint, ISymmetricEngineAware {
    
    private ISymmetricEngine engine;
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        // A set, so a node that fails repeatedly is counted once.
        Set<String> nodeIdSet = new HashSet<String>();
        List<LogSummary> logSummaryList = LogSummaryAppenderUtils.getLogSummaryErrors(engine.getEngineName());
        for (LogSummary logSummary : logSummaryList) {
            String message = logSummary.getMessage();
            if (Strings.CI.contains(message, "Failed to process incoming batch from node '") && 
                    Strings.CI.contains(logSummary.getStackTrace(), "PKIX path building failed")) {
                // Takes the text between the first two single quotes: "...from node 'store-001'
                // ..." yields store-001.
                String nodeId = message.substring(message.indexOf("'") + 1);
                nodeId = nodeId.substring(0, nodeId.indexOf("'"));
                nodeIdSet.add(nodeId);
            }
        }
        logSummaryList = LogSummaryAppenderUtils.getLogSummaryWarnings(engine.getEngineName());
        for (LogSummary logSummary : logSummaryList) {
            String message = logSummary.getMessage();
            if (Strings.CI.contains(message, "Could not communicate with node") && 
                    Strings.CI.contains(logSummary.getStackTrace(), "PKIX path building failed")) {
                String nodeId = message.substring(message.indexOf("'") + 1);
                nodeId = nodeId.substring(0, nodeId.indexOf("'"));
                // Communication warnings keep only the part after the last colon of the quoted
                // text, so a quoted "x:corp-000" yields corp-000, while text without a colon is
                // kept whole.
                nodeId = nodeId.substring(nodeId.lastIndexOf(":") + 1);
                nodeIdSet.add(nodeId);
            }
        }
        int nodeIdCount = nodeIdSet.size();
        // The value is the distinct node count, and details are set only when it is above zero.
        event.setValue(nodeIdCount);
        if (nodeIdCount > 0) {
            String problemDescription, optionDescription;
            // With one node the set's iterator returns that same id both times, so both messages
            // name it.
            if (nodeIdCount == 1) {
                problemDescription = "An unknown certificate authority error occurred "
                        + "while communicating with the '" + nodeIdSet.iterator().next() + "' node."; 
                optionDescription = "Import the certificates from the '" + nodeIdSet.iterator().next() + "' node and restart SymmetricDS";
            } else {
                problemDescription = nodeIdCount + " unknown certificate authority errors occurred "
                        + "while communicating with the following nodes: " + nodeIdSet + ".";
                optionDescription = "Import the certificates from the following nodes and restart SymmetricDS: " + nodeIdSet;
            }
            String actionDescription = "Import the missing certificates and restart SymmetricDS.";
            Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);
            List<Recommendation.Option> options = new ArrayList<Recommendation.Option>();
            options.add(recommendation.new Option(1, optionDescription));
            recommendation.setOptions(options);
            // The id set travels inside the serialized recommendation, which is where
            // handleMonitorEvent reads it from.
            recommendation.put("nodeIdSet", nodeIdSet);
            event.setDetails(ButtonFactory.getMonitorEventGson().toJson(recommendation));
        }
        return event;
    }

    @Override
    public boolean handleMonitorEvent(MonitorEvent event, Recommendation recommendation) {
        @SuppressWarnings("unchecked")
        Collection<String> nodeIdSet = (Collection<String>) recommendation.get("nodeIdSet");
        if (nodeIdSet != null) {
            INodeService nodeService = engine.getNodeService();
            // The approving user is recorded on each console event and on the restart.
            String userId = event.getApprovedBy();
            for (String nodeId : nodeIdSet) {
                Node node = nodeService.findNode(nodeId);
                if (node != null) {
                    try {
                        String syncUrl = node.getSyncUrl();
                        Certificate[] certs = SymmetricUtils.getCertificates(syncUrl);
                        // A null chain is taken to mean the sync URL is not HTTPS.
                        if (certs != null) {
                            ISecurityService securityService = engine.getSecurityService();
                            IConsoleEventService consoleEventService = 
                                engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
                            for (Certificate cert : certs) {
                                if (cert instanceof X509Certificate) {
                                    try {
                                        String certString = FormatUtils.convertToPem((X509Certificate) cert);
                                        // The certificate is re-encoded as PEM so it can go
                                        // through the security service's PEM import before being
                                        // installed.
                                        KeyStore.TrustedCertificateEntry entry = securityService.createTrustedCert(certString.getBytes(), "pem", null, null);
                                        securityService.installTrustedCert(entry);
                                        String subject = "";
                                        Certificate trustedCertificate = entry.getTrustedCertificate();
                                        if (trustedCertificate instanceof X509Certificate) {
                                            // The subject name gets a space after each comma for
                                            // display, and stays empty when the installed entry is
                                            // not X.509.
                                            subject = ((X509Certificate) trustedCertificate).getSubjectX500Principal().getName().replace(",", ", ");
                                        }
                                        consoleEventService.addEvent(new ConsoleEvent(userId, "Import Authority", nodeId, nodeId, null, subject));
                                    } catch (CertificateEncodingException e) {
                                    }
                                }
                            }
                        } else {
                            logger.error("Failed to approve Unknown Certificate Authority insight because sync URL does not use HTTPS protocol: " + syncUrl);
                            return false;
                        }
                    } catch (MalformedURLException e) {
                        logger.error("Failed to approve Unknown Certificate Authority insight because sync URL was invalid: " + node.getSyncUrl(), e);
                        return false;
                    } catch (IOException e) {
                        logger.error("Failed to approve Unknown Certificate Authority insight because failed to connect to sync URL: " + node.getSyncUrl(), e);
                        return false;
                    } catch (KeyManagementException | NoSuchAlgorithmException e) {
                        logger.error("Failed to approve Unknown Certificate Authority insight because failed to initialize SSL context", e);
                        return false;
                    }
                } else {
                    logger.error("Failed to approve Unknown Certificate Authority insight because the node with the following ID could not be found: " + nodeId);
                    return false;
                }
            }
            ButtonFactory.restartSymmetric(engine, userId, "Unknown Certificate Authority insight approval");
        } else {
            logger.error("Failed to approve Unknown Certificate Authority insight because node ID set was null.");
            return false;
        }
        return true;
    }
    
    @Override
    public String getMonitorType() {
        return "unknownCa";
    }
    
    @Override
    public boolean isAutoApproved() {
        // Never auto-approved, so handleMonitorEvent runs only after a user approves the event.
        return false;
    }
    
    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }
    
}
