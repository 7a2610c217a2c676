/*
 * Maps ServiceException to INTERNAL_SERVICE_ERROR, passing its message to the client and logging
 * it at error, through SimpleCommonErrorTypeMapper.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.service.exceptions.ServiceException;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;

/**
 * Exception mapper for {@code ServiceException}.
 * 
 */
public final class ServiceExceptionMapper
        extends SimpleCommonErrorTypeMapper<ServiceException> {

    public ServiceExceptionMapper() {
        super(ServiceException.class, CommonErrorTypes.INTERNAL_SERVICE_ERROR, LogLevel.ERROR);
    }

}
