/*
 * Builds a Spring-managed RxJava Scheduler backed by a fixed-size thread pool, wrapped by
 * HystrixContextSchedulers. Threads are named resume-1, resume-2 and so on. The pool size can be
 * set through setMaxThreads before getObject runs; if unset, it defaults to 16.
 */
package com.calvitro.cdm.commons.web;

import com.calvitro.cdm.commons.hystrix.HystrixContextSchedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.FactoryBean;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Creates a {@link Scheduler} factory for fixed number of threads which are responsible for resuming {@link javax.ws.rs.container.AsyncResponse}. It captures HystrixRequestVariable
 * properties.
 */
public class SchedulerFactory implements FactoryBean<Scheduler> {

    private Integer maxThreads;
    /**
     * Shared by every thread the pool creates, so the name suffixes keep increasing and never
     * repeat within this factory.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(0);

    @Override
    public Scheduler getObject() throws Exception {
        if (maxThreads == null) {
            maxThreads = 16;
        }
        // Each call creates a new pool. Because isSingleton returns true, Spring calls this once
        // and reuses the Scheduler it returns.
        return HystrixContextSchedulers.of(Schedulers.from(Executors.newFixedThreadPool(maxThreads, r -> new Thread(r, "resume-" + threadNumber.incrementAndGet()))));
    }

    @Override
    public Class<?> getObjectType() {
        return Scheduler.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public void setMaxThreads(Integer maxThreads) {
        this.maxThreads = maxThreads;
    }
}
