/*
 * Sends HTTP requests through a JAX-RS client and returns each response as an Observable. Every
 * verb method funnels into internal, which populates the headers, adds the scopes header and then
 * takes one of two routes. If the command name maps to an enabled collapsible configuration and an
 * executor exists, the request goes to that executor along with its body. Otherwise the call is
 * wrapped in the retry strategy and run inside a Hystrix command grouped by the target's domain.
 * The client, scopes and command map are fixed at construction and shared by every call.
 */
package com.calvitro.cdm.commons.restclient.impl;

import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.calvitro.cdm.commons.hystrix.collapser.CollapsibleRequestExecutor;
import com.calvitro.cdm.commons.restclient.CollapsibleCommandConfig;
import com.calvitro.cdm.commons.restclient.RestClient;
import com.calvitro.cdm.commons.restclient.retryStrategies.RetryStrategy;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.SyncInvoker;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMethod;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Default implementation of Web Client
 */
public class InternalRestClient extends RestClient {

    private static final Logger LOG = LoggerFactory.getLogger(InternalRestClient.class);

    /**
     * Hop value returned when the incoming hop cannot be parsed as an int.
     */
    private static final String ONE = String.valueOf(1);

    /**
     * Built once in the constructor and shared by both the direct and the collapsed request paths.
     */
    final Client client;
    /**
     * When blank, no hybris-scopes header is added to requests.
     */
    private final String scopes;
    private final CollapsibleRequestExecutor collapsibleRequestExecutor;
    /**
     * Keyed by command name. It is empty when no configurations were given, so lookups return null
     * and every call takes the non-collapsed path.
     */
    private final Map<String, CollapsibleCommandConfig> collapsibleCommands;

    public InternalRestClient(final int connectTimeout,
                              final int readTimeout,
                              final HystrixCommandFactory commandFactory,
                              final String acceptType,
                              final String contentType,
                              final boolean restClientLogging,
                              final String threadPoolName,
                              final int threadPoolMaxSize,
                              final Boolean cached,
                              final RetryStrategy retryStrategy,
                              final String scopes,
                              final boolean basicAuthEnabled,
                              final String basicAuthUsername,
                              final String basicAuthPassword,
                              final Set<CollapsibleCommandConfig> collapsibleCommands,
                              final CollapsibleRequestExecutor collapsibleRequestExecutor) {
        super(threadPoolName, threadPoolMaxSize, cached, retryStrategy, commandFactory);
        // The client has to exist before the last constructor step can register basic
        // authentication on it.
        this.client = createClient(connectTimeout, readTimeout, acceptType, contentType, restClientLogging);
        this.collapsibleCommands = toCommandMap(collapsibleCommands);
        this.collapsibleRequestExecutor = collapsibleRequestExecutor;
        this.scopes = scopes;
        configureBasicAuthentication(client, basicAuthEnabled, basicAuthUsername, basicAuthPassword);
    }

    /**
     * Two configurations with the same command name make Collectors.toMap throw
     * IllegalStateException, which fails construction.
     */
    private Map<String, CollapsibleCommandConfig> toCommandMap(final Set<CollapsibleCommandConfig> collapsibleCommands) {
        return collapsibleCommands == null || collapsibleCommands.isEmpty() ? Collections.emptyMap() : collapsibleCommands.stream()
                .collect(Collectors.toMap(CollapsibleCommandConfig::getCommand, Function.identity()));
    }

    private void configureBasicAuthentication(final Client client, final boolean basicAuthEnabled, final String basicAuthUsername, final String basicAuthPassword) {
        // When enabled, the feature is registered on the client itself, so it applies to requests
        // to every target.
        if (basicAuthEnabled) {
            HttpAuthenticationFeature basicAuthFeature = HttpAuthenticationFeature.basic(basicAuthUsername, basicAuthPassword);
            client.register(basicAuthFeature);
        }
    }

    @Override
    public Observable<Response> get(final String target, final MultivaluedMap<String, Object> headers, final String command) {
        // Delegates with an empty query parameter map.
        return get(target, headers, Collections.emptyMap(), command);
    }

    @Override
    public Observable<Response> head(final String target, final MultivaluedMap<String, Object> headers, final String command) {
        return head(target, headers, Collections.emptyMap(), command);
    }

    @Override
    public Observable<Response> head(String target, MultivaluedMap<String, Object> headers, Map<String, Object> queryParameters, String command) {
        // Null query parameters become an empty map. The target URL with its query parameters
        // serves as the response cache key only when caching is enabled.
        return internal(target, SyncInvoker::head, headers, (queryParameters != null) ? queryParameters : Collections.emptyMap(), command, createCacheKey(target, queryParameters), Optional.empty(), RequestMethod.HEAD);
    }

    @Override
    public Observable<Response> get(final String target, final MultivaluedMap<String, Object> headers, final Map<String, Object> queryParameters, final String command) {
        // Same flow as head, but the invoker issues GET.
        return internal(target, SyncInvoker::get, headers, (queryParameters != null) ? queryParameters : Collections.emptyMap(), command, createCacheKey(target, queryParameters), Optional.empty(), RequestMethod.GET);
    }

    @Override
    public <E> Observable<Response> post(final String target, final E entity, final MultivaluedMap<String, Object> headers, final String command) {
        // Entity.json runs inside the lambda, so each retry builds a fresh entity. No cache key is
        // passed, and the raw entity object is what the collapsed path receives as body.
        return internal(target, builder -> builder.post(Entity.json(entity)), headers, Collections.emptyMap(), command, null, Optional.ofNullable(entity), RequestMethod.POST);
    }

    @Override
    public Observable<Response> post(final String target, final Func0<Entity> entity, final String cacheKey, final MultivaluedMap<String, Object> headers,
                                     final String command) {
        // The supplier runs once, here, before any command is built. Every retry reuses this same
        // Entity, and the collapsed path gets the payload it wraps.
        Entity call = entity.call();
        return internal(target, builder -> builder.post(call), headers, Collections.emptyMap(), command, cacheKey, Optional.ofNullable(call).map(Entity::getEntity), RequestMethod.POST);
    }

    @Override
    public <E> Observable<Response> put(final String target, final E entity, final MultivaluedMap<String, Object> headers, final String command) {
        // Same as the entity post: JSON built per attempt, no cache key, and the raw entity handed
        // on as body.
        return internal(target, builder -> builder.put(Entity.json(entity)), headers, Collections.emptyMap(), command, null, Optional.ofNullable(entity), RequestMethod.PUT);
    }

    @Override
    public Observable<Response> delete(final String target, final MultivaluedMap<String, Object> headers, final String command) {
        // DELETE carries no body and no cache key.
        return internal(target, SyncInvoker::delete, headers, Collections.emptyMap(), command, null, Optional.empty(), RequestMethod.DELETE);
    }

    /**
     * Increments the hop counter, which is carried as a decimal string: "3" gives "4". A null or
     * non-numeric value makes parseInt throw NumberFormatException, so a warning is logged and "1"
     * is returned.
     */
    @Override
    protected String nextHybrisHop(final String currentHybrisHop) {
        try {
            int nextHop = Integer.parseInt(currentHybrisHop) + 1;
            return Integer.toString(nextHop);
        } catch (final NumberFormatException e) {
            LOG.warn("Incorrect value of hybrisHop - unable to convert to int: {}", currentHybrisHop);
            return ONE;
        }
    }

    private Observable<Response> internal(final String target,
                                          final Func1<Invocation.Builder, Response> method,
                                          final MultivaluedMap<String, Object> headers,
                                          final Map<String, Object> queryParameters,
                                          final String command,
                                          final String cacheKey,
                                          final Optional<Object> body,
                                          final RequestMethod requestMethod) {
        // Derived from the command and the cache key; the collapsed executor receives it as an
        // Optional, and the Hystrix builder receives it as a value or null.
        final Optional<String> uniqueCacheKey = createUniqueCacheKey(command, cacheKey);

        final MultivaluedMap<String, Object> extendedHeaders = populateRequestHeaderInformation(headers);
        if (StringUtils.isNotBlank(scopes)) {
            extendedHeaders.add("hybris-scopes", scopes);
        }
        LOG.trace("Calling business url : {}, headers : {}, command : {}", target, extendedHeaders, command);

        // Null when the command has no collapsible configuration.
        final CollapsibleCommandConfig commandConfig = collapsibleCommands.get(command);

        // in case of collapsing, command has to have associated collapser, no retry applies and no grouping by domain.
        if (isCollapserConfigured(commandConfig) && commandConfig.isEnabled()) {
            LOG.trace("Calling collapsed endpoint url", target, extendedHeaders, command);

            // Neither query parameters nor the method lambda reach the executor, so it has to
            // build the request from the target, request method, headers and body alone.
            return collapsibleRequestExecutor.call(client, target, requestMethod, extendedHeaders, body, commandConfig, uniqueCacheKey);

        } else {

            // Deferred: the web target and request are rebuilt every time this runs, so each retry
            // issues a new request with the same query parameters and headers.
            final Func0<Response> businessCall =
                    () -> method.call(createBusinessWebTarget(target, queryParameters).request().headers(extendedHeaders));

            // Also deferred, so no request is made until the Hystrix command executes its body.
            final Func0<Response> businessCallWithRetry =
                    () -> retryStrategy.retry(businessCall);

            // The command takes its name from the command argument and its group from the domain
            // of target. An absent unique cache key is passed as null.
            final HystrixCommandFactory.HystrixCommandBuilder builder =
                    commandFactory.builder().withName(command)
                            .withGroup(getDomainName(target))
                            .withThreadPool(threadPoolName)
                            .withUniqueCacheKey(uniqueCacheKey.orElse(null))
                            .withThreadPoolMaxSize(threadPoolMaxSize);

            // Inside the command, the response that comes out of the retry strategy is wrapped
            // together with the cache key and the cached flag. It is then passed through
            // checkBackingServiceAvailable before being emitted.
            return builder.buildCommandObservable(() -> {
                final Response response = CachingResponse.from(businessCallWithRetry.call(), cacheKey, cached);
                return checkBackingServiceAvailable(response, target);
            });
        }
    }

    /**
     * Requires both an executor and a configuration for the command; internal checks the enabled
     * flag separately.
     */
    private boolean isCollapserConfigured(CollapsibleCommandConfig commandConfig) {
        return collapsibleRequestExecutor != null && commandConfig != null;
    }

    /**
     * Appends each query parameter in map iteration order, and an empty map leaves the target URL
     * unchanged. Callers pass an empty map instead of null because iterating over null would throw
     * here.
     */
    private WebTarget createBusinessWebTarget(final String target, final Map<String, Object> queryParameters) {
        WebTarget result = client.target(target);
        for (Map.Entry<String, Object> entry : queryParameters.entrySet()) {
            result = result.queryParam(entry.getKey(), entry.getValue());
        }
        return result;
    }

}
