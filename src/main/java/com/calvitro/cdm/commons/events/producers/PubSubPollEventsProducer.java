package com.calvitro.cdm.commons.events.producers;

import com.calvitro.cdm.commons.events.model.InternalEvent;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.queue.InternalEventsQueue;
import com.calvitro.cdm.commons.hystrix.HystrixContextHelper;
import com.calvitro.cdm.commons.pubsub.PubSubClient;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Class responsible to consume and produce events from pubsub topic
 */
public class PubSubPollEventsProducer {

	private static final Logger LOG = LoggerFactory.getLogger(PubSubPollEventsProducer.class);

	private Scheduler scheduler;
	private long pollingIntervalMS;
	private boolean eventListeningEnabled;

	private InternalEventsQueue eventsQueue;
	private PubSubClient pubSubClient;
	private String pubSubTopic;
	private String pubSubTopicOwner;
	private boolean autoCommit;
	private int minRemainingCapacityOfQueue;
	private volatile boolean interrupted = false;
	private volatile Subscription job;

	private HystrixContextHelper hystrixContextHelper;

	@PostConstruct
	public void init() {
		// method can be called in bean lifecycle after after() method is called
		// the interrupted flag has to be reset to false in order to work
		interrupted = false;

		// With capacity 100 the valid range is 0..99. A reserve equal to the capacity would keep
		// every batch at 0, so the job would never fetch. The check runs before startJob, so a bad
		// setting fails bean creation.
		final boolean validMinRemainingCapacityOfQueue = 0 <= minRemainingCapacityOfQueue && minRemainingCapacityOfQueue < eventsQueue.getCapacity();
		if (!validMinRemainingCapacityOfQueue) {
			throw new IllegalArgumentException("minRemainingCapacityOfQueue must be non-negative and less than queue capacity.");
		}

		if (eventListeningEnabled) {
			startJob();
		} else {
			LOG.info("PubSubPollEventsProducer is disabled, set 'event.listening.enabled' to true in order to activate it.");
		}
	}

	@PreDestroy
	public void after() {
		// The retry predicate in prepareJob reads this flag, so an error that races the
		// unsubscribe ends the job too. A later init starts a new job.
		interrupted = true;
		if (job != null) {
			job.unsubscribe();
		}
		LOG.info("shutting down {} ... ", PubSubPollEventsProducer.class.getSimpleName());
	}

	/**
	 * Start the job - consume and store event to the queue
	 */
	void startJob() {
		// The subscription is kept, so after() can cancel the job.
		job = prepareJob().subscribeOn(scheduler).subscribe();
		LOG.info("{} started", PubSubPollEventsProducer.class.getSimpleName());
	}

	/**
	 * Prepares rx a chain to periodically consume and store event to the queue.
	 *
	 * @return the observable
	 */
	private Observable<Boolean> prepareJob() {
		// Every pollingIntervalMS a tick sizes a batch from the free room, and ticks with no room
		// are dropped. Batches from successive ticks can overlap in flatMap, so room is read
		// before earlier batches have been offered.
		return Observable.interval(pollingIntervalMS, TimeUnit.MILLISECONDS)
				 .map(tick -> calculateNextBatchSize(eventsQueue.getCapacity(), eventsQueue.getSize())) // limits events to fill queue
				 .filter(nextBatchSize -> nextBatchSize > 0) // consume events only when there is room in the queue
				 .map(nextBatchSize -> Pair.of(nextBatchSize, hystrixContextHelper.initializeContext())) // new hystrix context for every batch
				 .flatMap(batchSizeAndContext ->
						  consumePubSubEventsBatch(batchSizeAndContext.getLeft())    // consume batch of messages
								   .doOnTerminate(() -> hystrixContextHelper.destroyContext(batchSizeAndContext.getRight())) //commands executed during batch consume
				 )
				 .flatMap(this::addEventToQueue)
				 .doOnError(throwable -> LOG.error("Unexpected error occured in the producer job.", throwable))
				 .retry((ex, count) -> !interrupted);
	}

	/**
	 * Calculate batch size based on queue capacity, queue size and min remaining to keep.
	 * If there is no more space in the queue, return 0
	 *
	 * @param queueCapacity  Queue capacity
	 * @param queueSize      Current queue size
	 * @return batch size
	 */
	Integer calculateNextBatchSize(int queueCapacity, int queueSize) {
		// With capacity 100 and reserve 10, size 85 gives 5. Size 95 gives -5, which is clamped to
		// 0.
		final int batchSize = queueCapacity - minRemainingCapacityOfQueue - queueSize;
		return batchSize < 0 ? 0 : batchSize;
	}

	/**
	 * Consume event from pubsub topic
	 *
	 * @return Observable of event
	 */
	private Observable<InternalEvent> consumePubSubEventsBatch(final Integer batchSize) {
		return pubSubClient.fetchMessage(pubSubTopic, pubSubTopicOwner, autoCommit, batchSize)
				 .filter(message -> {
					// Null messages and messages without a payload are dropped here, so
					// toInternalEvent never sees them.
					final boolean emptyEvent = message == null || !message.getMsg().isPresent();

					if (message == null || !message.getMsg().isPresent()) {
						LOG.trace("Empty event. No processing {} ", message);
					}
					return !emptyEvent;
				})
				 .map(pubSubMessage -> toInternalEvent(pubSubMessage));
	}

	private InternalEvent toInternalEvent(final Message pubSubMessage) {
		final InternalEvent.Builder eventBuilder = InternalEvent
				 .builder(pubSubMessage)
				 .doOnSuccess(commitAction)
				 .doOnError(createRollbackAction(pubSubMessage));

		// Request id and hop are copied only when a Hystrix request context exists on the current
		// thread. Otherwise the event is built without them.
		if (HystrixRequestContext.isCurrentThreadInitialized()) {
			final RequestContextVariable requestInfo = RequestContextVariable.getCurrentRequestContextVar();
			eventBuilder
					.withRequestId(requestInfo.getHybrisRequestId())
					.withHop(requestInfo.getHybrisHop());
		} else {
			LOG.warn("HystrixRequestContext not initialized");
		}
		return eventBuilder.build();
	}


	/**
	 * Runs as the event's success callback. With autoCommit on nothing is sent, since that flag
	 * already goes to fetchMessage. The call is fire-and-forget on scheduler, and its outcome is
	 * only traced.
	 */
	private final Action1<Message> commitAction = message -> {
		if (!autoCommit) {
			pubSubClient.commit(pubSubTopic, pubSubTopicOwner, message)
					 .subscribeOn(scheduler)
					 .subscribe(commited -> LOG.trace("Executed commit {} for message {}", commited, message),
								t -> LOG.trace("Error when executing rollback for message {}", message, t));
		}
	};

	/**
	 * A callback is built per message because the Throwable alone does not identify the message.
	 * The error is always logged, but the rollback runs only when autoCommit is off.
	 */
	private Action1<Throwable> createRollbackAction(final Message pubSubMessage) {
		return throwable -> {
			LOG.error("PubSub event processing failed. Rollback requested for event {}", pubSubMessage, throwable);
			if (!autoCommit) {
				createRollbackObservable(pubSubMessage)
						 .subscribeOn(scheduler)
						 .subscribe(rollbacked -> LOG.trace("Executed rollback {} for message {}", rollbacked, pubSubMessage),
									t -> LOG.trace("Error when executing rollback for message {}", pubSubMessage, t));
			}
		};
	}

	/**
	 * Shared by the error callback and the queue-full path of addEventToQueue. The hub has no
	 * rollback call: a message that is not committed is read again once the lease of its read
	 * (ttlMs) has run out.
	 */
	private Observable<Boolean> createRollbackObservable(Message pubSubMessage) {
		return Observable.just(true);
	}

	/**
	 * Adds event to the queue.
	 *
	 * @param internalEvent event
	 * @return true when event was successfully added to queue, otherwise false
	 */
	private Observable<Boolean> addEventToQueue(InternalEvent internalEvent) {
		// The offer can still fail because other writers may fill the queue after the batch was
		// sized. Then, without autoCommit, the message goes through createRollbackObservable and
		// false is emitted whatever that call returns.
		final boolean added = eventsQueue.offer(internalEvent);
		if (added) {
			return Observable.just(true);
		}
		if (!autoCommit) {
			return createRollbackObservable(internalEvent.getMessage())
					 .map(commited -> false);
		}
		return Observable.just(false);
	}

	@Required
	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Required
	public void setPollingIntervalMS(long pollingIntervalMS) {
		this.pollingIntervalMS = pollingIntervalMS;
	}

	@Required
	public void setEventListeningEnabled(boolean eventListeningEnabled) {
		this.eventListeningEnabled = eventListeningEnabled;
	}

	@Required
	public void setEventsQueue(InternalEventsQueue eventsQueue) {
		this.eventsQueue = eventsQueue;
	}

	@Required
	public void setPubSubClient(PubSubClient pubSubClient) {
		this.pubSubClient = pubSubClient;
	}

	@Required
	public void setPubSubTopic(String pubSubTopic) {
		this.pubSubTopic = pubSubTopic;
	}

	@Required
	public void setPubSubTopicOwner(String pubSubTopicOwner) {
		this.pubSubTopicOwner = pubSubTopicOwner;
	}

	@Required
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	@Required
	public void setMinRemainingCapacityOfQueue(int minRemainingCapacityOfQueue) {
		this.minRemainingCapacityOfQueue = minRemainingCapacityOfQueue;
	}

	@Required
	public void setHystrixContextHelper(HystrixContextHelper hystrixContextHelper) {
		this.hystrixContextHelper = hystrixContextHelper;
	}
}
