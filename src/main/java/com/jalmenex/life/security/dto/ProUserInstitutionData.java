/*
 * Links one pro user to one institution with a status; ProUserServiceBean stores these by their
 * own id, and a user counts as active when any of its entries is ACTIVE.
 */
package com.jalmenex.life.security.dto;

import java.io.Serializable;

/**
 * The membership of a pro user at an institution.
 */
public class ProUserInstitutionData implements Serializable {
    private String id;
    private String proUserId;
    private String institutionId;
    /**
     * Starts as UNCONFIRMED on creation; confirmProUser sets ACTIVE, and
     * updateProUserInstitutionData keeps the old value when null is passed.
     */
    private ProUserInstitutionStatus status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProUserId() {
        return proUserId;
    }

    public void setProUserId(String proUserId) {
        this.proUserId = proUserId;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public ProUserInstitutionStatus getStatus() {
        return status;
    }

    public void setStatus(ProUserInstitutionStatus status) {
        this.status = status;
    }
}
