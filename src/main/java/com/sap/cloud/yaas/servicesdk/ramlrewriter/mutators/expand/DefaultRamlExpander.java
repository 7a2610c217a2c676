/*
 * Parses a RAML stream with a document builder that a provider creates from the source URL, and
 * writes the RamlEmitter dump of the result to a writer. In FULL or TRUE mode, the RAML's schemas
 * are replaced by the output of a JsonSchemaExpander before dumping. The factories default to
 * FULL, and the stream variants wrap the stream in a UTF-8 writer. Any IOException,
 * URISyntaxException or runtime failure during expand is rethrown as a RewritingException.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand;

import com.google.common.base.Preconditions;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.RewritingException;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.ExpandingMode;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.JsonSchemaExpander;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.RamlExpander;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.Charsets;
import org.raml.emitter.RamlEmitter;
import org.raml.model.Raml;
import org.raml.parser.visitor.RamlDocumentBuilder;

public final class DefaultRamlExpander implements RamlExpander {

    /**
     * Passed to the builder as the resource location of the parsed stream.
     */
    private static final String EMPTY_RESOURCE_LOCATION = "";

    /**
     * Written to and flushed by expand, but never closed here.
     */
    private final Writer targetFileWriter;

    /**
     * Both collaborators can be swapped through the setters, which must run before expand to take
     * effect.
     */
    private RamlDocumentBuilderProvider ramlDocumentBuilderProvider = new RamlDocumentBuilderProvider();

    private JsonSchemaExpander jsonSchemaExpander = new DefaultJsonSchemaExpander();

    private final ExpandingMode expandingMode;

    private DefaultRamlExpander(final Writer targetFileWriter, final ExpandingMode expandingMode) {
        this.targetFileWriter = targetFileWriter;
        this.expandingMode = expandingMode;
    }

    public static DefaultRamlExpander create(final Writer targetFileWriter) {
        // FULL mode, so schemas are expanded.
        return new DefaultRamlExpander(targetFileWriter, ExpandingMode.FULL);
    }

    public static DefaultRamlExpander create(final OutputStream outputRaml) {
        // The stream is wrapped as UTF-8; because expand flushes the writer, the bytes reach
        // outputRaml without closing it.
        return create(new OutputStreamWriter(outputRaml, Charsets.UTF_8));
    }

    public static DefaultRamlExpander create(final Writer targetFileWriter, final ExpandingMode expandingMode) {
        return new DefaultRamlExpander(targetFileWriter, expandingMode);
    }

    public static DefaultRamlExpander create(final OutputStream outputRaml, final ExpandingMode expandingMode) {
        return create(new OutputStreamWriter(outputRaml, Charsets.UTF_8), expandingMode);
    }

    /**
     * Parses the given RAML input stream and writes the emitted RAML to the targetFileWriter. In FULL or TRUE expanding mode,
     * the JSON schemas of the RAML are expanded as well.
     *
     * @param ramlStream
     *            the input stream processed by the RAML parser
     * @param sourceUrl
     *            the location of the given RAML, used to create the RAML document builder; must not be null
     *
     * @throws IOException
     *             if the RAML could not be rewritten successfully
     */
    @Override
    public void expand(final InputStream ramlStream, final URL sourceUrl) throws IOException {
        try {
            // checkArgument throws IllegalArgumentException, a RuntimeException, so a null URL
            // also becomes a RewritingException.
            Preconditions.checkArgument(sourceUrl != null, "Source url should be not null");
            final RamlDocumentBuilder builder = getBuilder(sourceUrl);

            Raml raml = builder.build(new InputStreamReader(ramlStream, Charsets.UTF_8), EMPTY_RESOURCE_LOCATION);
            // In other modes the RAML is still parsed and re-emitted, just without schema
            // expansion.
            if (ExpandingMode.FULL.equals(expandingMode) || ExpandingMode.TRUE.equals(expandingMode)) {
                raml.setSchemas(jsonSchemaExpander.expand(raml.getSchemas()));
            }
            targetFileWriter.write(new RamlEmitter().dump(raml));

            // OutputStreamWriter buffers, so without the flush the output could stay in the
            // writer.
            targetFileWriter.flush();
        } catch (final IOException | URISyntaxException | RuntimeException e) {
            throw new RewritingException("Problem while parsing RAML: " + e.getMessage(), e);
        }
    }

    private RamlDocumentBuilder getBuilder(final URL sourceUrl) throws URISyntaxException, MalformedURLException {
        return ramlDocumentBuilderProvider.getBuilder(sourceUrl);
    }

    public void setRamlDocumentBuilderProvider(final RamlDocumentBuilderProvider ramlDocumentBuilderProvider) {
        this.ramlDocumentBuilderProvider = ramlDocumentBuilderProvider;
    }

    public void setJsonSchemaExpander(final JsonSchemaExpander jsonSchemaExpander) {
        this.jsonSchemaExpander = jsonSchemaExpander;
    }
}
