package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.raml.parser.loader.ResourceLoader;
import org.raml.parser.visitor.RamlDocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives RAML document builders whose includes are resolved relative to the RAML's source URL
 * (classpath and file URLs, http(s) through URL.openStream).
 */
public class RamlDocumentBuilderProvider {

    private static final Logger LOG = LoggerFactory.getLogger(RamlDocumentBuilderProvider.class);

    public RamlDocumentBuilder getBuilder(final URL sourceUrl) throws URISyntaxException, MalformedURLException {
        return new RamlDocumentBuilder(createResourceLoader(sourceUrl));
    }

    /**
     * The loader of included resources; returns null for a resource that cannot be opened.
     */
    protected ResourceLoader createResourceLoader(final URL sourceUrl) {
        return resource -> {
            try {
                return new URL(sourceUrl, resource).openStream();
            } catch (final IOException e) {
                LOG.warn("Cannot load RAML resource '{}' relative to {}", resource, sourceUrl, e);
                return null;
            }
        };
    }
}
