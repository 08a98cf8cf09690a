/*
 * Tracks where endpoints sit on a configuration canvas, keeping one coordinate entry per endpoint
 * that is matched by its guid or by its id. Every mutating method sets the shared changed flag
 * only when stored data actually differs, so callers can test isChanged() and reset it with
 * setChanged(false) after saving. The update method first tries to find an existing entry and
 * otherwise appends a new one, while the other mutators only touch an existing entry. The document
 * version and the created and modified dates are stamped when an instance is built and can be
 * overwritten through their setters.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.Version;

/**
 * Entries are kept in insertion order and each lookup stops at the first match, so if two entries
 * share an id or guid only the earlier one is ever updated.
 */
public class ConfigCanvasPosition {
    
    private List<ConfigCanvasCoordinates> coordinatesList = new ArrayList<>();
    
    /**
     * Marked transient so the dirty flag is excluded from serialized state and is not stored with
     * the positions.
     */
    private transient boolean changed;
    private String documentVersion = Version.version();
    private Date created = new Date();
    private Date modified = new Date();
    
    /**
     * Copies a guid onto the first entry whose id matches; id must be non-null because equals is
     * called on it. Strings.CS.equals is case-sensitive and null-safe, so assigning the same guid
     * again, or null to a null guid, leaves changed untouched.
     */
    public void setGuidForId(String id, String guid) {
        for (ConfigCanvasCoordinates coords : coordinatesList) {
            if (id.equals(coords.getId())) {
                if (!Strings.CS.equals(coords.getGuid(), guid)) {
                    coords.setGuid(guid);
                    changed = true;
                }
                return;
            }
        }
    }
    
    /**
     * Mirror of setGuidForId: looks up by guid and rewrites the id, marking changed only when the
     * id really differs.
     */
    public void setIdForGuid(String guid, String id) {
        for (ConfigCanvasCoordinates coords : coordinatesList) {
            if (guid.equals(coords.getGuid())) {
                if (!Strings.CS.equals(coords.getId(), id)) {
                    coords.setId(id);
                    changed = true;
                }
                return;
            }
        }
    }
    
    /**
     * Unlike the two setters above, this always marks changed on a match, even if the id was
     * already equal; the entry is then identified by id alone because its guid becomes null.
     */
    public void replaceGuidWithId(String guid, String id) {
        for (ConfigCanvasCoordinates coords : coordinatesList) {
            if (guid.equals(coords.getGuid())) {
                coords.setId(id);
                coords.setGuid(null);
                changed = true;
                return;
            }
        }
    }

    /**
     * The endpoint's guid must be non-null while its id may be null. Each entry is checked for a
     * guid match before an id match, in list order. For example, an entry (guid null, id "e1", 10,
     * 10) and an endpoint (guid "g7", id "e1", 10, 10) match by id, so the entry takes guid "g7"
     * and changed becomes true even though the position is the same. If nothing matches, a new
     * entry is appended.
     */
    public void updateEndpointCoordinates(ConfigCanvasEndpoint endpoint) {
        String guid = endpoint.getGuid();
        String id = endpoint.getId();
        int x = endpoint.getX();
        int y = endpoint.getY();
        
        for (ConfigCanvasCoordinates coords : coordinatesList) {
            if (guid.equals(coords.getGuid())) { // Matches GUID
                if (x != coords.getX() || y != coords.getY()) {
                    coords.setX(x);
                    coords.setY(y);
                    changed = true;
                }
                return;
            } else if (id != null && id.equals(coords.getId())) { // Matches ID
                if (x != coords.getX() || y != coords.getY() || !Strings.CS.equals(coords.getGuid(), guid)) {
                    coords.setX(x);
                    coords.setY(y);
                    coords.setGuid(guid);
                    changed = true;
                }
                return;
            }
        }
        
        coordinatesList.add(new ConfigCanvasCoordinates(guid, id, endpoint.getX(), endpoint.getY()));
        changed = true;
    }


    public void removeEndpointCoordinates(String guid) {
        // The or-assignment keeps changed true if it already was, and sets it only when removeIf
        // actually deleted at least one entry.
        changed |= coordinatesList.removeIf(c -> guid.equals(c.getGuid()));
    }


    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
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
    
    public List<ConfigCanvasCoordinates> getCoordinatesList() {
        return coordinatesList;
    }

    /**
     * A non-static inner class, so every instance is tied to an enclosing ConfigCanvasPosition and
     * must be created through one, as updateEndpointCoordinates does.
     */
    public class ConfigCanvasCoordinates {
        private String guid;
        private String id;
        private int x;
        private int y;
        
        public ConfigCanvasCoordinates(String guid, String id, int x, int y) {
            this.guid = guid;
            this.id = id;
            this.x = x;
            this.y = y;
        }
        
        public String getGuid() {
            return guid;
        }
        
        public void setGuid(String guid) {
            this.guid = guid;
        }
        
        public String getId() {
            return id;
        }
        
        public void setId(String id) {
            this.id = id;
        }
        
        public int getX() {
            return x;
        }
        
        public void setX(int x) {
            this.x = x;
        }
        
        public int getY() {
            return y;
        }
        
        public void setY(int y) {
            this.y = y;
        }
    }
}
