/*
 * Maps a PushEventProducerException to the common TOO_MANY_REQUESTS error type and logs it at INFO
 * level, through the shared SimpleCommonErrorTypeMapper.
 */
package com.calvitro.cdm.commons.events.web.mappers;

import com.calvitro.cdm.commons.events.producers.PushEventProducerException;
import com.calvitro.cdm.commons.web.mappers.SimpleCommonErrorTypeMapper;
import com.calvitro.cdm.commons.web.models.CommonErrorTypes;

public class PushEventProducerExceptionMapper extends SimpleCommonErrorTypeMapper<PushEventProducerException> {

        public PushEventProducerExceptionMapper() {
                super(PushEventProducerException.class, CommonErrorTypes.TOO_MANY_REQUESTS, LogLevel.INFO);
        }
}
