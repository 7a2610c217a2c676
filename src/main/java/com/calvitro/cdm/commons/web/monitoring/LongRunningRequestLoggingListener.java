/*
 * Per-request Jersey listener that measures wall-clock time from its own construction and, once
 * the request reaches FINISHED, logs a warning if that time exceeds the configured threshold. The
 * warning carries a configured prefix, the platform request and application id headers, and the
 * matched HTTP method and path. The nested configuration class resolves the threshold and prefix
 * as Spring placeholders, falling back to 5000 ms and a fixed prefix when the properties are
 * unset.
 */
package com.calvitro.cdm.commons.web.monitoring;

import com.google.common.collect.ImmutableMap;

import java.util.Optional;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class LongRunningRequestLoggingListener implements RequestEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(LongRunningRequestLoggingListener.class);
    static final String UNKNOWN = "<UNKNOWN>";

    private static final String CF_VCAP_REQUEST_ID = "X-Vcap-Request-Id";
    private static final String CF_REQUEST_ID = "X-Cf-Requestid";
    private static final String CF_APP_ID = "X-Cf-Applicationid";

    /**
     * Four placeholders, filled in order with the prefix, the request id map, the method and path,
     * and the duration in milliseconds.
     */
    @SuppressWarnings("squid:S3457")
    static final String TEMPLATE = "{} :  {}  {} , took {} (ms) ";

    private final String logPrefix;

    /**
     * Captured in the constructor, so the measured time runs from listener creation to the
     * FINISHED event.
     */
    private final long startTime;
    private final long logThresholdDuration;

    public LongRunningRequestLoggingListener(final LoggingListenerConfiguration configuration) {
        this.logThresholdDuration = configuration.getLogThresholdDuration();
        this.logPrefix = configuration.getLogPrefix();
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void onEvent(final RequestEvent requestEvent) {
        switch (requestEvent.getType()) {
            case FINISHED: {
                final long took = getDuration();
                // Strictly greater: with the default threshold of 5000, a request taking exactly
                // 5000 ms is not logged, while one taking 5001 ms is.
                if (getDuration() > logThresholdDuration) {
                    logLongRunningEvent(took, requestEvent.getUriInfo(), requestEvent.getContainerRequest());
                }
                break;
            }
            default:
                //do nothing
        }
    }

    /**
     * Milliseconds elapsed since this listener was constructed.
     */
    long getDuration() {
        return System.currentTimeMillis() - startTime;
    }

    private void logLongRunningEvent(final long took,
                                     final ExtendedUriInfo uriInfo,
                                     final ContainerRequest containerRequest) {
        log(TEMPLATE, logPrefix, getRequestId(containerRequest), getResourceMethod(uriInfo), took);
    }

    /**
     * Every long-running entry is logged at WARN level.
     */
    void log(final String template, Object... args) {
        LOG.warn(template, args);
    }

    @SuppressWarnings({"squid:S1185", "squid:S1192"})
    private String getRequestId(final ContainerRequest containerRequest) {
        if (containerRequest != null) {

            final Optional<String> cfRequestId = Optional.ofNullable(containerRequest.getHeaderString(CF_REQUEST_ID));
            final Optional<String> vcapRequestId = Optional.ofNullable(containerRequest.getHeaderString(CF_VCAP_REQUEST_ID));
            final Optional<String> appId = Optional.ofNullable(containerRequest.getHeaderString(CF_APP_ID));
            return ImmutableMap.of(CF_REQUEST_ID, cfRequestId.orElse(UNKNOWN),
                                   CF_VCAP_REQUEST_ID, vcapRequestId.orElse(UNKNOWN),
                                   CF_APP_ID, appId.orElse(UNKNOWN)).toString();

        }
        return "";
    }

    private String getResourceMethod(final ExtendedUriInfo uriInfo) {
        if (uriInfo != null) {
            // When no resource method was matched, the uriInfo's own toString takes the place of
            // the HTTP method.
            String httpMethod = uriInfo.getMatchedResourceMethod() != null ? uriInfo.getMatchedResourceMethod().getHttpMethod()
                                : uriInfo.toString();
            return httpMethod + " at " + uriInfo.getPath();
        }
        return UNKNOWN;
    }

    String getLogPrefix() {
        return logPrefix;
    }

    long getLogThresholdDuration() {
        return logThresholdDuration;
    }

    /**
     * Immutable pair of log prefix and threshold in milliseconds, shared by every listener built
     * from it.
     */
    static class LoggingListenerConfiguration {
        private static final int DEFAULT_DURATION = 5000;
        private static final String DEFAULT_PREFIX = "#### Long running request";
        /**
         * Text after the colon is the Spring placeholder default, so
         * ${long.running.request.durationMs:5000} resolves to 5000 when the property is unset.
         */
        private static final String LONG_RUNNING_REQUEST_DURATION = "long.running.request.durationMs:" + DEFAULT_DURATION;
        private static final String LONG_RUNNING_REQUEST_LOG_PREFIX = "long.running.request.log.prefix:" + DEFAULT_PREFIX;

        private final String logPrefix;
        private final long logThresholdDuration;

        LoggingListenerConfiguration(final String logPrefix, final long logThresholdDuration) {
            this.logPrefix = logPrefix;
            this.logThresholdDuration = logThresholdDuration;
        }

        public static LoggingListenerConfiguration of(ApplicationContext ctx) {
            // Long.parseLong throws NumberFormatException for a non-numeric value, which the
            // application listener catches and answers with its no-op listener.
            final long maxDuration = Long.parseLong(getPropertyValue(ctx, "${" + LONG_RUNNING_REQUEST_DURATION + "}"));
            final String logPrefix = getPropertyValue(ctx, "${" + LONG_RUNNING_REQUEST_LOG_PREFIX + "}");
            return new LoggingListenerConfiguration(logPrefix, maxDuration);
        }

        private static String getPropertyValue(final ApplicationContext ctx, final String property) {
            // Placeholder resolution goes through the bean factory, which only an
            // AbstractApplicationContext exposes here; any other context type is rejected.
            if (ctx instanceof AbstractApplicationContext) {
                return ((AbstractApplicationContext) ctx).getBeanFactory().resolveEmbeddedValue(property);
            } else {
                throw new IllegalStateException("Could not load property value");
            }
        }

        public String getLogPrefix() {
            return logPrefix;
        }

        public long getLogThresholdDuration() {
            return logThresholdDuration;
        }
    }
}
