package com.jalmenex.life.security.api;

import com.jalmenex.life.common.dto.NonXA;
import com.jalmenex.life.security.dto.SsoTokenType;
import com.jalmenex.life.security.dto.SupportedJwsHeader;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ejb.Remote;

/**
 * Non-XA, Remote service for services which requires to request auth tokens
 */
@NonXA
@Remote
public interface TokenService {

    /**
     * Create a json web signature with protected headers
     * 
     * @param jwsProtectedHeadersEnums
     *            {@link Set} of {@link SupportedJwsHeader}s to map and add as protected headers into the jws
     * @return the JWS
     */
    @Nonnull
    String createJwtWithCustomHeaders(@Nullable Long accountId, @Nullable String loginName,
            @Nullable Map<String, Object> customClaims, @Nullable Set<SupportedJwsHeader> jwsProtectedHeadersEnums);

    /**
     * Creates a new JWT token. Disclaimer: use this method only for account portal login, public sessions or some other special case that is really not
     * appropriate for the application
     * 
     * @param accountId
     *            Accounts´s primary id
     * @param tokenType
     *            Type of the token to issue
     * @param tokenId
     *            ID of the token (UUID)
     * @param customClaims
     *            any custom claim values (background: each JWT must consist at least a loginName set by account id)
     * @return jwt
     */
    @Nonnull
    String createAuthToken(@Nullable Long accountId, @Nullable SsoTokenType tokenType, @Nullable String tokenId,
            @Nullable Map<String, Object> customClaims);

}
