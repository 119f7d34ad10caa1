/*
 * Lists the JWS header entries supported, each pairing a header name with a fixed value; here typ
 * is set to JWT.
 */
package com.jalmenex.life.security.dto;

/**
 * JWS headers a token may carry.
 */
public enum SupportedJwsHeader {
    TYP("typ", "JWT");

    private final String name;
    private final String value;

    SupportedJwsHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
