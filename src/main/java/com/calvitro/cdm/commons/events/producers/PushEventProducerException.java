package com.calvitro.cdm.commons.events.producers;

import com.calvitro.cdm.commons.service.exceptions.ServiceException;

/**
 * Exception thrown when fail to add push event to internal queue.
 */
public class PushEventProducerException extends ServiceException {

	/**
	 * Signals a full queue to push callers, with a message and no cause.
	 */
	public PushEventProducerException(String message) {
		super(message);
	}
}
