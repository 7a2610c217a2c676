/*
 * Connects to RabbitMQ and consumes queueName through a BoundedConsumer built by ConsumerFactory,
 * with manual acknowledgement and a prefetch limit. Startup runs in the background on a single
 * recovery thread. The first attempt starts at once, and further attempts follow every
 * delayToRecoverInSec seconds until both the connection and the consumer are set. A connection,
 * once made, is kept across attempts, so later attempts only retry creating the consumer. destroy
 * stops the attempts, shuts the executor down and closes the connection with a timeout.
 */
package com.calvitro.yprofile.rabbit;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class RabbitProducer {

    private static final Logger LOG = LoggerFactory.getLogger(RabbitProducer.class);

    /**
     * Broker-side auto ack is off, so every message stays unacknowledged until BoundedConsumer
     * acks or nacks it.
     */
    private static final boolean AUTO_ACK = false;
    /**
     * Milliseconds passed to Connection.close as the time to wait for the close to complete.
     */
    private static final int DEFAULT_CONNECTION_CLOSE_TIMEOUT_IN_MILISEC = 30000;

    private boolean eventListeningEnabled;

    private ConnectionFactory connectionFactory;
    /**
     * Passed to basicQos to limit how many unacknowledged messages the broker pushes to the
     * consumer's channel.
     */
    private int prefetchCount;

    /**
     * Comma-separated host or host:port entries, parsed by parseAddresses.
     */
    private String addresses;
    private String queueName;

    private boolean autoCommit;
    private int retryCount;

    // Time delay (in seconds) before next RabbitMQ connection establishment will be attempted
    private int delayToRecoverInSec;

    /**
     * Volatile because these fields are written on the recovery thread and read by isInitialized
     * and destroy on other threads.
     */
    private volatile Consumer consumer;
    private volatile Connection connection;

    private ConsumerFactory consumerFactory;
    /**
     * A single thread, so two connection attempts never run at the same time.
     */
    private final ExecutorService recoveryExecutor = Executors.newSingleThreadExecutor();
    private Scheduler fixedSizeRecoveryScheduler = Schedulers.from(recoveryExecutor);
    /**
     * Kept so destroy can stop pending attempts.
     */
    private volatile Subscription recovery;

    /**
     * Initializes connection and consumer in the background, retrying every delayToRecoverInSec seconds
     * until both are set up.
     */
    @PostConstruct
    public void init() {
        // BoundedConsumer can only tell a first delivery from a redelivery, so more than one retry
        // cannot be honoured. Values of 0 and 1 pass this check.
        if (retryCount > 1) {
            throw new IllegalArgumentException("RabbitProducer currently supports only single retry. Please set " +
                    "property event.retryCount to 1.");
        }
        if (eventListeningEnabled) {
            // Example with delayToRecoverInSec 5: initialize runs on the recovery thread at once.
            // When just(1) completes, repeatWhen waits 5 seconds and calls repeatUntilInitialized.
            // That emits 1 to resubscribe while either field is null, and emits nothing once both
            // are set, so no further attempt follows. If eventListeningEnabled is false, nothing
            // connects and isInitialized stays false.
            recovery = Observable.just(1).subscribeOn(fixedSizeRecoveryScheduler)
                    .repeatWhen(o -> o.delay(delayToRecoverInSec, TimeUnit.SECONDS)
                            .flatMap(this::repeatUntilInitialized))
                    .subscribe(this::initialize, throwable -> LOG.info("Cannot initialize RabbitMQ producer",
                            throwable));
        }
    }

    private Observable<Object> repeatUntilInitialized(Object repeatNumber){
        if(connection != null && consumer != null) {
            return Observable.empty();
        }
        return Observable.just(1);
    }

    /**
     * Only IOException and TimeoutException are caught here. Any other exception, such as a
     * non-numeric port in addresses, reaches the error handler in init, which logs it, and the
     * attempts end.
     */
    private void initialize(Object repeatNumber){
        try {
            initializeConnection();
            initializeConsumer();
            LOG.info("Initialized Rabbit producer");
        } catch (IOException | TimeoutException e) {
            LOG.error("Couldn't connect to RabbitMQ on RabbitClient init", e);
        }
    }

    @PreDestroy
    public void destroy() {
        // No further attempt is made, and the attempts' thread ends.
        if (recovery != null) {
            recovery.unsubscribe();
        }
        // Lets a running attempt finish but accepts no new tasks.
        recoveryExecutor.shutdown();
        try {
            if (connection != null) {
                // Closing the connection also closes the consumer's channel.
                connection.close(DEFAULT_CONNECTION_CLOSE_TIMEOUT_IN_MILISEC);
            }
        } catch (IOException e) {
            LOG.error("RabbitMQ connection couldn't be closed", e);
        }
    }

    /**
     * @return true if all necessary elements for consuming the messages are initialized
     * (connection and consumer)
     */
    public boolean isInitialized() {
         return connection != null && consumer != null;
    }


    private void closeChannel(Channel channel) throws IOException, TimeoutException {
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        } catch (IOException | TimeoutException e) {
            // Errors are logged rather than rethrown, so initializeConsumer can rethrow its
            // original IOException.
            LOG.error("Error while closing rabbit channel {}", channel.getChannelNumber(), e);
        }
    }

    private void initializeConsumer() throws IOException, TimeoutException {
        // On a retry this guard skips finished work. With no connection the connect step failed,
        // and with a consumer already set nothing is left to do.
        if (connection != null && consumer == null) {
            Channel channel = null;
            try {
                channel = connection.createChannel();
                channel.basicQos(prefetchCount);
                Consumer channelConsumer = consumerFactory.getBoundedConsumer(channel, autoCommit, retryCount);
                channel.basicConsume(queueName, AUTO_ACK, channelConsumer);
                // Assigned only after basicConsume succeeds, so isInitialized never reports a
                // consumer that is not registered with the broker.
                consumer = channelConsumer;
            } catch (IOException e) {
                // The failed channel is closed and the connection kept, so the next attempt opens
                // a fresh channel on that connection.
                closeChannel(channel);
                throw e;
            }
        }
    }

    private void initializeConnection() throws IOException, TimeoutException {
        if(connection == null) {
            connection = connectionFactory.newConnection(parseAddresses(addresses));
        }
    }

    private static Address[] parseAddresses(String addresses) {
        // Example: "h1:5672, h2" gives Address(h1, 5672) and Address(h2) with no explicit port. An
        // entry with more than one colon keeps only the part before the first colon, and a
        // non-numeric port throws NumberFormatException.
        return Stream.of(addresses.trim().split(","))
                .map(address -> address.trim().split(":"))
                .map(hostAndPort -> hostAndPort.length == 2
                        ? new Address(hostAndPort[0], Integer.valueOf(hostAndPort[1]))
                        : new Address(hostAndPort[0]))
                .toArray(Address[]::new);
    }

    @Required
    public void setEventListeningEnabled(boolean eventListeningEnabled) {
        this.eventListeningEnabled = eventListeningEnabled;
    }

    @Required
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Required
    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    @Required
    public void setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
    }

    @Required
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Required
    public void setConsumerFactory(ConsumerFactory consumerFactory) {
        this.consumerFactory = consumerFactory;
    }

    @Required
    public void setDelayToRecoverInSec(int delayToRecoverInSec) {
        this.delayToRecoverInSec = delayToRecoverInSec;
    }

    @Required
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Unlike the other setters, this one is optional. Left unset, retryCount is 0 and failed
     * messages are acked without a retry.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
