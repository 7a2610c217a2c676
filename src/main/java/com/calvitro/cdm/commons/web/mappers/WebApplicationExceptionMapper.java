/*
 * Rewraps a WebApplicationException as a JSON ErrorMessage that keeps the status of the
 * exception's own response and carries the exception message, with no error type set.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.web.models.ErrorMessage;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebApplicationExceptionMapper
        implements
        ExceptionMapper<WebApplicationException> {

    private static final Logger LOG = LoggerFactory.getLogger(WebApplicationExceptionMapper.class);

    @Override
    public Response toResponse(final WebApplicationException exception) {
        Response webApplicationExceptionResponse = exception.getResponse();
        // 4xx statuses are logged at debug and 5xx at error; other families, such as a 3xx
        // redirect, are not logged at all.
        if (Status.Family.familyOf(webApplicationExceptionResponse.getStatus()) == Status.Family.CLIENT_ERROR) {
            LOG.debug("Mapping WebApplicationException to status " + webApplicationExceptionResponse.getStatus(),
                exception);

        } else if (Status.Family.familyOf(webApplicationExceptionResponse.getStatus()) == Status.Family.SERVER_ERROR) {
            LOG.error("Mapping WebApplicationException to status " + webApplicationExceptionResponse.getStatus(),
                exception);

        }
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setStatus(webApplicationExceptionResponse.getStatus());
        errorMessage.setMessage(exception.getMessage());
        // A new response is built from the status alone, so the headers and entity of the
        // exception's original response are not carried over.
        return Response.status(errorMessage.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage).build();
    }
}
