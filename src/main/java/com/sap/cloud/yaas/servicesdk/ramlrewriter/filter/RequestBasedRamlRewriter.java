/*
 * Rewrites a RAML byte array according to the current request: the line mutators get the request's
 * base URL and, if the external-URL header is accepted, an external URL, both sanitized. The
 * expand query parameter picks an ExpandingMode; for any mode other than NONE or FALSE, an
 * expanding mutator is built around the line-based one. Both mutators are added to a
 * RamlStreamChain that reads the input bytes and writes to an output buffer. If mutator setup
 * raises BadRequestException, the input is written through an unmutated chain instead. The trait
 * mappings are mutable state that the filter's init may replace.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.filter;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.RamlStreamChain;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mappings.TraitMappings;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.ExpandingMode;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.ExpandingStreamMutator;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.LineBasedStreamMutator;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.LineMutator;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.line.LineMutatorsFactory;
import com.sap.cloud.yaas.servicesdk.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequestBasedRamlRewriter {

    private static final Logger LOG = LoggerFactory.getLogger(RequestBasedRamlRewriter.class);

    /**
     * The value is matched against ExpandingMode constant names without regard to case.
     */
    private static final String QUERY_PARAM_EXPAND = "expand";

    private static final int HTTPS_DEFAULT_PORT = 443;
    private static final int HTTP_DEFAULT_PORT = 80;

    /**
     * For these modes no expanding mutator is created.
     */
    private static final EnumSet<ExpandingMode> NOOP_EXPANDING_MODES = EnumSet.of(ExpandingMode.NONE, ExpandingMode.FALSE);

    private final LineMutatorsFactory lineMutatorFactory = new LineMutatorsFactory();

    private TraitMappings traitMappings;

    RequestBasedRamlRewriter() {
        this(null);
    }

    RequestBasedRamlRewriter(final TraitMappings traitMappings) {
        // A null argument gives the builder's default traits.
        this.traitMappings = traitMappings != null ? traitMappings : TraitMappings.builder().withDefaultTraits().build();
    }

    public byte[] rewrite(final byte[] ramlResource, final HttpServletRequest request) throws IOException {
        // ServletContext.getResource returns null when nothing is mapped at that path; the URL is
        // handed to the chain as the RAML's source location.
        URL ramlSourceUrl = request.getServletContext().getResource(getResourcePath(request));

        InputStream ramlInputStream = new ByteArrayInputStream(ramlResource);
        ByteArrayOutputStream ramlOutputStream = new ByteArrayOutputStream(ramlResource.length);

        try { // This try block is for handling mutator creation errors as early as possible
            Optional<URI> externalUrl = resolveExternalUrl(request);

            // With no accepted external URL, null is passed for it.
            List<LineMutator> mutators = getLineMutators(SecurityUtils.sanitizeRemoteUrl(getBaseUrl(request)),
                    externalUrl.isPresent() ? SecurityUtils.sanitizeRemoteUrl(externalUrl.get()) : null);

            LineBasedStreamMutator lineBasedStreamMutator = new LineBasedStreamMutator(mutators);
            ExpandingMode expandingMode = determineExpandingMode(request);
            // The expanding mutator receives the line-based mutator as well as the mode.
            ExpandingStreamMutator expandingStreamMutator =
                    NOOP_EXPANDING_MODES.contains(expandingMode) ? null : new ExpandingStreamMutator(lineBasedStreamMutator,
                            expandingMode);

            RamlStreamChain.fromStream(ramlInputStream, ramlSourceUrl).addMutator(lineBasedStreamMutator)
                    .addMutator(expandingStreamMutator).writeToStream(ramlOutputStream);
        } catch (final BadRequestException e) {
            LOG.error("Error while creating RAML mutators: " + e.getMessage() + ". Skipping RAML rewriting.", e);
            // Writes the input through a chain with no mutators, so the unchanged RAML is written.
            RamlStreamChain.fromStream(ramlInputStream, ramlSourceUrl).writeToStream(ramlOutputStream);
        }

        return ramlOutputStream.toByteArray();
    }

    private List<LineMutator> getLineMutators(final URI baseUri, final URI externalUrl) {

        return lineMutatorFactory.create(traitMappings, baseUri, externalUrl, "");
    }

    /**
     * Example: servlet path "/meta-data" with path info "/api.raml" gives "/meta-data/api.raml";
     * without path info only "/meta-data" is used.
     */
    private static String getResourcePath(final HttpServletRequest request) {
        final String pathInfo = request.getPathInfo();

        if (pathInfo != null) {
            return request.getServletPath() + pathInfo;
        } else {
            return request.getServletPath();
        }
    }

    private static URI getBaseUrl(final HttpServletRequest request) {

        int port =
                ("http".equals(request.getScheme()) && request.getServerPort() == HTTP_DEFAULT_PORT)
                        || ("https".equals(request.getScheme()) && request.getServerPort() == HTTPS_DEFAULT_PORT) ? -1 : request
                        .getServerPort();

        try {
            return new URI(request.getScheme(), null, request.getServerName(), port, request.getContextPath(), null, null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot determine base URL", e);
        }
    }

    /**
     * The header is used only if ExternalUrlHeaderUtil.isExternal accepts it; a null conversion
     * result also yields an empty Optional.
     */
    private static Optional<URI> resolveExternalUrl(final HttpServletRequest request) {
        URI result = null;
        final String externalUrl = request.getHeader("hybris-external-url");
        if (ExternalUrlHeaderUtil.isExternal(externalUrl)) {
            result = ExternalUrlHeaderUtil.asExternalUri(externalUrl);
        }

        return result == null ? Optional.empty() : Optional.of(result);
    }

    private static ExpandingMode determineExpandingMode(final HttpServletRequest request) {
        // A missing parameter becomes "", which valueOf rejects, so the mode is NONE; "full" maps
        // to FULL; any unknown value also gives NONE.
        String expandParam = Optional.ofNullable(request.getParameter(QUERY_PARAM_EXPAND)).orElse("");
        try {
            return Enum.valueOf(ExpandingMode.class, expandParam.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ExpandingMode.NONE;
        }
    }

    public TraitMappings getTraitMappings() {
        return traitMappings;
    }

    public void setTraitMappings(final TraitMappings traitMappings) {
        this.traitMappings = traitMappings;
    }

    /**
     * Each entry "a;b" calls builder.fromTrait("b", "a"): the second part comes first, after
     * trimming. A null or empty string builds mappings with no entries, since the builder does not
     * add default traits here. split(";") drops trailing empty parts, so "a;" has one part and
     * throws, as does "a;b;c".
     */
    public void setTraitMappings(final String traitMappingsString) {
        final TraitMappings.TraitMappingBuilder builder = TraitMappings.builder();

        if (traitMappingsString != null && !traitMappingsString.isEmpty()) {
            final String[] traitMappingStrings = traitMappingsString.split(",");
            for (String traitMappingString : traitMappingStrings) {
                final String[] traitMapping = traitMappingString.split(";");
                if (traitMapping.length != 2) {
                    throw new IllegalArgumentException("Invalid trait replacement definition '" + traitMappingString + "'");
                }
                builder.fromTrait(traitMapping[1].trim(), traitMapping[0].trim());
            }
        }

        // Assigned only after every entry parsed, so an invalid entry leaves the previous mappings
        // in place.
        traitMappings = builder.build();
    }
}
