/*
 * Serves the event metrics from DefaultEventMetricsProvider as JSON on GET /metrics, nested under
 * a single metrics key.
 */
package com.calvitro.cdm.commons.events.web;

import com.google.common.collect.ImmutableMap;
import com.calvitro.cdm.commons.events.metrics.DefaultEventMetricsProvider;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/metrics")
@Component
@Produces(MediaType.APPLICATION_JSON)
public class MetricsEndpoint {

    private static final String METRICS_ATTRIBUTE_NAME = "metrics";

    @Autowired
    private DefaultEventMetricsProvider pubSubMetricsProvider;

    /**
     * Return the current metrics for further monitoring.
     *
     * @return the current metrics.
     */
    @GET
    public Map<String, Object> getMetrics() {
        // Copies the provider's map into an immutable map of numbers and wraps it, giving
        // {"metrics": {...}}. An empty provider map yields {"metrics": {}}. ImmutableMap.Builder
        // throws on null keys, null values or duplicate keys, so such entries fail this call.
        return ImmutableMap.<String, Object> builder()
                        .put(METRICS_ATTRIBUTE_NAME, ImmutableMap.<String, Number> builder()
                                        .putAll(pubSubMetricsProvider.getMetrics())
                                        .build())
                        .build();
    }
}
