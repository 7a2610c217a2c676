package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.collapser.model.SubRequest;

import java.util.UUID;

/**
 * As it is UUID - will be unique and random
 */
public class UUIDRequestIdGenerationStrategy implements RequestIdGenerationStrategy {

    /**
     * The sub-request is ignored, so identical sub-requests still get different ids.
     */
    @Override
    public String generateRequestId(SubRequest subRequest) {
        return UUID.randomUUID().toString();
    }
}
