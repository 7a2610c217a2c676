package com.calvitro.cdm.commons.hystrix;

import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Required;

/**
 * Sets up and tears down the Hystrix request context and the MDC logging keys on the current
 * thread.
 */
public class HystrixContextHelper {

    public static final String INITIAL_HOP = "1"; // start with
    private String hybrisClient;
    private String hybrisTenant;

    /**
     * Each call starts a new random request id at hop 1. Pair it with destroyContext on the same
     * thread, since both the Hystrix context and the MDC are thread-bound.
     */
    public HystrixRequestContext initializeContext() {
        final HystrixRequestContext context = HystrixRequestContext.initializeContext();
        final String requestId = UUID.randomUUID().toString();

        RequestContextVariable.of(requestId, INITIAL_HOP).storeInHystrixContext();

        MDC.put("tenant", hybrisTenant);
        MDC.put("client", hybrisClient);
        MDC.put("hop", INITIAL_HOP);
        MDC.put("requestId", requestId);
        // vcapRequestId always mirrors requestId.
        MDC.put("vcapRequestId", requestId);

        return context;
    }

    /**
     * Destroy context and reset MDC.
     *
     * @param context hystrix context.
     */
    public void destroyContext(HystrixRequestContext context) {
        if (context != null) {
            context.shutdown();
        }

        // Removes only the keys this class sets and leaves other MDC entries in place.
        // contextTraceId is included because updateContext may set it.
        MDC.remove("tenant");
        MDC.remove("client");
        MDC.remove("hop");
        MDC.remove("requestId");
        MDC.remove("vcapRequestId");
        MDC.remove("contextTraceId");
    }

    /**
     * Update the hystrix and MDC context with new context variables.
     * @param reqId update the request id if present
     * @param reqHop update the request hop if present
     * @param tenant update tenant if present
     * @param contextTraceId update the contex trace id if present
     */
    public void updateContext(Optional<String> reqId, Optional<String> reqHop, Optional<String> tenant,
                              Optional<String> contextTraceId) {
        // An absent id gets a fresh random one, and an absent hop restarts at 1. An absent tenant
        // or trace id leaves the current MDC values unchanged.
        final String requestId = reqId.orElse(UUID.randomUUID().toString());
        final String hop = reqHop.orElse(INITIAL_HOP);

        RequestContextVariable.of(requestId, hop).storeInHystrixContext();
        MDC.put("hop", hop);
        MDC.put("requestId", requestId);
        MDC.put("vcapRequestId", requestId);
        tenant.ifPresent(id -> MDC.put("tenant", id));
        contextTraceId.ifPresent(id -> MDC.put("contextTraceId", id));
    }

    /**
     * Sets the hybris client value.
     *
     * @param hybrisClient the hybris client that the cdm service belongs to.
     */
    @Required
    public void setHybrisClient(final String hybrisClient) {
        this.hybrisClient = hybrisClient;
    }

    /**
     * Sets the hybris tenant value.
     *
     * @param hybrisTenant the hybris tenant.
     */
    public void setHybrisTenant(final String hybrisTenant) {
        this.hybrisTenant = hybrisTenant;
    }

}
