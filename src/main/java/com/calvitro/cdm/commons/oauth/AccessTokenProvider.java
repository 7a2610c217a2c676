package com.calvitro.cdm.commons.oauth;

import com.calvitro.cdm.commons.oauth.impl.ScopeChecker;

import javax.ws.rs.core.MultivaluedMap;

import rx.Observable;

/**
 * Provides OAuth 2.0 access tokens for identities.
 */
public interface AccessTokenProvider {

    /**
     * @return an observable emitting exactly one token for the identity
     */
    Observable<AccessToken> acquireToken(AuthorizationIdentity identity, ScopeChecker scopeChecker, MultivaluedMap<String, Object> headers);

    /**
     * Forgets the identity's token, so that the next acquisition gets a new one.
     */
    void invalidateToken(AuthorizationIdentity identity);
}
