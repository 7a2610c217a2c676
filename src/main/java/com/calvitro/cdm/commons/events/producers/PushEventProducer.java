package com.calvitro.cdm.commons.events.producers;

import com.calvitro.cdm.commons.events.metrics.EventsMetricsProvider;
import com.calvitro.cdm.commons.events.model.InternalEvent;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.queue.InternalEventsQueue;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import org.springframework.beans.factory.annotation.Required;

import rx.Observable;

/**
 * Producer services responsible for adding the push event to the internal queue
 */
public class PushEventProducer {

	private InternalEventsQueue eventsQueue;
	private EventsMetricsProvider metricsProvider;

	/**
	 * Adds event to the internal queue
	 * @param message message obtained from client
	 * @return observable emitting a null value when the offer was successful, or a
	 * {@link PushEventProducerException} error when the queue rejected the event
	 */
	public Observable<Void> offer(final Message message) {
		// Counted before the offer, so rejected events are included in the received count.
		metricsProvider.incrementReceivedCount();

		final InternalEvent.Builder eventBuilder = InternalEvent.builder(message);
		if (HystrixRequestContext.isCurrentThreadInitialized()) {
			final RequestContextVariable requestInfo = RequestContextVariable.getCurrentRequestContextVar();
			eventBuilder
					.withRequestId(requestInfo.getHybrisRequestId())
					.withHop(requestInfo.getHybrisHop());
		}

		// Request id and hop are captured on the calling thread, but the offer runs only on
		// subscription. Each subscription offers the event again.
		return Observable.just(eventBuilder.build())
				.flatMap(event -> {
					if (!eventsQueue.offer(event)) {
						return Observable.error(new PushEventProducerException("Unable to process event, pleas try again later"));
					}
					return Observable.just((Void)null);
				});
	}

	@Required
	public void setEventsQueue(InternalEventsQueue eventsQueue) {
		this.eventsQueue = eventsQueue;
	}

	@Required
	public void setMetricsProvider(EventsMetricsProvider metricsProvider) {
		this.metricsProvider = metricsProvider;
	}

}
