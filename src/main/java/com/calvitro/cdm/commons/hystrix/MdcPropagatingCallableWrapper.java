/*
 * Callable decorator that captures the MDC of the thread constructing it and installs that MDC on
 * whichever thread later runs call(). Afterwards it restores the MDC that thread had before. The
 * capture happens in the constructor, so the wrapper must be created on the parent thread, which
 * is where Hystrix calls wrapCallable.
 */
package com.calvitro.cdm.commons.hystrix;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Copies the MDC of the creating thread into the callable and restores the previous MDC after the call.
 *
 * @param <K> result type.
 */
public class MdcPropagatingCallableWrapper<K> implements Callable<K> {

    Logger LOG = LoggerFactory.getLogger(MdcPropagatingCallableWrapper.class);

    private final Callable<K> actual;
    private final Optional<Map<String, String>> parentThreadMDC;

    public MdcPropagatingCallableWrapper(final Callable<K> actual) {
        this.actual = actual;
        // A copy taken now; changes made to the parent's MDC after construction are not seen.
        this.parentThreadMDC = Optional.ofNullable(MDC.getCopyOfContextMap());
    }

    @Override
    public K call() throws Exception {
        final Map<String, String> currentThreadMDC = MDC.getCopyOfContextMap();

        try {
            // An absent or empty parent MDC leaves the worker's own MDC in place, so its existing
            // entries stay visible to the call.
            if (parentThreadMDC.isPresent() && ! parentThreadMDC.get().isEmpty()) {
                LOG.trace(">> MDC propagated {} on thread {}", parentThreadMDC,  Thread.currentThread().getName());
                MDC.setContextMap(parentThreadMDC.get());
            }
            return actual.call();

        } finally {
            // Restoring in finally keeps a pooled worker thread from carrying one task's MDC into
            // the next, even when actual.call throws.
            if (currentThreadMDC != null) { // restore the previous MDC of this thread
                LOG.trace(">> MDC restored {} on thread {}", currentThreadMDC, Thread.currentThread().getName());
                MDC.setContextMap(currentThreadMDC);
            } else {
                LOG.trace(">> MDC cleared on thread {}", Thread.currentThread().getName());
                MDC.clear();
            }
        }
    }
}
