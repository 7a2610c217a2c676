/*
 * Request bean that JAX-RS fills from the tenant and app path segments and from the hybris-tenant,
 * hybris-app, hybris-roles and hybris-user headers. Bean Validation requires the tenant header,
 * applies NonSpecialCharacters to the four tenant and app fields, and runs two class-level
 * header/path consistency constraints; header and path values are exposed through PathAppAware and
 * PathTenantAware. The other fields are unconstrained and are read through getters and setters.
 */
package com.calvitro.cdm.commons.web.models;

import com.calvitro.cdm.commons.web.validator.ApplicationHeaderConsistentWithPath;
import com.calvitro.cdm.commons.web.validator.NonSpecialCharacters;
import com.calvitro.cdm.commons.web.validator.TenantHeaderConsistentWithPath;

import javax.validation.constraints.NotNull;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PathParam;

@ApplicationHeaderConsistentWithPath
@TenantHeaderConsistentWithPath
public class TenantAware implements PathAppAware, PathTenantAware {

    @NotNull(message = "Tenant in header must be not null")
    @NonSpecialCharacters(message = "Tenant in header must match pattern: [a-zA-Z0-9_-]*$")
    @HeaderParam("hybris-tenant")
    private String headerTenant;

    /**
     * Unlike the header tenant this field is not NotNull, so it stays null on a route without a
     * tenant segment; the same holds for both app fields.
     */
    @PathParam("tenant")
    @NonSpecialCharacters(message = "Tenant in path must match pattern: [a-zA-Z0-9_-]*$")
    private String pathTenant;

    @NonSpecialCharacters(message = "App in header must match pattern: [a-zA-Z0-9_-]*$")
    @HeaderParam("hybris-app")
    private String headerApp;

    @NonSpecialCharacters(message = "App in path must match pattern: [a-zA-Z0-9_-]*$")
    @PathParam("app")
    private String pathApp;

    /**
     * hybris-roles and hybris-user carry no constraints and are null when the header is absent.
     */
    @HeaderParam("hybris-roles")
    private String hybrisRole;

    @HeaderParam("hybris-user")
    private String hybrisUser;

    @Override
    public String getPathApp() {
        return pathApp;
    }

    @Override
    public String getHeaderApp() {
        return headerApp;
    }


    /**
     * Returns the header app, not the path app; getTenant below likewise returns the header
     * tenant.
     */
    public String getApp() {
        return headerApp;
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

    public void setHeaderApp(String headerApp) {
        this.headerApp = headerApp;
    }

    public void setPathApp(String pathApp) {
        this.pathApp = pathApp;
    }

    public String getHybrisRole() {
        return hybrisRole;
    }

    public void setHybrisRole(String hybrisRole) {
        this.hybrisRole = hybrisRole;
    }

    public String getHybrisUser() {
        return hybrisUser;
    }

    public void setHybrisUser(String hybrisUser) {
        this.hybrisUser = hybrisUser;
    }
}
