package com.calvitro.cdm.commons.web.mappers;

import com.calvitro.cdm.commons.web.models.CommonErrorTypes;
import com.calvitro.cdm.commons.web.models.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for most of the exception mappers.
 * <p>
 * It handles a few fields that are required to be present according to the definition of resources'
 * API, i.e. error message, type and status code;
 * note that in simple cases only the {@link CommonErrorTypes} value passed during a construction
 * is different.
 * 
 * @param <E>
 *            exception which this definition maps
 */
public abstract class SimpleCommonErrorTypeMapper<E extends Throwable> implements ExceptionMapper<E> {

    /**
     * Shared by all subclasses, so entries carry this class's name. mappingMessage names the
     * actual exception type.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SimpleCommonErrorTypeMapper.class);

    public enum LogLevel {
        ERROR, DEBUG, INFO;
    }

    private final CommonErrorTypes commonErrorType;
    private final LogLevel logLevel;
    private final String mappingMessage;

    /**
     * Instantiate mapper with given parameters.
     * 
     * @param exceptionType
     *            class of exception that this mapper maps
     * @param commonErrorType
     *            common error type - which determines HTTP status code, and is put inside of HTTP
     *            response
     * @param logLevel
     *            level of logging - determines log level when exception is about to be mapped
     */
    public SimpleCommonErrorTypeMapper(final Class<E> exceptionType, final CommonErrorTypes commonErrorType,
            final LogLevel logLevel) {

        this.commonErrorType = commonErrorType;
        this.logLevel = logLevel;

        // Built once per mapper. For example, type ServiceException with status 500 gives "Mapping
        // ServiceException to status code 500".
        mappingMessage = String.format("Mapping %s to status code %d", exceptionType.getSimpleName(),
            commonErrorType.getStatus());
    }

    /**
     * Final, so subclasses vary behaviour only through constructor arguments.
     */
    @Override
    public final Response toResponse(final E exception) {
        // logLevel must not be null, since switching on a null enum throws NullPointerException.
        switch (logLevel) {
            case ERROR:
                LOG.error(mappingMessage, exception);
                break;

            case DEBUG:
                LOG.debug(mappingMessage, exception);
                break;

            case INFO:
                LOG.info(mappingMessage, exception);
                break;

            // Reached only if LogLevel gains a value not handled above, and then falls back to
            // info.
            default:
                LOG.info(mappingMessage, exception);
                break;
        }

        // The body carries the type, the status and the exception message, all from commonErrorType
        // but the message.
        final ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setType(commonErrorType.getType());
        errorMessage.setStatus(commonErrorType.getStatus());
        errorMessage.setMessage(exception.getMessage());

        return Response.status(commonErrorType.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(errorMessage).build();
    }

}
