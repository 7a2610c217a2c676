package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators;

import java.util.List;
import java.util.Map;

/**
 * Inlines the references of a RAML's named JSON schemas.
 */
public interface JsonSchemaExpander {

    List<Map<String, String>> expand(List<Map<String, String>> schemas);
}
