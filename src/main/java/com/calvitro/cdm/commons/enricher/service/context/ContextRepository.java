package com.calvitro.cdm.commons.enricher.service.context;

import java.util.Map;

import rx.Observable;

/**
 * Repository reads data from a given location
 */
public interface ContextRepository {
    /**
     * @param tenant   hybris tenant
     * @param location location for source data
     * @return source data
     */
    Observable<Map<String, Object>> getSourceData(String tenant, String location);
}
