package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Expands a RAML: includes resolved relative to its source URL.
 */
public interface RamlExpander {

    void expand(InputStream ramlStream, URL sourceUrl) throws IOException;
}
