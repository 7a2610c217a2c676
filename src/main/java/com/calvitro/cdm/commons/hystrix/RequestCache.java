/*
 * Keeps a Guava cache from string keys to arbitrary values, bounded in size and expiring each
 * entry a fixed number of minutes after it is written. The builder reads the size and timeout
 * fields once, inside initCache. The setters therefore only take effect if they are called before
 * initCache. Every other method needs initCache to have run first, because the cache field is null
 * until then.
 */
package com.calvitro.cdm.commons.hystrix;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

public class RequestCache {

    private Cache<String, Object> cache;

    private int cacheTimeoutInMinutes = 5;

    private int cacheSize = 1000;

    @PostConstruct
    public void initCache() {
        // The initial capacity is a tenth of the maximum, for example 100 for the default 1000.
        // Expiry counts from the last write, so reads never extend an entry's life.
        this.cache =
                CacheBuilder.newBuilder()
                        .maximumSize(cacheSize)
                        .initialCapacity(cacheSize / 10)
                        .expireAfterWrite(cacheTimeoutInMinutes, TimeUnit.MINUTES)
                        .build();
    }

    public void setCacheTimeoutInMinutes(int cacheTimeoutInMinutes) {
        this.cacheTimeoutInMinutes = cacheTimeoutInMinutes;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void invalidate(String mykey) {
        cache.invalidate(mykey);
    }

    /**
     * On a miss, Guava runs the loader and stores its result. A RuntimeException thrown by the
     * loader is rethrown as it is, and a checked cause is wrapped in a plain RuntimeException.
     */
    public <R> R getWithLoader(String mykey, Callable<R> loader) {
        try {
            return (R) cache.get(mykey, loader);
        } catch (ExecutionException | UncheckedExecutionException e) {
            if(e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e);
        }
    }

    public <R> R put(String mykey, R value) {
        cache.put(mykey, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    public <R> R get(String mykey) {
        // Returns null when the key is absent or has expired. The cast is unchecked, so asking for
        // the wrong R fails only where the caller uses the value.
        return (R) cache.getIfPresent(mykey);
    }

    @Override
    public String toString() {
        return "RequestCache{"
                + "cache=" + cache.asMap()
                + "stats=" + cache.stats()
                + ", cacheTimeoutInMinutes=" + cacheTimeoutInMinutes
                + ", cacheSize=" + cacheSize
                + '}';
    }
}
