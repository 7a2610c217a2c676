/*
 * Request bean that JAX-RS fills from the tenant and client path segments and from the
 * hybris-tenant, hybris-client, hybris-scopes, hybris-user, hybris-request-id and hybris-hop
 * headers. Bean Validation requires the tenant and client headers, applies NonSpecialCharacters to
 * both tenant fields and HybrisClientConsistentWithYaasAware to both client fields, and runs two
 * class-level header/path consistency constraints over values exposed through PathClientAware and
 * PathTenantAware. The two-argument constructor builds an instance carrying only a request id and
 * hop, the same pair RequestContextVariable.of stores.
 */
package com.calvitro.cdm.commons.web.models;

import com.calvitro.cdm.commons.web.validator.ClientHeaderConsistentWithPath;
import com.calvitro.cdm.commons.web.validator.HybrisClientConsistentWithYaasAware;
import com.calvitro.cdm.commons.web.validator.NonSpecialCharacters;
import com.calvitro.cdm.commons.web.validator.TenantHeaderConsistentWithPath;

import javax.validation.constraints.NotNull;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PathParam;

@ClientHeaderConsistentWithPath
@TenantHeaderConsistentWithPath
public class YaaSAware implements PathClientAware, PathTenantAware {
    /**
     * Public so other code can use the same header and path parameter names that the annotations
     * below bind.
     */
    public static final String HYBRIS_CLIENT_HEADER_NAME = "hybris-client";
    public static final String HYBRIS_TENANT_HEADER_NAME = "hybris-tenant";
    public static final String HYBRIS_USER_HEADER_NAME = "hybris-user";
    public static final String HYBRIS_SCOPES_HEADER_NAME = "hybris-scopes";
    public static final String HYBRIS_REQUEST_ID_HEADER_NAME = "hybris-request-id";
    public static final String HYBRIS_HOP_HEADER_NAME = "hybris-hop";
    public static final String TENANT_PATH_NAME = "tenant";
    public static final String CLIENT_PATH_NAME = "client";

    @NotNull(message = "Tenant in header must be not null")
    @NonSpecialCharacters(message = "Tenant in header must match pattern: [a-zA-Z0-9_-]*$")
    @HeaderParam(HYBRIS_TENANT_HEADER_NAME)
    private String headerTenant;

    @PathParam(TENANT_PATH_NAME)
    @NonSpecialCharacters(message = "Tenant in path must match pattern: [a-zA-Z0-9_-]*$")
    private String pathTenant;

    /**
     * The message's pattern describes two dot-separated lowercase parts, the first 3 to 16
     * characters and the second 2 to 24, each starting with a letter and not ending with a hyphen,
     * e.g. "shop.app1".
     */
    @NotNull(message = "Client in header must be not null")
    @HybrisClientConsistentWithYaasAware(message = "Client in header must match pattern: ^[a-z][a-z0-9-]{1,14}[a-z0-9][.][a-z][a-z0-9-]{0,22}[a-z0-9]$")
    @HeaderParam(HYBRIS_CLIENT_HEADER_NAME)
    private String headerClient;

    /**
     * Not NotNull, so it stays null on a route without a client segment.
     */
    @HybrisClientConsistentWithYaasAware(message = "Client in path must match pattern: ^[a-z][a-z0-9-]{1,14}[a-z0-9][.][a-z][a-z0-9-]{0,22}[a-z0-9]$")
    @PathParam(CLIENT_PATH_NAME)
    private String pathClient;

    @HeaderParam(HYBRIS_SCOPES_HEADER_NAME)
    private String hybrisScopes;

    @HeaderParam(HYBRIS_USER_HEADER_NAME)
    private String hybrisUser;

    /**
     * Starts as the literal header name, so an instance whose request id is never injected or set
     * reports that string instead of null; the two-argument constructor overwrites it, even with
     * null.
     */
    @HeaderParam(HYBRIS_REQUEST_ID_HEADER_NAME)
    private String hybrisRequestId = "hybris-request-id";

    @HeaderParam(HYBRIS_HOP_HEADER_NAME)
    private String hybrisHop;

    @Override
    public String getHeaderClient() {
        return headerClient;
    }

    @Override
    public String getPathClient() {
        return pathClient;
    }

    /**
     * Returns the header client, not the path client; getTenant below likewise returns the header
     * tenant.
     */
    public String getClient() {
        return headerClient;
    }

    @Override
    public String getPathTenant() {
        return pathTenant;
    }

    @Override
    public String getHeaderTenant() {
        return headerTenant;
    }

    public String getTenant() {
        return headerTenant;
    }

    public void setHeaderTenant(String headerTenant) {
        this.headerTenant = headerTenant;
    }

    public void setPathTenant(String pathTenant) {
        this.pathTenant = pathTenant;
    }

    public void setHeaderClient(String headerClient) {
        this.headerClient = headerClient;
    }

    public void setPathClient(String pathClient) {
        this.pathClient = pathClient;
    }

    public String getHybrisUser() {
        return hybrisUser;
    }

    public void setHybrisUser(String hybrisUser) {
        this.hybrisUser = hybrisUser;
    }

    public String getHybrisScopes() {
        return hybrisScopes;
    }

    public void setHybrisScopes(String hybrisScopes) {
        this.hybrisScopes = hybrisScopes;
    }

    public String getHybrisHop() {
        return hybrisHop;
    }

    public void setHybrisHop(String hybrisHop) {
        this.hybrisHop = hybrisHop;
    }

    public String getHybrisRequestId() {
        return hybrisRequestId;
    }

    public void setHybrisRequestId(String hybrisRequestId) {
        this.hybrisRequestId = hybrisRequestId;
    }

    /**
     * Used for injection; every field starts null except hybrisRequestId.
     */
    public YaaSAware() {
    }

    /**
     * Sets only hop and request id; tenant and client stay null, so such an instance would fail
     * the NotNull checks if it were validated.
     */
    public YaaSAware(String requestId, String requestHop) {
        this.hybrisHop = requestHop;
        this.hybrisRequestId = requestId;
    }
}
