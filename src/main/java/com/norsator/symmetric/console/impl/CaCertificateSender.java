package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IParameterService;

/**
 * Queues scripts that install CA certificates on target nodes, either directly or through an
 * intermediate node.
 */
public class CaCertificateSender {

    public static void sendCaCertificates(ConsoleController controller, Collection<Node> targetNodes,
            Function<Object, Object> getParent) {
        sendCaCertificates(controller, null, targetNodes, getParent);
    }

    public static void sendCaCertificates(ConsoleController controller, Collection<String> caCertsToSend,
            Collection<Node> targetNodes, Function<Object, Object> getParent) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDatabasePlatform platform = engine.getDatabasePlatform();
        IDataService dataService = engine.getDataService();
        ISqlTransaction transaction = null;

        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        if (identity == null) {
            // No identity yet, so build one from the parameters.
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // With no stored identity, a node with an empty id is built from the parameters, so
            // events record an empty current node id.
            identity = new Node("" /* nodeId */, parameterService.getNodeGroupId());
            identity.setSyncUrl(parameterService.getSyncUrl());
            identity.setExternalId(parameterService.getExternalId());
        }
        String currentNodeId = identity.getNodeId();
        // A caller's empty collection is filled in place with the current SSL certificate. Null is
        // replaced by a new list first.
        if (caCertsToSend == null) {
            caCertsToSend = new ArrayList<String>();
        }
        if (caCertsToSend.isEmpty()) {
            caCertsToSend.add(engine.getSecurityService().exportCurrentSslCert(false));
        }
        try {
            transaction = platform.getSqlTemplate().startSqlTransaction();
            String userId = controller.getConsoleUser().getUserId();
            // The direct script sends the certificate directly to the target node.
            String twoTierScript = buildImportScript(engine, caCertsToSend);
            // The remote script sends the certificate to the target node through
            // its remote node.
            String threeTierScript = buildRemoteScript(engine, caCertsToSend, userId);

            // List of nodes that the two-tier script was sent to.
            List<String> secondTierTargetNodeIdList = new ArrayList<>();
            // List of nodes that the three-tier script was sent through.
            List<String> secondTierMiddleNodeIdList = new ArrayList<>();

            for (Node targetNode : targetNodes) {
                // Only send the CA cert to nodes running version 3.12.2+.
                if (Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.12.2")) {
                    continue;
                }
                String targetNodeId = targetNode.getNodeId();
                int tiersAway = countTiersAway(identity, targetNode, getParent);
                // Only targets exactly one or two tiers away are handled. Other distances,
                // including -1 for unrelated nodes, are skipped without notice.
                if (tiersAway == 1) {
                    // If the target is directly attached to the current node,
                    // insert a config script to add the CA cert.
                    dataService.insertScriptEvent(transaction, "config", targetNode, twoTierScript, false, -1, userId);
                    // Each direct insert is committed right away, so inserts for earlier nodes
                    // remain even if a later node fails.
                    transaction.commit();
                    secondTierTargetNodeIdList.add(targetNodeId);
                } else if (tiersAway == 2) {
                    // If the target is two tiers away, then find its parent and
                    // send it a script like the above to send the target a script
                    // through the parent.
                    Object parent = getParent.apply(targetNode);
                    // The parent chain may include non-Node objects. The walk skips them until it
                    // reaches the first Node, which is the middle node. If there is no Node,
                    // nothing is sent.
                    while (parent != null) {
                        if (parent instanceof Node) {
                            Node middleNode = (Node)parent;
                            // The remote script is a format string. Its %s receives the escaped
                            // target node id.
                            dataService.insertScriptEvent(transaction, "config", middleNode, String.format(threeTierScript,
                                    StringEscapeUtils.escapeJava(targetNodeId)), false, -1, userId);
                            transaction.commit();
                            String middleNodeId = middleNode.getNodeId();
                            secondTierMiddleNodeIdList.add(middleNodeId);
                            controller.getConsoleEventService()
                                    .addEvent(new ConsoleEvent(userId, "Send bsh", currentNodeId, middleNodeId, targetNodeId,
                                            "Sent CA certificate"));
                            break;
                        } else {
                            parent = getParent.apply(parent);
                        }
                    }

                }
            }

            // Add console events recording which nodes received the
            // certificate(s).
            String messagePrefix = "Sent CA certificate" + (caCertsToSend.size() > 1 ? "s" : "");
            if (!secondTierTargetNodeIdList.isEmpty()) {
                controller.getConsoleEventService()
                        .addEvent(new ConsoleEvent(userId, "Send bsh", currentNodeId, currentNodeId, null,
                                messagePrefix + " to nodes: " + StringUtils.join(secondTierTargetNodeIdList, ", ")));
            }
            if (!secondTierMiddleNodeIdList.isEmpty()) {
                controller.getConsoleEventService()
                        .addEvent(new ConsoleEvent(userId, "Send bsh", currentNodeId, currentNodeId, null,
                                messagePrefix + " through nodes: " + StringUtils.join(secondTierMiddleNodeIdList, ", ")));
            }
        } catch (Error ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } catch (RuntimeException ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    // Build a script that will import the given CA certificates using the
    // engine object to access ISymmetricEngine.
    public static String buildImportScript(ISymmetricEngine engine, Collection<String> caCertsToSend) {
        // The script is meant to run where variables named engine and log are in scope.
        String script = "byte[][] certData = new byte[][] {";
        for (String caCert : caCertsToSend) {
            script += " \"" + StringEscapeUtils.escapeJava(caCert) + "\".getBytes(),";
        }
        // This drops the trailing comma. For two certs the result is "{ \"A\".getBytes(),
        // \"B\".getBytes() };". The collection must not be empty, or the "{" would be cut instead.
        script = script.substring(0, script.length() - 1) + " };";
        script += "for (int i = 0; i < certData.length; i++) {"
                + "    java.security.KeyStore.TrustedCertificateEntry cert = engine.getSecurityService().createTrustedCert("
                + "            certData[i], \"pem\", null, null);" + "    if (cert != null) {"
                + "        engine.getSecurityService().installTrustedCert(cert);" + "    } else {"
                + "        log.error(\"Failed to import CA certificate because ISecurityService.createTrustedCert() returned "
                + "null. Check the {} parameter.\",                org.norsator.security.SecurityConstants.CLASS_NAME_SECURITY_SERVICE);"
                + "    }" + "}";
        return script;
    }

    // Build a script that will send a two-tier script to the given target node.
    public static String buildRemoteScript(ISymmetricEngine engine, Collection<String> caCertsToSend, String userId) {
        String twoTierScript = buildImportScript(engine, caCertsToSend);
        // The returned text is used as a String.format pattern. Its only intended specifier is the
        // %s for the target node id, so the embedded script text must not contain other %
        // sequences.
        String script = "org.norsator.db.sql.ISqlTransaction transaction = null;"
                + "try {"
                + "    transaction = engine.getDatabasePlatform().getSqlTemplate().startSqlTransaction();"
                + "    org.norsator.symmetric.model.Node targetNode = new org.norsator.symmetric.model.Node(\"%s\", \"\");"
                + "    String script = \"" + StringEscapeUtils.escapeJava(twoTierScript) + "\";" + "    String userId = \""
                + StringEscapeUtils.escapeJava(userId) + "\";"
                + "    engine.getDataService().insertScriptEvent(transaction, org.norsator.symmetric.common.Constants.CHANNEL_CONFIG,"
                + "            targetNode, script, false, -1, userId);"
                + "} catch (java.lang.Error ex) {" + "    if (transaction != null) {" + "        transaction.rollback();"
                + "    }" + "    throw ex;" + "} catch (java.lang.RuntimeException ex) {" + "    if (transaction != null) {"
                + "        transaction.rollback();" + "    }" + "    throw ex;" + "} finally {" + "    if (transaction != null) {"
                + "        transaction.close();" + "    }" + "}";
        return script;
    }

    /**
     * Count the number of Nodes between the current node and the given target node. If the current node is the parent of the
     * target node, this will be 1. If the current node is the parent of a node that is the parent of the target node, this will
     * be 2. If the current node is not an ancestor of the target node, return -1.
     * 
     * @param currentNode         the current node.
     * @param targetNode          the target node that we want to see how far away it is from the current node.
     * @param getParent           function that will take either a Node or a NodeGroupLink and return the parent of that node
     *                            if there is one
     * @return the number of Node objects between the current node and the given target node.
     */
    public static int countTiersAway(Node currentNode, Node targetNode, Function<Object, Object> getParent) {
        // Only Node objects on the path are counted. For example, target → link → Node → link →
        // current gives 2. If target equals current, the result is 0.
        int tiersAway = 0;
        Object parent = targetNode;
        while (!currentNode.equals(parent)) {
            parent = getParent.apply(parent);
            if (parent == null) {
                tiersAway = -1;
                break;
            } else if (parent instanceof Node) {
                ++tiersAway;
            }
        }
        return tiersAway;
    }
}
