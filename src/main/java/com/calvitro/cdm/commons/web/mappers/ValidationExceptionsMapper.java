/*
 * Maps Bean Validation failures to a VALIDATAION_VIOLATION JSON ErrorMessage, and @Provider lets
 * annotation scanning find it. For a ConstraintViolationException the body message joins every
 * violation's message, while any other ValidationException supplies its own message.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.google.common.base.Joiner;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;
import com.calvitro.cdm.commons.web.models.ErrorMessage;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Priority(4990)
public class ValidationExceptionsMapper
        implements
        ExceptionMapper<ValidationException> {
    private static final Logger LOG = LoggerFactory.getLogger(ValidationExceptionsMapper.class);

    /**
     * Return this exception as response output.
     * 
     * @param exception
     *            passed-in validation exception
     */
    @Override
    public Response toResponse(final ValidationException exception) {
        LOG.debug("Mapping ValidationException to status " + CommonErrorTypes.BAD_PAYLOAD_SYNTAX.getStatus(),
            exception);
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setStatus(CommonErrorTypes.VALIDATAION_VIOLATION.getStatus());
        errorMessage.setMessage(extractMessageFromException(exception));
        errorMessage.setType(CommonErrorTypes.VALIDATAION_VIOLATION.getType());
        return Response.status(CommonErrorTypes.VALIDATAION_VIOLATION.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage)
                .build();

    }

    /**
     * Joins violation messages with ", " in the set's iteration order. Two violations reading
     * "must not be null" and "size must be between 1 and 10" give "must not be null, size must be
     * between 1 and 10", and an empty set gives an empty string.
     */
    private String extractMessageFromException(final ValidationException exception) {

        if (exception instanceof ConstraintViolationException) {
            Set<ConstraintViolation<?>> violations = ((ConstraintViolationException) exception)
                    .getConstraintViolations();
            // A null violation set falls through to the exception's own message instead of
            // failing.
            if (violations != null) {
                List<String> messages = violations.stream().map(ConstraintViolation::getMessage)
                        .collect(Collectors.toList());
                return Joiner.on(", ").join(messages);
            }

        }

        // Also reached for every ValidationException that is not a ConstraintViolationException.
        return exception.getMessage();

    }

}
