/*
 * JAX-RS resource under /api-console that serves the console page and static files from a "static"
 * folder beside this class. It redirects bare requests to the console location, reports the app
 * version, and streams RAML files from the /api classpath folder with their lines rewritten. A
 * RAML request resolves the file against the /api folder and derives an external URL from the
 * header. It then builds line mutators from the trait mappings, the request base URI, the external
 * URL and the listing path. The result is wrapped in a RamlStreamingOutput whose expansion
 * combines the request flag with the instance-wide switch. Setters configure an instance before it
 * is registered.
 */
package com.sap.cloud.yaas.servicesdk.apiconsole.web;

import com.sap.cloud.yaas.servicesdk.apiconsole.model.AppInfo;
import com.sap.cloud.yaas.servicesdk.apiconsole.utils.ApiConsoleLocationProvider;
import com.sap.cloud.yaas.servicesdk.apiconsole.utils.AppInfoReader;
import com.sap.cloud.yaas.servicesdk.apiconsole.utils.RamlFilePathProvider;
import com.sap.cloud.yaas.servicesdk.apiconsole.utils.StaticResourceUtils;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.filter.ExternalUrlHeaderUtil;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mappings.TraitMappings;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.ExpandingMode;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.LineMutator;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.line.LineMutatorsFactory;
import com.sap.cloud.yaas.servicesdk.security.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api-console")
public class ApiConsoleEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(ApiConsoleEndpoint.class);

    private static final String STATIC_CONTENTS_SUBPACKAGE = "static";
    private static final String INDEX = "index.html";

    private final LineMutatorsFactory lineMutatorFactory = new LineMutatorsFactory();
    private final AppInfoReader appInfoReader = new AppInfoReader();

    /**
     * Replaceable through setBaseLocationProvider; used for every redirect and RAML lookup.
     */
    private ApiConsoleLocationProvider baseLocationProvider = new ApiConsoleLocationProvider();
    /**
     * Null until setTraitMappings is called; resolveMappings falls back to defaults in that case.
     */
    private TraitMappings traitMappings;
    private boolean ramlExpandEnabled = true;

    /**
     * Injected by the container; read only by getAppVersion.
     */
    @Context
    private ServletContext servletContext;


    @Path(INDEX)
    @GET
    public Response getConsole(
            @Context
            final UriInfo uriInfo,
            @QueryParam("raml")
            final String ramlQueryParam,
            @HeaderParam("hybris-external-url")
            final String externalUrlHeader) throws IOException {

        // Without a raml query parameter, the request is redirected to the sanitized URI the
        // location provider computes. With one, the bundled index.html is returned unchanged.
        if (ramlQueryParam == null) {
            final URI uri = SecurityUtils.sanitizeRemoteUrl(baseLocationProvider.getApiConsoleUri(uriInfo, externalUrlHeader));
            return baseLocationProvider.processRedirect(uri);
        } else {
            // A relative name resolves against this class's package, so this reads
            // static/index.html next to the class.
            final URL resource = getClass().getResource(STATIC_CONTENTS_SUBPACKAGE + "/" + INDEX);
            return Response.ok().type(MediaType.TEXT_HTML_TYPE).entity(IOUtils.toByteArray(resource.openStream())).build();
        }
    }


    @GET
    public final Response redirectFromRoot(
            @Context final UriInfo uriInfo,
            @HeaderParam("hybris-external-url") final String externalUrlHeader) {
        // A request to the bare root is redirected to the console URI with "index.html" appended
        // as a path segment.
        final URI uri =
                UriBuilder.fromUri(SecurityUtils.sanitizeRemoteUrl(baseLocationProvider.getApiConsoleUri(uriInfo, externalUrlHeader)))
                        .path(INDEX).build();
        return baseLocationProvider.processRedirect(uri);
    }

    @GET
    @Path("/app-version")
    @Produces(MediaType.APPLICATION_JSON)
    public AppInfo getAppVersion() {
        return appInfoReader.getAppVersion(servletContext);
    }

    @Deprecated
    @GET
    @Path("raml/{ramlResource: .*}")
    @Produces(MediaType.TEXT_PLAIN) // avoid response content encoding
    public Response getRamlResource(
            @Context final UriInfo uriInfo,
            @PathParam("ramlResource") final String ramlResource,
            @HeaderParam("hybris-external-url") final String externalUrlHeader,
            @QueryParam("expand") final Boolean expand) {

        LOG.trace("raml resource context : " + ramlResource);

        final URL pathUrl;
        try {
            // An IllegalStateException, such as getContextPath throws when the /api folder is
            // missing, is turned into a 404.
            pathUrl = getResourceUrl(ramlResource);
        } catch (final IllegalStateException e) {
            throw new NotFoundException("RAML Resource not found.", e);
        }
        final URI externalUrl = resolveExternalUrl(externalUrlHeader);
        // The request base URI and the external URL are both sanitized before they reach the
        // mutators. The external URL is null when the header is not external.
        final List<LineMutator> mutators = getLineMutators(SecurityUtils.sanitizeRemoteUrl(uriInfo.getBaseUri()), ramlResource,
                SecurityUtils.sanitizeRemoteUrl(externalUrl));
        return Response.ok().entity(
                asRamlStreamingOutput(
                        expand != null && !expand ? ExpandingMode.NONE : ExpandingMode.FULL,
                        pathUrl,
                        mutators)).build();
    }

    @Deprecated
    @GET
    @Path("raml/")
    @Produces(MediaType.TEXT_PLAIN) // avoid response content encoding
    public Response getDefaultRamlResource(@Context final UriInfo uriInfo, @HeaderParam("hybris-external-url") final String externalUrlHeader,
                                           @QueryParam("expand") final Boolean expand) {
        // Uses the provider's relative RAML URI as the resource name, so the same resolution,
        // mutators and expansion rules apply.
        return getRamlResource(uriInfo, baseLocationProvider.getRelativeRamlUri(), externalUrlHeader, expand);
    }

    /**
     * Resolves a given RAML resource to a URL.
     *
     * @param ramlResource Relative url via which to access a resource (e.g. order-service.raml)
     * @return url to given resource
     */
    protected URL getResourceUrl(final String ramlResource) {
        // The /api folder is looked up again on every call.
        return baseLocationProvider.resolveRamlResource(getContextPath(), ramlResource);
    }

    /**
     * Resolves the path of the /api folder on the classpath.
     *
     * @return path to root folder system-wide
     */
    protected java.nio.file.Path getContextPath() {
        // The leading slash makes the lookup absolute from the classpath root, unlike the relative
        // static lookups.
        final URL rootPathUrl = this.getClass().getResource("/api");
        if (rootPathUrl == null) {
            LOG.error("Cannot determine root folder, as no /api folder is present on the classpath");
            throw new IllegalStateException("Cannot determine root folder, as no /api folder is present on the classpath");
        }

        try {
            // A URL that cannot become a URI fails the same way as a missing folder, with an
            // IllegalStateException.
            final URI rootPath = rootPathUrl.toURI();
            if (LOG.isTraceEnabled()) {
                LOG.trace("Root context application path: " + rootPath);
            }
            return Paths.get(rootPath);
        } catch (final URISyntaxException e) {
            LOG.error("Cannot determine root folder", e);
            throw new IllegalStateException("Cannot determine root folder", e);
        }
    }

    /**
     * Initializes RamlStreamingOutput so it can be handled by jersey itself.
     *
     * @param expand       requested expanding mode, defines whether to inline all imports.
     * @param resourceFile URL of the data that will be rewritten
     * @param mutators     list of LineMutators to be applied on each line
     * @return streaming output, outputs the file content replaced via the given mutators
     */
    protected RamlStreamingOutput asRamlStreamingOutput(final ExpandingMode expand, final URL resourceFile, final List<LineMutator> mutators) {
        // FULL is passed only when both the instance switch and the requested mode allow
        // expansion.
        return new RamlStreamingOutput(resourceFile, mutators, expandEnabled(ramlExpandEnabled, expand) ? ExpandingMode.FULL : ExpandingMode.NONE);
    }

    /**
     * Verifies whether raml inline expansion is enabled.
     *
     * @param expand global value for expansion
     * @param flag   expanding mode given by input parameters
     * @return true if expansion is allowed
     */
    protected boolean expandEnabled(final boolean expand, final ExpandingMode flag) {
        // A null mode defers to the global flag; NONE or FALSE disable expansion; any other mode
        // yields the global flag. Examples: (true, FULL) gives true, (true, NONE) gives false,
        // (false, FULL) gives false.
        if (flag == null) {
            return expand;
        } else {
            return !ExpandingMode.NONE.equals(flag) && !ExpandingMode.FALSE.equals(flag) && expand;
        }
    }

    /**
     * returns a list of set of LineMutators to be applied on the raml file or fragments.
     *
     * @param uri         base uri of the current request
     * @param ramlContext current raml Context
     * @param externalUrl currently used external Url
     * @return instantiated mutators objects
     */
    protected List<LineMutator> getLineMutators(final URI uri, final String ramlContext, final URI externalUrl) {
        // A new provider rereads the listing on each call. The listing path is non-empty only when
        // ramlContext equals "api/" plus the listed file name; otherwise it is "".
        final String listingPath = new RamlFilePathProvider().getApiBaseUri(ramlContext);
        return lineMutatorFactory.create(resolveMappings(), uri, externalUrl, listingPath);
    }

    private URI resolveExternalUrl(final String externalUrlHeader) {
        URI result = null;
        if (ExternalUrlHeaderUtil.isExternal(externalUrlHeader)) {
            result = ExternalUrlHeaderUtil.asExternalUri(externalUrlHeader);
        }
        return result != null ? result : null;
    }

    /**
     * the loaded mappings or the defaults already initialized in this instance
     */
    private TraitMappings resolveMappings() {
        // Mappings that are null or empty are replaced by getDefaultMappings, which builds a new
        // default set on each call.
        return traitMappings == null || traitMappings.getMappings().isEmpty() ? getDefaultMappings() : traitMappings;
    }

    @GET
    @Path("/{directory}/{file}")
    public Response getStaticResource(@PathParam("directory") final String directory, @PathParam("file") final String file) throws IOException {
        // Both segments are validated before they are joined into a classpath name, so a rejected
        // segment raises PathTraversalException before any lookup.
        StaticResourceUtils.assertPathSegmentIsSecure(directory);
        StaticResourceUtils.assertPathSegmentIsSecure(file);

        final String staticRersourcePath = STATIC_CONTENTS_SUBPACKAGE + "/" + directory + "/" + file;
        // Resolved relative to this class's package, under its static folder.
        final URL resource = getClass().getResource(staticRersourcePath);

        final Response.ResponseBuilder resultBuilder;
        if (resource != null) {
            try (InputStream stream = resource.openStream()) {
                resultBuilder = Response.ok().entity(IOUtils.toByteArray(stream));
            }
        } else {
            resultBuilder = Response.status(Response.Status.NOT_FOUND);
        }
        // The content type is guessed from the file name and is set on the 404 response as well.
        resultBuilder.type(ResponseUtils.guessContentTypeHeader(file));
        return resultBuilder.build();
    }

    public void setBaseLocationProvider(final ApiConsoleLocationProvider baseLocationProvider) {
        this.baseLocationProvider = baseLocationProvider;
    }

    public void setTraitMappings(final TraitMappings traitMappings) {
        this.traitMappings = traitMappings;
    }

    /**
     * Applies to every RAML response of this instance; a request can narrow expansion but never
     * widen it.
     */
    public void setRamlExpand(final boolean enabled) {
        this.ramlExpandEnabled = enabled;
    }

    /**
     * Protected so subclasses can supply other fallback mappings.
     */
    protected TraitMappings getDefaultMappings() {
        return TraitMappings.builder().withDefaultTraits().build();
    }
}
