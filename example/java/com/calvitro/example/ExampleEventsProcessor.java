package com.calvitro.example;

import com.calvitro.cdm.commons.enricher.service.EventsProcessor;
import com.calvitro.cdm.commons.events.model.Message;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * The example service's own part of the enricher: what it does with an event and its source data.
 */
public class ExampleEventsProcessor implements EventsProcessor
{
	private static final Logger LOG = LoggerFactory.getLogger(ExampleEventsProcessor.class);

	@Override
	public Observable<Message> process(final Message message, final Map<String, Object> repositoryData)
	{
		LOG.info("Enriching for tenant {} the source data {}", message.getTenant(), repositoryData);
		return Observable.just(message);
	}
}
