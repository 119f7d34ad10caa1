package com.jalmenex.life.security.dto;

/**
 * Status of a pro user at an institution.
 */
public enum ProUserInstitutionStatus {
    UNCONFIRMED, ACTIVE
}
