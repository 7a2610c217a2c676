/*
 * Reads events from a pub/sub HTTP service and commits them through an injected RestClient, and
 * wraps each call in an rx Observable that does its work only when subscribed. fetchMessage posts
 * a read request to the topic's read path and decodes each returned event into a Message. It also
 * counts polls, received events and errors in the metrics provider. commit posts an event's key as
 * the token to the commit path and emits whether the service answered 200. Both build their URL
 * from the fixed base URL plus owner and topic, and both send the optional tenant header from
 * setTenant. The rest client, metrics provider and schema pattern must be set before either call
 * is subscribed.
 */
package com.calvitro.cdm.commons.pubsub;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.calvitro.cdm.commons.events.metrics.EventsMetricsProvider;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.model.PayloadCreator;
import com.calvitro.cdm.commons.restclient.RestClient;

import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.http.HttpStatus;

import rx.Observable;

public class PubSubClient {
    private static final Logger LOG = LoggerFactory.getLogger(PubSubClient.class);

    /**
     * Formatted with the owner first and the topic second: base P, topic "orders" and owner "shop"
     * give "P/topics/shop/orders/read". The commit path is built the same way.
     */
    private static final String READ_PATH = "/topics/%s/%s/read";
    private static final String COMMIT_PATH = "/topics/%s/%s/commit";

    private static final String HYBRIS_CLIENT_ATTRIBUTE_NAME = "hybris-client";
    private static final String HYBRIS_TENANT_ATTRIBUTE_NAME = "hybris-tenant";
    private final String pubSubUrl;
    private String consumerClient;
    /**
     * Stays empty until setTenant gets a non-blank value, and while it is empty requests go out
     * with no tenant header.
     */
    private Optional<String> optionalTenant = Optional.empty();
    private RestClient restClient;
    private EventsMetricsProvider eventsMetricsProvider;
    private String metamodelRelativeSchemaPattern;

    @Deprecated public PubSubClient(String pubSubUrl, String consumerClient) {
        this.pubSubUrl = pubSubUrl;
        this.consumerClient = consumerClient;
    }

    public PubSubClient(String pubSubUrl) {
        this.pubSubUrl = pubSubUrl;
    }

    /**
     * Emits exactly one value and then completes: true for a 200 answer, false for any other
     * status. A failure of the POST itself reaches the subscriber as onError. With a null event or
     * a null key, nothing is sent and the Observable completes at once without a value.
     */
    public Observable<Boolean> commit(String topic, String topicOwner, Message event) {
        if (event != null && event.getKey() != null) {
            return Observable.create(subscriber -> {
                LOG.trace("Commiting event with key " + event.getKey());
                // The key is sent as a string under "token", the same field name that fetchMessage
                // reads the batch token from.
                Observable<Response> post = restClient.post(getCommitTarget(topic, topicOwner),
                        prepareCommitEventPayload(event.getKey().toString()),
                        getDefaultHeaders(),
                        "pubsub-commit"
                );

                post.subscribe(response -> {
                    if (response.getStatus() == HttpStatus.OK.value()) {
                        LOG.trace("Event commited");
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    } else {
                        LOG.warn("Event commit error " + response.getStatus());
                        // The error body is read, and the commit URL rebuilt, only for trace
                        // logging; at other levels the response body is left unread.
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(" >>>> [commit] " + getCommitTarget(topic, topicOwner) + " <<<<< \n" + response.readEntity(String.class));
                        }
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                    }
                }, subscriber::onError);
            });
        } else {
            return Observable.empty();
        }
    }

    /**
     * For a 200 response, emits one Message per returned event and then completes. Any other 2xx
     * completes with no messages, and so does 409, which means the topic is locked. Any other
     * status fails with PubSubHubRestError.
     */
    public Observable<Message> fetchMessage(String topic, String topicOwner, boolean autocommit, final int requestedEventCount) {
        return Observable.create(subscriber -> {
            String notificationTarget = getNotificationTarget(topic, topicOwner);
            LOG.trace("Pulling event from {}", notificationTarget);

            Observable<Response> post = restClient.post(notificationTarget,
                    prepareReadEventPayload(autocommit, requestedEventCount),
                    getDefaultHeaders(),
                    "pubsub-fetchMessage"
            );
            post
                    .doOnError(t -> {
                        LOG.warn("Event receive client error on " + notificationTarget, t);
                        subscriber.onError(t);
                    })
                    .subscribe(response -> {
                               try {
                                   // Any 2xx counts as a poll, but only a 200 has its body parsed;
                                   // a 204, for example, completes with no messages.
                                   if (Response.Status.Family.familyOf(response.getStatus())
                                                            .equals(Response.Status.Family.SUCCESSFUL)) {
                                       eventsMetricsProvider.incrementPolledCount();
                                       if (response.getStatus() == HttpStatus.OK.value()) {
                                           LOG.trace("Event received");

                                           // Taken once per response, so every Message from one
                                           // batch shares the same consumption time and the same
                                           // token.
                                           long consumptionTime = System.currentTimeMillis();
                                           // A body that isn't JSON, a top level that isn't an
                                           // object, or a missing "events" array throws here or in
                                           // the loop below. The catch then counts a polled error
                                           // and passes the exception to onError.
                                           JSONObject result = (JSONObject) new JSONParser().parse(response.readEntity(String.class));
                                           JSONArray events = (JSONArray) result.get("events");
                                           String key = (String) result.get("token");

                                           events.forEach(e -> {
                                               eventsMetricsProvider.incrementReceivedCount();
                                               Map event = PayloadCreator.decodePayload((JSONObject) e);
                                               // Every Message carries the batch token rather than
                                               // a key of its own, together with the pattern set
                                               // through setMetamodelRelativeSchemaPattern.
                                               subscriber.onNext(new Message(consumptionTime, key, Optional.of(event), this.metamodelRelativeSchemaPattern));
                                           });

                                           subscriber.onCompleted();
                                       } else {
                                           LOG.trace("No message consumed {}", response.getStatus());
                                           subscriber.onCompleted();
                                       }
                                   } else if (response.getStatus() == HttpStatus.CONFLICT.value()) {
                                       LOG.debug("Event topic locked");
                                       subscriber.onCompleted();
                                   } else {
                                       // Unlike a 409, this status is logged at error level with
                                       // the URL and is counted in the polled-error metric as well
                                       // as failing the subscriber.
                                       LOG.error("Event receive error " + response.getStatus() + " on " + notificationTarget);
                                       PubSubHubRestError e = new PubSubHubRestError("Unable to get event: " + response.getStatus() + " on " + notificationTarget);
                                       subscriber.onError(e);
                                       eventsMetricsProvider.incrementPolledError();
                                   }
                               } catch (Exception e) {
                                   LOG.warn("Error receiving event on " + notificationTarget, e);
                                   eventsMetricsProvider.incrementPolledError();
                                   subscriber.onError(e);
                               }
                           },
                           // the error has already been passed on by doOnError
                           t -> { }
                    );
        });
    }

    /**
     * numEvents takes eventCounts as given, and ttlMs is fixed at 10000. The builder's immutable
     * map is copied into a HashMap, so the map handed to the rest client is mutable.
     */
    private Map<String, Object> prepareReadEventPayload(boolean autocommit, final int eventCounts) {
        return Maps.newHashMap(ImmutableMap.<String, Object>builder()
                .put("numEvents", eventCounts)
                .put("ttlMs", 10000)
                .put("autoCommit", autocommit)
                .build());
    }

    private Map<String, Object> prepareCommitEventPayload(String key) {
        return Maps.newHashMap(ImmutableMap.<String, Object>builder()
                .put("token", key)
                .build());
    }

    /**
     * A new map is built for each request; it holds the tenant header when a tenant is set and is
     * empty otherwise.
     */
    private MultivaluedMap<String, Object> getDefaultHeaders() {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        optionalTenant.ifPresent(tenant -> headers.putSingle(HYBRIS_TENANT_ATTRIBUTE_NAME, tenant));
        return headers;
    }

    private String getNotificationTarget(String topic, String topicOwner) {
        return pubSubUrl + String.format(READ_PATH, topicOwner, topic);
    }

    private String getCommitTarget(String topic, String topicOwner) {
        return pubSubUrl + String.format(COMMIT_PATH, topicOwner, topic);
    }

    /**
     * Null, empty and whitespace-only values are ignored and keep any tenant set before, so once a
     * tenant is set it cannot be cleared through this method.
     */
    public void setTenant(String tenant) {
        if (StringUtils.isNotBlank(tenant)) {
            this.optionalTenant = Optional.of(tenant);
        }
    }

    /**
     * fetchMessage calls this provider on every poll, so it must be set before any fetch is
     * subscribed.
     */
    @Required
    public void setEventsMetricsProvider(EventsMetricsProvider eventsMetricsProvider) {
        this.eventsMetricsProvider = eventsMetricsProvider;
    }

    @Required
    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    @Required
    public void setMetamodelRelativeSchemaPattern(String metamodelRelativeSchemaPattern) {
        this.metamodelRelativeSchemaPattern = metamodelRelativeSchemaPattern;
    }
}
