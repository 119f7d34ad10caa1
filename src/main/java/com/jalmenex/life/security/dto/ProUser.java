/*
 * Holds one pro user's account: login name, password, email, home institution, image name,
 * call-center flag and held roles. ProUserServiceBean stores these objects themselves in its map,
 * so setters called on an instance it returned change the stored user.
 */
package com.jalmenex.life.security.dto;

import java.io.Serializable;
import java.util.Collection;

/**
 * A pro user.
 */
public class ProUser implements Serializable {
    /**
     * createProUser overwrites any supplied value with a random UUID string.
     */
    private String id;
    private String username;
    private String password;
    private String email;
    /**
     * createProUser makes the first UNCONFIRMED membership entry for this institution, and
     * permission checks on the caller look at this institution.
     */
    private String institutionId;
    private String imageName;
    private boolean callCenter;
    /**
     * addRoles and removeRoles change this collection in place, so it has to be mutable;
     * createProUser replaces null with an empty list.
     */
    private Collection<ProUserRole> roles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public boolean isCallCenter() {
        return callCenter;
    }

    public void setCallCenter(boolean callCenter) {
        this.callCenter = callCenter;
    }

    public Collection<ProUserRole> getRoles() {
        return roles;
    }

    public void setRoles(Collection<ProUserRole> roles) {
        this.roles = roles;
    }
}
