package com.calvitro.cdm.commons.oauth;

/**
 * Whom an access token is acquired for: the tenant and the requested scopes. Implementations have
 * value equality, since an identity keys the token cache.
 */
public interface AuthorizationIdentity {

    String getTenant();

    /**
     * @return the requested scopes, separated by spaces; may be null
     */
    String getScopes();
}
