package com.calvitro.cdm.commons.hystrix;

import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.subjects.ReplaySubject;

/**
 * Runs work on another thread while carrying over the caller's Hystrix request variable and MDC.
 */
public class HystrixJobExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(HystrixJobExecutor.class);

    /**
     * Defaults to the context-propagating io scheduler.
     */
    public static <R> Observable<R> runAsyncWithContext(Callable<? extends R> func) {
        return runAsyncWithContext(func, HystrixContextSchedulers.io());
    }

    /**
     * Run async a function that has hystrix and MDC context. If the job fails the context will be cleaned.
     *
     * Warning: If a callable is returning an observable it will be subscribed and its values will be propagated.
     *
     * @param func lambda callable function.
     * @param scheduler scheduler to use for subscribing / observing.
     * @param <R> result type.
     * @return observable that will receive the result.
     */
    public static <R> Observable<R> runAsyncWithContext(Callable<? extends R> func, Scheduler scheduler) {
        final Scheduler hystrixScheduler = HystrixContextSchedulers.of(scheduler);
        // One worker per job. It is released when the inner subscriber ends or when the job fails.
        final Scheduler.Worker worker = hystrixScheduler.createWorker();

        return runAsyncWithContext(func, worker);
    }

    /**
     * Create hystrix and MDC context for a job to be executed and returns observable that will hold the final result.
     * @param func run a callable async and propagate all requires context.
     * @param worker scheduling worker.
     * @param <R> result type.
     * @return observer that will receive the final result.
     */
    public static <R> Observable<R> runAsyncWithContext(Callable<? extends R> func, Scheduler.Worker worker) {
        // ReplaySubject keeps every item, so a subscriber that arrives after the job has finished
        // still gets the whole result.
        final ReplaySubject<R> subject = ReplaySubject.create();

        // Captured on the calling thread before scheduling, because the worker thread has its own
        // thread-local state.
        final Optional<RequestContextVariable> requestContextVar = getCurrentRequestVarFromHystrixContext();
        final Optional<Map<String, String>> currentMDC = getCurrentMDCCopy();

        LOG.debug("Running job on thread thread {} ....", Thread.currentThread().getName());

        worker.schedule(() -> {
            LOG.debug("Running job on thread thread {} ....", Thread.currentThread().getName());
            // A fresh Hystrix context for each job. destroyContext later shuts it down and clears
            // the MDC.
            final HystrixRequestContext ctx = initializeHystrixContext();

            try {
                propagateRequestContextVar(requestContextVar);
                propagateMDC(currentMDC);

                final R tmp = func.call();

                // A callable that returns an Observable is subscribed to here. Any other value,
                // null included, becomes a single item.
                final Observable<Object> result = (tmp instanceof Observable) ? Observable.class.cast(tmp) : Observable.just(tmp);

                // subscribe and consume on the trampoline so both happen on the current thread and keep its context
                result.subscribeOn(Schedulers.trampoline()).observeOn(Schedulers.trampoline()).subscribe(new Subscriber<Object>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // when the main subscriber is finialized also unsubscribe the worker and
                        // destroy the job's context
                        add(worker);
                        add(Subscriptions.create(() -> destroyContext(ctx)));
                    }

                    @Override
                    public final void onCompleted() {
                        subject.onCompleted();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        subject.onError(e);
                    }

                    @Override
                    public final void onNext(Object o) {
                        // When the callable returned an Observable, R is itself an Observable
                        // type, so each item is wrapped again as a one-item Observable.
                        subject.onNext((R) ((tmp instanceof Observable) ? Observable.just(o) : o));
                    }
                });
            } catch (Throwable t) {
                // A failure in the callable or during subscription reaches subscribers as onError.
                // Because no inner subscriber owns the context and worker, both are released here.
                subject.onError(t);

                destroyContext(ctx);

                worker.unsubscribe();
            }

        });

        return subject;
    }

    private static HystrixRequestContext initializeHystrixContext() {
        LOG.debug("Initializing HystrixRequestContext on thread {}", Thread.currentThread().getName());
        return HystrixRequestContext.initializeContext();
    }

    private static Optional<Map<String, String>> getCurrentMDCCopy() {
        return Optional.ofNullable(MDC.getCopyOfContextMap());
    }

    /**
     * If the caller has no initialised context, the job still runs, just without the request
     * variable. The problem is only logged.
     */
    private static Optional<RequestContextVariable> getCurrentRequestVarFromHystrixContext() {
        if (HystrixRequestContext.isCurrentThreadInitialized()) {
            return Optional.ofNullable(RequestContextVariable.getCurrentRequestContextVar());
        } else {
            final String msg = "HystrixRequestContext is not initialized. Could not propagate Yaas context. Fatal error. Thread " + Thread.currentThread().getName() ;

            LOG.error(msg);

            return Optional.empty();
        }
    }

    /**
     * Copy the request context from the parent thread into the current hystrix context.
     *
     * @param parentThreadReqContextVar context from parent thread.
     */
    private static void propagateRequestContextVar(final Optional<RequestContextVariable> parentThreadReqContextVar) {
        if (parentThreadReqContextVar.isPresent()) {
            parentThreadReqContextVar.get().storeInHystrixContext();
        } else {
            LOG.debug("Request context variable not propagated ");
        }
    }

    /**
     * Copy the MDC from the parent thread to the current thread.
     *
     * @param parentThreadMDC MDC from the parent thread.
     */
    private static void propagateMDC(final Optional<Map<String, String>> parentThreadMDC) {
        // An absent or empty parent MDC leaves the worker thread's MDC unchanged.
        if (parentThreadMDC.isPresent() && !parentThreadMDC.get().isEmpty()) {
            LOG.debug("#MDC propagated {} on thread {}", parentThreadMDC, Thread.currentThread().getName());
            MDC.setContextMap(parentThreadMDC.get());
        } else {
            LOG.debug("#MDC not propagated ");
        }
    }

    /**
     * Clears the entire MDC of the current thread, including keys that were not propagated.
     */
    public static void destroyContext(final HystrixRequestContext context) {
        if (context != null) {
            LOG.debug(" Destroying HystrixRequestContext on thread {}", Thread.currentThread().getName());
            context.shutdown();
        }

        // always clear anyway
        MDC.clear();
    }

}
