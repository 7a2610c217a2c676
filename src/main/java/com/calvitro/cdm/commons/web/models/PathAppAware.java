/*
 * Gives access to the app value taken from the request path and the one taken from a header.
 */
package com.calvitro.cdm.commons.web.models;

public interface PathAppAware {
    String getPathApp();
    String getHeaderApp();
}
