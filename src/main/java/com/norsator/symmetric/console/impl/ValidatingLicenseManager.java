/*
 * A licence manager that checks its parameters before passing them to the superclass. The
 * parameters must be LicenseParams with a non-null store parameter that differs from c(), and a
 * validity of 1 to 365 days. If the superclass call for key parameters throws, it may instead
 * generate licence content that ends the configured number of days after a(). It then resets
 * licence state and stores that content. Content without a holder gets a fixed holder before the
 * superclass handles it.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class ValidatingLicenseManager extends de.schlichtherle.license.k {

    private static final String nullParamMessage = new EncodedString(new long[] {
        6540942263743768505L, -6059958959638303164L, 6377465279464853391L
    }).toString();

    private static final String sameParamMessage = new EncodedString(new long[] {
        5508595700258006979L, 4658549383733098011L, 4696761698113697678L, 7544341226212718087L,
        8821059208312938461L, 302546095417378367L, 4227466611521490562L, -1772332321125311578L
    }).toString();

    private static final String defaultMessage = new EncodedString(new long[] {
        8356037110043899424L, 4664078144517272142L
    }).toString();

    /**
     * Built lazily from the store parameter by getLicenseParams and reused afterwards.
     */
    private de.schlichtherle.license.n cachedParams;

    /**
     * Joins the inherited b with a bundle text; this is resolved once, when the class loads.
     */
    private static final String holderName = new StringBuffer()
            .append(ValidatingLicenseManager.b)
            .append(MessageBundle
                    .getString(new EncodedString(new long[] { -6534999889298787160L, -4220048377725910008L }).toString()))
            .toString();

    /**
     * Leaves the parameters unset and skips validateParam.
     */
    protected ValidatingLicenseManager() {
    }

    public ValidatingLicenseManager(LicenseParams params) {
        validateParam(params);
    }

    @Override
    public synchronized void a(de.schlichtherle.license.p p) {
        validateParam(p);
    }

    private void validateParam(de.schlichtherle.license.p p) {
        // Any p that is not a LicenseParams fails here with ClassCastException.
        LicenseParams params = (LicenseParams)p;

        de.schlichtherle.license.g storeParam = params
                .getStoreParam();
        if (storeParam == null) {
            throw new NullPointerException(nullParamMessage);
        }
        if (storeParam.equals(params.c())) {
            throw new IllegalArgumentException(
                    sameParamMessage);
        }

        int validityDays = params.getValidityDays();

        // Accepts 1 to 365 inclusive; for example, 0 and 366 both throw.
        if (!(0 < validityDays && validityDays <= 365)) {
            throw new IllegalArgumentException(new EncodedString(new long[] { -8447909007698265338L, 3963998191526449092L }).toString());
        }

        // Reached only after every check passes, so rejected parameters never reach the
        // superclass.
        super.a(params);

    }

    @Override
    protected synchronized LicenseContent a(de.schlichtherle.license.n keyParams) throws Exception {
        try {
            return super.a(keyParams);
        } catch (Exception e) {
            // The fallback path uses the current parameters and the parameters built from the
            // store parameter.
            LicenseParams params = ((LicenseParams)b());
            de.schlichtherle.license.n ownParams = getLicenseParams();
            // When f() is non-null, it retries the superclass with the store-based parameters
            // instead of generating content. Any exception from that retry propagates.
            if (f() != null) {
                return super.a(ownParams);
            }

            // When renewal is not allowed, it throws r built from params.a(), and the original
            // exception is dropped.
            if (!params.canRenew()) {
                throw new de.schlichtherle.license.r(params
                        .a());
            }

            LicenseContent trial = params.createLicenseContent();

            trial.setNotAfter(computeNotAfterDate(params.getValidityDays()));

            // The content goes through a(content, ownParams) and then through a on that result;
            // the second result replaces trial.
            trial = a(a(trial, ownParams), ownParams);

            // State is reset before the new content is stored, and the stored content is what gets
            // returned.
            params.resetLicenseState();

            params.storeLicenseContent(trial);

            return trial;
        }

    }

    @Override
    protected synchronized void b(LicenseContent content) {
        // Only fills a missing holder; an existing holder is kept.
        if (content.getHolder() == null) {
            content.setHolder(new X500Principal(holderName));
        }
        super.b(content);
    }

    /**
     * Synchronized, so concurrent callers get one shared instance. Later changes to the store
     * parameter are not picked up.
     */
    protected synchronized de.schlichtherle.license.n getLicenseParams() throws Exception {
        if (cachedParams == null) {
            cachedParams = new de.schlichtherle.license.n(((LicenseParams)b())
                    .getStoreParam());
        }

        return cachedParams;
    }

    /**
     * Adds days to the date from a() in the default time zone, keeping the time of day.
     * Calendar.add carries over month and year ends, so 30 days after the 20th of a 31-day month
     * lands on the 19th of the next month.
     */
    protected Date computeNotAfterDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(a());
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

}
