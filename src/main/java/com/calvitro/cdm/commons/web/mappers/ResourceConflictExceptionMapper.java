/*
 * Maps ResourceConflictException to the RESOURCE_CONFLICT type and status, with the exception's
 * message as body text and debug logging, all through SimpleCommonErrorTypeMapper.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.service.exceptions.ResourceConflictException;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;

/**
 * Exception mapper for {@code ResourceConflictException}.
 */
public final class ResourceConflictExceptionMapper
        extends SimpleCommonErrorTypeMapper<ResourceConflictException> {

    public ResourceConflictExceptionMapper() {
        super(ResourceConflictException.class, CommonErrorTypes.RESOURCE_CONFLICT, LogLevel.DEBUG);
    }

}
