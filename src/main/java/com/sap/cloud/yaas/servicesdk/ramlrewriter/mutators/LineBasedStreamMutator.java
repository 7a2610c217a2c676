/*
 * Decodes the input as UTF-8 line by line, passes each line through the mutator list and writes
 * the result as UTF-8 followed by '\n'. An empty input gives an empty output.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.StreamMutator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Applies every line mutator, in order, to every line (UTF-8).
 */
public class LineBasedStreamMutator implements StreamMutator {

    private final List<LineMutator> mutators;

    public LineBasedStreamMutator(final List<LineMutator> mutators) {
        this.mutators = mutators;
    }

    @Override
    public void mutate(final InputStream input, final OutputStream output, final URL sourceUrl) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        final Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        // readLine strips "\n", "\r\n" or "\r", so every line ends in '\n' afterwards: "a\r\nb"
        // becomes "a\nb\n", and a last line without a terminator gains one.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            for (final LineMutator mutator : mutators) {
                // Each mutator receives the previous one's result, so their order matters. A
                // mutator returning null would make the write below throw.
                line = mutator.mutate(line);
            }
            writer.write(line);
            writer.write('\n');
        }
        // The writer is flushed but not closed, so its buffered characters reach the output while
        // the output itself stays open for the chain.
        writer.flush();
    }
}
