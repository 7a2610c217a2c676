package com.sap.cloud.yaas.servicesdk.apiconsole.utils;

import com.sap.cloud.yaas.servicesdk.security.PathTraversalException;
import com.sap.cloud.yaas.servicesdk.security.SecurityUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class capable of retrieving the internal location of the API Console
 * resource and redirect to that resource if it exists.
 */
public class ApiConsoleLocationProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ApiConsoleLocationProvider.class);
    private static final String REQUESTED_RESOURCE_DOES_NOT_EXIST = "Requested resource does not exist.";
    public static final String RAML_QUERY_PARAM = "raml";

    private final RamlFilePathProvider ramlFilePathProvider = new RamlFilePathProvider();

    public Response processRedirect(URI uriToRedirectTo) {
        return Response.temporaryRedirect(uriToRedirectTo).build();
    }

    /**
     * Uses the external URL header when it is reported external, otherwise the request URI. The
     * raml query parameter is then added, e.g. a resource path "a.raml" gives raml=raml/a.raml.
     */
    public URI getApiConsoleUri(UriInfo baseUri, String externalUrlHeader) {
        URI result = null;

        if (com.sap.cloud.yaas.servicesdk.ramlrewriter.filter.ExternalUrlHeaderUtil.isExternal(externalUrlHeader)) {
            result = com.sap.cloud.yaas.servicesdk.ramlrewriter.filter.ExternalUrlHeaderUtil.asExternalUri(externalUrlHeader);
        } else {
            result = baseUri.getRequestUri();
        }

        return UriBuilder.fromUri(result)
                .queryParam(RAML_QUERY_PARAM, "raml/" + getRelativeRamlUri())
                .build();
    }

    public String getRelativeRamlUri() {
        return ramlFilePathProvider.getRamlResourcePath();
    }

    /**
     * Before resolving the full raml location first check if it is under
     * <code>api</code> folder, in context of <code>basePath</code> folder.
     */
    public URL resolveRamlResource(Path basePath, String resource) {
        // The "api/" prefix is stripped before sanitizing, so "api/x.raml" is looked up as x.raml
        // under basePath. Without the prefix an exception is thrown before any file access.
        Path path = SecurityUtils.sanitizePath(basePath, stripApiPathFromRamlFile(resource));

        if (!path.toFile().exists()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("RAML file located in '%s' not found ", path.toString()));
            }

            // A missing file is reported with the same exception type as a rejected path, so
            // callers cannot tell the two apart.
            throw new PathTraversalException(REQUESTED_RESOURCE_DOES_NOT_EXIST);
        }

        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            LOG.error(String.format("RAML file located in '%s' not found, invalid url format ", path.toString()), e);
            throw new PathTraversalException(REQUESTED_RESOURCE_DOES_NOT_EXIST, e);
        }
    }

    /**
     * This method strips the context path coming from request. If strippable
     * prefix is not found then an exception is thrown.
     *
     * @throws PathTraversalException
     *             if strippable prefix (<code>api/</code>) was not found
     */
    private Path stripApiPathFromRamlFile(String ramlResource) throws PathTraversalException {
        // The prefix check is case sensitive; "API/x.raml" is rejected.
        if (ramlResource.startsWith("api/")) {
            return Paths.get(ramlResource.substring("api/".length()));
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Retrieved RAML resource is not in the context of the api folder :" + ramlResource);
        }

        throw new PathTraversalException("Retrieved RAML resource is not in the context of the api folder.");
    }
}
