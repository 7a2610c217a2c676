/*
 * Turns a HystrixRuntimeException into a JSON ErrorMessage response by testing only its immediate
 * cause against four exception types in turn, with a catch-all last branch. Timeouts, rejected
 * executions and bad requests are logged at debug. Collapser failures and unknown causes are
 * logged at error, and an exception with no cause at info. Each branch writes its status into the
 * ErrorMessage, and that value is read back to build the HTTP response, so the body and the status
 * line always match. The timeout and rejection branches set no error type, while the other three
 * do.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.hystrix.collapser.CollapserException;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;
import com.calvitro.cdm.commons.web.models.ErrorMessage;
import com.netflix.hystrix.exception.HystrixBadRequestException;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Hystrix Runtime exception mapper. This mapper creates responses with given given status
 * codes:
 * <ul>
 * <li><i>408 {@link Status#REQUEST_TIMEOUT}</i> - when the dependent service throws {@code
 * TimeoutException} which may mean that it could not complete in given timeout.</li>
 * <li><i>429 {@link HystrixRuntimeExceptionMapper#TOO_MANY_REQUESTS}</i> - when thread pool
 * responsible for executing actions is full and no new requests can be accepted.</li>
 * <li><i>500 {@link Status#INTERNAL_SERVER_ERROR}</i> - for any other underlying application
 * error.</li>
 * </ul>
 * 
 */
public class HystrixRuntimeExceptionMapper implements ExceptionMapper<HystrixRuntimeException> {

    private static final Logger LOG = LoggerFactory.getLogger(HystrixRuntimeExceptionMapper.class);

    /**
     * Public so that other code can use the same rate-limit code; it is a plain int because
     * Response.status is given it directly rather than a Status constant.
     */
    public static final int TOO_MANY_REQUESTS = 429;

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final HystrixRuntimeException ex) {
        ErrorMessage errorMessage = new ErrorMessage();
        // Only getCause() is checked, not the whole chain, so a TimeoutException nested two levels
        // down lands in the final branch; a null cause fails every instanceof test and also lands
        // there.
        if (ex.getCause() instanceof TimeoutException) {
            LOG.debug("Mapping HystrixRuntimeException to status " + Status.REQUEST_TIMEOUT.getStatusCode(),
                ex);
            errorMessage.setStatus(Status.REQUEST_TIMEOUT.getStatusCode());
            errorMessage.setMessage(
                    "Request took to long time and was interrupted by cdm service. Please try again later.");
        } else if (ex.getCause() instanceof CollapserException) {
            // Logged at error but answered with the same generic text and type as the catch-all
            // branch, so the client cannot tell a collapser failure from other internal errors.
            LOG.error("Mapping CollapserException to status " + CommonErrorTypes.INTERNAL_SERVICE_ERROR.getStatus(),
                ex);
            errorMessage.setStatus(CommonErrorTypes.INTERNAL_SERVICE_ERROR.getStatus());
            errorMessage.setMessage(
                    "Unexpected internal service error occurred. Please contact system administrator.");
            errorMessage.setType(CommonErrorTypes.INTERNAL_SERVICE_ERROR.getType());
        } else if (ex.getCause() instanceof RejectedExecutionException) {
            LOG.debug("Mapping HystrixRuntimeException to status " + TOO_MANY_REQUESTS, ex);
            errorMessage.setStatus(TOO_MANY_REQUESTS);
            errorMessage.setMessage("Too many requests for cdm service. Please try again later.");
        } else if (ex.getCause() instanceof HystrixBadRequestException) {
            LOG.debug("Mapping HystrixRuntimeException to status " + CommonErrorTypes.VALIDATAION_VIOLATION.getStatus(),
                ex);

            errorMessage.setStatus(CommonErrorTypes.VALIDATAION_VIOLATION.getStatus());
            // The cause's own text is passed through to the client, unlike the other branches,
            // which use fixed messages.
            errorMessage.setMessage(ex.getCause().getMessage());
            errorMessage.setType(CommonErrorTypes.VALIDATAION_VIOLATION.getType());
        } else {
            errorMessage.setStatus(CommonErrorTypes.INTERNAL_SERVICE_ERROR.getStatus());
            errorMessage.setMessage(
                    "Unexpected internal service error occurred. Please contact system administrator.");
            errorMessage.setType(CommonErrorTypes.INTERNAL_SERVICE_ERROR.getType());
            if (ex.getCause() != null) {
                LOG.error("Mapping HystrixRuntimeException with undefined cause to status "
                    + CommonErrorTypes.INTERNAL_SERVICE_ERROR.getStatus(),
                    ex);
            } else {
                LOG.info("Mapping HystrixRuntimeException to status "
                    + CommonErrorTypes.INTERNAL_SERVICE_ERROR.getStatus(),
                    ex);
            }
        }
        return Response.status(errorMessage.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage).build();
    }
}
