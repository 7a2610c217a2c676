package com.calvitro.example;

import com.calvitro.cdm.commons.enricher.service.EventsProcessor;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.model.PayloadCreator;
import com.calvitro.yprofile.graph.Node;
import com.calvitro.yprofile.securegraph.GraphServiceJSWrapper;
import com.calvitro.yprofile.securegraph.SecureGraphService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * The example service's own part of the enricher: it writes the source data of each event into
 * the graph, as a node of the event's tenant and consent reference.
 */
public class ExampleEventsProcessor implements EventsProcessor
{
	private static final Logger LOG = LoggerFactory.getLogger(ExampleEventsProcessor.class);
	static final String DOCUMENT_SCHEMA = "example/document";

	private SecureGraphService secureGraphService;

	@Override
	public Observable<Message> process(final Message message, final Map<String, Object> repositoryData)
	{
		LOG.info("Enriching for tenant {} the source data {}", message.getTenant(), repositoryData);
		final String location = PayloadCreator.getLocation(message.getPayload());
		final Map<String, String> properties = new HashMap<>();
		// schema, tenant and id identify the node itself
		repositoryData.forEach((name, value) -> {
			if (!Arrays.asList("schema", "tenant", "id").contains(name))
			{
				properties.put(name, String.valueOf(value));
			}
		});
		final Node node = new GraphServiceJSWrapper(secureGraphService, message.getTenant(), message.getConsentReference())
				.createNode(DOCUMENT_SCHEMA, location.substring(location.lastIndexOf('/') + 1), properties);
		LOG.info("Stored graph node {}/{} for tenant {}", node.getSchema(), node.getId(), node.getTenant());
		return Observable.just(message);
	}

	public void setSecureGraphService(final SecureGraphService secureGraphService)
	{
		this.secureGraphService = secureGraphService;
	}
}
