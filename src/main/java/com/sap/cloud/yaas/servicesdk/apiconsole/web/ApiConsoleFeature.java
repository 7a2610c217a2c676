/*
 * JAX-RS Feature that collects trait mappings and a RAML expansion switch. On configure it builds
 * one ApiConsoleEndpoint from them and registers it together with a RootApiConsoleEndpoint.
 * Configuration must happen before configure runs, because the values are copied into the endpoint
 * there.
 */
package com.sap.cloud.yaas.servicesdk.apiconsole.web;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.mappings.TraitMappings;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class ApiConsoleFeature implements Feature {

    private final TraitMappings.TraitMappingBuilder mappingsBuilder = TraitMappings.builder();
    private boolean ramlExpandEnabled = true;

    public TraitMappings.TraitMappingBuilder configureExternalMapping() {
        // Returns the live builder, so entries the caller adds appear in the mappings built by
        // configureApiConsole.
        return mappingsBuilder;
    }

    /**
     * Global configuration of raml inline expansion along RAML resources.
     *
     * @param expand global value for expand
     */
    public void configureRamlExpand(final boolean expand) {
        this.ramlExpandEnabled = expand;
    }

    @Override
    public boolean configure(final FeatureContext context) {
        final ApiConsoleEndpoint apiConsoleEndpoint = configureApiConsole();
        context.register(apiConsoleEndpoint);
        context.register(new RootApiConsoleEndpoint());
        return true;
    }

    ApiConsoleEndpoint configureApiConsole() {
        final ApiConsoleEndpoint apiConsoleEndpoint = new ApiConsoleEndpoint();
        apiConsoleEndpoint.setTraitMappings(mappingsBuilder.build());
        apiConsoleEndpoint.setRamlExpand(ramlExpandEnabled);
        return apiConsoleEndpoint;
    }

}
