/*
 * Builds Hystrix commands from plain functions, using per-service naming, default timeouts and
 * pool sizes, and an optional shared result cache. A caller gets a HystrixCommandBuilder from
 * builder(), sets names and options, then builds either a command or an Observable.
 * buildCommandObservable answers from the RequestCache first and creates a command only on a miss.
 * Group, pool and command names are all qualified with the service name through buildFullName.
 * Loading the class registers the Servo metrics publisher with HystrixPlugins.
 */
package com.calvitro.cdm.commons.hystrix;

import com.netflix.hystrix.contrib.servopublisher.HystrixServoMetricsPublisher;
import com.netflix.hystrix.strategy.HystrixPlugins;

import java.util.StringJoiner;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func0;

/**
 * Hystrix command factory.
 */
public class HystrixCommandFactory {
    protected static final Logger LOG = LoggerFactory.getLogger(HystrixCommandFactory.class);

    private final int defaultCommandTimeoutMs;
    private final int deaultThreadPoolSize;
    private final String hystrixServiceName;
    /**
     * Shared by every builder and command of this factory: commands fill it on a miss, and
     * builders read it before creating a command.
     */
    private final RequestCache cache;

    static {
        /**
         * Register the servo metrics publisher
         */
        HystrixPlugins.getInstance().registerMetricsPublisher(HystrixServoMetricsPublisher.getInstance());
    }

    /**
     * Only the default pool size is checked, and 0 or a negative value throws. The timeout,
     * service name and cache are taken as given.
     */
    public HystrixCommandFactory(int defaultCommandTimeoutMs, int deaultThreadPoolSize, String hystrixServiceName, RequestCache cache) {
        this.defaultCommandTimeoutMs = defaultCommandTimeoutMs;
        this.deaultThreadPoolSize = deaultThreadPoolSize;
        this.hystrixServiceName = hystrixServiceName;
        this.cache = cache;

        if (deaultThreadPoolSize < 1) {
            throw new IllegalArgumentException("Invalid thread pool size " + deaultThreadPoolSize);
        }
    }

    /**
     * Removes one key from the shared cache, so the next buildCommandObservable with that key runs
     * the function again.
     */
    public void invalidateCache(String uniqueCacheKey){
        this.cache.invalidate(uniqueCacheKey);
    }

    /**
     * Non-static inner builder: it copies the enclosing factory's defaults when created and uses
     * that factory's cache and naming when building. Settings persist if the same builder is
     * reused.
     */
    public class HystrixCommandBuilder {
        private String name;
        private String group;
        private String threadPool;
        /**
         * Defaults copied when the builder is created; the with* methods override them for this
         * builder only.
         */
        private int commandTimeoutMs = defaultCommandTimeoutMs;
        private int threadPoolMaxSize = deaultThreadPoolSize;
        /**
         * Null means no caching: buildCommandObservable does no lookup and the command calls the
         * function directly.
         */
        private String uniqueCacheKey;

        private HystrixCommandBuilder() {
        }

        public HystrixCommandBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public HystrixCommandBuilder withTimeoutMs(int timeoutMs) {
            this.commandTimeoutMs = timeoutMs;
            return this;
        }

        public HystrixCommandBuilder withThreadPool(String threadPool) {
            this.threadPool = threadPool;
            return this;
        }

        public HystrixCommandBuilder withGroup(String group) {
            this.group = group;
            return this;
        }

        public HystrixCommandBuilder withThreadPoolMaxSize(int threadPoolMaxSize) {
            this.threadPoolMaxSize = threadPoolMaxSize;
            return this;
        }

        public HystrixCommandBuilder withUniqueCacheKey(String uniqueCacheKey) {
            this.uniqueCacheKey = uniqueCacheKey;
            return this;
        }

        /**
         * A non-null cached value is returned at once without creating a command, so no Hystrix
         * timeout, pool or metrics apply to a hit. A null cached value counts as a miss.
         */
        public <R> Observable<R> buildCommandObservable(Func0<R> func) {
            if(uniqueCacheKey != null){
                R value = cache.get(uniqueCacheKey);
                if(value != null){
                    return Observable.just(value);
                }
            }

            // Errors from building the command are returned as an error Observable instead of
            // being thrown. toObservable is lazy, so the command runs only when subscribed.
            try {
                return buildHystrixCommand(func).toObservable();
            } catch (Throwable t) {
                return Observable.error(t);
            }
        }

        public <R> com.netflix.hystrix.HystrixCommand<R> buildHystrixCommand(Func0<R> func) {
            // With service "svc", name "load" and pool "db", the command key is "load.svc.db", the
            // pool is "svc.db" and the group is "svc." plus the group. A null group becomes
            // "svc.null".
            return HystrixCommandFactory.this.command(buildFullName(name, threadPool), func, buildFullName(group), commandTimeoutMs, threadPoolMaxSize, buildFullName(threadPool), uniqueCacheKey);
        }
    }

    public HystrixCommandBuilder builder() {
        return new HystrixCommandBuilder();
    }


    /**
     * A single part is prefixed: "x" gives "svc.x". With several parts, all but the last are kept
     * in order, then the service name, then the last, so ("a","b","c") gives "a.b.svc.c". No parts
     * give just the service name. A null part becomes "null".
     */
    private String buildFullName(String... descr) {
        if (descr.length == 1) {
            return hystrixServiceName + "." + descr[0];
        } else if (descr.length > 1) {
            StringJoiner joiner = new StringJoiner(".");
            for (int i = 0; i < descr.length - 1; i++) {
                joiner.add(descr[i]);
            }
            joiner.add(hystrixServiceName).add(descr[descr.length - 1]);
            return joiner.toString();
        } else {
            return hystrixServiceName;
        }
    }

    /**
     * Protected hook that constructs every command, always with the factory's cache, so a subclass
     * can return another command type. Trace logging prints the whole factory through toString.
     */
    protected <R> com.netflix.hystrix.HystrixCommand<R> command(final String name, final Func0<R> func, final String group, final int timeout, final int poolSize, final String threadPool, String cacheKey) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Creating command :" + this);
        }
        return new HystrixCommand<R>(name, func, group, timeout, poolSize, threadPool, cacheKey, cache);

    }

    @Override
    public String toString() {
        // Reflection-based, so every field appears, including the cache through its own toString.
        return ReflectionToStringBuilder.toString(this);
    }


}
