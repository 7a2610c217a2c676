/*
 * Turns subscription messages into SubscriptionEvent objects and passes qualifying ones to
 * TenantSubscriptionListener. process parses the message body, and an invalid body yields an empty
 * Message carrying the consumption time and key. A valid body runs the owner filter, then the
 * service filter, then the listener, and finally emits the original message. The filters read
 * configuration set through the required setters, and readSubElement lets every nested read
 * survive missing levels, as in a body like
 * {"id":"s1","subscriber":{"id":"t1"},"package":{"includedServices":[{"name":"a"}]}}.
 */
package com.calvitro.yprofile.pubsub.subscription;

import com.calvitro.cdm.commons.events.InternalEventProcessor;
import com.calvitro.cdm.commons.events.model.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import rx.Observable;

/**
 * Service responsible for processing subscription's events as confirmation new services for tenants
 */
public class SubscriptionCreatedEventsProcessor implements InternalEventProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionCreatedEventsProcessor.class);

    private static final String SUBSCRIPTION_ID_KEY = "id";
    private static final String SUBSCRIBER_KEY = "subscriber";
    /**
     * Shares the key "id" with the subscription id; the two differ only in which map they are read
     * from, the subscriber map here.
     */
    private static final String TENANT_KEY = "id";
    private static final String PACKAGE_KEY = "package";
    private static final String INCLUDE_SERVICES_KEY = "includedServices";
    private static final String SERVICE_ID_KEY = "name";

    /**
     * Service names of which a subscription must include at least one; an empty list lets every
     * subscription through.
     */
    private List<String> requiredServicesIds;

    @Autowired
    private TenantSubscriptionListener tenantSubscriptionListener;

    /**
     * When true, subscriptions whose subscriber tenant equals the tenant of the carrying message
     * are dropped.
     */
    private boolean ignoreOwnerSubscription = false;

    @Override
    public Observable<Message> process(Message message) {
        return parseMessage(message)
                .map(subscriptionEvent -> {
                    // The listener's observable emits nothing on success, and a filtered-out event
                    // is empty too, so defaultIfEmpty makes both cases emit the original message
                    // once the work completes; listener errors still propagate.
                    return processSubscriptionEvent(subscriptionEvent, message.getTenant())
                            .map(nothing -> message)
                            .defaultIfEmpty(message);
                })
                .orElseGet(() -> Observable.just(Message.empty(message.getConsumptionTime(), message.getKey())));
    }

    private Observable<Void> processSubscriptionEvent(SubscriptionEvent subscriptionEvent, String ownerTenant) {
        return Observable.just(subscriptionEvent)
                .filter(s -> filterByTenant(subscriptionEvent, ownerTenant))
                .filter(this::filterByServices)
                .flatMap(this::notifyTenantRegistered);
    }

    private Optional<SubscriptionEvent> parseMessage(Message event) {
        LOG.debug("Message recieved for" + event.getTenant());
        if (!event.getMsg().isPresent()) {
            LOG.warn("Ignore event without msg: {}", event);
            return Optional.empty();
        }

        Map<String, Object> map = event.getMsg().get();

        String subscriptionId = extractSubscriptionId(map);
        // Only the id and the presence of a subscriber are required; the subscriber's tenant may
        // still come back null.
        if (subscriptionId == null || readSubElement(map, SUBSCRIBER_KEY) == null) {
            LOG.warn("Ignore invalid subscription event, msg: {}", event);
            return Optional.empty();
        }
        String tenant = extractSubscribedTenant(map);
        Collection<String> includeServicesIds = extractServicesIds(map);
        return Optional.of(new SubscriptionEvent(subscriptionId, tenant, includeServicesIds));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Set<String> extractServicesIds(Map<String, Object> map) {
        Map<String, Object> packageMap = readSubElement(map, PACKAGE_KEY);
        Collection<Map<String, String>> includedServices = readSubElement(packageMap, INCLUDE_SERVICES_KEY);
        // Without a package or its services list the subscription concerns no service.
        if (includedServices == null) {
            return Collections.emptySet();
        }
        // Entries without a name are skipped and repeated names collapse in the set, so
        // [{"name":"a"},{},{"name":"a"}] gives {a}.
        Set<String> includedServicesIds = includedServices.stream()
                .filter(e -> e instanceof Map) // just to be sure that it is Map not something else
                .map(m -> m.get(SERVICE_ID_KEY))
                .filter(s -> s != null)
                .collect(Collectors.toSet());
        return includedServicesIds;
    }

    private String extractSubscriptionId(Map<String, Object> map) {
        return readSubElement(map, SUBSCRIPTION_ID_KEY);
    }

    private String extractSubscribedTenant(Map<String, Object> map) {
        Map<String, Object> subMap = readSubElement(map, SUBSCRIBER_KEY);
        return readSubElement(subMap, TENANT_KEY);
    }

    /**
     * With required [a, b], an event with {c, a} passes and one with {c} is dropped.
     */
    private Boolean filterByServices(SubscriptionEvent subscriptionEvent) {
        if (!requiredServicesIds.isEmpty() && !containsAnyService(subscriptionEvent.getServicesIds())) {
            LOG.debug("Ignore event about subscription (id={}) tenant '{}' to other services: {}",
                    subscriptionEvent.getSubscriptionId(), subscriptionEvent.getTenant(), subscriptionEvent.getServicesIds());
            return false;
        }
        return true;
    }

    private boolean filterByTenant(SubscriptionEvent subscrEvent, String tenant) {
        // Objects.equals makes the comparison hold even when both tenants are null.
        if (ignoreOwnerSubscription && Objects.equals(subscrEvent.getTenant(), tenant)) {
            LOG.debug("Ignore event about subscription (id={}) owner tenant '{}' to their package", subscrEvent.getSubscriptionId(), tenant);
            return false;
        }
        return true;
    }

    private boolean containsAnyService(Collection<String> includeServicesIds) {
        // True when at least one of the event's services is in the required list.
        return includeServicesIds.stream()
                .filter(requiredServicesIds::contains)
                .count() > 0;
    }

    @SuppressWarnings("unchecked")
    private <V> V readSubElement(Map<String, Object> map, String propertyName) {
        // Returns null for a null map or an absent key, which lets chained reads such as
        // subscriber then id skip missing levels.
        return map == null ? null : (V) Optional.ofNullable(map.get(propertyName)).orElse(null);
    }

    private Observable<Void> notifyTenantRegistered(SubscriptionEvent subscriptionEvent) {
        String tenant = subscriptionEvent.getTenant();
        LOG.debug("Process event about subscribe (id={}) tenant '{}' to package with services '{}'",
                subscriptionEvent.getSubscriptionId(), tenant, subscriptionEvent.getServicesIds());
        // The returned observable is what process waits on before emitting the message.
        return tenantSubscriptionListener.handleTenantSubscriptionEvent(subscriptionEvent);
    }

    /**
     * Marked required so Spring insists this property is configured on the bean.
     */
    @Required
    public void setIgnoreOwnerSubscription(boolean ignoreOwnerSubscription) {
        this.ignoreOwnerSubscription = ignoreOwnerSubscription;
    }

    @Required
    public void setRequiredServicesIds(List<String> requiredServicesIds) {
        this.requiredServicesIds = requiredServicesIds;
    }

    /**
     * Lets the listener be set directly, replacing the autowired one.
     */
    public void setTenantSubscriptionListener(TenantSubscriptionListener tenantSubscriptionListener) {
        this.tenantSubscriptionListener = tenantSubscriptionListener;
    }
}
