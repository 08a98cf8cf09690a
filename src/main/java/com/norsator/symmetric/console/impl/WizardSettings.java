/*
 * Carries everything the connect-database wizard collects and is shared by its screens. The
 * inherited Properties map holds key/value settings such as group.id and sync.url, which engine
 * install and uninstall receive. The fields hold flags and choices such as install mode, load
 * direction, capture mode, registration details and password policy. The object also keeps the
 * wizard itself, so setNextScreen, advanceWizard and closeWizard work only after setWizard. reset
 * clears the map and restores defaults for the per-install choices but leaves other fields in
 * place.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;

import java.net.URL;
import java.util.Properties;

public class WizardSettings extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * True by default and restored by reset; serverInstall, firstInitialization and
     * visitedProfileScreen are left untouched by reset.
     */
    protected boolean newInstall = true;
    protected boolean serverInstall;
    protected boolean firstInitialization;
    protected boolean visitedProfileScreen;
    /**
     * Null until a profile is chosen, and set back to null by reset.
     */
    protected ChooseProfileScreen.Profile selectedProfile;
    /**
     * Needed by setNextScreen, advanceWizard and closeWizard; calling them before setWizard fails
     * with a NullPointerException.
     */
    protected ConnectDatabaseWizard wizard;
    protected ConsoleUser adminUser;
    protected boolean remoteClientInstall = false;
    /**
     * Set by the existing-installation screen: true means uninstall the found node and start over,
     * false means reconnect to it.
     */
    protected boolean symReplace = false;
    /**
     * The initial load flags, forward and reverse, and their create-first variants all go back to
     * false on reset.
     */
    protected boolean initialLoad = false;
    protected boolean initialLoadCreateFirst = false;
    protected boolean reverseInitialLoad = false;
    protected boolean reverseInitialLoadCreateFirst = false;
    protected boolean writeOnly = false;
    protected boolean extractOnly = false;
    /**
     * logCapture is not cleared by reset, while timeCapture is.
     */
    protected boolean logCapture = false;
    protected boolean timeCapture = false;
    /**
     * Not cleared by reset, so the previous database type stays selected.
     */
    protected DatabaseTypes.DatabaseType databaseType;    
    /**
     * Kept apart from the inherited map; reset empties these in place, so references returned by
     * their getters stay valid and see the cleared state.
     */
    protected Properties schemaProperties = new Properties();
    protected Properties tableProperties = new Properties();
    protected boolean installOracleToolsModule;
    /**
     * Boxed so null can mean no check recorded yet, which is the state reset restores.
     */
    protected Boolean foundBcp;
    /**
     * Paired flags: whether the local infile check has run and whether it found the setting must
     * be changed; both go back to false on reset.
     */
    protected boolean hasCheckedLocalInfile;
    protected boolean localInfileNeedsSet;
    /**
     * This and the fields below keep their values across reset, except licenseKeyText, which is
     * nulled, and autoRegister, which returns to true.
     */
    protected NodesPanel nodeScreen = null;
    protected URL defaultSyncUrl;
    protected String licenseKeyText;
    protected String registrationNodeGroup;
    protected String registrationExternalId;
    protected String registrationSyncUrl;
    /**
     * Defaults to true and reset restores true, unlike the other reset booleans, which return to
     * false.
     */
    protected boolean autoRegister = true;
    /**
     * Password policy values start at 0 and false and are not touched by reset.
     */
    protected int passwordLength;
    protected int prevPasswords;
    protected boolean passwordSymbol;
    protected boolean passwordAlphanum;
    protected boolean passwordMixedCase;
    protected boolean passwordContainsCommonWords;
    protected boolean joinExisting = false;
    protected boolean hasLicense;

    /**
     * Clearing the inherited map first removes identity keys such as group.id and sync.url along
     * with every other key/value entry.
     */
    public void reset() {
        this.clear();
        this.newInstall = true;
        this.selectedProfile = null;
        this.adminUser = null;
        this.licenseKeyText = null;
        this.remoteClientInstall = false;
        this.symReplace = false;
        this.initialLoad = false;
        this.initialLoadCreateFirst = false;
        this.reverseInitialLoad = false;
        this.reverseInitialLoadCreateFirst = false;
        this.writeOnly = false;
        this.extractOnly = false;
        this.schemaProperties.clear();
        this.tableProperties.clear();
        this.installOracleToolsModule = false;
        this.foundBcp = null;
        this.hasCheckedLocalInfile = false;
        this.localInfileNeedsSet  = false;
        this.autoRegister = true;
        this.timeCapture = false;
    }

    /**
     * Navigation goes through the stored wizard, not through this map.
     */
    public void setNextScreen(WizardScreen nextScreen) {
        wizard.showScreen(nextScreen);
    }

    public void setNewInstall(boolean newInstall) {
        this.newInstall = newInstall;
    }
    
    public void setServerInstall(boolean serverInstall) {
        this.serverInstall = serverInstall;
    }
    
    public boolean isServerInstall() {
        return this.serverInstall;
    }

    public boolean isNewInstall() {
        return this.newInstall;
    }

    public void setVisitedProfileScreen(boolean visitedProfileScreen) {
        this.visitedProfileScreen = visitedProfileScreen;
    }

    public boolean isVisitedProfileScreen() {
        return visitedProfileScreen;
    }

    public void setSelectedProfile(ChooseProfileScreen.Profile selectedProfile) {
        this.selectedProfile = selectedProfile;
    }

    public ChooseProfileScreen.Profile getSelectedProfile() {
        return selectedProfile;
    }

    public void setWizard(ConnectDatabaseWizard wizard) {
        this.wizard = wizard;
    }
    
    public void setAdminUser(ConsoleUser adminUser) {
        this.adminUser = adminUser;
    }
    
    public ConsoleUser getAdminUser() {
        return this.adminUser;
    }

    /**
     * Only makes the wizard's cancel control visible; it does not change the screen.
     */
    public void advanceWizard() {
        wizard.setCancelVisible(true);
    }

    public void closeWizard() {
        wizard.close();
    }
    
    public ConnectDatabaseWizard getWizard() {
        return wizard;
    }
    
    public void setFirstInitialization(boolean firstInitialization) {
        this.firstInitialization = firstInitialization;
    }
    
    public boolean isFirstInitialization() {
        return this.firstInitialization;
    }

    public boolean isRemoteClientInstall() {
        return remoteClientInstall;
    }

    public void setRemoteClientInstall(boolean remoteClientInstall) {
        this.remoteClientInstall = remoteClientInstall;
    }

    public boolean isSymReplace() {
        return symReplace;
    }

    public void setSymReplace(boolean symReplace) {
        this.symReplace = symReplace;
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    public void setInitialLoad(boolean initialLoad) {
        this.initialLoad = initialLoad;
    }

    public boolean isInitialLoadCreateFirst() {
        return initialLoadCreateFirst;
    }

    public void setInitialLoadCreateFirst(boolean initialLoadCreateFirst) {
        this.initialLoadCreateFirst = initialLoadCreateFirst;
    }

    public void setReverseInitialLoad(boolean b) {
        this.reverseInitialLoad = b;
    }
    
    public boolean isReverseInitialLoad() {
        return reverseInitialLoad;
    }
    
    public void setReverseInitialLoadCreateFirst(boolean reverseInitialLoadCreateFirst) {
        this.reverseInitialLoadCreateFirst = reverseInitialLoadCreateFirst;
    }
    
    public boolean isReverseInitialLoadCreateFirst() {
        return reverseInitialLoadCreateFirst;
    }
    
    public boolean isWriteOnly() {
        return writeOnly;
    }

    public void setWriteOnly(boolean writeOnly) {
        this.writeOnly = writeOnly;
    }

    public DatabaseTypes.DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseTypes.DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Returns the live object, not a copy; entries added by callers persist until reset.
     */
    public Properties getSchemaProperties() {
        return schemaProperties;
    }

    public Properties getTableProperties() {
        return tableProperties;
    }
    
    public boolean isInstallOracleToolsModule() {
        return installOracleToolsModule;
    }

    public void setInstallOracleToolsModule(boolean installOracleToolsModule) {
        this.installOracleToolsModule = installOracleToolsModule;
    }
    
    /**
     * May return null, meaning no check has been recorded; callers must test for null before
     * unboxing.
     */
    public Boolean getFoundBcp() {
        return foundBcp;
    }

    public void setFoundBcp(Boolean foundBcp) {
        this.foundBcp = foundBcp;
    }

    public boolean isHasCheckedLocalInfile() {
        return hasCheckedLocalInfile;
    }

    public void setHasCheckedLocalInfile(boolean hasCheckedLocalInfile) {
        this.hasCheckedLocalInfile = hasCheckedLocalInfile;
    }

    public boolean isLocalInfileNeedsSet() {
        return localInfileNeedsSet;
    }

    public void setLocalInfileNeedsSet(boolean localInfileNeedsSet) {
        this.localInfileNeedsSet = localInfileNeedsSet;
    }

    public boolean isExtractOnly() {
        return extractOnly;
    }

    public void setExtractOnly(boolean extractOnly) {
        this.extractOnly = extractOnly;
    }

    public boolean isLogCapture() {
        return logCapture;
    }

    public void setLogCapture(boolean logCapture) {
        this.logCapture = logCapture;
    }

    public boolean isTimeCapture() {
        return timeCapture;
    }

    public void setTimeCapture(boolean timeCapture) {
        this.timeCapture = timeCapture;
    }

    public boolean isPasswordSymbol() {
        return passwordSymbol;
    }

    public void setPasswordSymbol(boolean passwordSymbol) {
        this.passwordSymbol = passwordSymbol;
    }

    public boolean isPasswordAlphanum() {
        return passwordAlphanum;
    }

    public void setPasswordAlphanum(boolean passwordAlphanum) {
        this.passwordAlphanum = passwordAlphanum;
    }

    public boolean isPasswordMixedCase() {
        return passwordMixedCase;
    }

    public void setPasswordMixedCase(boolean passwordMixedCase) {
        this.passwordMixedCase = passwordMixedCase;
    }

    public boolean isPasswordContainsCommonWords() {
        return passwordContainsCommonWords;
    }

    public void setPasswordContainsCommonWords(boolean passwordContainsCommonWords) {
        this.passwordContainsCommonWords = passwordContainsCommonWords;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }
    
    public int getPasswordLength() {
        return this.passwordLength;
    }
    
    public void setPrevPasswords(int prevPasswords) {
        this.prevPasswords = prevPasswords;
    }
    
    public int getPrevPasswords() {
        return prevPasswords;
    }

    public NodesPanel getNodeScreen() {
        return nodeScreen;
    }

    public void setNodeScreen(NodesPanel nodeScreen) {
        this.nodeScreen = nodeScreen;
    }

    /**
     * Not reset, so a default sync URL set earlier stays in place.
     */
    public URL getDefaultSyncUrl() {
        return defaultSyncUrl;
    }

    public void setDefaultSyncUrl(URL defaultSyncUrl) {
        this.defaultSyncUrl = defaultSyncUrl;
    }

    /**
     * Set back to null by reset.
     */
    public String getLicenseKeyText() {
        return licenseKeyText;
    }

    public void setLicenseKeyText(String licenseKeyText) {
        this.licenseKeyText = licenseKeyText;
    }

    /**
     * The registration node group, external ID and sync URL are all kept across reset.
     */
    public String getRegistrationNodeGroup() {
        return registrationNodeGroup;
    }

    public void setRegistrationNodeGroup(String registrationNodeGroup) {
        this.registrationNodeGroup = registrationNodeGroup;
    }

    public String getRegistrationExternalId() {
        return registrationExternalId;
    }

    public void setRegistrationExternalId(String registrationExternalId) {
        this.registrationExternalId = registrationExternalId;
    }

    public String getRegistrationSyncUrl() {
        return registrationSyncUrl;
    }

    public void setRegistrationSyncUrl(String registrationSyncUrl) {
        this.registrationSyncUrl = registrationSyncUrl;
    }

    public boolean isAutoRegister() {
        return autoRegister;
    }

    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    /**
     * Defaults to false and is not restored by reset.
     */
    public boolean isJoinExisting() {
        return joinExisting;
    }

    public void setJoinExisting(boolean joinExisting) {
        this.joinExisting = joinExisting;
    }

    /**
     * Kept across reset, like the password policy fields.
     */
    public boolean hasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }
}
