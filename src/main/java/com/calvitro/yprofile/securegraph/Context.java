/*
 * Supplies the tenant, consent reference and graph service for a call.
 */
package com.calvitro.yprofile.securegraph;

import com.calvitro.yprofile.graph.GraphService;

public interface Context {
    String getTenant();
    String getConsentReference();
    GraphService getGraphService();
}
