package com.calvitro.cdm.commons.hystrix;

/**
 * Additional mdc fields that are not part of request but might be need for logging.
 */
public class MDCExtraFields {
    /**
     * The same key that HystrixContextHelper sets in updateContext and removes in destroyContext.
     */
    public static final String CONTEXT_TRACE_ID_KEY = "contextTraceId";
}
