package com.sap.cloud.yaas.servicesdk.apiconsole.web;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.RamlStreamChain;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.RewritingException;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.ExpandingMode;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.ExpandingStreamMutator;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.LineBasedStreamMutator;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.LineMutator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.ws.rs.core.StreamingOutput;

/**
 * Writes the RAML at a URL with every line rewritten and, unless the mode is NONE or FALSE or the
 * file cannot be expanded, expanded.
 */
public class RamlStreamingOutput implements StreamingOutput {

    private final URL ramlUrl;
    private final List<LineMutator> mutators;
    private final ExpandingMode expandingMode;

    public RamlStreamingOutput(final URL ramlUrl, final List<LineMutator> mutators, final ExpandingMode expandingMode) {
        this.ramlUrl = ramlUrl;
        this.mutators = mutators;
        this.expandingMode = expandingMode;
    }

    @Override
    public void write(final OutputStream output) throws IOException {
        final LineBasedStreamMutator lineMutator = new LineBasedStreamMutator(mutators);
        final boolean expand = expandingMode != ExpandingMode.NONE && expandingMode != ExpandingMode.FALSE;
        try (InputStream input = ramlUrl.openStream()) {
            RamlStreamChain.fromStream(input, ramlUrl).addMutator(lineMutator)
                    .addMutator(expand ? new ExpandingStreamMutator(lineMutator, expandingMode) : null).writeToStream(output);
        } catch (final RewritingException e) {
            // As in the RAML rewriter filter, a file that cannot be expanded (a JSON schema, for
            // example) is written without expansion; the chain buffers each step, so nothing was
            // written yet.
            try (InputStream input = ramlUrl.openStream()) {
                RamlStreamChain.fromStream(input, ramlUrl).addMutator(lineMutator).writeToStream(output);
            }
        }
    }
}
