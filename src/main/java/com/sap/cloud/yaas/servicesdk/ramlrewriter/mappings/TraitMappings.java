package com.sap.cloud.yaas.servicesdk.ramlrewriter.mappings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Trait references to replace in a RAML: each key is a trait name as the RAML references it, its
 * value the trait name that replaces it.
 */
public final class TraitMappings {

    /**
     * The default mappings, applied when a service configures none. The project defines no
     * default trait mappings: services add theirs through {@link TraitMappingBuilder#fromTrait}.
     */
    public static final Map<String, String> DEFAULT_TRAITS = Collections.emptyMap();

    private final Map<String, String> mappings;

    private TraitMappings(final Map<String, String> mappings) {
        this.mappings = Collections.unmodifiableMap(new LinkedHashMap<>(mappings));
    }

    public static TraitMappingBuilder builder() {
        return new TraitMappingBuilder();
    }

    public Map<String, String> getMappings() {
        return mappings;
    }

    /**
     * Collects trait mappings.
     */
    public static final class TraitMappingBuilder {

        private final Map<String, String> mappings = new LinkedHashMap<>();

        public TraitMappingBuilder withDefaultTraits() {
            mappings.putAll(DEFAULT_TRAITS);
            return this;
        }

        /**
         * References to the trait fromTrait are replaced by references to toTrait.
         */
        public TraitMappingBuilder fromTrait(final String fromTrait, final String toTrait) {
            mappings.put(fromTrait, toTrait);
            return this;
        }

        public TraitMappings build() {
            return new TraitMappings(mappings);
        }
    }
}
