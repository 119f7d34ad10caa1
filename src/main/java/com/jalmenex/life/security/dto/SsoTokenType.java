package com.jalmenex.life.security.dto;

/**
 * Types of single sign-on tokens.
 */
public enum SsoTokenType {
    ACCOUNT_PORTAL, PUBLIC_SESSION
}
