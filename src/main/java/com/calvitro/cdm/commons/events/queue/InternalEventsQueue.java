package com.calvitro.cdm.commons.events.queue;

import com.calvitro.cdm.commons.events.metrics.EventsMetricsProvider;
import com.calvitro.cdm.commons.events.model.InternalEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * This is a bounded queue implementation on top of LinkedBlockingQueue. This is used to store internal events, than Publisher
 * process each event from this queue.
 */
public class InternalEventsQueue {

	private static final Logger LOG = LoggerFactory.getLogger(InternalEventsQueue.class);

	/**
	 * Set once in the constructor and equal to the bound of the backing queue.
	 */
	private int capacity;
	private final BlockingQueue<InternalEvent> queue;
	private int pollTimeoutInMS = 2000;

	private EventsMetricsProvider metricsProvider;

	public InternalEventsQueue(final int capacity, final EventsMetricsProvider metricsProvider) {
		this.capacity = capacity;
		this.metricsProvider = metricsProvider;
		// capacity must be at least 1, because LinkedBlockingQueue throws IllegalArgumentException
		// for zero or negative bounds.
		queue = new LinkedBlockingQueue<>(capacity);
	}

	/**
	 * Puts an event to the queue.
	 *
	 * @param event event to be put in the queue.
	 * @return false, if this queue is full
	 */
	public boolean offer(final InternalEvent event) {
		// Non-blocking: returns false at once when full. Every call counts as either accepted or
		// rejected.
		final boolean accepted = queue.offer(event);
		if (accepted) {
			metricsProvider.incrementQueueAccepted();
		} else {
			metricsProvider.incrementQueueRejected();
		}
		return accepted;
	}

	/**
	 * Continuously polls the queue while subscribed and emits every event taken from it.
	 * Completes on unsubscription and emits an error when the polling thread is interrupted.
	 *
	 * @return observable of events taken from the queue
	 */
	public Observable<InternalEvent> observe() {
		return Observable.create(subscriber -> {
			try {
				// Blocks the subscribing thread. The poll timeout bounds how long an unsubscribe
				// goes unnoticed, about 2 s by default. Events emitted here do not run
				// onTakenFromQueue, unlike poll().
				while (!subscriber.isUnsubscribed()) {
					InternalEvent polledValue = queue.poll(pollTimeoutInMS, TimeUnit.MILLISECONDS);

					if (polledValue != null) {
						subscriber.onNext(polledValue);
					}
				}
				subscriber.onCompleted();
			} catch (InterruptedException e) {
				LOG.warn("timeout occurred");
				subscriber.onError(e);
			}
		});
	}

	/**
	 * ATTENTION!
	 * Potentially blocking due to queue#poll() 
	 *
	 * @param pollTimeoutInMs time to wait
	 * @return observable of the polled internalEvent, empty when none became available in time;
	 * emits an {@link InternalQueueException} error when fails to poll from queue
	 */
	public Observable<InternalEvent> poll(long pollTimeoutInMs){
		// defer makes each subscription do a fresh poll, blocking that thread for up to
		// pollTimeoutInMs.
		return Observable.defer(() -> {
			try {
				InternalEvent event = queue.poll(pollTimeoutInMs, TimeUnit.MILLISECONDS);
				if (event == null) {
					return Observable.empty();
				}
				// Runs only for an event actually taken, and before it is emitted.
				event.getOnTakenFromQueue().ifPresent(onTakenFromQueue -> onTakenFromQueue.call(event));
				return Observable.just(event);
			} catch (InterruptedException e) {
				return Observable.error(new InternalQueueException("Unable poll event from queue, thread interrupted ", e));
			}
		});
	}

	/**
	 * @return capacity of the queue
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * @return size of store
	 */
	public int getSize() {
		return queue.size();
	}

}
