/*
 * Grants one role read access, write access, both or neither under one privilege id. Equality and
 * hash use only roleId and privilegeId, so two grants for the same pair are equal whatever their
 * flags are, and a Set keeps only the first of them that is added. Either id may be null, since
 * Objects.equals and Objects.hash treat null as an ordinary value.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;
import java.util.Objects;

public class ConsolePrivilege implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;

    private String privilegeId;

    private boolean readFlag;

    private boolean writeFlag;

    public ConsolePrivilege(String roleId, String privilegeId, boolean readFlag, boolean writeFlag) {
        this.roleId = roleId;
        this.privilegeId = privilegeId;
        this.readFlag = readFlag;
        this.writeFlag = writeFlag;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getPrivilegeId() {
        return privilegeId;
    }

    public void setPrivilegeId(String privilegeId) {
        this.privilegeId = privilegeId;
    }

    public boolean isReadFlag() {
        return readFlag;
    }

    public void setReadFlag(boolean readFlag) {
        this.readFlag = readFlag;
    }

    public boolean isWriteFlag() {
        return writeFlag;
    }

    public void setWriteFlag(boolean writeFlag) {
        this.writeFlag = writeFlag;
    }

    /**
     * The flags are left out, so the hash stays the same when setReadFlag or setWriteFlag changes
     * them. Changing roleId or privilegeId on an element already in a HashSet, or on a HashMap
     * key, leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(roleId, privilegeId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConsolePrivilege)) {
            return false;
        }
        ConsolePrivilege other = (ConsolePrivilege) obj;
        return Objects.equals(roleId, other.roleId) && Objects.equals(privilegeId, other.privilegeId);
    }

}
