/*
 * Holds a snapshot of console role parentage, read from the user service once at construction into
 * a map from role to parent. Every later query is answered from that map alone. A role with a null
 * parent is a root, and a role belongs to a hierarchy if it has a parent or is some role's parent.
 * Child and descendant lookups scan every role, so their cost grows with the number of roles.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsoleRoleHierarchy {
    // Keys are the roleId and values are the parentRoleId
    private Map<String, String> parentByRoleId = new HashMap<String, String>();

    /**
     * Role changes made in the service afterwards are not seen here. If a role id appears twice,
     * the parent read last is kept.
     */
    public ConsoleRoleHierarchy(IConsoleUserService consoleUserService) {
        for (ConsoleRole residentRole : consoleUserService.findConsoleRoles()) {
            parentByRoleId.put(residentRole.getRoleId(), residentRole.getParentRoleId());
        }
    }

    /**
     * Scans the map's values. A null roleId returns false because null parents are skipped.
     */
    public boolean hasChildRoles(String roleId) {
        for (Map.Entry<String, String> entry : parentByRoleId.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(roleId)) {
                return true;
            }
        }
        return false;
    }

    public String getParentRoleId(String roleId) {
        return parentByRoleId.get(roleId);
    }

    /**
     * Also true for an unknown roleId, because get returns null for an absent key.
     */
    public boolean isRootRole(String roleId) {
        return parentByRoleId.get(roleId) == null;
    }

    /**
     * A parent-only role counts too. For example, with A as parent of B, isInHierarchy(A) is true
     * through hasChildRoles.
     */
    public boolean isInHierarchy(String roleId) {
        return parentByRoleId.get(roleId) != null || hasChildRoles(roleId);
    }

    /**
     * Gets a list of all roleIds
     */
    public List<String> getAllRoleIds() {
        List<String> roleIds = new ArrayList<String>();
        // The order follows HashMap key iteration and is unspecified.
        for (String residentRoleId : parentByRoleId.keySet()) {
            roleIds.add(residentRoleId);
        }
        return roleIds;
    }

    /**
     * Gets all the roleIds that do not belong to a hierarchy
     */
    public List<String> getNonHierarchicalRoleIds() {
        List<String> nonHierarchicalRoleIds = new ArrayList<String>();
        for (String residentRoleId : parentByRoleId.keySet()) {
            // Keeps roots that have no children. For example, with A as parent of B and C standing
            // alone, only C is returned.
            if (parentByRoleId.get(residentRoleId) == null && !hasChildRoles(residentRoleId)) {
                nonHierarchicalRoleIds.add(residentRoleId);
            }
        }
        return nonHierarchicalRoleIds;
    }

    /**
     * Gets all the roleIds that have the given roleId as one of its parents
     */
    public List<String> getDescendantRoleIds(String roleId) {
        List<String> descendantRoleIds = new ArrayList<String>();
        for (String potentialDescendantRoleId : parentByRoleId.keySet()) {
            // Keeps the starting id, because the loop variable is overwritten as the search
            // climbs.
            String potentialDescendantRoleIdCopy = potentialDescendantRoleId;
            // Climbs parent links and relies on each chain ending at a role with a null parent.
            // For example, with C under B under A and roleId A, C is added after two steps.
            while (potentialDescendantRoleId != null) {
                potentialDescendantRoleId = parentByRoleId.get(potentialDescendantRoleId);
                // The match is tested only after moving to a parent, so roleId itself is never in
                // its own result.
                if (potentialDescendantRoleId != null && potentialDescendantRoleId.equals(roleId)) {
                    descendantRoleIds.add(potentialDescendantRoleIdCopy);
                    break;
                }
            }
        }
        return descendantRoleIds;
    }
}
