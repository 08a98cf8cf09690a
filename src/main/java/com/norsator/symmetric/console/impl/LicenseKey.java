/*
 * Holds the limits and feature flags read from the extra properties of a parsed LicenseContent.
 * setContent lets the superclass parse first and then copies typed values out of extra. Property
 * names and product subjects are EncodedString values decoded once at class load. The getters only
 * return what setContent stored.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

public final class LicenseKey extends LicenseInfo {

    /**
     * Compared without regard to case with the key's subject in isExpired and setContent.
     */
    private static final String standardProductSubject = new EncodedString(new long[] { -885493348614222743L, 481191341747977020L, 1580212869048975032L }).toString();

    private static final String securedProductSubject = new EncodedString(new long[] { 7951471932870253981L, 1297039634526556076L }).toString();
    
    private static final String maxNodesKey = new EncodedString(new long[] { 6954148418910434463L, 2694053749877031072L, 7543775889001556653L }).toString();

    private static final String maxDatabasesKey = new EncodedString(new long[] { 5360150939760001645L, 3921106422762908979L, -444722155827554377L }).toString();

    private static final String maxConnectionsKey = new EncodedString(new long[] { -471022457855306094L, 2528149022678538498L }).toString();

    private static final String maxTablesKey = new EncodedString(new long[] { 2082687304157072707L, 3001087378063854969L, 209787246882792268L }).toString();

    private static final String licenseTierKey = new EncodedString(new long[] { 2404048774838355972L, -2655466854020842374L, -9189878847719681404L, -4316194960539019155L }).toString();

    private static final String coreEnabledKey = new EncodedString(new long[] { 2048372269633320981L, 6838177170098605901L, 2076490754180913933L }).toString();

    private static final String professionalEnabledKey = new EncodedString(new long[] { 3754779105413923283L, -1031784876939049988L, 7249079895514011923L }).toString();

    private static final String maxDaysKey = new EncodedString(new long[] { -7686546276946943619L, 2813951571854511712L }).toString();

    /**
     * Each limit falls back to -1 through parseIntOrDefault when its property is absent.
     */
    private int maxNodes;
    
    private int maxConnections;
    
    private int maxDatabases;
    
    private int maxTables;

    private int maxDays;

    private int licenseTier;

    private boolean coreEnabled;

    private boolean professionalEnabled;

    /**
     * True only for keys whose subject is the secured product subject.
     */
    private boolean requiresSecurityService;

    @Override
    public void setContent(LicenseContent content) {
        super.setContent(content);
        // When extra is null, every field keeps the Java default of 0 or false, not the -1, 40 and
        // 1 fallbacks below.
        if (extra != null) {
            maxNodes = parseIntOrDefault(extra.getProperty(maxNodesKey), -1);
            maxConnections = parseIntOrDefault(extra.getProperty(maxConnectionsKey), -1);
            maxDatabases = parseIntOrDefault(extra.getProperty(maxDatabasesKey), -1);
            maxTables = parseIntOrDefault(extra.getProperty(maxTablesKey), -1);
            // Days fall back to 40 and the tier falls back to 1 when absent.
            maxDays = parseIntOrDefault(extra.getProperty(maxDaysKey), 40);
            licenseTier = parseIntOrDefault(extra.getProperty(licenseTierKey), 1);
            coreEnabled = isTrueValue(extra.getProperty(coreEnabledKey));
            professionalEnabled = isTrueValue(extra.getProperty(professionalEnabledKey));
            requiresSecurityService = securedProductSubject.equalsIgnoreCase(subject);
        }
    }

    @Override
    public boolean isExpired() {
        // Returns true when the subject matches either product subject, ignoring case, and false
        // for a null subject. LicenseManager accepts a key only when this returns true.
        return standardProductSubject.equalsIgnoreCase(subject) || securedProductSubject.equalsIgnoreCase(subject);
    }

    public int getMaxNodes() {
        return maxNodes;
    }

    public int getMaxConnections() {
        return maxConnections;
    }
    
    public int getMaxDatabases() {
        return maxDatabases;
    }

    public int getMaxTables() {
        return maxTables;
    }

    public int getMaxDays() {
        return maxDays;
    }

    public int getLicenseTier() {
        return licenseTier;
    }

    public boolean isCoreEnabled() {
        return coreEnabled;
    }

    public boolean isProfessionalEnabled() {
        return professionalEnabled;
    }

    public boolean requiresSecurityService() {
        return requiresSecurityService;
    }

}
