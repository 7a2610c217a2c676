package com.calvitro.cdm.commons.events;

import com.google.common.collect.ImmutableMap;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * <h1><b>Usage:</b></h1>
 * Simply extend this class within any custom enricher and override {@link #processMessage(Message)} method.
 * 
 * E.g.
 * <pre>
     public class CustomInternalEventProcessor extends {@link AbstractInternalEventProcessor} {
     
         private static final Logger LOG{@link Logger} = LoggerFactory.getLogger(CustomInternalEventProcessor.class);
         
           {@inheritDoc}
         @Override
         protected {@link Observable}{@link <Message>} processMessage({@link Message} msg) {
             LOG.info("Processing message: {}", msg);
             return {@link Observable#just(Object) Observable.just}(msg);
         }
    }
 * </pre>
 * 
 * Provided implementation only focuses purely on processing business logic and leaves the rest to be taken care of:
 * <li>Propagating {@link Message message} context to next enrichers in a consumer chain</li> 
 * <li>An empty result of {@link AbstractInternalEventProcessor#processMessage(Message) processMessage} is turned into an error</li>
 * <li>Reports every processing error</li> 
 *
 */
public abstract class AbstractInternalEventProcessor implements InternalEventProcessor
{
	private static final Logger LOG = LoggerFactory.getLogger(AbstractInternalEventProcessor.class);

	@Override
	public final Observable<Message> process(final Message message)
	{
		// Deferred so the null check, context propagation and processMessage run on the
		// subscribing thread, whose Hystrix context is the one written. A null message yields an
		// error item rather than an exception thrown from process.
		return Observable.defer(() -> {
			if (message == null)
			{
				LOG.trace("Null message. No processing {} ");
				return Observable.error(new IllegalStateException("Event sent to processor is null"));
			}

			// Must come before processMessage, so calls made while processing see the trace
			// headers.
			propagateMessageContext(message);

			LOG.trace("Processing message {} ", message.getMsg());
			return processMessage(message)
					.switchIfEmpty(Observable.defer(() -> {
						LOG.error("EventsProcessor must not return empty Observable according to the contract for message {}",
								message);
						return Observable.error(new IllegalStateException(
								"EventsProcessor must not return empty Observable according to the contract"));
					}))
					.doOnError(t -> LOG.error("Error processing {} for message {} on thread {}", t.getMessage(), message,
							Thread.currentThread().getName(), t));
		});
	}

	private void propagateMessageContext(Message message)
	{
		// If this thread has no context, nothing is stored and processing still continues after
		// the warning.
		if (HystrixRequestContext.isCurrentThreadInitialized())
		{
			//get context from current hystrix request
			RequestContextVariable currentRequestContextVariable = RequestContextVariable.getCurrentRequestContextVar();
			
			//create request context from current hystrix request and copy everything from this
			RequestContextVariable.Builder builder =
					currentRequestContextVariable != null ? RequestContextVariable.builder(currentRequestContextVariable)
							: RequestContextVariable.builder();

			LOG.debug("Propagating context variables from message {} on thread {} ", message, Thread.currentThread().getName());

			message.getContextTraceId().ifPresent(id -> builder.withHeader("hybris-context-trace-id", id));
			message.getContextTraceStartedAt().ifPresent(startedAt -> builder.withHeader("hybris-context-trace-started-at", startedAt));

			// A null return from an override is tolerated and treated like an empty map.
			Optional.ofNullable(getAdditionalContextVariables(message))
					.ifPresent(additionalContextVariables -> additionalContextVariables.forEach(builder::withHeader));

			final RequestContextVariable requestContextVariable = builder.build();

			requestContextVariable.storeInHystrixContext();
		}
		else
		{
			LOG.warn("Unable to propagate message context, hystrix context is not initialized in thread " + Thread.currentThread()
					.getName());
		}
	}

	/**
	 * provide {@link ImmutableMap} of <{@link String} {@link String}> to be propagated to next enrichers in consuming chain
	 * 
	 * @param message - current message
	 * @return - {@link ImmutableMap} of values to propagate to next enrichers in the consumer chain
	 * */
	protected ImmutableMap<String, String> getAdditionalContextVariables(final Message message)
	{
		// Default adds no headers. Overrides return key/value pairs, and each pair is added as a
		// header.
		return ImmutableMap.of();
	}

	/**
	 * Simply implement this method to provide custom business logic. 
	 * 
	 * @param msg - message to be processed
	 * @return - processed message
	 * 
	 */
	protected abstract Observable<Message> processMessage(Message msg);
}
