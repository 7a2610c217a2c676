package com.calvitro.cdm.commons.events.queue;

/**
 * Basic exception used in internal events queue
 */
public class InternalQueueException extends RuntimeException {

	public InternalQueueException(String message) {
		super(message);
	}

	/**
	 * Keeps the InterruptedException as the cause of a failed poll.
	 */
	public InternalQueueException(String message, InterruptedException e) {
		super(message, e);
	}
}
