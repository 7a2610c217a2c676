/*
 * Chain step that expands the input RAML to the output through DefaultRamlExpander, using the mode
 * given at construction. For each expansion it installs a document-builder provider whose resource
 * loader is wrapped in MutatingResourceLoader together with the line mutator. The source URL from
 * the chain is handed to the expander so that includes resolve against it.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.StreamMutator;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand.DefaultRamlExpander;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand.MutatingResourceLoader;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand.RamlDocumentBuilderProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.raml.parser.loader.ResourceLoader;

/**
 * Expands a RAML through {@link DefaultRamlExpander}; every included file passes through the given
 * line mutator first, so that it gets the same rewriting as the main file.
 */
public class ExpandingStreamMutator implements StreamMutator {

    /**
     * Kept as a StreamMutator so that the same step that rewrote the main file can be applied to
     * each loaded resource.
     */
    private final StreamMutator lineMutator;
    private final ExpandingMode expandingMode;

    public ExpandingStreamMutator(final StreamMutator lineMutator, final ExpandingMode expandingMode) {
        this.lineMutator = lineMutator;
        this.expandingMode = expandingMode;
    }

    @Override
    public void mutate(final InputStream input, final OutputStream output, final URL sourceUrl) throws IOException {
        // A new expander is built on every call and writes straight to this step's output, which
        // the chain buffers.
        final DefaultRamlExpander expander = DefaultRamlExpander.create(output, expandingMode);
        expander.setRamlDocumentBuilderProvider(new RamlDocumentBuilderProvider() {
            @Override
            protected ResourceLoader createResourceLoader(final URL source) {
                // super.createResourceLoader resolves a resource relative to the source and
                // returns null when it cannot be opened; the wrapper adds the line rewriting on
                // top.
                return new MutatingResourceLoader(super.createResourceLoader(source), lineMutator);
            }
        });
        // sourceUrl can be null when the chain was created without a URL; relative includes then
        // have no base to resolve against.
        expander.expand(input, sourceUrl);
    }
}
