/*
 * Wraps a supplied function as a Hystrix command. The constructor sets its group, command and
 * thread pool keys, its timeout and its pool sizing. The statistics window is read once from the
 * system properties or the environment. When Hystrix runs the command, the function is either
 * called directly or, when a cache key is given, loaded through the RequestCache under that key.
 * HystrixCommandFactory in this package creates these commands, and the window is fixed for the
 * life of the class because ConfigHolder computes it only once.
 */
package com.calvitro.cdm.commons.hystrix;

import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func0;

/**
 * Package-private subclass with the same simple name as the library class; callers receive it
 * typed as com.netflix.hystrix.HystrixCommand.
 */
class HystrixCommand<T> extends com.netflix.hystrix.HystrixCommand<T> {
    private static final Logger LOG = LoggerFactory.getLogger(HystrixCommand.class);

    private final Func0<T> func;
    private final String uniqueCacheKey;
    private final RequestCache cache;
    private final String name;

    /**
     * These are only defaults. Hystrix caches thread pools by key, so commands sharing a thread
     * pool name share the pool sized by whichever of them was created first.
     */
    HystrixCommand(String name, Func0<T> func, String group, int timeoutMs, int threadPoolCoreSize, String threadPool, String uniqueCacheKey, final RequestCache cache) {
        super(Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(group))
                .andCommandKey(HystrixCommandKey.Factory.asKey(name))
                .andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPool))
                .andThreadPoolPropertiesDefaults(HystrixThreadPoolProperties.Setter()
                        .withCoreSize(threadPoolCoreSize)
                        // queue size is 20% of the core pool size, at least 8
                        .withMaxQueueSize(Math.max(threadPoolCoreSize * 2 / 10, 8))
                        .withQueueSizeRejectionThreshold(Math.max(threadPoolCoreSize * 2 / 10, 8)))
                .andCommandPropertiesDefaults(HystrixCommandProperties.Setter()
                        .withExecutionTimeoutInMilliseconds(timeoutMs)
                        .withMetricsRollingStatisticalWindowInMilliseconds(ConfigHolder.rollingWindowMillis)));
        this.name = name;
        this.cache = cache;

        this.func = func;
        this.uniqueCacheKey = uniqueCacheKey;

    }

    @Override
    protected T run() {
        // With a key, the cache decides whether func runs. The lookup happens inside run, so it
        // counts against the command timeout and occupies a pool thread.
        if (uniqueCacheKey != null) {
            return cache.getWithLoader(uniqueCacheKey, func::call);
        } else {
            // Without a key, each execution calls the function again.
            return func.call();
        }
    }

    /**
     * Lazy holder: its fields are initialized when rollingWindowMillis is first read, which
     * happens during the first command construction.
     */
    private static class ConfigHolder {
        private static final String MONITORING_POLLING_PERIOD_KEY = "MONITORING_POLLING_TIME";
        private static final int DEFAULT_STATISTICS_WINDOW_SECONDS = 120;
        /**
         * Converts seconds to milliseconds; the default of 120 gives 120000. Values above 2147483
         * seconds overflow the int.
         */
        private static final int rollingWindowMillis = 1000 * getProperty(MONITORING_POLLING_PERIOD_KEY, DEFAULT_STATISTICS_WINDOW_SECONDS);

        /**
         * A JVM system property takes precedence over an environment variable of the same name. A
         * non-numeric value such as "60s" is logged at debug and the default is used.
         */
        private static int getProperty(final String key, final int defaultValue) {
            String result = System.getProperty(key);
            if (result == null) {
                result = System.getenv(key);
            }
            if (result != null) {
                try {
                    return Integer.parseInt(result);
                } catch (Exception ex) {
                    LOG.debug("Unable to read default rolling window time from value {} , falling back to default {}", result, defaultValue);
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        }
    }

}
