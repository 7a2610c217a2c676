/*
 * Fetches context data as a JSON map with a RestClient GET, sending tenant and client headers.
 * When a context URL is configured, the location is first rewritten to point at it. The client
 * type must then match: no ExternalRestClient with a context URL, and no InternalRestClient
 * without one. An empty or invalid location yields a single null item rather than an error, while
 * a non-200 response becomes a ContextRepositoryException error.
 */
package com.calvitro.cdm.commons.enricher.service.context;

import com.calvitro.cdm.commons.restclient.RestClient;
import com.calvitro.cdm.commons.restclient.impl.ExternalRestClient;
import com.calvitro.cdm.commons.restclient.impl.InternalRestClient;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidationException;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.http.HttpStatus;

import rx.Observable;

/**
 * The default repository implementation takes url for data from msg and then reads the data from repository
 */
public class DefaultContextRepository implements ContextRepository {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultContextRepository.class);

    private String hybrisClient;
    private RestClient contextRepositoryClient;
    /**
     * This is optional. When set, locations are rerouted to it and an ExternalRestClient is
     * refused.
     */
    private String contextUrl;

    @Override
    public Observable<Map<String, Object>> getSourceData(String tenant, String location) {
        // The location is rewritten before it is validated, so the URL check applies to the
        // address actually called.
        String finalLocation = getFinalLocation(tenant, location);
        LOG.debug("Checking source data for tenant {} and location {}", tenant, finalLocation);
        // This throws ValidationException synchronously, before any observable exists, so callers
        // get a thrown exception rather than an error signal.
        verifyRestClient();
        if (StringUtils.isNotEmpty(finalLocation) && isLocationValid(finalLocation)) {
            LOG.debug("Calling context on thread {}", Thread.currentThread().getName());
            return contextRepositoryClient.get(finalLocation, createHeaders(tenant), "ctx-get")
                    .flatMap(response -> {
                        LOG.trace("Got response from {} : {}", finalLocation, response.getStatus());
                        if (response.getStatus() == HttpStatus.OK.value()) {
                            // The body is read as a raw Map.
                            Map<String, Object> entity = response.readEntity(Map.class);
                            return Observable.just(entity);
                        }
                        // The response body is read as text and placed in the exception message
                        // together with the location and status.
                        return Observable.error(
                                new ContextRepositoryException(MessageFormat.format("Error reading data from {0}, status {1}, body {2}", finalLocation, response.getStatus(), response.readEntity(String.class))));
                    });
        }
        LOG.warn("Invalid location {}", finalLocation);
        // This emits one null item, which EnricherInternalEventProcessor treats as "no context
        // data".
        return Observable.just(null);
    }

    private void verifyRestClient() {
        if (StringUtils.isNotEmpty(contextUrl) && contextRepositoryClient instanceof ExternalRestClient) {
            throw new ValidationException("For direct call to context service the no oauth rest client must be used");
        }
        if (StringUtils.isEmpty(contextUrl) && contextRepositoryClient instanceof InternalRestClient) {
            throw new ValidationException("For call to context service via proxy the oauth rest client must be used");
        }
    }

    /**
     * Rewrites the location to point at the context url if one is set, otherwise keeps the location as it is
     */
    private String getFinalLocation(String tenant, String location) {
        // When there is no context URL or the location is null, the location is returned
        // unchanged.
        if (StringUtils.isEmpty(contextUrl) || location == null) {
            return location;
        }
        return location.replaceFirst(".*/" + Pattern.quote(tenant) + "/data/",
                Matcher.quoteReplacement(contextUrl + "/" + tenant + "/data/"));
    }

    private MultivaluedMap<String, Object> createHeaders(String tenant) {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("hybris-tenant", tenant);
        headers.putSingle("hybris-client", hybrisClient);
        return headers;
    }

    private boolean isLocationValid(String location) {
        try {
            // URI.create rejects bad syntax, and toURL rejects relative URIs and unknown
            // protocols. Any exception counts as an invalid location.
            URI.create(location).toURL();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Required
    public void setContextRepositoryClient(RestClient contextRepositoryClient) {
        this.contextRepositoryClient = contextRepositoryClient;
    }

    @Required
    public void setHybrisClient(String hybrisClient) {
        this.hybrisClient = hybrisClient;
    }

    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }

}
