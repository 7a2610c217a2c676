package com.calvitro.cdm.commons.oauth.impl;

import com.calvitro.cdm.commons.oauth.exceptions.AccessTokenRequestException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks that a token was granted the scopes that were asked for, when checking is enabled.
 */
public class ScopeChecker {

    private final boolean checkScopesDuringAuth;

    public ScopeChecker(final boolean checkScopesDuringAuth) {
        this.checkScopesDuringAuth = checkScopesDuringAuth;
    }

    /**
     * @param requestedScopes scopes asked for, separated by spaces; may be null
     * @param grantedScopes scopes the token was granted, separated by spaces; may be null
     * @throws AccessTokenRequestException when checking is enabled and a requested scope was not granted
     */
    public void check(final String requestedScopes, final String grantedScopes) {
        if (checkScopesDuringAuth && requestedScopes != null) {
            final Set<String> granted = split(grantedScopes);
            for (final String scope : split(requestedScopes)) {
                if (!granted.contains(scope)) {
                    throw new AccessTokenRequestException("Scope '" + scope + "' was not granted, granted: " + granted, null);
                }
            }
        }
    }

    private static Set<String> split(final String scopes) {
        return scopes == null || scopes.trim().isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(scopes.trim().split("\\s+")));
    }
}
