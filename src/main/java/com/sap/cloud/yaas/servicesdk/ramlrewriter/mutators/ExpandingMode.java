package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators;

/**
 * How far a RAML is expanded, as given in the "expand" query parameter: NONE and FALSE only
 * rewrite lines, TRUE and FULL inline includes and JSON-schema references.
 */
public enum ExpandingMode {
    NONE, FALSE, TRUE, FULL
}
