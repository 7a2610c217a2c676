/*
 * Wraps a RAML parser ResourceLoader so that each resource it fetches passes through a
 * StreamMutator before the parser reads it.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.RamlStreamChain;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.StreamMutator;

import java.io.IOException;
import java.io.InputStream;

import org.raml.parser.loader.ResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutatingResourceLoader implements ResourceLoader {

    private static final Logger LOG = LoggerFactory.getLogger(MutatingResourceLoader.class);

    private final ResourceLoader resourceLoader;
    private final StreamMutator streamMutator;

    public MutatingResourceLoader(final ResourceLoader resourceLoader, final StreamMutator streamMutator) {
        this.resourceLoader = resourceLoader;
        this.streamMutator = streamMutator;
    }

    @Override
    public InputStream fetchResource(String resource) {
        InputStream result = resourceLoader.fetchResource(resource);

        // A null result (resource not found) is passed on unchanged.
        if (result != null) {
            try {
                result = RamlStreamChain.fromStream(result).addMutator(streamMutator).readFromStream();
            } catch (IOException e) {
                // On IOException, the unmutated stream from the wrapped loader is returned.
                LOG.error("IO Exception processing file '" + resource + "': " + e.getMessage(), e);
            }
        }

        return result;
    }
}
