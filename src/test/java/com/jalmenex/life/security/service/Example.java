/*
 * Test base that starts one embedded EJB container per JVM, backed by a GreenMail SMTP server, and
 * injects the service beans into each test object. inject must run before any bean is used. login
 * then sets the caller identity that later bean calls see, and logout closes it after each test.
 * createUser gives every user the password pw and an address at example.org, which login and the
 * mail checks in subclasses rely on.
 */
package com.jalmenex.life.security.service;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jalmenex.life.security.api.ProUserRoleService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.api.TokenService;
import com.jalmenex.life.security.api.TwoFactorAuthCookieService;
import com.jalmenex.life.security.api.TwoFactorAuthService;
import com.jalmenex.life.security.api.WorkflowInstanceService;
import com.jalmenex.life.security.api.WorkflowWebsocketService;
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

import org.apache.openejb.api.LocalClient;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the container and GreenMail and injects the beans; main logs a new pro user in and prints a few answers.
 */
@LocalClient
public class Example {
    /**
     * Static, so every test shares one mail server. dynamicPort picks a free port, which inject
     * passes to the mail resource.
     */
    protected static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    /**
     * Created on the first inject and never closed, so beans and their in-memory state persist
     * across tests.
     */
    private static EJBContainer container;

    private InitialContext login;

    @EJB
    protected ProUserService proUserService;

    @EJB
    protected ProUserRoleService roleService;

    @EJB
    protected TokenService tokenService;

    @EJB
    protected TwoFactorAuthService twoFactorAuthService;

    @EJB
    protected TwoFactorAuthCookieService cookieService;

    @EJB
    protected WorkflowInstanceService workflowService;

    @EJB
    protected WorkflowWebsocketService websocketService;

    public static void main(String[] args) throws Exception {
        Example example = new Example();
        example.inject();
        ProUser ann = example.createUser("ann", "practice", example.roleService.getDefaultAdminRole());
        example.login("ann");
        System.out.println("ann confirmed: " + example.proUserService.confirmProUser(ann.getId()));
        System.out.println("current pro user: " + example.proUserService.getCurrentProUserIdChecked());
        // Ends the JVM directly, leaving the container open.
        System.exit(0);
    }

    @Before
    public void inject() throws NamingException {
        if (container == null) {
            MAIL.start();
            Properties properties = new Properties();
            // Declares a javax.mail.Session resource named mailSession that sends to the local
            // GreenMail port.
            properties.put("mailSession", "new://Resource?type=javax.mail.Session");
            properties.put("mailSession.mail.smtp.host", "127.0.0.1");
            properties.put("mailSession.mail.smtp.port", String.valueOf(MAIL.getSmtp().getPort()));
            properties.put("mailSession.mail.from", "security@example.org");
            container = EJBContainer.createEJBContainer(properties);
        }
        // With @LocalClient, binding this object under the name inject makes OpenEJB fill its @EJB
        // fields. This runs for each test object, since every test gets a fresh instance.
        container.getContext().bind("inject", this);
    }

    @After
    public void logout() throws NamingException {
        if (login != null) {
            login.close();
            login = null;
        }
    }

    protected void login(String username) throws NamingException {
        // Closes any earlier context first, so only one identity is active.
        logout();
        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        properties.put(Context.SECURITY_PRINCIPAL, username);
        // The credential is the pw password that createUser assigns.
        properties.put(Context.SECURITY_CREDENTIALS, "pw");
        login = new InitialContext(properties);
    }

    protected static AuthToken token(String loginName, String password) {
        AuthToken token = new AuthToken();
        token.setLoginName(loginName);
        token.setPassword(password);
        return token;
    }

    protected ProUser createUser(String username, String institutionId, ProUserRole... roles) {
        ProUser user = new ProUser();
        user.setUsername(username);
        user.setPassword("pw");
        user.setEmail(username + "@example.org");
        user.setInstitutionId(institutionId);
        // Copied into an ArrayList so the role list stays mutable.
        user.setRoles(new ArrayList<>(Arrays.asList(roles)));
        return proUserService.createProUser(user, null);
    }
}
