/*
 * Holds the mutable diagram state: the endpoints on show, the selected endpoint guid or link
 * source and target guids, and two behaviour flags. The diagram's handlers keep only one kind of
 * selection by calling clearSelection before setting a new one. The whole object is serialised to
 * JSON for the client through its getters, so the getter names set the JSON field names.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.ArrayList;
import java.util.List;

public class ConfigCanvasDiagramDetail {
    
    /**
     * Starts empty, and the setter stores the caller's list itself, so later changes the caller
     * makes to that list show up here.
     */
    private List<ConfigCanvasEndpoint> endpointList = new ArrayList<>();

    private String selectedEndpointGuid;
    private String selectedLinkSourceGuid;
    private String selectedLinkTargetGuid;
    /**
     * Both flags default to false and are only carried here, reaching the client through the
     * serialised state.
     */
    private boolean allowSelectionAndConnection;
    private boolean readOnly;
    
    /**
     * Resets all three guids so that neither an endpoint nor a link stays selected, while the
     * endpoint list and the flags stay unchanged.
     */
    public void clearSelection() {
        selectedEndpointGuid = null;
        selectedLinkSourceGuid = null;
        selectedLinkTargetGuid = null;
    }

    public List<ConfigCanvasEndpoint> getEndpointList() {
        return endpointList;
    }

    public void setEndpointList(List<ConfigCanvasEndpoint> endpointList) {
        this.endpointList = endpointList;
    }

    public String getSelectedEndpointGuid() {
        return selectedEndpointGuid;
    }

    public void setSelectedEndpointGuid(String selectedEndpoint) {
        this.selectedEndpointGuid = selectedEndpoint;
    }

    public String getSelectedLinkSourceGuid() {
        return selectedLinkSourceGuid;
    }

    public void setSelectedLinkSourceGuid(String selectedLinkSource) {
        this.selectedLinkSourceGuid = selectedLinkSource;
    }

    public String getSelectedLinkTargetGuid() {
        return selectedLinkTargetGuid;
    }

    public void setSelectedLinkTargetGuid(String selectedLinkTarget) {
        this.selectedLinkTargetGuid = selectedLinkTarget;
    }

    public boolean isAllowSelectionAndConnection() {
        return allowSelectionAndConnection;
    }

    public void setAllowSelectionAndConnection(boolean allowSelectionAndConnection) {
        this.allowSelectionAndConnection = allowSelectionAndConnection;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
