/*
 * Extends p with a store parameter, a validity length in days, a renewal check and hooks to
 * create, store and reset licence content.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

public interface LicenseParams extends de.schlichtherle.license.p {
    de.schlichtherle.license.g getStoreParam();

    int getValidityDays();

    boolean canRenew();

    LicenseContent createLicenseContent();

    void resetLicenseState();

    void storeLicenseContent(LicenseContent content);
}
