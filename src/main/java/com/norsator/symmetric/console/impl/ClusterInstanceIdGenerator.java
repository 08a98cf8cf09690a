/*
 * Builds and checks cluster instance IDs made of the host name, a random UUID and, where one is
 * found, the 12-hex-digit hardware address of a network interface. Both public methods depend on
 * findMacAddress, which scans the JVM's network interfaces. generateInstanceId puts the address in
 * place of the UUID's last group. isValid rejects an ID only when the machine reports a usable
 * address that differs from the ID's last 12 characters.
 */
package com.norsator.symmetric.console.impl;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.service.IClusterInstanceGenerator;
import org.norsator.util.AppUtils;

public class ClusterInstanceIdGenerator implements IBuiltInExtensionPoint, IClusterInstanceGenerator {

    @Override
    public String generateInstanceId() {
        String instanceId = AppUtils.getHostName();
        // A UUID string has 36 characters. The first 24 run through the dash after the fourth
        // group, so swapping the 12-character last group for a 12-digit address keeps the length
        // at 36.
        String uid = UUID.randomUUID().toString();
        String macAddress = findMacAddress(null);
        // The length check keeps the plain UUID whenever no suitable interface exists.
        if (macAddress != null && macAddress.length() == 12) {
            uid = uid.substring(0, 24) + macAddress;
        }
        // The host name is cut to 23 characters, so an ID is at most 23 + 1 + 36 = 60 characters.
        instanceId = StringUtils.left(instanceId, 23) + "-" + uid;
        return instanceId;
    }

    @Override
    public boolean isValid(String instanceId) {
        // A null ID counts as valid.
        if (instanceId != null) {
            String oldMac = StringUtils.right(instanceId, 12);
            String newMac = findMacAddress(oldMac);
            // A null lookup result also keeps the ID valid, so a machine with no suitable
            // interface never invalidates a stored ID.
            if (newMac != null && !newMac.equals(oldMac)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The preferred address is accepted from any interface with a 6-byte address, even loopback or
     * virtual ones. Otherwise the first non-loopback, non-virtual, non-point-to-point interface
     * whose display name avoids the three listed words is used. A SocketException from either scan
     * yields null.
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
                    // Upper-casing the display name makes the name filter below ignore case.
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
}
