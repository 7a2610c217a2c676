/*
 * Builds a StatusData snapshot by asking four providers in turn. Status and messages come from the
 * status provider; name, version, build time and environment come from the app info provider; then
 * metrics and attributes are added, and the builder produces the immutable result. The providers
 * are injected through setters, as the factory does. All four must be set before getStatusData is
 * called, since each is called without a null check.
 */
package com.calvitro.monitoring.status.service.impl;

import com.calvitro.monitoring.status.service.AppInfoProvider;
import com.calvitro.monitoring.status.service.AttributesProvider;
import com.calvitro.monitoring.status.service.MetricsProvider;
import com.calvitro.monitoring.status.service.StatusData;
import com.calvitro.monitoring.status.service.StatusProvider;
import com.calvitro.monitoring.status.service.StatusService;

import javax.servlet.ServletContext;

/**
 * Default implementation of StatusService.
 */
public class DefaultStatusService implements StatusService
{
    private AppInfoProvider appInfoProvider;
    private StatusProvider statusProvider;
    private MetricsProvider metricsProvider;
    private AttributesProvider attributesProvider;

    /**
     * Provides complete data.
     *
     * @param servletContext Current application servlet context.
     * @return Status data. Cannot be null.
     */
    @Override
    public StatusData getStatusData(final ServletContext servletContext)
    {
        // The servlet context goes only to the app info lookups that can fall back to the
        // manifest; environment needs none.
        final StatusData.StatusDataBuilder statusBuilder = StatusData.builder()
                .withStatus(statusProvider.getStatus())
                .withStatusMessages(statusProvider.getStatusMessages())
                .withApplicationName(appInfoProvider.getApplicationName(servletContext))
                .withApplicationVersion(appInfoProvider.getApplicationVersion(servletContext))
                .withApplicationBuildTime(appInfoProvider.getBuildTime(servletContext))
                .withEnvironment(appInfoProvider.getEnvironment());

        // The builder ignores null maps, so metrics and attributes come out empty rather than
        // null.
        statusBuilder.withMetrics(metricsProvider.getMetrics());

        statusBuilder.withAttributes(attributesProvider.getAttributes());

        return statusBuilder.build();
    }

    public void setAppInfoProvider(final AppInfoProvider appInfoProvider)
    {
        this.appInfoProvider = appInfoProvider;
    }

    public void setAttributesProvider(final AttributesProvider attributesProvider)
    {
        this.attributesProvider = attributesProvider;
    }

    public void setMetricsProvider(final MetricsProvider metricsProvider)
    {
        this.metricsProvider = metricsProvider;
    }

    public void setStatusProvider(final StatusProvider statusProvider)
    {
        this.statusProvider = statusProvider;
    }
}
