/*
 * Supplies each sub-request's id, which must be unique within one batch.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.collapser.model.SubRequest;

public interface RequestIdGenerationStrategy {

    String generateRequestId(SubRequest subRequest);
}
