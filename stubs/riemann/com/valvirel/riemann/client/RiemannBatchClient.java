/*
 * Replacement for the Riemann client library (not served by the package registry).
 */
package com.valvirel.riemann.client;

import com.valvirel.riemann.Proto;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends events through a {@link RiemannClient} in messages of at most batchSize events.
 */
public class RiemannBatchClient
{
	private static final Logger LOG = LoggerFactory.getLogger(RiemannBatchClient.class);

	private final int batchSize;
	private final RiemannClient client;

	public RiemannBatchClient(final int batchSize, final RiemannClient client)
	{
		if (batchSize < 1)
		{
			throw new IllegalArgumentException("batchSize must be at least 1");
		}
		this.batchSize = batchSize;
		this.client = client;
	}

	public void connect() throws IOException
	{
		client.connect();
	}

	public boolean isConnected()
	{
		return client.isConnected();
	}

	/** Closes the link; a broken link is only logged. */
	public void disconnect()
	{
		try
		{
			client.disconnect();
		}
		catch (final IOException e)
		{
			LOG.debug("Disconnect failed", e);
		}
	}

	public EventDSL event()
	{
		return new EventDSL();
	}

	/** Sends every given event, in messages of at most batchSize events. */
	public void sendEvents(final List<Proto.Event> events) throws IOException
	{
		for (int from = 0; from < events.size(); from += batchSize)
		{
			client.sendEvents(events.subList(from, Math.min(events.size(), from + batchSize)));
		}
	}
}
