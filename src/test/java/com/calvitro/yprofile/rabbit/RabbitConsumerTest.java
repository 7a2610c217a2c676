/*
 * Runs the RabbitMQ consumer against a local broker. A RabbitProducer is configured the same way
 * for both tests. One test uses a connection factory that always fails and checks that destroy
 * stops further connection attempts. The other feeds consumed messages through a ConsumerFactory
 * into an InternalEventsQueue that a QueuedEventsPollingJob drains. The test publishes on its own
 * channel, then checks the metrics, the processed list and that the broker queue ends up empty.
 */
package com.calvitro.yprofile.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.cdm.commons.events.consumers.QueuedEventsPollingJob;
import com.calvitro.cdm.commons.events.metrics.DefaultEventMetricsProvider;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.queue.InternalEventsQueue;
import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.calvitro.cdm.commons.hystrix.HystrixContextHelper;
import com.calvitro.cdm.commons.hystrix.RequestCache;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import rx.Observable;

/**
 * The RabbitMQ consumer against the broker on this machine (see README), wired as a service's
 * Spring XML would wire it, with the events processing job behind it.
 */
class RabbitConsumerTest
{
	/**
	 * Both tests use this queue name, and the second test purges the queue before use.
	 */
	private static final String QUEUE = "cdm-commons-test";

	private static void waitFor(final BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 100 times at 100 ms, so about 10 s; the final assertion fails the test if
		// the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static RabbitProducer producer(final ConnectionFactory connections, final ConsumerFactory consumerFactory)
	{
		final RabbitProducer producer = new RabbitProducer();
		producer.setConnectionFactory(connections);
		// The address is built from the factory's port, so the producer reaches the same broker
		// the factory points at.
		producer.setAddresses("localhost:" + connections.getPort());
		producer.setQueueName(QUEUE);
		producer.setPrefetchCount(5);
		producer.setConsumerFactory(consumerFactory);
		// A one-second recovery delay makes the 2.5 s wait in noConnectionAttemptAfterDestroy span
		// more than two delays.
		producer.setDelayToRecoverInSec(1);
		producer.setAutoCommit(false);
		producer.setRetryCount(1);
		producer.setEventListeningEnabled(true);
		return producer;
	}

	@Test
	void noConnectionAttemptAfterDestroy() throws Exception
	{
		final AtomicInteger attempts = new AtomicInteger();
		// Every connection attempt is counted and fails, which keeps the producer in its retry
		// path.
		final RabbitProducer producer = producer(new ConnectionFactory()
		{
			@Override
			public Connection newConnection(final Address[] addresses) throws IOException
			{
				attempts.incrementAndGet();
				throw new IOException("broker down");
			}
		}, new ConsumerFactory());
		producer.init();
		waitFor(() -> attempts.get() > 0);
		producer.destroy();
		// The count is taken right after destroy; any attempt started later would raise it during
		// the sleep.
		final int seen = attempts.get();
		Thread.sleep(2500);
		assertEquals(seen, attempts.get());
	}

	@Test
	void messagesAreQueuedProcessedAndAcked() throws Exception
	{
		final ConnectionFactory connections = new ConnectionFactory();
		// The test's own connection declares, purges, publishes to and finally counts the queue,
		// apart from the consumer's connection.
		try (Connection connection = connections.newConnection(); Channel channel = connection.createChannel())
		{
			// Non-durable, non-exclusive and not auto-deleted; the purge removes messages left
			// over from earlier runs.
			channel.queueDeclare(QUEUE, false, false, false, null);
			channel.queuePurge(QUEUE);

			final DefaultEventMetricsProvider metrics = new DefaultEventMetricsProvider();
			final InternalEventsQueue queue = new InternalEventsQueue(10, metrics);
			final RequestCache cache = new RequestCache();
			// The cache is initialised before the command factory that uses it is created.
			cache.initCache();
			final ConsumerFactory consumerFactory = new ConsumerFactory();
			consumerFactory.setInternalEventsQueue(queue);
			consumerFactory.setMetamodelRelativeSchemaPattern("");
			consumerFactory.setCommandFactory(new HystrixCommandFactory(5000, 4, "rabbit-test", cache));
			consumerFactory.setThreadPoolSize(4);
			consumerFactory.setMetricsProvider(metrics);
			final RabbitProducer producer = producer(connections, consumerFactory);

			final List<Message> processed = new CopyOnWriteArrayList<>();
			final QueuedEventsPollingJob job = new QueuedEventsPollingJob(1, true, queue);
			job.setMetricsProvider(metrics);
			job.setHystrixContextHelper(new HystrixContextHelper());
			job.setPollTimeoutInMSeconds(200);
			// The processor records each message and emits it unchanged, which counts as a success
			// in the metrics.
			job.setInternalEventProcessor(message -> {
				processed.add(message);
				return Observable.just(message);
			});
			// The job starts before the producer, so the internal queue already has a reader when
			// the first message arrives.
			job.init();
			producer.init();
			try
			{
				// Publishing waits until the producer reports it is initialized.
				waitFor(producer::isInitialized);
				channel.basicPublish("", QUEUE, null,
						"{\"tenant\":\"t1\",\"payload\":{\"context\":{\"name\":\"from rabbit\"}}}".getBytes(StandardCharsets.UTF_8));
				waitFor(() -> processed.size() == 1);
				assertEquals("from rabbit", processed.get(0).getPayload().get("name"));
				waitFor(() -> metrics.getMetrics().getOrDefault(DefaultEventMetricsProvider.PROCESSED_SUCCESSFULLY_COUNT, 0d) == 1d);

				channel.basicPublish("", QUEUE, null, "not json".getBytes(StandardCharsets.UTF_8));
				// After two publishes the test waits for a received count of 3, and then waits 500
				// ms more before shutting down.
				waitFor(() -> metrics.getMetrics().get(DefaultEventMetricsProvider.RECEIVED_COUNT) == 3d);
				Thread.sleep(500);
			}
			finally
			{
				// The producer is destroyed before the job.
				producer.destroy();
				job.destroy();
			}
			// nothing unacked went back to the queue when the consumer's connection closed
			assertEquals(0, channel.queueDeclarePassive(QUEUE).getMessageCount());
			// The unparseable message never reached the processor; only the JSON one did.
			assertEquals(1, processed.size());
		}
	}
}
