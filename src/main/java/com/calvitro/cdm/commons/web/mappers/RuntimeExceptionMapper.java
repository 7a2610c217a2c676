/*
 * Catch-all mapper: JAX-RS picks the mapper for the nearest superclass of a thrown exception, so
 * this one receives runtime exceptions that no more specific registered mapper handles. It always
 * answers with the INTERNAL_SERVICE_ERROR status and type.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.web.models.CommonErrorTypes;
import com.calvitro.cdm.commons.web.models.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeExceptionMapper
        implements
        ExceptionMapper<RuntimeException> {

    private static final Logger LOG = LoggerFactory.getLogger(RuntimeExceptionMapper.class);

    @Override
    public Response toResponse(final RuntimeException exception) {
        LOG.error("Mapping RuntimeException to status " + CommonErrorTypes.INTERNAL_SERVICE_ERROR.getStatus(),
            exception);
        ErrorMessage errorMessage = new ErrorMessage();
        // A fixed message is sent instead of the exception's text, so internal details reach only
        // the error log.
        errorMessage.setMessage("Unexpected internal service error occurred. Please contact system administrator");
        errorMessage.setType(CommonErrorTypes.INTERNAL_SERVICE_ERROR.getType());
        errorMessage.setStatus(CommonErrorTypes.INTERNAL_SERVICE_ERROR.getStatus());

        return Response.status(errorMessage.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage).build();

    }

}
