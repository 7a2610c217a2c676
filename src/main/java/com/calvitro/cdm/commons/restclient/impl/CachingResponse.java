package com.calvitro.cdm.commons.restclient.impl;

import javax.ws.rs.core.Response;

/**
 * Prepares responses that are kept in the request cache.
 */
final class CachingResponse {

    private CachingResponse() {
    }

    /**
     * When caching is on and there is a cache key, buffers the entity, so that every later caller
     * served from the cache can read it again; otherwise returns the response as it is.
     */
    static Response from(final Response response, final String cacheKey, final boolean cached) {
        if (cached && cacheKey != null && response.hasEntity()) {
            response.bufferEntity();
        }
        return response;
    }
}
