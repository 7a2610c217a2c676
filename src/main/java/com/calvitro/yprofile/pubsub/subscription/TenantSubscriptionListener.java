package com.calvitro.yprofile.pubsub.subscription;

import rx.Observable;

/**
 * Component handling tenant's subscription to package with the service
 */
public interface TenantSubscriptionListener {
    /**
     * Handles tenant subscription event.
     * @param subscriptionEvent subscription event
     * @return void observable, does not produce element on success
     */
    Observable<Void> handleTenantSubscriptionEvent(SubscriptionEvent subscriptionEvent);
}
