/*
 * Hystrix concurrency strategy that differs from the default only by wrapping each callable in
 * MdcPropagatingCallableWrapper, so the MDC follows work onto Hystrix threads. One lazily created
 * instance is shared.
 */
package com.calvitro.cdm.commons.hystrix;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Propagates MDC data from parent thread to worker thread.
 */
public class MdcPropagatingConcurrencyStrategy extends HystrixConcurrencyStrategy {
    private static Logger LOG = LoggerFactory.getLogger(MdcPropagatingConcurrencyStrategy.class);

    public static MdcPropagatingConcurrencyStrategy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        return new MdcPropagatingCallableWrapper<>(callable);
    }

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE once, on the first getInstance
     * call, without explicit locking.
     */
    private static class InstanceHolder {
        public static final MdcPropagatingConcurrencyStrategy INSTANCE = new MdcPropagatingConcurrencyStrategy();
    }

}
