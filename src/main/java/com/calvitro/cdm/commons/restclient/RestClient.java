/*
 * Abstract base for HTTP clients that return Observables: subclasses implement the GET, HEAD,
 * POST, PUT and DELETE methods and the hop step, and this class gives them shared helpers.
 * createClient builds a JAX-RS client with TLS, timeouts, no redirect following, Jackson mapping
 * and fixed Accept and Content-Type headers. populateRequestHeaderInformation adds the request id,
 * hop count and propagated headers from the current Hystrix request context. createCacheKey and
 * createUniqueCacheKey build the keys used for caching when it is on, and invalidateCache drops an
 * entry through the command factory. checkBackingServiceAvailable turns server-error, timeout and
 * rate-limit statuses into an exception.
 */
package com.calvitro.cdm.commons.restclient;

import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.calvitro.cdm.commons.restclient.exceptions.BackingServiceUnavailableException;
import com.calvitro.cdm.commons.restclient.impl.LoggingFilter;
import com.calvitro.cdm.commons.restclient.retryStrategies.RetryStrategy;
import com.calvitro.cdm.commons.web.mappers.ObjectMapperResolver;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

import rx.Observable;
import rx.functions.Func0;

/**
 * Abstract base rest client: ssl, request header propagation, caching and retry strategy settings.
 */
public abstract class RestClient {

    /**
     * Number of client-side TLS sessions kept for reuse.
     */
    private static final int SSL_CACHE_SIZE = 1000;
    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

    protected final String threadPoolName;
    protected final int threadPoolMaxSize;
    protected final boolean cached;
    protected final RetryStrategy retryStrategy;
    protected final HystrixCommandFactory commandFactory;
    /**
     * Filled in by generateHybrisRequestId with the current time in milliseconds and a random
     * long.
     */
    private final String DEFAULT_REQUEST_ID_TEMPLATE = "CDM%d_%d";

    /**
     * A null cached flag means caching is off, and a null pool name becomes "rest". The pool name
     * is the first part of every unique cache key.
     */
    public RestClient(String threadPoolName, int threadPoolMaxSize, Boolean cached, RetryStrategy retryStrategy, HystrixCommandFactory commandFactory) {
        this.commandFactory = commandFactory;
        this.cached = cached != null && cached;
        this.threadPoolName = threadPoolName == null ? "rest" : threadPoolName;
        this.threadPoolMaxSize = threadPoolMaxSize;
        this.retryStrategy = retryStrategy;
    }

    /**
     * The key comes only from command and cacheKey, and a null cacheKey invalidates nothing. To
     * hit an entry, pass the same command and cacheKey that were used when it was cached.
     */
    public void invalidateCache(String target, String cacheKey, String command) {
        Optional<String> uniqueCacheKey = createUniqueCacheKey(command, cacheKey);
        uniqueCacheKey.ifPresent(uKey -> commandFactory.invalidateCache(uKey));
    }

    /**
     * Throws BackingServiceUnavailableException for any 5xx, 408 or 429, with the body read into
     * the message. Every other status returns the same response untouched: 503 throws, while 400
     * or 302 pass through.
     */
    public Response checkBackingServiceAvailable(Response response, final String target) {
        if (Response.Status.Family.familyOf(response.getStatus()) == Response.Status.Family.SERVER_ERROR ||
                    response.getStatus() == HttpStatus.REQUEST_TIMEOUT.value() ||
                    response.getStatus() == HttpStatus.TOO_MANY_REQUESTS.value()) {
            throw new BackingServiceUnavailableException("Backing service at " + target + " is unavailable with status " + response.getStatus() + " and body " + response.readEntity(String.class));
        }

        return response;
    }

    public abstract Observable<Response> get(String target, MultivaluedMap<String, Object> headers, String command);

    public abstract Observable<Response> head(String target, MultivaluedMap<String, Object> headers, String command);

    public abstract Observable<Response> get(String target, MultivaluedMap<String, Object> headers, Map<String, Object> params, String command);

    public abstract Observable<Response> head(String target, MultivaluedMap<String, Object> headers, Map<String, Object> params, String command);

    public abstract <E> Observable<Response> post(String target, E entity, MultivaluedMap<String, Object> headers, String command);

    public abstract Observable<Response> post(String target, Func0<Entity> entity, String cacheKey, MultivaluedMap<String, Object> headers, String command);

    public abstract Observable<Response> delete(String target, MultivaluedMap<String, Object> headers, String command);

    public abstract <E> Observable<Response> put(String target, E entity, MultivaluedMap<String, Object> headers, String command);

    /**
     * Timeouts are in milliseconds. Any failure while setting up TLS is logged and rethrown as
     * IllegalStateException, so no client is built without the SSL context.
     */
    protected Client createClient(int connectTimeoutMs, int readTimeoutMs, final String acceptType, final String contentType, boolean restClientLogging) {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("TLS");
            if (sc.getClientSessionContext() != null) {
                sc.getClientSessionContext().setSessionCacheSize(SSL_CACHE_SIZE);
            }
            // default trust managers validate the server certificate chain
            sc.init(null, null, new java.security.SecureRandom());
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex);
        }

        // Redirects are not followed, so a 3xx reaches the caller as an ordinary response. The two
        // filters run on every request, and putSingle replaces any Accept or Content-Type passed
        // in the headers with the values given here.
        Client client = ClientBuilder
                .newBuilder()
                .sslContext(sc)
                .build()
                .property(ClientProperties.CONNECT_TIMEOUT, connectTimeoutMs)
                .property(ClientProperties.READ_TIMEOUT, readTimeoutMs)
                .property(ClientProperties.FOLLOW_REDIRECTS, false)
                .register(JacksonFeature.class)
                .register(ObjectMapperResolver.class)
                .register((ClientRequestFilter) ctx -> ctx.getHeaders().putSingle(HttpHeaders.ACCEPT, acceptType))
                .register((ClientRequestFilter) ctx -> ctx.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, contentType))
                ;
        if (restClientLogging) {
            LOG.info("Registering client request logger");
            client.register(new LoggingFilter(LOG, true));
        }
        return client;
    }

    /**
     * Returns the host part of the target, or the target unchanged when it has no host or isn't a
     * valid URI; "/items/7", for example, has no host and comes back as is.
     */
    protected String getDomainName(String target) {
        try {
            URI uri = new URI(target);
            return StringUtils.isEmpty(uri.getHost()) ? target : uri.getHost();
        } catch (Exception e) {
            return target;
        }
    }

    /**
     * Adds headers to a new map built from the caller's, or to an empty one for null headers. With
     * a request context variable present, the request id comes from the context or is freshly
     * generated, and the hop header is the subclass's next hop parsed as an int. Each default
     * propagated header is added only where the caller has not set that name. Without an
     * initialized context, or without the variable, only the caller's headers are returned and a
     * message is logged.
     */
    protected MultivaluedMap<String, Object> populateRequestHeaderInformation(MultivaluedMap<String, Object> headers) {
        MultivaluedMap<String, Object> extendedHeaders = fromHeaders(headers);
        if (HystrixRequestContext.isCurrentThreadInitialized()) {
            RequestContextVariable requestInfo = RequestContextVariable.getCurrentRequestContextVar();
            if (requestInfo != null) {
                if (org.apache.commons.lang3.StringUtils.isNotBlank(requestInfo.getHybrisRequestId())) {
                    extendedHeaders.putSingle("hybris-request-id", requestInfo.getHybrisRequestId());
                } else {
                    extendedHeaders.putSingle("hybris-request-id", generateHybrisRequestId());
                }
                // NumberUtils.toInt yields 0 for null or non-numeric text, so a returned hop such
                // as "x" is sent as 0.
                extendedHeaders.putSingle("hybris-hop", NumberUtils.toInt(nextHybrisHop(requestInfo.getHybrisHop())));
                requestInfo.getDefaultPropagatedReqHeaders().entrySet()
                        .forEach(header -> {
                            List list = extendedHeaders.putIfAbsent(header.getKey(), Arrays.asList(header.getValue()));
                        });
            } else {
                String msg = "HystrixRequestContext is initialized but does not contain request header information. Fatal error. Thread " + Thread.currentThread().getName();
                log(msg, "HystrixRequestContext wrongly initialized");
            }
        } else {
            String msg = "HystrixRequestContext is not initialized. Could not propagate header information. Fatal error. Thread " + Thread.currentThread().getName();
            LOG.warn(msg);
        }
        return extendedHeaders;
    }

    /**
     * At trace level the message is logged with a new IllegalStateException so that the calling
     * stack appears; at other levels it is logged at error level without a stack trace.
     */
    private void log(final String logMsg, String errMsg) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(logMsg, new IllegalStateException(errMsg));
        } else {
            LOG.error(logMsg);
        }
    }

    /**
     * Receives the incoming hop value from the request context. The result is parsed as an int, so
     * a non-numeric return becomes 0.
     */
    protected abstract String nextHybrisHop(String hybrisHop);

    private MultivaluedHashMap<String, Object> fromHeaders(MultivaluedMap<String, Object> headers) {
        return headers == null ? new MultivaluedHashMap<>() : new MultivaluedHashMap<>(headers);
    }

    /**
     * A new SHA1PRNG generator is created on each call. The random long can be negative: time 1000
     * and random -5 give "CDM1000_-5". If the algorithm is missing, the error is logged and
     * rethrown unchecked.
     */
    protected String generateHybrisRequestId() {
        try {
            // random part of the request id
            SecureRandom secureRandomGenerator = SecureRandom.getInstance("SHA1PRNG");
            return String.format(DEFAULT_REQUEST_ID_TEMPLATE, System.currentTimeMillis(), secureRandomGenerator.nextLong());
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Hybris requestId generation error: {}", e.getMessage(), e);
            throw new RuntimeException("Hybris requestId generation error: " + e.getMessage());
        }
    }

    /**
     * The cache key of a HEAD or GET, null when caching is off: the target, followed by its query
     * parameters when there are any, so calls that differ only in those are cached apart.
     */
    protected String createCacheKey(String target, Map<String, Object> queryParameters) {
        // With caching off there is no key, so createUniqueCacheKey returns empty.
        if (!cached) {
            return null;
        }
        // The TreeMap sorts parameters by name, so the same entries in any order give one key:
        // target T with b=2 and a=1 gives "T?{a=1, b=2}".
        return queryParameters == null || queryParameters.isEmpty() ? target : target + "?" + new TreeMap<>(queryParameters);
    }

    /**
     * The pool name and command are prefixed so that equal cache keys from different commands or
     * pools don't collide: pool "rest", command "get" and key "T" give "rest.get.T".
     */
    protected Optional<String> createUniqueCacheKey(String command, String cacheKey) {
        if (cacheKey == null) {
            return Optional.empty();
        }
        return Optional.of(threadPoolName + "." + command + "." + cacheKey);
    }
}
