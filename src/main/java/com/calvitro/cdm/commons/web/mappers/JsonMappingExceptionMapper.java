/*
 * Maps Jackson's JsonMappingException, raised when JSON cannot be bound to the target type, to a
 * BAD_PAYLOAD_SYNTAX JSON ErrorMessage after logging it at debug.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;
import com.calvitro.cdm.commons.web.models.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonMappingExceptionMapper
        implements
        ExceptionMapper<JsonMappingException> {

    private static final Logger LOG = LoggerFactory.getLogger(JsonMappingExceptionMapper.class);

    @Override
    public Response toResponse(final JsonMappingException exception) {
        LOG.debug("Mapping JsonMappingException to status " + CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getStatus(),
            exception);
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setStatus(CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getStatus());
        // Unlike the JsonParseException mapper, the Jackson message is returned as is, in
        // Jackson's own wording, so its content depends on the library rather than on this code.
        errorMessage.setMessage(exception.getMessage());
        errorMessage.setType(CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getType());
        return Response.status(CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage).build();
    }

}
