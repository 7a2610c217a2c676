/*
 * Carries a Message through internal processing, together with an optional request id, an optional
 * hop label and three optional callbacks for success, error and removal from a queue. Instances
 * are made only through the nested Builder. The Builder turns unset or null values into empty
 * Optionals, so no Optional getter returns null. Callers run a callback by testing or mapping its
 * Optional. Only the message, request id and hop count toward identity; the callbacks take no part
 * in equals, hashCode or toString.
 */
package com.calvitro.cdm.commons.events.model;

import java.util.Objects;
import java.util.Optional;

import rx.functions.Action1;

public class InternalEvent {

    private final Message message;
    private final Optional<Action1<Message>> onSuccess;
    private final Optional<Action1<Throwable>> onError;
    private final Optional<Action1<InternalEvent>> onTakenFromQueue;
    private final Optional<String> requestId;
    private final Optional<String> hop;

    private InternalEvent(Message message,
                         Optional<String> requestId,
                         Optional<String> hop,
                         Optional<Action1<Message>> onSuccess,
                         Optional<Action1<Throwable>> onError,
                         Optional<Action1<InternalEvent>> onTakenFromQueue) {
        this.message = message;
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.onTakenFromQueue = onTakenFromQueue;
        this.requestId = requestId;
        this.hop = hop;
    }

    public Message getMessage() {
        return message;
    }

    public Optional<Action1<Message>> getOnSuccess() {
        return onSuccess;
    }

    public Optional<Action1<Throwable>> getOnError() {
        return onError;
    }

    public Optional<Action1<InternalEvent>> getOnTakenFromQueue() {
        return onTakenFromQueue;
    }

    public Optional<String> getRequestId() {
        return requestId;
    }

    public Optional<String> getHop() {
        return hop;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InternalEvent that = (InternalEvent) o;
        // Two events with the same message, request id and hop are equal even when their callbacks
        // differ, so a hash-based set accepts only the first of them.
        return Objects.equals(message, that.message) &&
                Objects.equals(requestId, that.requestId) &&
                Objects.equals(hop, that.hop);
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, requestId, hop);
    }

    @Override
    public String toString() {
        return "InternalEvent{" +
                "message=" + message +
                ", requestId=" + requestId +
                ", hop=" + hop +
                '}';
    }

    public static Builder builder(Message message) {
        return new Builder(message);
    }

    public static class Builder {

        private final Message message;
        private Optional<Action1<Message>> onSuccess;
        private Optional<Action1<Throwable>> onError;
        private Optional<Action1<InternalEvent>> onTakenFromQueue;
        /**
         * requestId and hop stay plain Strings until build, where null becomes an empty Optional.
         * Callbacks, by contrast, are wrapped as soon as they are set.
         */
        private String requestId;
        private String hop;

        /**
         * Callbacks start empty, so build never passes a null Optional when a do method is not
         * called.
         */
        private Builder(Message message) {
            this.message = message;
            this.onSuccess = Optional.empty();
            this.onError = Optional.empty();
            this.onTakenFromQueue = Optional.empty();
        }

        public Builder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder withHop(String hop) {
            this.hop = hop;
            return this;
        }

        public Builder doOnSuccess(Action1<Message> onSuccess) {
            // Passing null clears a previously set callback back to empty rather than failing.
            this.onSuccess = Optional.ofNullable(onSuccess);
            return this;
        }

        public Builder doOnError(Action1<Throwable> onError) {
            this.onError = Optional.ofNullable(onError);
            return this;
        }

        public Builder doOnTakenFromQueue(Action1<InternalEvent> onTakenFromQueue) {
            this.onTakenFromQueue = Optional.ofNullable(onTakenFromQueue);
            return this;
        }

        /**
         * The builder is not reset, so calling build again yields another event with the same
         * values and the same callback objects.
         */
        public InternalEvent build() {
            return new InternalEvent(
                    this.message,
                    Optional.ofNullable(this.requestId),
                    Optional.ofNullable(this.hop),
                    this.onSuccess,
                    this.onError,
                    this.onTakenFromQueue
            );
        }

    }

}
