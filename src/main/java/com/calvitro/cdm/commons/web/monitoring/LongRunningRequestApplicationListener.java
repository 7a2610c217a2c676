/*
 * Jersey application listener that gives each incoming request its own long-running-request
 * logging listener. The threshold and prefix configuration is built lazily on the first request
 * from the Spring ApplicationContext found through the injected HK2 service locator, then cached
 * and reused for later requests. If building it fails, the failure is logged and a shared no-op
 * listener is returned, so requests still run, just without timing logs. Because computeIfAbsent
 * stores nothing when its function throws, the next request tries to build the configuration
 * again.
 */
package com.calvitro.cdm.commons.web.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class LongRunningRequestApplicationListener implements ApplicationEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(LongRunningRequestApplicationListener.class);
    private static final RequestEventListener DUMMY_FILTER = new FallbackRequestEventListener();

    /**
     * Keyed only by this class, so it holds at most one entry; ConcurrentHashMap makes
     * computeIfAbsent atomic when several first requests arrive at once.
     */
    private Map<Class, LongRunningRequestLoggingListener.LoggingListenerConfiguration> filterConfigurationHolder = new ConcurrentHashMap<>(1);

    @Inject
    public ServiceLocator locator;

    @Override
    public void onEvent(final ApplicationEvent applicationEvent) {
        switch (applicationEvent.getType()) {
            case INITIALIZATION_FINISHED:
                LOG.info("{} initialized successfully.", this.getClass().getSimpleName());
                break;
            default:
                //do nothing
        }
    }

    @Override
    public RequestEventListener onRequest(final RequestEvent requestEvent) {
        // A new listener is needed per request because each one records its start time when
        // constructed.
        return getRequestEventListener();
    }

    private RequestEventListener getRequestEventListener() {
        try {
            final LongRunningRequestLoggingListener.LoggingListenerConfiguration initParams = filterConfigurationHolder.computeIfAbsent(LongRunningRequestApplicationListener.class,
                             clazz -> initThresholdFilter());
            return new LongRunningRequestLoggingListener(initParams);
        } catch (Throwable e) {
            LOG.warn("Initialization of LongRunningRequestApplicationListener failed: {} , returning dummy one ", e);
            return DUMMY_FILTER;
        }
    }

    /**
     * Throws when no ApplicationContext is registered with the locator;
     * LoggingListenerConfiguration.of may also throw while resolving properties.
     */
    LongRunningRequestLoggingListener.LoggingListenerConfiguration initThresholdFilter() {
        final ApplicationContext ctx = ServiceLocatorUtilities.getService(locator, ApplicationContext.class.getName());
        if (ctx != null) {
            return LongRunningRequestLoggingListener.LoggingListenerConfiguration.of(ctx);
        }
        throw new IllegalArgumentException("Unable to instantiate context via service locator");
    }

    static final class FallbackRequestEventListener implements RequestEventListener {
        @Override
        public void onEvent(final RequestEvent requestEvent) {
            //do nothing
        }
    }
}
