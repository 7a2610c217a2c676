/*
 * Registers the request and response timing filter with Jersey whenever this feature is enabled,
 * and defines the response header name that filter writes.
 */
package com.calvitro.cdm.commons.web.monitoring;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class JerseyPerformanceMonitoringFeature implements Feature {

    public static final String HYBRIS_RESPONSE_TIME = "hybris-response-time";

    @Override
    public boolean configure(final FeatureContext context) {
        context.register(ResponseHeaderRequestTimesFilter.class);
        return true;
    }
}
