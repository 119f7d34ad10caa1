/*
 * Selects users for deleteProUserByFilter: a null field matches anyone and a set field must match
 * exactly, so an empty filter picks the first stored user.
 */
package com.jalmenex.life.security.dto;

import java.io.Serializable;

/**
 * Identifies pro users by their non-null fields.
 */
public class ProUserFilter implements Serializable {
    private String username;
    private String email;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
