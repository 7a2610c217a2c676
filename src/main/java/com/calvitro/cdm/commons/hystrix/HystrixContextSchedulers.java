/*
 * Wraps RxJava schedulers in HystrixContextScheduler using the MDC-propagating strategy. Work
 * scheduled on them therefore carries the Hystrix request context and the caller's MDC. The
 * computation and io variants are built once and shared.
 */
package com.calvitro.cdm.commons.hystrix;

import com.netflix.hystrix.strategy.concurrency.HystrixContextScheduler;

import org.springframework.util.Assert;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Returns hystrix schedulers that propagate hystrix context + MDC context from current thread to the other.
 */
public class HystrixContextSchedulers {

    private static final Scheduler computation = of(Schedulers.computation());
    private static final Scheduler io = of(Schedulers.io());

    public static Scheduler computation() {
        return computation;
    }

    public static Scheduler io() {
        return io;
    }

    public static Scheduler of(Scheduler scheduler) {
        Assert.notNull(scheduler, " Scheduler must not be null");

        // A scheduler that is already wrapped is returned unchanged, so wrapping twice does not
        // nest context propagation.
        if(scheduler instanceof HystrixContextScheduler){
            return scheduler;
        }else{
            return new HystrixContextScheduler(MdcPropagatingConcurrencyStrategy.getInstance(), scheduler);
        }
    }


}
