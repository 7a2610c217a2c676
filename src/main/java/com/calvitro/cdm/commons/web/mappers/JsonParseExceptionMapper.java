/*
 * Maps Jackson's JsonParseException for malformed JSON to a BAD_PAYLOAD_SYNTAX ErrorMessage whose
 * text is built from the parser's location alone, not from the exception message.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.fasterxml.jackson.core.JsonParseException;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;
import com.calvitro.cdm.commons.web.models.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParseExceptionMapper
        implements
        ExceptionMapper<JsonParseException> {

    private static final String MESSAGE = "Given JSON is malformed (line %d, column %d)";

    private static final Logger LOG = LoggerFactory.getLogger(JsonParseExceptionMapper.class);

    @Override
    public Response toResponse(final JsonParseException exception) {
        LOG.debug("Mapping JsonParseException to status " + CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getStatus(),
            exception);
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setStatus(CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getStatus());
        // Only the location is exposed, so the raw parser message stays out of the response and
        // appears only in the debug log.
        errorMessage.setMessage(String.format(MESSAGE, exception.getLocation().getLineNr(),
            exception.getLocation().getColumnNr()));
        errorMessage.setType(CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getType());
        return Response.status(CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage).build();
    }

}
