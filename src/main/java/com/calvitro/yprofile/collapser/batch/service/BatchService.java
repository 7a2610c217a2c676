/*
 * Executes a batch of HTTP sub-requests and gathers their results into one keyed response. process
 * wraps each sub-request in an envelope and lets an optional merger regroup them. It then forwards
 * up to concurrencyLevel envelopes at a time, on the Hystrix I/O scheduler, through the forwarder.
 * Each path is resolved against either the caller's base URI or a fixed localhost port, and is
 * rejected if it leaves that base. A tenant mismatch, or any exception while preparing or
 * forwarding a sub-request, becomes an error sub-response instead of an error in the stream, and
 * all results are split back and combined into a single map.
 */
package com.calvitro.yprofile.collapser.batch.service;

import com.calvitro.cdm.commons.hystrix.HystrixContextSchedulers;
import com.calvitro.cdm.commons.hystrix.collapser.RequestEnvelope;
import com.calvitro.cdm.commons.hystrix.collapser.model.BatchRequest;
import com.calvitro.cdm.commons.hystrix.collapser.model.BatchResponse;
import com.calvitro.cdm.commons.hystrix.collapser.model.SubRequest;
import com.calvitro.cdm.commons.hystrix.collapser.model.SubResponse;
import com.calvitro.cdm.commons.web.models.ErrorMessage;
import com.calvitro.yprofile.collapser.batch.RequestEnvelopeMerger;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMethod;

import rx.Observable;

public class BatchService {

    private static final Logger LOG = LoggerFactory.getLogger(BatchService.class);
    public static final String X_FORWARDED_PROTO_HEADER_NAME = "x-forwarded-proto";
    public static final String HTTPS_PROTOCOL_NAME = "https";
    private static final String CF_HOST = "http://localhost:%s/";

    private BatchSubRequestForwarder batchSubRequestForwarder;
    /**
     * Upper bound on envelopes forwarded at the same time, passed as the maxConcurrent argument of
     * flatMap in process.
     */
    private int concurrencyLevel;
    private RequestEnvelopeMerger requestEnvelopeMerger;

    /**
     * Override base URI; while null, each batch's own baseURI is used (see getEffectiveUri).
     */
    private URI cfEffectiveURI = null;

    public BatchService() {
    }

    /**
     * Custom effective URI constructor, sub-requests are then sent to localhost on the given port
     *
     * @param cfApplicationPort cf application port
     */
    public BatchService(final String cfApplicationPort) {
        // A blank or null port leaves the override unset, so sub-requests go to the caller's base
        // URI.
        if (StringUtils.isNotBlank(cfApplicationPort)) {
            this.cfEffectiveURI = URI.create(String.format(CF_HOST, cfApplicationPort));
        }
    }

    @PostConstruct
    public void init() {
        LOG.info("Initialized with concurrencyLevel={}, merger={}", concurrencyLevel, requestEnvelopeMerger);
    }

    /**
     * Envelopes run concurrently and finish in any order, so results are keyed rather than
     * ordered, and putAll lets a later map overwrite an earlier entry with the same key. reduce
     * emits once, after every envelope has completed, so a single BatchResponse results; an empty
     * request map still emits the empty seed map.
     */
    public Observable<BatchResponse> process(final String tenant, final BatchRequest batchRequest, final URI baseURI) {
        return merge(batchRequest.getRequests())
                .flatMap(envelope -> processSingle(envelope, tenant, baseURI), concurrencyLevel)
                .map(this::split)
                .reduce(new HashMap<String, SubResponse>(), (acc, responses) -> {
                    acc.putAll(responses);
                    return acc;
                })
                .map(BatchResponse::new);
    }

    /**
     * Envelopes go into a Set, so their forwarding order is unspecified; without a merger each
     * sub-request is forwarded on its own.
     */
    private Observable<RequestEnvelope> merge(final Map<String, SubRequest> subRequests) {
        final Set<RequestEnvelope> requestEnvelopes = subRequests.entrySet()
                .stream()
                .map(e -> new RequestEnvelope(e.getKey(), e.getValue()))
                .collect(Collectors.toSet());
        if (requestEnvelopeMerger != null) {
            return Observable.from(requestEnvelopeMerger.merge(requestEnvelopes));
        } else {
            return Observable.from(requestEnvelopes);
        }
    }

    /**
     * Without a merger the response is keyed by the envelope's request id, matching the one-to-one
     * default in merge.
     */
    private Map<String, SubResponse> split(final Pair<RequestEnvelope, SubResponse> envelopeAndResponse) {
        if (requestEnvelopeMerger != null) {
            return requestEnvelopeMerger.split(envelopeAndResponse.getLeft(), envelopeAndResponse.getRight());
        } else {
            return Collections.singletonMap(envelopeAndResponse.getLeft().getRequestId(), envelopeAndResponse.getRight());
        }
    }

    /**
     * defer postpones all work until subscription, and subscribeOn moves it onto the Hystrix I/O
     * scheduler, so flatMap can run several blocking HTTP calls in parallel. The catch turns any
     * Exception, including a path rejected by createAbsoluteRequestPath, into a paired error
     * response so the stream keeps going.
     */
    private Observable<Pair<RequestEnvelope, SubResponse>> processSingle(
            final RequestEnvelope requestEnvelope,
            final String tenant,
            final URI baseURI) {
        return Observable.<Pair<RequestEnvelope, SubResponse>>defer(() -> {
            final String requestId = requestEnvelope.getRequestId();
            final SubRequest subRequest = requestEnvelope.getSubRequest();
            try {
                final String absolutePath = createAbsoluteRequestPath(subRequest.getPath(), baseURI);
                final RequestMethod requestMethod = subRequest.getMethod();

                MultivaluedMap<String, Object> headers = enrichHeaders(subRequest.getHeaders());

                if (isTenantValidForSubRequest(tenant, headers)) {
                    // A present body goes through the JSON body overload, while an empty Optional
                    // uses the body-less call; the HTTP method is passed by its enum name, such as
                    // POST.
                    final Response response = subRequest.getBody()
                            .map(body -> executeWithBody(absolutePath, requestMethod.name(), headers, body))
                            .orElseGet(() -> executeWithoutBody(absolutePath, requestMethod.name(), headers));
                    return Observable.just(Pair.of(requestEnvelope, convert(response)));
                }

                return Observable.just(Pair.of(requestEnvelope, createWrongTenantResponse()));
            } catch (final Exception ex) {
                LOG.error("Error executing request {}", requestId, ex);
                return Observable.just(Pair.of(requestEnvelope, createErrorResponse(ex)));
            }
        }).subscribeOn(HystrixContextSchedulers.io());
    }

    /**
     * Works on a new map so the sub-request's own header map is not changed; add appends, so an
     * x-forwarded-proto value already sent by the client stays and https becomes an extra value.
     */
    private MultivaluedMap<String, Object> enrichHeaders(final MultivaluedMap<String, Object> originalHeaders) {
        final MultivaluedMap<String, Object> enrichedHeaders = originalHeaders != null
                ? new MultivaluedHashMap<>(originalHeaders) : new MultivaluedHashMap<>();
        enrichedHeaders.add(X_FORWARDED_PROTO_HEADER_NAME, HTTPS_PROTOCOL_NAME);

        return enrichedHeaders;
    }

    /**
     * Only the first hybris-tenant value is compared, using Object.equals against the batch
     * tenant, so a non-String header value never matches; a missing header counts as valid.
     */
    private boolean isTenantValidForSubRequest(final String tenant, final MultivaluedMap<String, Object> headers) {
        Optional<Object> headerTenantOptional = Optional.ofNullable(headers.getFirst("hybris-tenant"));
        return headerTenantOptional
                .map(headerTenant -> headerTenant.equals(tenant))
                .orElseGet(() -> Boolean.TRUE);
    }

    private String createAbsoluteRequestPath(final String relativePath, final URI baseURI) {
        final URI effectiveUri = getEffectiveUri(baseURI);
        final URI absoluteUri = URI.create(effectiveUri.toString() +
                StringUtils.removeStart(relativePath, "/")).normalize();
        if (!isWithinBase(absoluteUri, effectiveUri.normalize())) {
            throw new IllegalArgumentException("Sub-request path must stay within the service base path");
        }
        return absoluteUri.toString();
    }

    /**
     * The scheme is compared case-insensitively, the raw authority exactly, and the raw path by
     * plain string prefix; a null path counts as empty.
     */
    private boolean isWithinBase(final URI absoluteUri, final URI baseUri) {
        return StringUtils.equalsIgnoreCase(absoluteUri.getScheme(), baseUri.getScheme())
                && StringUtils.equals(absoluteUri.getRawAuthority(), baseUri.getRawAuthority())
                && StringUtils.startsWith(StringUtils.defaultString(absoluteUri.getRawPath()),
                        StringUtils.defaultString(baseUri.getRawPath()));
    }

    /**
     * The localhost override, when configured, replaces the given URI entirely.
     */
    public URI getEffectiveUri(final URI uri) {
        if (cfEffectiveURI != null) {
            return cfEffectiveURI;
        }
        return uri;
    }

    private Response executeWithBody(
            final String path,
            final String method,
            final MultivaluedMap<String, Object> headers,
            final Object body) {
        return batchSubRequestForwarder.call(path, headers, method, body);
    }

    private Response executeWithoutBody(
            final String path,
            final String method,
            final MultivaluedMap<String, Object> headers) {
        return batchSubRequestForwarder.call(path, headers, method);
    }

    /**
     * readEntity reads the body as a generic Object through the client's registered readers;
     * status and headers are carried over unchanged.
     */
    private SubResponse convert(final Response response) {
        return new SubResponse.Builder()
                .withBody(response.readEntity(Object.class))
                .withHeaders(response.getHeaders())
                .withStatusCode(response.getStatus())
                .build();
    }

    /**
     * Used with status 400 when the sub-request's tenant header differs from the batch tenant; no
     * request is sent in that case.
     */
    private SubResponse createWrongTenantResponse() {
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setStatus(HttpStatus.BAD_REQUEST.value());
        errorMessage.setMessage("Tenant in header must be equal to batch path tenant");

        return new SubResponse.Builder()
                .withStatusCode(HttpStatus.BAD_REQUEST.value())
                .withBody(errorMessage)
                .build();
    }

    /**
     * Only the direct cause is checked: an exception whose cause is a SocketTimeoutException maps
     * to 408, while any other exception, including a bare SocketTimeoutException, maps to 500 with
     * no message.
     */
    private SubResponse createErrorResponse(final Exception ex) {
        ErrorMessage errorMessage = new ErrorMessage();
        if (ex.getCause() instanceof SocketTimeoutException) {
            errorMessage.setStatus(HttpStatus.REQUEST_TIMEOUT.value());
            errorMessage.setMessage("Request timeout");
        } else {
            errorMessage.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }

        return new SubResponse.Builder()
                .withStatusCode(errorMessage.getStatus())
                .withBody(errorMessage)
                .build();
    }

    @Required
    public void setBatchSubRequestForwarder(final BatchSubRequestForwarder batchSubRequestForwarder) {
        this.batchSubRequestForwarder = batchSubRequestForwarder;
    }

    @Required
    public void setConcurrencyLevel(final int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
    }

    /**
     * Optional: when no merger bean exists the field stays null, and merge and split fall back to
     * one response per sub-request.
     */
    @Autowired(required = false)
    public void setRequestEnvelopeMerger(final RequestEnvelopeMerger requestEnvelopeMerger) {
        this.requestEnvelopeMerger = requestEnvelopeMerger;
    }
}
