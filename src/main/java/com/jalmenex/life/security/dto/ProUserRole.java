/*
 * A named permission set that ProUserRoleServiceBean stores under a generated id; users hold role
 * objects, but permission checks look each role up again by id, so edits to the stored role take
 * effect.
 */
package com.jalmenex.life.security.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * A named set of permissions.
 */
public class ProUserRole implements Serializable {
    private String id;
    private String name;
    private String institutionId;
    /**
     * Strings such as pro_user.create; findPermissionsByProUserInstitution unions these across a
     * user's non-deleted roles.
     */
    private Set<String> permissions;
    private boolean defaultRole;
    /**
     * Soft-delete flag: deleted roles stay in the map but are skipped by list queries and
     * permission lookups.
     */
    private boolean deleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    public boolean isDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(boolean defaultRole) {
        this.defaultRole = defaultRole;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
