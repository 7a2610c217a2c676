package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.line;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.mappings.TraitMappings;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.LineMutator;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates the line mutators that adapt a RAML to the request it is served for.
 */
public class LineMutatorsFactory {

    private static final Pattern BASE_URI = Pattern.compile("^baseUri:.*$");
    private static final Pattern TRAIT_USE = Pattern.compile("^\\s*(-\\s*)?is\\s*:.*$");

    /**
     * @param baseUri      the request's base URI
     * @param externalUrl  the external URL that replaces the base URI; may be null
     * @param apiBasePath  path appended to the base URI, e.g. the listing's path
     * @return a mutator for the RAML's baseUri, then one per trait mapping
     */
    public List<LineMutator> create(final TraitMappings traitMappings, final URI baseUri, final URI externalUrl,
            final String apiBasePath) {
        final List<LineMutator> result = new ArrayList<>();
        final String base = withoutTrailingSlash((externalUrl != null ? externalUrl : baseUri).toString());
        final String path = apiBasePath == null || apiBasePath.isEmpty() || apiBasePath.startsWith("/") ? apiBasePath : "/" + apiBasePath;
        final String baseUriLine = "baseUri: " + withoutTrailingSlash(base + (path == null ? "" : path));
        result.add(line -> BASE_URI.matcher(line).matches() ? baseUriLine : line);
        for (final Map.Entry<String, String> mapping : traitMappings.getMappings().entrySet()) {
            final Pattern reference = Pattern.compile("(?<=[\\[,\\s])" + Pattern.quote(mapping.getKey()) + "(?=[\\],\\s]|$)");
            final String replacement = Matcher.quoteReplacement(mapping.getValue());
            result.add(line -> TRAIT_USE.matcher(line).matches() ? reference.matcher(line).replaceAll(replacement) : line);
        }
        return result;
    }

    private static String withoutTrailingSlash(final String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
