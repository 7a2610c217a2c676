package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators;

/**
 * Rewrites one line of a RAML.
 */
public interface LineMutator {

    String mutate(String line);
}
