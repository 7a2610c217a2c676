/*
 * Consumes events from an internal queue on a fixed pool of worker threads and pushes each one
 * through the configured processor. init starts one polling task per thread. Each task polls with
 * a timeout, drops null events and messages, and runs a pipeline that updates the Hystrix context,
 * calls the processor, counts metrics and fires the event's success or error callback. The
 * volatile shutDown flag, set by destroy, is the shared state that ends the loops. The @Required
 * setters have to be applied before init runs.
 */
package com.calvitro.cdm.commons.events.consumers;

import com.calvitro.cdm.commons.events.InternalEventProcessor;
import com.calvitro.cdm.commons.events.metrics.EventsMetricsProvider;
import com.calvitro.cdm.commons.events.model.InternalEvent;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.queue.InternalEventsQueue;
import com.calvitro.cdm.commons.events.queue.InternalQueueException;
import com.calvitro.cdm.commons.hystrix.HystrixContextHelper;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 
 * {@link QueuedEventsPollingJob} is responsible for polling all messages from {@link InternalEventsQueue} and then handing it over 
 * in a {@link Observable} form for further processing by means of any implementation of {@link InternalEventProcessor}. 
 * <br/>
 * Method init is to be invoked within spring configuration or manually to start the polling threads
 * according to the configured concurrency level.
 * <br/>  
 * <br/>Internal event implements capability of broadcasting processing status to custom callbacks:
 * <li>{@link InternalEvent#getOnError()}  - on any processing error
 * <li>{@link InternalEvent#getOnSuccess()} - on any successful processing of message.
 *
 */
public class QueuedEventsPollingJob
{
	private static final Logger LOG = LoggerFactory.getLogger(QueuedEventsPollingJob.class);

	private InternalEventsQueue internalEventsQueue;
	private InternalEventProcessor internalEventProcessor;
	private EventsMetricsProvider metricsProvider;
	private HystrixContextHelper hystrixContextHelper;

	private final boolean jobEnabled;
	private final int concurrencyLevel;
	final ThreadPoolExecutor executor;
	/**
	 * This is volatile because destroy writes it on another thread while each worker loop reads it
	 * between polls.
	 */
	private volatile boolean shutDown = false;

	/**
	 * This is the default poll wait in milliseconds; a loop notices shutDown at the latest once
	 * the current poll and its processing end.
	 */
	private int pollTimeoutMS = 2000;

	public QueuedEventsPollingJob(final int concurrencyLevel, final boolean jobEnabled, InternalEventsQueue internalEventsQueue)
	{
		this.concurrencyLevel = concurrencyLevel;
		this.jobEnabled = jobEnabled;
		this.internalEventsQueue = internalEventsQueue;

		// The pool has exactly concurrencyLevel threads, one per worker task; a level of zero or
		// less makes newFixedThreadPool throw IllegalArgumentException.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(concurrencyLevel);
	}

	@PostConstruct
	public void init()
	{
		shutDown = false;
		if (jobEnabled)
		{
			for (int i = 0; i < concurrencyLevel; i++)
			{
				// The tasks do not finish on their own, so each one occupies a pool thread until
				// shutDown or interruption.
				executor.execute(this::runProcessing);
			}
		}
	}

	private void runProcessing()
	{
		LOG.info("Internal queue consumer job started on thread " + Thread.currentThread()
																		  .getName());
		// Each worker keeps one Hystrix request context for its whole life; updateContext rewrites
		// it for every event, and it is destroyed only when the loop ends.
		final HystrixRequestContext context = HystrixRequestContext.initializeContext();
		try
		{
			while (!shutDown && !Thread.currentThread()
									   .isInterrupted())
			{
				try
				{
					// This blocks until the pipeline emits its first message or completes empty; a
					// failed event completes empty after its error callback, so the returned value
					// is simply discarded.
					internalEventsQueue.poll(pollTimeoutMS)
									   .subscribeOn(Schedulers.immediate()) //subscribe explicitly on the same thread to keep thread locals working
									   .filter(event -> event != null && event.getMessage() != null)
									   .flatMap(this::process)
									   .toBlocking()
									   .firstOrDefault(null);
				}
				catch (InternalQueueException iqe)
				{
					// Queue failures are logged as warnings, and the loop keeps polling.
					LOG.warn("Fetching events interrupted " + Thread.currentThread()
																	 .getName(), iqe);
				}
				catch (Exception e)
				{
					// Anything else reaching the blocking call is logged, and the loop goes on;
					// this includes an exception thrown by a success callback, which sits after
					// the error handling stage.
					LOG.error("Error on thread processing " + Thread.currentThread()
																	.getName(), e);
				}

			}
		}
		finally
		{
			hystrixContextHelper.destroyContext(context);
		}
	}

	private Observable<Message> process(final InternalEvent event)
	{
		// Errors from the context update, the processor or the metrics step are counted, passed to
		// the event's onError callback and then swallowed. As a result, onSuccess runs only for
		// messages that got through report.
		LOG.debug("Processing event {} on thread {}", event, Thread.currentThread()
																	.getName());
		//processing pipeline
		return Observable.just(event)
						 .map(this::updateContext)
						 .flatMap(this::processEvent)
						 .map(this::report)
						 .doOnError(this::reportError)
						 .onErrorResumeNext(t -> callOnErrorCallback(t, event.getOnError()))
						 .flatMap(msg -> callOnSuccessCallback(msg, event.getOnSuccess()));
	}

	@PreDestroy
	public void destroy()
	{
		try
		{
			// shutdown only stops new tasks, and the flag below ends the running loops. If the
			// pool has not stopped after 5 s, shutdownNow interrupts the workers, whose loop
			// condition checks isInterrupted, followed by another 5 s wait. destroy therefore
			// takes at most about 10 s.
			executor.shutdown(); // Disable new tasks from being submitted
			shutDown = true; // Stop the polling loops
			// Wait a while for existing tasks to terminate
			if (!executor.awaitTermination(5, TimeUnit.SECONDS))
			{
				executor.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!executor.awaitTermination(5, TimeUnit.SECONDS))
				{
					LOG.error("Unable to terminate task threads");
				}
			}
		}
		catch (InterruptedException e)
		{
			// (Re-)Cancel if current thread also interrupted
			executor.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread()
				  .interrupt();
		}
	}

	private void reportError(Throwable t)
	{
		LOG.error("Error during message processing {} on thread {}", t.getMessage(), Thread.currentThread()
																							.getName(), t);
		// Each failed event is counted once here, not in the worker loop.
		metricsProvider.incrementProcessedError();
	}

	private InternalEvent updateContext(final InternalEvent event)
	{
		// The tenant and trace ID become empty when the event has no message, although the poll
		// filter already drops such events.
		hystrixContextHelper.updateContext(event.getRequestId(), event.getHop(),
				event.getMessage() == null ? Optional.empty() : Optional.ofNullable(event.getMessage()
																						 .getTenant()),
				event.getMessage() == null ? Optional.empty() : event.getMessage()
																	 .getContextTraceId());
		return event;
	}

	private Observable<Message> processEvent(final InternalEvent event)
	{
		// A message with no payload skips the processor and passes on unchanged; report then
		// counts it as invalid.
		if (!event.getMessage()
				  .getMsg()
				  .isPresent())
		{
			LOG.trace("Empty event. No processing {} ", event);
			return Observable.just(event.getMessage());
		}
		LOG.debug("Calling event processor in thread {}", Thread.currentThread()
																.getName());
		try
		{
			Observable<Message> externalProcessing = internalEventProcessor.process(event.getMessage());
			// A null Observable from the processor is replaced by an empty message derived from
			// the original, instead of failing the event.
			if (externalProcessing == null)
			{
				LOG.warn("Invalid message processing, got result of null");
				return Observable.just(Message.emptyFrom(event.getMessage()));
			}
			else
			{
				/*
				 	replace null with empty event and log a warning
				 */
				return externalProcessing
						.map(msg -> Optional.ofNullable(msg).orElseGet(() -> {
							LOG.warn("Invalid message processing, got result Observable<null> ");
							return Message.emptyFrom(event.getMessage());
						}));
			}
		}
		catch (RuntimeException e)
		{
			// A processor that throws instead of returning an error Observable is turned into the
			// same error path, so the failure is still counted and handed to onError.
			LOG.error("Error processing event: " + e.getMessage() + ", Event: " + event, e);
			return Observable.error(e);
		}
	}

	private Observable<Message> callOnSuccessCallback(final Message message, final Optional<Action1<Message>> onSuccess)
	{
		// The call is deferred so the callback runs at subscription, once per message that reaches
		// this stage.
		return Observable.defer(() -> {
			onSuccess.ifPresent(f -> f.call(message));
			return Observable.just(message);
		});
	}

	private Observable<Message> callOnErrorCallback(final Throwable t, final Optional<Action1<Throwable>> onError)
	{
		onError.ifPresent(f -> f.call(t));
		// Completing empty ends the event quietly, so the worker's firstOrDefault yields null.
		return Observable.empty();
	}

	private Message report(Message message)
	{
		// A message carrying a payload adds one to the processed count, and one without a payload
		// adds one to the invalid count.
		if (message.getMsg()
					   .isPresent())
		{
			metricsProvider.incrementProcessedCount();
		}
		else
		{
			metricsProvider.incrementProcessedInvalidCount();
		}

		return message;
	}

	@Required
	public void setMetricsProvider(EventsMetricsProvider metricsProvider)
	{
		this.metricsProvider = metricsProvider;
	}

	@Required
	public void setInternalEventProcessor(InternalEventProcessor internalEventProcessor)
	{
		this.internalEventProcessor = internalEventProcessor;
	}

	@Required
	public void setHystrixContextHelper(HystrixContextHelper hystrixContextHelper)
	{
		this.hystrixContextHelper = hystrixContextHelper;
	}

	/**
	 * This setter is optional; when it is not called, the 2000 ms default applies.
	 */
	public void setPollTimeoutInMSeconds(int pollTimeoutMS)
	{
		this.pollTimeoutMS = pollTimeoutMS;
	}
}
