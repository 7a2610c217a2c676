/*
 * Maps ResourceNotFoundException to the RESOURCE_NOT_FOUND type and status, with the exception's
 * message as body text and debug logging, all through SimpleCommonErrorTypeMapper.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.service.exceptions.ResourceNotFoundException;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;

/**
 * Exception mapper for {@code ResourceNotFoundException}.
 * 
 */
public final class ResourceNotFoundExceptionMapper
        extends SimpleCommonErrorTypeMapper<ResourceNotFoundException> {

    public ResourceNotFoundExceptionMapper() {
        super(ResourceNotFoundException.class, CommonErrorTypes.RESOURCE_NOT_FOUND, LogLevel.DEBUG);
    }

}
