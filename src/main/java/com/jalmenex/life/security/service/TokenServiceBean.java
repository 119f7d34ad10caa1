package com.jalmenex.life.security.service;

import com.jalmenex.life.security.api.TokenService;
import com.jalmenex.life.security.dto.SsoTokenType;
import com.jalmenex.life.security.dto.SupportedJwsHeader;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.ejb.Singleton;

/**
 * Signs JSON web tokens with HS256 and the key from {@code security.jwtSecret}.
 */
@Singleton
public class TokenServiceBean implements TokenService {
    private byte[] secret = new byte[32];

    @PostConstruct
    void readSecret() {
        String configured = System.getProperty("security.jwtSecret");
        if (configured == null) {
            new SecureRandom().nextBytes(secret);
        } else {
            secret = configured.getBytes(StandardCharsets.UTF_8);
        }
    }

    @Override
    @Nonnull
    public String createJwtWithCustomHeaders(@Nullable Long accountId, @Nullable String loginName,
            @Nullable Map<String, Object> customClaims, @Nullable Set<SupportedJwsHeader> jwsProtectedHeadersEnums) {
        Map<String, Object> claims = claims(customClaims);
        claims.put("loginName", loginName);
        claims.put("accountId", accountId);
        return sign(claims, jwsProtectedHeadersEnums);
    }

    @Override
    @Nonnull
    public String createAuthToken(@Nullable Long accountId, @Nullable SsoTokenType tokenType, @Nullable String tokenId,
            @Nullable Map<String, Object> customClaims) {
        Map<String, Object> claims = claims(customClaims);
        claims.put("loginName", accountId == null ? null : accountId.toString());
        claims.put("tokenType", tokenType == null ? null : tokenType.name());
        claims.put("jti", tokenId);
        claims.put("iat", new Date());
        return sign(claims, null);
    }

    private static Map<String, Object> claims(@Nullable Map<String, Object> customClaims) {
        return customClaims == null ? new HashMap<>() : new HashMap<>(customClaims);
    }

    private String sign(Map<String, Object> claims, @Nullable Set<SupportedJwsHeader> headers) {
        Map<String, Object> header = new HashMap<>();
        header.put("alg", "HS256");
        if (headers != null) {
            headers.forEach(each -> header.put(each.getName(), each.getValue()));
        }
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        claims.forEach(builder::claim);
        try {
            SignedJWT jwt = new SignedJWT(JWSHeader.parse(header), builder.build());
            jwt.sign(new MACSigner(secret));
            return jwt.serialize();
        } catch (ParseException | JOSEException e) {
            throw new IllegalStateException("Token not signed", e);
        }
    }
}
