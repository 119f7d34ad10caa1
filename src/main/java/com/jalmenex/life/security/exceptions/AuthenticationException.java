package com.jalmenex.life.security.exceptions;

/**
 * Thrown when a caller cannot be authenticated for a call.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
