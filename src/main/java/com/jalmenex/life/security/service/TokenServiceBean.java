/*
 * Builds and HMAC-signs JSON web tokens with a secret held by the singleton. The secret is loaded
 * once after construction, either from a system property or as random bytes. Both public creators
 * assemble a claims builder through claims and hand it to sign, which adds the header fields and
 * returns the compact serialized token.
 */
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
 * Signs JSON web tokens with HS256.
 */
@Singleton
public class TokenServiceBean implements TokenService {
    /**
     * HS256 in MACSigner needs at least 32 bytes. The random default always has exactly that. A
     * configured secret replaces the whole array with its UTF-8 bytes, so a configured value
     * shorter than 32 bytes makes signing end in IllegalStateException.
     */
    private byte[] secret = new byte[32];

    /**
     * Runs once, when the container creates the singleton, so a property set later does not change
     * the key.
     */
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
        // loginName and accountId are set after the custom claims, so they overwrite custom
        // entries with the same names.
        return sign(claims(customClaims).claim("loginName", loginName).claim("accountId", accountId),
                jwsProtectedHeadersEnums);
    }

    @Override
    @Nonnull
    public String createAuthToken(@Nullable Long accountId, @Nullable SsoTokenType tokenType, @Nullable String tokenId,
            @Nullable Map<String, Object> customClaims) {
        // Here the loginName claim carries the account id as text; for example, 7L gives "7". No
        // header set is passed, so only alg is sent.
        return sign(claims(customClaims).claim("loginName", accountId == null ? null : accountId.toString())
                .claim("tokenType", tokenType == null ? null : tokenType.name()).jwtID(tokenId).issueTime(new Date()),
                null);
    }

    private static JWTClaimsSet.Builder claims(Map<String, Object> customClaims) {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        if (customClaims != null) {
            customClaims.forEach(builder::claim);
        }
        return builder;
    }

    private String sign(JWTClaimsSet.Builder claims, Set<SupportedJwsHeader> headers) {
        Map<String, Object> header = new HashMap<>();
        // Entries from the header set are put after alg, so the set could replace it.
        header.put("alg", "HS256");
        if (headers != null) {
            headers.forEach(each -> header.put(each.getName(), each.getValue()));
        }
        try {
            // JWSHeader.parse reports a bad header map as ParseException. That and signing errors
            // are rethrown unchecked, so callers get either a token or a runtime exception.
            SignedJWT jwt = new SignedJWT(JWSHeader.parse(header), claims.build());
            jwt.sign(new MACSigner(secret));
            return jwt.serialize();
        } catch (ParseException | JOSEException e) {
            throw new IllegalStateException("Token not signed", e);
        }
    }
}
