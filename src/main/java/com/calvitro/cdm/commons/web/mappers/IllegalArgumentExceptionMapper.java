/*
 * Answers each IllegalArgumentException that reaches this mapper with a JSON ErrorMessage carrying
 * the VALIDATAION_VIOLATION status and type and the exception's own message, after logging the
 * exception at info.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.web.models.CommonErrorTypes;
import com.calvitro.cdm.commons.web.models.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IllegalArgumentExceptionMapper
        implements
        ExceptionMapper<IllegalArgumentException> {

    private static final Logger LOG = LoggerFactory.getLogger(IllegalArgumentExceptionMapper.class);

    @Override
    public Response toResponse(final IllegalArgumentException exception) {
        LOG.info("Mapping IllegalArgumentException to status "
            + CommonErrorTypes.VALIDATAION_VIOLATION.getStatus(), exception);
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setStatus(CommonErrorTypes.VALIDATAION_VIOLATION.getStatus());
        // The exception text goes to the client unchanged, so whatever the thrower wrote becomes
        // the user-facing message.
        errorMessage.setMessage(exception.getMessage());
        errorMessage.setType(CommonErrorTypes.VALIDATAION_VIOLATION.getType());
        // The status is taken from the enum again rather than from errorMessage, which gives the
        // same value that was put in the body.
        return Response.status(CommonErrorTypes.VALIDATAION_VIOLATION.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage)
                .build();
    }

}
