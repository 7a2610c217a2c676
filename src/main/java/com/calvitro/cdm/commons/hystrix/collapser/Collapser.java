/*
 * Merges REST sub-requests made within one Hystrix request context into a single POST to a batch
 * endpoint, then splits the reply back per caller. Each instance carries one RequestEnvelope, and
 * Hystrix groups instances that share a collapser key made of the command name and the tenant.
 * Hystrix hands the gathered envelopes to createCommand, which builds a BatchRequest keyed by
 * request id, resolves the single tenant, and builds the URL and headers. It then asks the command
 * provider for a command that performs the HTTP call. Once that command finishes,
 * mapResponseToRequests matches each SubResponse by request id and completes or fails each caller
 * separately.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.collapser.model.BatchRequest;
import com.calvitro.cdm.commons.hystrix.collapser.model.BatchResponse;
import com.calvitro.cdm.commons.hystrix.collapser.model.SubRequest;
import com.calvitro.cdm.commons.hystrix.collapser.model.SubResponse;
import com.calvitro.cdm.commons.restclient.CollapsibleCommandConfig;
import com.netflix.hystrix.HystrixCollapser;
import com.netflix.hystrix.HystrixCollapserKey;
import com.netflix.hystrix.HystrixCollapserProperties;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func0;

/**
 * The batch result is a BatchResponse, each caller receives a JAX-RS Response, and each caller's
 * argument is its RequestEnvelope.
 */
public class Collapser extends HystrixCollapser<BatchResponse, Response, RequestEnvelope> {

    private static final Logger LOG = LoggerFactory.getLogger(Collapser.class);

    /**
     * A regex for the literal {tenant} placeholder in the configured batch path.
     */
    private static final String TENANT_PATTERN = "\\{tenant\\}";

    private final CollapsibleCommandConfig config;
    private final CollapserHystrixCommandProvider commandProvider;
    private final Client client;
    private final RequestEnvelope requestEnvelope;

    /**
     * A type token that lets readEntity deserialize the batch body into a map from request id to
     * SubResponse.
     */
    static final GenericType<Map<String, SubResponse>> SUBRESPONSES_MAP = new GenericType<Map<String, SubResponse>>() { };

    public Collapser(CollapsibleCommandConfig config,
                     CollapserHystrixCommandProvider commandProvider,
                     Client client,
                     RequestEnvelope requestEnvelope) {
        // Request scope limits batching to calls made in the same Hystrix request context. Batch
        // size and the timer window come from the config, and Hystrix's own request cache is
        // turned off.
        super(Setter
                   .withCollapserKey(HystrixCollapserKey.Factory.asKey(prepareCollapserKey(config, requestEnvelope)))
                   .andScope(Scope.REQUEST)
                   .andCollapserPropertiesDefaults(
                       HystrixCollapserProperties.Setter()
                           .withMaxRequestsInBatch(config.getMaxRequestsInBatch())
                           .withTimerDelayInMilliseconds(config.getDelayMs())
                           .withRequestCacheEnabled(false)));

        // Request scope needs a context on the current thread, so construction fails here with a
        // clear message instead of later inside Hystrix.
        verifyHystrixContextIsInitialized();

        this.config = config;
        this.commandProvider = commandProvider;
        this.client = client;
        this.requestEnvelope = requestEnvelope;
    }

    private void verifyHystrixContextIsInitialized() {
        if (!HystrixRequestContext.isCurrentThreadInitialized()) {
            throw new IllegalStateException("Hystrix request context is not initialized");
        }
    }

    /**
     * For example, command 'getProducts' and tenant 'acme' give 'getProducts-acme', so requests
     * for different tenants never share a batch. It throws if the sub-request lacks the tenant
     * header.
     */
    private static String prepareCollapserKey(CollapsibleCommandConfig config, RequestEnvelope requestEnvelope) {
        Optional<String> optionalTenant = extractTenant(requestEnvelope.getSubRequest());

        String tenant = optionalTenant.orElseThrow(() -> new CollapserException("Header hybris-tenant must be set"));
        return config.getCommand() + "-" + tenant;
    }

    @Override
    public RequestEnvelope getRequestArgument() {
        return requestEnvelope;
    }

    @Override
    protected HystrixCommand<BatchResponse> createCommand(Collection<CollapsedRequest<Response, RequestEnvelope>> collapsedRequests) {
        // Collectors.toMap throws IllegalStateException on duplicate request ids, so ids must be
        // unique within a batch.
        Map<String, SubRequest> requests = collapsedRequests.stream()
                                            .map(CollapsedRequest::getArgument)
                                            .collect(Collectors.toMap(RequestEnvelope::getRequestId, RequestEnvelope::getSubRequest));
        BatchRequest batchRequest = new BatchRequest(requests);

        return createCommand(batchRequest);
    }


    /**
     * Tenant, URL and headers are computed eagerly. A mixed-tenant or tenant-less batch therefore
     * fails here, wrapped in CollapserException, before any HTTP call is made.
     */
    public HystrixCommand<BatchResponse> createCommand(BatchRequest batchRequest) {
        try {
            LOG.debug("Processing batch containing {} requests", batchRequest.getRequests().size());

            String tenant = extractTenant(batchRequest);

            String url = createUrl(tenant);
            MultivaluedMap<String, Object> headers = prepareHeaders(tenant);
            LOG.debug("Processing batch propagating headers {} ", headers);

            // The deferred body of the Hystrix command. It posts the map of sub-requests as JSON
            // and expects back a map from request id to SubResponse.
            Func0<BatchResponse> collapsedCall = () -> {
                try {
                    WebTarget webTarget = client.target(url);
                    Response response = webTarget.request()
                            .headers(headers)
                            .post(Entity.json(batchRequest.getRequests()));

                    final int status = response.getStatus();

                    // Any non-2xx status fails the whole batch, and the response body text goes
                    // into the exception message.
                    if (!Response.Status.Family.SUCCESSFUL.equals(Response.Status.Family.familyOf(status))) {
                        String payload = response.readEntity(String.class);
                        throw new CollapserException("Batched endpoint returns status " + status + " payload: " + payload);
                    }

                    Map<String, SubResponse> responses = response.readEntity(Collapser.SUBRESPONSES_MAP);

                    return new BatchResponse(responses);
                } catch (Exception e1) {
                    // This also wraps the CollapserException thrown above for a bad status, so
                    // callers find it as the cause.
                    throw new CollapserException("Collapsed response error", e1);
                }
            };

            return commandProvider.createCommand(config, url, collapsedCall);
        } catch (Exception e) {
            throw new CollapserException("Collapsed request error", e);
        }
    }

    /**
     * The tenant is the set of distinct header values across all sub-requests. For example, two
     * requests with 'a' and one without the header give {'a'} and pass, while 'a' plus 'b' fails.
     * Sub-requests without the header are ignored as long as at least one carries it.
     */
    private String extractTenant(BatchRequest batchRequest) throws CollapserException {
        Set<String> tenants = batchRequest.getRequests().values().stream()
            .map(Collapser::extractTenant)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toSet());

        if (tenants.size() > 1) {
            LOG.error("Multi tenant request in collapsing: {}", tenants);
            throw new CollapserException("Collapsed requests must be for one tenant");
        } else if (tenants.size() == 0) {
            throw new CollapserException("Collapsed request must defined header hybris-tenant");
        }
        return tenants.iterator().next();
    }

    /**
     * Returns empty when the headers are null or lack the tenant header; only the header's first
     * value is used.
     */
    private static Optional<String> extractTenant(SubRequest subRequest) {
        return Optional.ofNullable(subRequest.getHeaders())
            .flatMap(headers -> Optional.ofNullable((String) subRequest.getHeaders().getFirst("hybris-tenant")));
    }

    private String createUrl(String tenant) {
        String relativePath = config.getRelativeBatchEndpointPath().replaceAll(TENANT_PATTERN, tenant);
        return config.getServiceUrl() + (relativePath.startsWith("/") ? relativePath : "/" + relativePath);
    }

    /**
     * The batch call carries only the tenant, client and optional scopes headers. The
     * sub-requests' own headers are not copied onto it.
     */
    private MultivaluedMap<String, Object> prepareHeaders(String tenant) {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.add("hybris-tenant", tenant);
        headers.add("hybris-client", config.getHybrisClient());
        config.getScopes().ifPresent(scopes -> headers.add("hybris-scopes", scopes));
        return headers;
    }

    @Override
    protected void mapResponseToRequests(BatchResponse batchResponse, Collection<CollapsedRequest<Response, RequestEnvelope>> collapsedRequests) {
        Map<String, SubResponse> responses = batchResponse.getResponses();
        // Each caller is completed on its own, so a missing sub-response or an unknown status
        // fails only that caller and not the rest of the batch.
        collapsedRequests.forEach(request -> {
            String subRequestId = request.getArgument().getRequestId();
            SubResponse subResponse = responses.get(subRequestId);

            try {
                request.setResponse(toResponse(subResponse, request));
            } catch (CollapserException e) {
                LOG.debug("Collapser - Error for subrequest " + request.getArgument().getRequestId(), e);
                request.setException(e);
            }
        });
    }

    private Response toResponse(SubResponse subResponse, CollapsedRequest<Response, RequestEnvelope> request) {
        if (subResponse == null) {
            throw new CollapserException("Collapsed response error - no response for subrequest");
        }
        // fromStatusCode returns null for codes not in the Response.Status enum, such as 299, so
        // such sub-responses are rejected.
        Response.Status status = Response.Status.fromStatusCode(subResponse.getStatusCode());
        if (status == null) {
            throw new CollapserException(String.format("Batch endpoint returned subresponse with invalid status code '%d'", subResponse.getStatusCode()));
        }

        LOG.debug("Collapser - create response for subrequest " + request.getArgument().getRequestId() +
                  "; response status: " + subResponse.getStatusCode() + ", response body: " + subResponse.getBody().orElseGet(() -> "null"));

        return new CollapserResponse(subResponse);
    }
}
