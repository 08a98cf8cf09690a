/*
 * Contract for license limits, feature flags, instance binding and key storage, implemented by
 * LicenseManager, whose getters refresh cached values as they age. File sync follows isLicensed
 * unless an implementation overrides the default method.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.extension.IBuiltInExtensionPoint;

public interface LicenseStatus extends IBuiltInExtensionPoint {

    public int getMaxNodes();

    public int getMaxDatabases();

    public int getMaxConnections();

    public int getMaxTables();

    public int getLicenseTier();

    public boolean isLicensed();

    public boolean isProfessionalEnabled();

    /**
     * File sync comes with any licence, so it is off without a key.
     */
    public default boolean isFileSyncLicensed() {
        return isLicensed();
    }

    public boolean isTrial();

    public boolean requiresSecurityService();

    /**
     * Returns null when the key is acceptable, and otherwise a message explaining why it is not.
     */
    public String getKeyError(LicenseKey key);

    public boolean isKeyAssignedToInstance(LicenseKey key);

    public String getInstanceId2();

    public void reloadLicense();

    public void saveLicenseKey(String keyString, String lastUpdateBy);

    public void updateHeartbeatChannel();

}
