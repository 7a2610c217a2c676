/*
 * Unchecked exception carrying only a message, which fetchMessage uses to fail on an unexpected
 * status.
 */
package com.calvitro.cdm.commons.pubsub;

public class PubSubHubRestError extends RuntimeException {
    private static final long serialVersionUID = -4827276012305114977L;

    public PubSubHubRestError(final String message) {
        super(message);
    }
}
