package com.jalmenex.life.security.dto;

/**
 * Kinds of second factors.
 */
public enum TwoFactorAuthType {
    TOTP
}
