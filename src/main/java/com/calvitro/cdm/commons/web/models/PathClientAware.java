/*
 * Gives access to the client value taken from the request path and the one taken from a header.
 */
package com.calvitro.cdm.commons.web.models;

public interface PathClientAware {
    String getPathClient();
    String getHeaderClient();
}
