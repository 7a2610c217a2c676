package com.sap.cloud.yaas.servicesdk.ramlrewriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Turns an input stream into an output stream, one step of a {@link RamlStreamChain}.
 */
public interface StreamMutator {

    /**
     * @param sourceUrl where the chain's content comes from; may be null
     */
    void mutate(InputStream input, OutputStream output, URL sourceUrl) throws IOException;
}
