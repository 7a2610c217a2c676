/*
 * Gives access to the tenant value taken from the request path and the one taken from a header.
 */
package com.calvitro.cdm.commons.web.models;

public interface PathTenantAware {
    String getPathTenant();
    String getHeaderTenant();
}
