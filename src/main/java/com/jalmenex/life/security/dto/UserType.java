package com.jalmenex.life.security.dto;

/**
 * Kinds of users.
 */
public enum UserType {
    PATIENT, PRO_USER
}
