package com.calvitro.cdm.commons.restclient.retryStrategies;

import com.google.common.base.Preconditions;

import java.util.Collection;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func0;

/**
 * Default implementation of {@link RetryStrategy} which accepts these thresholds: an overall timeout, a per-call timeout, the maximum count of repeats and the list of response HTTP
 * statuses which force a retry.
 * 
 */
public class DefaultRetryStrategy implements RetryStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultRetryStrategy.class);
    private final Long callTimeoutMs;
    private final Long timeoutMs;
    private final Integer retriesCount;
    private final Collection<Integer> retryStatuses;

    /**
     * Instantiates a new {@link DefaultRetryStrategy} with all thresholds.
     * 
     * @param callTimeoutMs Timeout for each call; a response to a call that took longer is not retried.
     * @param timeoutMs Timeout for overall call process (when expired, no further request is triggered for a retry status).
     * @param retriesCount Only a limited number of retries (or other calls) will be done.
     * @param retryStatuses Only responses with one of provided HTTP status will trigger a next call.
     */
    public DefaultRetryStrategy(final Long callTimeoutMs, final Long timeoutMs, final Integer retriesCount, final Collection<Integer> retryStatuses) {
        // All four thresholds are required, so a null fails at construction with
        // NullPointerException.
        Preconditions.checkNotNull(callTimeoutMs, "callTimeoutMs must not be null");
        Preconditions.checkNotNull(timeoutMs, "timeoutMs must not be null");
        Preconditions.checkNotNull(retriesCount, "retriesCount must not be null");
        Preconditions.checkNotNull(retryStatuses, "retryStatuses must not be null");

        this.callTimeoutMs = callTimeoutMs;
        this.timeoutMs = timeoutMs;
        this.retriesCount = retriesCount;
        this.retryStatuses = retryStatuses;
    }

    @Override
    public Response retry(final Func0<Response> request) {
        final long startTime = System.currentTimeMillis();
        Response lastResponse = null;
        RuntimeException lastException = null;

        // This counts total attempts, not retries. For example, retriesCount 2 allows up to 3
        // calls. Zero or a negative value still makes exactly one call.
        int retriesLeft = retriesCount + 1;
        long callStartTime;
        // An exception always leads to another attempt while any remain, whatever the timeouts
        // say. A response with a retry status is retried only while neither the overall timeout
        // nor the per-call timeout has passed.
        do {
            // On the first pass both values are null, so nothing is logged.
            logRetry(lastResponse, lastException);
            // A response that is retried is released before the next call.
            if (lastResponse != null) {
                lastResponse.close();
            }
            callStartTime = System.currentTimeMillis();
            try {
                retriesLeft--;
                // This is cleared so that a successful later attempt is not hidden by an earlier
                // failure.
                lastException = null;
                lastResponse = request.call();
            } catch (final RuntimeException t) {
                lastResponse = null;
                lastException = t;
            }
        } while (retriesLeft > 0 && (lastResponse == null || (isRetryStatus(lastResponse.getStatus()) && !isTimeoutAchieved(startTime) && !isCallTimeoutAchieved(callStartTime))));

        // Only the exception from the last attempt is rethrown. Earlier exceptions are discarded.
        if (lastException != null) {
            throw lastException;
        }

        // This can still carry a retry status once the attempts or the time run out.
        return lastResponse;
    }

    private void logRetry(final Response lastResponse, final RuntimeException lastException) {
        if (lastResponse != null) {
            LOG.debug("Retry request - last one finished with status {}", lastResponse.getStatus());
        } else if (lastException != null) {
            LOG.debug("Retry request - last one finished with exception: {}", lastException.getMessage());
        }
    }

    private boolean isRetryStatus(final int responseStatus) {
        return retryStatuses.contains(responseStatus);
    }

    private boolean isTimeoutAchieved(final long startTime) {
        // The comparison is strict, so exactly timeoutMs elapsed still counts as within time.
        return System.currentTimeMillis() - startTime > timeoutMs;
    }

    private boolean isCallTimeoutAchieved(final long callStartTime) {
        return System.currentTimeMillis() - callStartTime > callTimeoutMs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DefaultRetryStrategy (callTimeoutMs=").append(callTimeoutMs).append("; timeoutMs=").append(timeoutMs).append("; retriesCount=").append(retriesCount)
                .append("; retryStatuses={");
        for (Integer status : retryStatuses) {
            sb.append(status).append(",");
        }
        sb.append("})");
        return sb.toString();
    }

}
