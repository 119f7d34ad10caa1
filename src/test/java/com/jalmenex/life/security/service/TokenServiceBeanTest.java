package com.jalmenex.life.security.service;

import com.jalmenex.life.security.api.TokenService;
import com.jalmenex.life.security.dto.SsoTokenType;
import com.jalmenex.life.security.dto.SupportedJwsHeader;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Collections;

import javax.ejb.EJB;

import org.apache.openejb.api.LocalClient;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the JSON web tokens, verified with the configured key.
 */
@LocalClient
public class TokenServiceBeanTest extends ContainerTest {
    private static final String SECRET = "a secret of thirty-two bytes, at least";

    static {
        System.setProperty("security.jwtSecret", SECRET);
    }

    @EJB
    private TokenService tokenService;

    @Test
    public void tokenWithCustomHeaders() throws Exception {
        SignedJWT jwt = verified(tokenService.createJwtWithCustomHeaders(7L, "ann",
                Collections.singletonMap("role", "admin"), Collections.singleton(SupportedJwsHeader.TYP)));
        assertEquals("JWT", jwt.getHeader().getType().getType());
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        assertEquals("ann", claims.getClaim("loginName"));
        assertEquals(7L, claims.getClaim("accountId"));
        assertEquals("admin", claims.getClaim("role"));
        claims = verified(tokenService.createJwtWithCustomHeaders(null, null, null, null)).getJWTClaimsSet();
        assertTrue(claims.getClaims().isEmpty());
        assertFalse(SignedJWT.parse(tokenService.createJwtWithCustomHeaders(7L, null, null, null))
                .verify(new MACVerifier("another secret of thirty-two bytes")));
    }

    @Test
    public void authToken() throws Exception {
        JWTClaimsSet claims = verified(tokenService.createAuthToken(7L, SsoTokenType.ACCOUNT_PORTAL, "t1", null))
                .getJWTClaimsSet();
        assertEquals("7", claims.getClaim("loginName"));
        assertEquals("ACCOUNT_PORTAL", claims.getClaim("tokenType"));
        assertEquals("t1", claims.getJWTID());
        assertNotNull(claims.getIssueTime());
        assertEquals(Collections.singleton("iat"), verified(tokenService.createAuthToken(null, null, null, null))
                .getJWTClaimsSet().getClaims().keySet());
    }

    private static SignedJWT verified(String token) throws Exception {
        SignedJWT jwt = SignedJWT.parse(token);
        assertTrue(jwt.verify(new MACVerifier(SECRET)));
        return jwt;
    }
}
