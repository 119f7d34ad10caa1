package com.jalmenex.life.security.exceptions;

/**
 * Thrown when a caller is not authenticated.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
