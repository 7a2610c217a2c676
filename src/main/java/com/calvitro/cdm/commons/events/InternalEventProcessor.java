package com.calvitro.cdm.commons.events;

import com.calvitro.cdm.commons.events.model.Message;

import rx.Observable;

/**
 * <h1><b>Interface Description:</b></h1>
 * 
 *     Class implementing this interface is responsible for all message processing. This method is called within 
 *     QueuedEventsPollingJob processing.
 *     <br/> Most of the times is wise to extend {@link AbstractInternalEventProcessor} instead, which helps 
 *     to implement purely business logic.  
 *
 */
public interface InternalEventProcessor
{
	/**
	 * The polling job turns a null return into an empty message, and null items into empty
	 * messages. A thrown RuntimeException becomes an error.
	 */
	Observable<Message> process(final Message event);
}
