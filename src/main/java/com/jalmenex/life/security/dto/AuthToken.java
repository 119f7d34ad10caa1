/*
 * Carries a login name and password; ProUserServiceBean.checkToken accepts it only when both
 * exactly equal a stored user's username and password.
 */
package com.jalmenex.life.security.dto;

import java.io.Serializable;

/**
 * Login name and password of a pro user.
 */
public class AuthToken implements Serializable {
    private String loginName;
    private String password;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
