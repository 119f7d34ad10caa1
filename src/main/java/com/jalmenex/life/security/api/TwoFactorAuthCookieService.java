package com.jalmenex.life.security.api;

import com.jalmenex.life.common.dto.NonXA;

import javax.ejb.Remote;

/**
 * A service to support the creation and removal of authentication cookies for the 2FA process.
 */
@NonXA
@Remote
public interface TwoFactorAuthCookieService {

    /**
     * Removes all cookies associated with a 2FA verification.
     * Should be called before starting a new 2FA process.
     */
    void getCookie();

    /**
     * Deletes all unused cookies in a configured period.
     * 
     * @return count of destroyed cookies
     */
    int cleanUnusedCookies();

}
