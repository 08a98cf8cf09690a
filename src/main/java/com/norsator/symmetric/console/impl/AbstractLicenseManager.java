/*
 * Base class for licence managers that keeps a store parameter and a validity length in days, and
 * answers the LicenseParams queries for them. It passes its other constructor arguments to its
 * superclass. Each licence content it creates carries one fixed info text, which is looked up
 * through MessageBundle using a key stored as an EncodedString.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

import java.util.prefs.Preferences;

public abstract class AbstractLicenseManager extends de.schlichtherle.license.e implements LicenseParams {

    /**
     * This is resolved once, when the class loads. A key missing from the bundle makes
     * ResourceBundle throw, and that fails class initialisation.
     */
    private static final String licenseInfo = MessageBundle.getString(new EncodedString(new long[] {
        3518397844622038312L, 5283581152211342346L, -5949173903170142050L, 5400406727937919437L
    }).toString());

    private final de.schlichtherle.license.g storeParam;

    private final int validityDays;

    protected AbstractLicenseManager(
            String subject,
            Preferences preferences,
            de.schlichtherle.license.g cipherParam,
            de.schlichtherle.license.g storeParam,
            int validityDays,
            de.schlichtherle.license.b callback) {
        // Subject, preferences, cipher parameter and callback go to the superclass; only
        // storeParam and validityDays are kept here.
        super(subject, preferences, cipherParam, callback);
        this.storeParam = storeParam;
        this.validityDays = validityDays;
    }

    @Override
    public LicenseContent createLicenseContent() {
        // Each call returns a new object, so callers can set its dates and holder without
        // affecting content returned by other calls.
        LicenseContent content = new LicenseContent();
        content.setInfo(licenseInfo);
        return content;
    }

    @Override
    public de.schlichtherle.license.g getStoreParam() {
        return storeParam;
    }

    @Override
    public int getValidityDays() {
        return validityDays;
    }
}
