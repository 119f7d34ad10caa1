package com.jalmenex.life.security.service;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jalmenex.life.security.api.ProUserRoleService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Before;

/**
 * Starts one embedded container for all tests, injects the beans and logs pro users in.
 */
public abstract class ContainerTest {
    protected static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    private static EJBContainer container;

    private InitialContext login;

    @EJB
    protected ProUserService proUserService;

    @EJB
    protected ProUserRoleService roleService;

    @Before
    public void inject() throws NamingException {
        if (container == null) {
            MAIL.start();
            Properties properties = new Properties();
            properties.put("mailSession", "new://Resource?type=javax.mail.Session");
            properties.put("mailSession.mail.smtp.host", "127.0.0.1");
            properties.put("mailSession.mail.smtp.port", String.valueOf(MAIL.getSmtp().getPort()));
            properties.put("mailSession.mail.from", "security@example.org");
            container = EJBContainer.createEJBContainer(properties);
        }
        container.getContext().bind("inject", this);
    }

    @After
    public void logout() throws NamingException {
        if (login != null) {
            login.close();
            login = null;
        }
    }

    /**
     * Logs in a user of users.properties, whose password there is "secret".
     */
    protected void login(String username) throws NamingException {
        logout();
        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        properties.put(Context.SECURITY_PRINCIPAL, username);
        properties.put(Context.SECURITY_CREDENTIALS, "secret");
        login = new InitialContext(properties);
    }

    protected static AuthToken token(String loginName, String password) {
        AuthToken token = new AuthToken();
        token.setLoginName(loginName);
        token.setPassword(password);
        return token;
    }

    /**
     * Creates a pro user with the password "secret" at the institution, holding the roles.
     */
    protected ProUser createUser(String username, String institutionId, ProUserRole... roles) {
        ProUser user = new ProUser();
        user.setUsername(username);
        user.setPassword("secret");
        user.setEmail(username + "@example.org");
        user.setInstitutionId(institutionId);
        user.setRoles(new ArrayList<>(Arrays.asList(roles)));
        return proUserService.createProUser(user, null);
    }
}
