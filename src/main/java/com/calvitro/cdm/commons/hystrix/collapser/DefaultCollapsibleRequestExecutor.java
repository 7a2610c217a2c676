/*
 * Turns one REST call into a sub-request and sends it through a new Collapser, optionally caching
 * the resulting Response in RequestCache under a key the caller supplies. The target URL is cut
 * against the configured service URL into a relative path, and a JSON content type is added when
 * none is present. A request id from the id strategy then wraps the sub-request in a
 * RequestEnvelope. Failures while building the sub-request or the Collapser come back as an error
 * Observable instead of being thrown.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.HystrixContextSchedulers;
import com.calvitro.cdm.commons.hystrix.RequestCache;
import com.calvitro.cdm.commons.hystrix.collapser.model.SubRequest;
import com.calvitro.cdm.commons.restclient.CollapsibleCommandConfig;

import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMethod;

import rx.Observable;

public class DefaultCollapsibleRequestExecutor implements CollapsibleRequestExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultCollapsibleRequestExecutor.class);
    private final CollapserHystrixCommandProvider commandProvider;
    private final RequestIdGenerationStrategy requestIdGenerationStrategy;
    private final RequestCache cache;

    public DefaultCollapsibleRequestExecutor(CollapserHystrixCommandProvider commandProvider,
                                             RequestIdGenerationStrategy requestIdGenerationStrategy,
                                             RequestCache requestCache) {
        this.commandProvider = commandProvider;
        this.requestIdGenerationStrategy = requestIdGenerationStrategy;
        this.cache = requestCache;
    }

    public DefaultCollapsibleRequestExecutor(CollapserHystrixCommandProvider commandProvider, RequestCache requestCache) {
        // Defaults to random UUID ids, which keep ids unique within a batch.
        this(commandProvider, new UUIDRequestIdGenerationStrategy(), requestCache);
    }

    @Override
    public Observable<Response> call(Client client,
                                     String target,
                                     RequestMethod requestMethod,
                                     MultivaluedMap<String, Object> headers,
                                     Optional<Object> body,
                                     CollapsibleCommandConfig collapsibleCommandConfig,
                                     Optional<String> uniqueCacheKey) {

        // Without a key, the call goes straight to collapsing with no cache lookup or store.
        if (!uniqueCacheKey.isPresent()) {
            return callNoCache(client, target, requestMethod, headers, body, collapsibleCommandConfig);
        }

        // defer postpones the lookup until subscription, so each subscriber checks the cache at
        // that moment rather than when call was invoked.
        return Observable.defer(() -> {
            Response cachedResponse = cache.get(uniqueCacheKey.get());
            if (cachedResponse != null) {
                // A hit emits the stored Response without creating a Collapser or making any HTTP
                // call.
                return Observable.just(cachedResponse);
            }

            // watch out - this can produce duplicated requests when 2 threads run at the same time
            return callNoCache(client, target, requestMethod, headers, body, collapsibleCommandConfig)
                .doOnNext(response -> Observable.just(cache.put(uniqueCacheKey.get(), response)));
        });

    }

    /**
     * Each call builds a new Collapser. Batching still happens because Hystrix merges collapsers
     * with the same key in the current request context.
     */
    private Observable<Response> callNoCache(Client client, String target, RequestMethod requestMethod, MultivaluedMap<String, Object> headers, Optional<Object> body, CollapsibleCommandConfig collapsibleCommandConfig) {
        try {
            String relativePath = prepareRelativePath(target, collapsibleCommandConfig);

            SubRequest.Builder builder = new SubRequest.Builder()
                    .withPath(relativePath)
                    .withMethod(requestMethod)
                    .withHeaders(prepareHeaders(headers));

            if (body.isPresent()) {
                builder.withBody(body.get());
            }
            SubRequest request = builder.build();
            RequestEnvelope requestEnvelope = new RequestEnvelope(requestIdGenerationStrategy.generateRequestId(request), request);
            return new Collapser(collapsibleCommandConfig, commandProvider, client, requestEnvelope).toObservable(HystrixContextSchedulers.computation());
        } catch (Exception e) {
            // This covers a target outside the service URL, a missing tenant header found while
            // building the collapser key, and a missing Hystrix context.
            return Observable.error(e);
        }

    }

    private String prepareRelativePath(String target, CollapsibleCommandConfig collapsibleCommandConfig) {
        if (!target.startsWith(collapsibleCommandConfig.getServiceUrl())) {
            throw new CollapserException("Wrong configuration of collapser - subrequest must call to the same service as configured for collapser."
                                         + " Collapser: " + collapsibleCommandConfig.getServiceUrl() + ";"
                                         + " subrequest: " +  target);
        }

        return target.substring(collapsibleCommandConfig.getServiceUrl().length());
    }

    /**
     * Caller headers that already carry Content-Type are returned as they are. Otherwise a copy
     * gets a JSON content type and is made immutable, leaving the caller's map untouched. Null
     * headers yield a map holding only Content-Type.
     */
    private MultivaluedMap<String, Object> prepareHeaders(MultivaluedMap<String, Object> headers) {
        if (headers != null && headers.containsKey(HttpHeaders.CONTENT_TYPE)) {
            return headers;
        }

        MultivaluedMap<String, Object> newHeaders = new MultivaluedHashMap<>();
        if (headers != null) {
            newHeaders.putAll(headers);
        }
        newHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
        return new ImmutableMultivaluedMap<>(newHeaders);
    }
}
