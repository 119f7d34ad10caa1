/*
 * Describes one second-factor registration owned by a patient or pro user, with its type, secret,
 * verified and active flags and creation time. ProUserServiceBean passes these, together with the
 * caller's id and UserType.PRO_USER, to the two-factor service.
 */
package com.jalmenex.life.security.dto;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A second factor setting.
 */
public class TwoFactorAuthSetting implements Serializable {
    private String id;
    private String cgmId;
    private UserType userType;
    private TwoFactorAuthType type;
    private String secret;
    /**
     * verified and active are kept as separate flags, so a setting can hold either one without the
     * other.
     */
    private boolean verified;
    private boolean active;
    /**
     * Joda-Time DateTime values are immutable, so the reference handed out by the getter cannot be
     * changed through it.
     */
    private DateTime created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCgmId() {
        return cgmId;
    }

    public void setCgmId(String cgmId) {
        this.cgmId = cgmId;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public TwoFactorAuthType getType() {
        return type;
    }

    public void setType(TwoFactorAuthType type) {
        this.type = type;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }
}
