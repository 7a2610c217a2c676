/*
 * Maps UnauthorizedException to the FORBIDDEN type and status, with the exception's message in the
 * body and info-level logging, through SimpleCommonErrorTypeMapper.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.service.exceptions.UnauthorizedException;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;

/**
 * Exception mapper for {@code UnauthorizedException}.
 * 
 */
public final class UnauthorizedExceptionMapper
        extends SimpleCommonErrorTypeMapper<UnauthorizedException> {

    public UnauthorizedExceptionMapper() {
        super(UnauthorizedException.class, CommonErrorTypes.FORBIDDEN, LogLevel.INFO);
    }

}
