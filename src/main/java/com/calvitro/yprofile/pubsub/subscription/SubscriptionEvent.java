/*
 * Immutable carrier of one parsed subscription: its id, the subscriber tenant and the included
 * service names.
 */
package com.calvitro.yprofile.pubsub.subscription;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public class SubscriptionEvent {
    private final String tenant;
    private final Collection<String> servicesIds;
    private final String subscriptionId;

    public SubscriptionEvent(String subscriptionId, String tenant, Collection<String> servicesIds) {
        this.subscriptionId = subscriptionId;
        this.tenant = tenant;
        // ImmutableSet.copyOf detaches the set from the caller's collection, drops duplicates and
        // rejects null elements with NullPointerException.
        this.servicesIds = ImmutableSet.copyOf(servicesIds);
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getTenant() {
        return tenant;
    }

    public Collection<String> getServicesIds() {
        return servicesIds;
    }
}
