/*
 * Immutable identity that keys the token cache, built only through its nested builder. equals and
 * hashCode cover the tenant, the scopes and the UI-application flag, so identities built from
 * equal inputs share one cached token. The tenant comes from request headers, while the scopes and
 * the flag are set directly.
 */
package com.calvitro.cdm.commons.oauth.impl;

import com.calvitro.cdm.commons.oauth.AuthorizationIdentity;

import java.util.Objects;

import javax.ws.rs.core.MultivaluedMap;

/**
 * An identity with value equality: tenant, scopes and whether the call is a UI application's.
 */
public final class DefaultAuthorizationIdentity implements AuthorizationIdentity {

    private static final String HYBRIS_TENANT = "hybris-tenant";

    private final String tenant;
    private final String scopes;
    private final boolean uiAppCall;

    private DefaultAuthorizationIdentity(final String tenant, final String scopes, final boolean uiAppCall) {
        this.tenant = tenant;
        this.scopes = scopes;
        this.uiAppCall = uiAppCall;
    }

    public static DefaultAuthorizationContextBuilder builder() {
        return new DefaultAuthorizationContextBuilder();
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public String getScopes() {
        return scopes;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof DefaultAuthorizationIdentity)) {
            return false;
        }
        final DefaultAuthorizationIdentity that = (DefaultAuthorizationIdentity) o;
        // uiAppCall takes part in equality even though no getter exposes it, so a UI-application
        // call and an ordinary call for the same tenant and scopes are cached apart.
        return uiAppCall == that.uiAppCall && Objects.equals(tenant, that.tenant) && Objects.equals(scopes, that.scopes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenant, scopes, uiAppCall);
    }

    @Override
    public String toString() {
        return "DefaultAuthorizationIdentity{tenant=" + tenant + ", scopes=" + scopes + ", uiAppCall=" + uiAppCall + '}';
    }

    /**
     * Builds a {@link DefaultAuthorizationIdentity}.
     */
    public static final class DefaultAuthorizationContextBuilder {

        private String tenant;
        private String scopes;
        private boolean uiAppCall;

        /**
         * Takes the tenant from the "hybris-tenant" header, if there is one.
         */
        public DefaultAuthorizationContextBuilder withTenant(final MultivaluedMap<String, Object> headers) {
            // A null header map or a missing header leaves the tenant null, and each call
            // overwrites any tenant set before; only the first header value counts.
            final Object value = headers == null ? null : headers.getFirst(HYBRIS_TENANT);
            tenant = value == null ? null : value.toString();
            return this;
        }

        public DefaultAuthorizationContextBuilder withScopes(final String scopes) {
            this.scopes = scopes;
            return this;
        }

        public DefaultAuthorizationContextBuilder withUIAppCall(final boolean uiAppCall) {
            this.uiAppCall = uiAppCall;
            return this;
        }

        public DefaultAuthorizationIdentity build() {
            // The builder can be reused; each build copies its current fields into a new identity.
            return new DefaultAuthorizationIdentity(tenant, scopes, uiAppCall);
        }
    }
}
