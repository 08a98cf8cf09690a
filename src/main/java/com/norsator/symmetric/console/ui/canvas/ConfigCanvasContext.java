package com.norsator.symmetric.console.ui.canvas;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.impl.LicenseKey;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context class for Config Canvas data.
 */
public class ConfigCanvasContext {

    private final transient Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Three copies are kept. The original list is a snapshot of the initial data, the saved list
     * holds the last saved state, and endpointList is the working copy being edited.
     */
    private List<ConfigCanvasEndpoint> originalEndpointList = new ArrayList<>(); // Deep copy of the initial data
    private List<ConfigCanvasEndpoint> savedEndpointList = new ArrayList<>();
    /**
     * Transient, so default Gson and Java serialization skip it. After restoring,
     * updateEndpointList rebuilds it from savedEndpointList.
     */
    private transient List<ConfigCanvasEndpoint> endpointList = new ArrayList<>();
    
    // The required link map holds source to target links (source id key, target id set value)
    private Map<String, Set<String>> requiredLinkMap = new HashMap<>();
    private Set<String> requiredRouterIdSet = new HashSet<>();
    private Set<String> importedChannelIdSet = new HashSet<>();
    private Set<String> importedTransformColumnTypeSet = new HashSet<>();
    private String importedFileName;
    private String importedLicenseKeyString;
    private transient LicenseKey importedLicenseKey;
    /**
     * Defaults to the running version and the time of construction. Setters override these values
     * when a document is loaded.
     */
    private String documentVersion = Version.version();
    private Date created = new Date();
    private Date modified = new Date();
    
    public ConfigCanvasEndpoint addEndpoint() {
        // Offset each new endpoint so they aren't all right on top of each other
        int maxY = 112;
        for (ConfigCanvasEndpoint database : endpointList) {
            maxY = Math.max(maxY, database.getY() + 200);
        }
        ConfigCanvasEndpoint newDatabase = new ConfigCanvasEndpoint(160, maxY);
        
        // Give each new endpoint a unique ID based on its default ID
        String newId = newDatabase.getId();
        String suffix = "";
        Set<String> idSet = endpointList.stream().map(e -> e.getId()).collect(Collectors.toSet());
        // Tries the default id, then "_2", "_3" and so on. For example, if "x" and "x_2" are
        // taken, the new endpoint becomes "x_3".
        for (int i = 2; idSet.contains(newId + suffix); i++) {
            suffix = "_" + i;
        }
        newDatabase.setId(newId + suffix);
        newDatabase.setRenamable(true); // new endpoints are always renamable
        endpointList.add(newDatabase);
        return newDatabase;
    }
    
    public void updateOriginalEndpointList(Gson gson) {
        Type databaseListType = getEndpointListType();
        // The Gson round trip makes a deep copy, so later edits don't reach the snapshot. Fields
        // the given Gson excludes are not copied.
        originalEndpointList = gson.fromJson(gson.toJson(endpointList, databaseListType), databaseListType);
    }
    
    public void updateSavedEndpointList(Gson gson) {
        Type databaseListType = getEndpointListType();
        savedEndpointList = gson.fromJson(gson.toJson(endpointList, databaseListType), databaseListType);
    }
    
    public void updateEndpointList(Gson gson) {
        Type databaseListType = getEndpointListType();
        // Drops unsaved edits and replaces the working list with a deep copy of the saved list.
        endpointList = gson.fromJson(gson.toJson(savedEndpointList, databaseListType), databaseListType);
    }
    
    private Type getEndpointListType() {
        return new TypeToken<List<ConfigCanvasEndpoint>>(){}.getType();
    }
    
    /**
     * Go through all endpoints and encrypt plain text passwords in the linked
     * engines. If the field is blank or already encrypted, don't do anything to
     * encrypt it. The following fields are encrypted:
     *  - Original Endpoint List
     *  - Saved Endpoint List
     */
    public void encryptPasswords(ISecurityService securityService) {
        // Only these two lists are changed. The endpoint objects in endpointList are left as they
        // are.
        encryptPasswords(securityService, originalEndpointList);
        encryptPasswords(securityService, savedEndpointList);
    }
    
    private void encryptPasswords(ISecurityService securityService, List<ConfigCanvasEndpoint> endpointsToEncrypt) {
        for (ConfigCanvasEndpoint endpoint : endpointsToEncrypt) {
            String password = endpoint.getPassword();
            // The "enc:" prefix marks values already encrypted, so repeated calls never encrypt
            // twice. If encryption fails, the value stays plain text and a warning is logged.
            if (StringUtils.isNotBlank(password) && !password.startsWith("enc:")) {
                try {
                    endpoint.setPassword("enc:" + securityService.encrypt(password));
                } catch (Exception e) {
                    log.warn("Could not encrypt password", e);
                }
            }
        }
    }
    
    /**
     * Go through all endpoints and decrypt password ciphertexts in the linked
     * engines. If the field is blank or not encrypted, don't do anything to
     * decrypt it. The following fields are decrypted:
     *  - Original Endpoint List
     *  - Saved Endpoint List
     */
    public void decryptPasswords(ISecurityService securityService) {
        decryptPasswords(securityService, originalEndpointList);
        decryptPasswords(securityService, savedEndpointList);
    }
    
    private void decryptPasswords(ISecurityService securityService, List<ConfigCanvasEndpoint> endpointsToDecrypt) {
        for (ConfigCanvasEndpoint endpoint : endpointsToDecrypt) {
            String password = endpoint.getPassword();
            // Values without the prefix, including empty ones, are left alone. If decryption
            // fails, the prefixed ciphertext stays and a warning is logged.
            if (password != null && password.startsWith("enc:")) {
                try {
                    endpoint.setPassword(securityService.decrypt(password.substring("enc:".length())));
                } catch (Exception e) {
                    log.warn("Could not decrypt password", e);
                }
            }
        }
    }

    public ConfigCanvasEndpoint getOriginalEndpointByGuid(String guid) {
        return getEndpoint(originalEndpointList, guid, null);
    }
    
    public ConfigCanvasEndpoint getEndpointByGuid(String guid) {
        return getEndpoint(endpointList, guid, null);
    }

    public ConfigCanvasEndpoint getEndpointById(String id) {
        return getEndpoint(endpointList, null, id);
    }
    
    /**
     * Matches on guid or on id, and the first match wins. When both are null, nothing matches and
     * null is returned.
     */
    private ConfigCanvasEndpoint getEndpoint(List<ConfigCanvasEndpoint> endpointListToSearch, String guid, String id) {
        for (ConfigCanvasEndpoint endpoint : endpointListToSearch) {
            if ((guid != null && guid.equals(endpoint.getGuid())) || (id != null && id.equals(endpoint.getId()))) {
                return endpoint;
            }
        }
        return null;
    }
    
    /**
     * Get the names of all tables involved in any of the links contained within
     * the active endpointList.
     * 
     * @return Set of table names.
     */
    public Set<String> getAllTableNames() {
        
        Set<String> tableNameSet = new HashSet<>();
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                // Table names are collected into a set, so a table used by several links appears
                // once.
                tableNameSet.addAll(link.getAllTables().stream().map(t -> t.getName()).collect(Collectors.toList()));
            }
        }
        return tableNameSet;
    }

    /**
     * Get the IDs of all transforms (not the transform type, but ID) involved
     * in any of the links contained within the active endpointList.
     * 
     * @return Set of transform IDs.
     */
    public Set<String> getAllTransformIds() {
        
        Set<String> transformIdSet = new HashSet<>();
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                    transformIdSet.addAll(transformSet.stream().map(t -> t.getId()).collect(Collectors.toList()));
                }
            }
        }
        return transformIdSet;
    }

    public void setLinkRequired(String sourceId, String targetId) {
        // Stored under the source id as given. isLinkRequired also checks the reverse direction.
        Set<String> targetIdSet = requiredLinkMap.get(sourceId);
        if (targetIdSet == null) {
            targetIdSet = new HashSet<>();
        }
        targetIdSet.add(targetId);
        requiredLinkMap.put(sourceId, targetIdSet);
    }
    
    /**
     * For example, after setLinkRequired("a", "b"), both ("a", "b") and ("b", "a") are required
     * unless a user-created link joins the two endpoints.
     */
    public boolean isLinkRequired(String sourceId, String targetId) {
        
        // If there aren't any registered references, the link isn't required.
        Set<String> targetIdSet = requiredLinkMap.get(sourceId);
        if (targetIdSet != null && targetIdSet.contains(targetId)) {

            // If it was user-created, it's always flagged as NOT required
            return !isLinkUserCreated(sourceId, targetId);
        }
        
        // The order doesn't matter, so check the same values in reverse
        targetIdSet = requiredLinkMap.get(targetId);
        if (targetIdSet != null && targetIdSet.contains(sourceId)) {
            // The arguments keep their original order here, and isLinkUserCreated checks both
            // directions anyway.
            return !isLinkUserCreated(sourceId, targetId);
        }
        
        return false;
    }
    
    /**
     * Required if the endpoint is the source or target of some required link that isn't
     * user-created. An unknown guid gives false.
     */
    public boolean isEndpointRequired(String endpointGuid) {
        
        ConfigCanvasEndpoint endpoint = getEndpointByGuid(endpointGuid);
        if (endpoint == null) {
            return false;
        }
        
        String id = endpoint.getId();
        for (Map.Entry<String, Set<String>> requiredLinkEntry : requiredLinkMap.entrySet()) {
            
            // Check the link source
            String sourceId = requiredLinkEntry.getKey();
            if (id.equals(sourceId)) {
                for (String targetId : requiredLinkEntry.getValue()) {
                    
                    // If the users just recreated it, it's not flagged required
                    if (!isLinkUserCreated(sourceId, targetId)) {
                        return true;
                    }
                }
                continue; // don't bother making a second pass for the same ID
            }
            
            // Check all of the link targets
            for (String targetId : requiredLinkEntry.getValue()) {
                
                // If the users just recreated it, it's not flagged required
                if (id.equals(targetId) && !isLinkUserCreated(sourceId, targetId)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private boolean isLinkUserCreated(String sourceId, String targetId) {
        
        ConfigCanvasEndpoint sourceEndpoint = getEndpointById(sourceId);
        // A missing endpoint on either side counts as user-created, so a link to an endpoint that
        // is gone is never flagged required.
        if (sourceEndpoint == null) {
            return true;
        }
        
        ConfigCanvasEndpoint targetEndpoint = getEndpointById(targetId);
        if (targetEndpoint == null) {
            return true;
        }
        
        // Check the links in both directions
        for (ConfigCanvasLink link : sourceEndpoint.getLinkList()) {
            if (targetId.equals(link.getTargetEndpointId()) && link.isUserCreated()) {
                return true;
            }
        }
        for (ConfigCanvasLink link : targetEndpoint.getLinkList()) {
            if (sourceId.equals(link.getTargetEndpointId()) && link.isUserCreated()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Clears only the link rules. Required router ids are cleared separately.
     */
    public void clearRequiredLinks() {
        requiredLinkMap.clear();
    }
    
    public void setRouterRequired(String routerId) {
        requiredRouterIdSet.add(routerId);
    }
    
    public boolean isRouterRequired(String routerId) {
        return requiredRouterIdSet.contains(routerId);
    }
    
    public void clearRequiredRouterIds() {
        requiredRouterIdSet.clear();
    }

    public List<ConfigCanvasEndpoint> getOriginalEndpointList() {
        return originalEndpointList;
    }

    public void setOriginalEndpointList(List<ConfigCanvasEndpoint> originalEndpointList) {
        this.originalEndpointList = originalEndpointList;
    }

    public List<ConfigCanvasEndpoint> getSavedEndpointList() {
        return savedEndpointList;
    }

    public void setSavedEndpointList(List<ConfigCanvasEndpoint> savedEndpointList) {
        this.savedEndpointList = savedEndpointList;
    }

    public List<ConfigCanvasEndpoint> getEndpointList() {
        return endpointList;
    }

    public void setEndpointList(List<ConfigCanvasEndpoint> endpointList) {
        this.endpointList = endpointList;
    }
    
    public Set<String> getImportedChannelIdSet() {
        return importedChannelIdSet;
    }

    public void setImportedChannelIdSet(Set<String> importedChannelIdSet) {
        this.importedChannelIdSet = importedChannelIdSet;
    }

    public Set<String> getImportedTransformColumnTypeSet() {
        return importedTransformColumnTypeSet;
    }

    public void setImportedTransformColumnTypeSet(Set<String> importedTransformColumnTypeSet) {
        this.importedTransformColumnTypeSet = importedTransformColumnTypeSet;
    }

    public String getImportedFileName() {
        return importedFileName;
    }

    public void setImportedFileName(String importedFileName) {
        this.importedFileName = importedFileName;
    }

    public String getImportedLicenseKeyString() {
        return importedLicenseKeyString;
    }

    public void setImportedLicenseKeyString(String importedLicenseKeyString) {
        this.importedLicenseKeyString = importedLicenseKeyString;
    }

    public LicenseKey getImportedLicenseKey() {
        return importedLicenseKey;
    }

    public void setImportedLicenseKey(LicenseKey importedLicenseKey) {
        this.importedLicenseKey = importedLicenseKey;
    }

    public String getDocumentVersion() {
        return documentVersion;
    }

    public void setDocumentVersion(String documentVersion) {
        this.documentVersion = documentVersion;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }
    
}
