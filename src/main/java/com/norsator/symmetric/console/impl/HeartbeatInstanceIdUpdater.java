/*
 * On every heartbeat, logs license expiry warnings. On the registration server only, it also
 * rewrites this host's stored node-host instance ID so that its last 12 characters match a current
 * hardware address. findMacAddress uses the same lookup rules as ClusterInstanceIdGenerator.
 * setSymmetricEngine must run before heartbeat, because every step reads services from the engine.
 */
package com.norsator.symmetric.console.impl;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IHeartbeatListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.service.INodeService;
import org.norsator.util.AppUtils;

public class HeartbeatInstanceIdUpdater implements IBuiltInExtensionPoint, IHeartbeatListener, ISymmetricEngineAware {

    /**
     * Set by setSymmetricEngine; heartbeat dereferences it without a null check.
     */
    private ISymmetricEngine symmetricEngine;

    @Override
    public void heartbeat(Node me) {
        // The warning is logged before the registration-server check, so every node logs it.
        LicenseManager.logExpiryWarning(symmetricEngine.getParameterService());
        if (!symmetricEngine.getParameterService().isRegistrationServer()) {
            return;
        }
        INodeService nodeService = symmetricEngine.getNodeService();
        // Stored host rows are matched against the name as cut to 60 characters.
        String hostName = StringUtils.left(AppUtils.getHostName(), 60);
        String clusterInstanceId = symmetricEngine.getClusterService().getInstanceId();
        boolean isClustered = symmetricEngine.getClusterService().isClusteringEnabled();
        NodeHost nodeHost = null;
        for (NodeHost nh : nodeService.findNodeHosts(me.getNodeId())) {
            // With clustering on, several rows can share a host name, so the cluster instance ID
            // picks this instance's row. Without clustering, the first row with the host name is
            // used.
            if (nh.getHostName().equals(hostName) && (!isClustered || clusterInstanceId.equals(nh.getInstanceId()))) {
                nodeHost = nh;
                break;
            }
        }
        if (nodeHost != null) {
            // StringUtils.right returns null for a null instance ID, which forces the rewrite
            // below once a MAC address is found.
            String oldMac = StringUtils.right(nodeHost.getInstanceId(), 12);
            // Passing the stored tail first keeps that address if the machine still has it, so the
            // row changes only when the address is gone.
            String newMac = findMacAddress(oldMac);
            // The length check guarantees the substring below can replace exactly 12 characters.
            if (newMac != null && newMac.length() == 12 && (oldMac == null || !newMac.equals(oldMac))) {
                String newInstanceId = nodeHost.getInstanceId();
                if (StringUtils.isBlank(newInstanceId) || newInstanceId.length() < 12) {
                    // A blank or too short ID gets a new one in the ClusterInstanceIdGenerator
                    // layout before its tail is replaced.
                    newInstanceId = StringUtils.left(hostName, 23) + "-" + UUID.randomUUID().toString();
                }
                // Only the last 12 characters change. For example, a tail of 001122334455 becomes
                // 66778899aabb, and the host name and UUID prefix stay as they are.
                newInstanceId = newInstanceId.substring(0, newInstanceId.length() - 12) + newMac;
                nodeHost.setInstanceId(newInstanceId);
                nodeService.updateNodeHost(nodeHost);
            }
        }
    }

    @Override
    public long getTimeBetweenHeartbeatsInSeconds() {
        // The value is in seconds.
        return 1;
    }

    /**
     * Tries the preferred address first and then the first physical-looking interface, with the
     * same filters as ClusterInstanceIdGenerator.findMacAddress. It returns null when nothing
     * qualifies or a SocketException occurs.
     */
    private String findMacAddress(String preferredMacAddress) {
        String macAddress = null;
        if (preferredMacAddress != null) {
            try {
                Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
                while (ifcs.hasMoreElements()) {
                    NetworkInterface ifc = ifcs.nextElement();
                    if (ifc.getHardwareAddress() != null && ifc.getHardwareAddress().length == 6) {
                        String currentMacAddress = new String(Hex.encodeHex(ifc.getHardwareAddress()));
                        if (preferredMacAddress.equals(currentMacAddress)) {
                            macAddress = currentMacAddress;
                            break;
                        }
                    }
                }
            } catch (SocketException e) {
            }
        }
        if (macAddress == null) {
            try {
                Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
                while (ifcs.hasMoreElements()) {
                    NetworkInterface ifc = ifcs.nextElement();
                    String name = StringUtils.trimToEmpty(ifc.getDisplayName()).toUpperCase();
                    if (!ifc.isLoopback() && !ifc.isVirtual() && !ifc.isPointToPoint() && ifc.getHardwareAddress() != null
                            && ifc.getHardwareAddress().length == 6 && !name.contains("DOCKER") && !name.contains("VMWARE") && !name.contains("VIRTUAL")) {
                        macAddress = new String(Hex.encodeHex(ifc.getHardwareAddress()));
                        break;
                    }
                }
            } catch (SocketException e) {
            }
        }
        return macAddress;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
    }
}
