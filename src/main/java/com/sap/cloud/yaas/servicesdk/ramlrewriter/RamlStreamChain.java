/*
 * Runs a source stream through a list of mutators and writes the result to a caller's output.
 * Callers create a chain with fromStream, add mutators with addMutator and finish with
 * writeToStream or readFromStream. The URL given at creation goes to each mutator so that it can
 * resolve relative references. Each step is buffered completely in memory before the next one
 * starts.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Passes a stream through mutators in the order they were added; without mutators the content is
 * copied unchanged.
 */
public final class RamlStreamChain {

    private final InputStream source;
    private final URL sourceUrl;
    /**
     * Mutators run in the order they were added. Nothing stops writeToStream from being called
     * twice, but the source can be read only once.
     */
    private final List<StreamMutator> mutators = new ArrayList<>();

    private RamlStreamChain(final InputStream source, final URL sourceUrl) {
        this.source = source;
        this.sourceUrl = sourceUrl;
    }

    public static RamlStreamChain fromStream(final InputStream source) {
        return new RamlStreamChain(source, null);
    }

    public static RamlStreamChain fromStream(final InputStream source, final URL sourceUrl) {
        return new RamlStreamChain(source, sourceUrl);
    }

    /**
     * Adds a mutator; null is skipped.
     */
    public RamlStreamChain addMutator(final StreamMutator mutator) {
        // Skipping null lets callers pass a conditional mutator inline, such as "expand ? mutator
        // : null", without breaking the chain.
        if (mutator != null) {
            mutators.add(mutator);
        }
        return this;
    }

    /**
     * The result is fully held in memory, so callers get an in-memory stream and not the live
     * source.
     */
    public InputStream readFromStream() throws IOException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        writeToStream(result);
        return new ByteArrayInputStream(result.toByteArray());
    }

    public void writeToStream(final OutputStream output) throws IOException {
        // Example with mutators A and B: source goes into A, A's bytes into B, and B's bytes to
        // the output. If any step throws, nothing has reached the output yet. The source is not
        // closed here, so its owner must close it.
        InputStream current = source;
        for (final StreamMutator mutator : mutators) {
            final ByteArrayOutputStream step = new ByteArrayOutputStream();
            mutator.mutate(current, step, sourceUrl);
            current = new ByteArrayInputStream(step.toByteArray());
        }
        IOUtils.copy(current, output);
        // Flushing pushes the bytes through any buffer the output has; the output is left open for
        // the caller.
        output.flush();
    }
}
