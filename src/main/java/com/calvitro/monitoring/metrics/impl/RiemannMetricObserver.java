/*
 * Sends each polled batch of metrics to a Riemann server over TCP as one event per metric.
 * updateImpl first makes sure a batching client is connected, creating or replacing it under a
 * lock when it is missing or disconnected, then builds the events and passes the whole list to the
 * client. The client field is shared across calls. Connection and write failures are logged and
 * counted, not thrown.
 */
package com.calvitro.monitoring.metrics.impl;

import com.valvirel.riemann.Proto;
import com.valvirel.riemann.client.EventDSL;
import com.valvirel.riemann.client.RiemannBatchClient;
import com.valvirel.riemann.client.RiemannClient;
import com.valvirel.riemann.client.UnsupportedJVMException;
import com.netflix.servo.Metric;
import com.netflix.servo.publish.BaseMetricObserver;
import com.netflix.servo.publish.graphite.GraphiteNamingConvention;
import com.netflix.servo.tag.Tag;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiemannMetricObserver extends BaseMetricObserver
{
	private static final Logger LOG = LoggerFactory.getLogger( RiemannMetricObserver.class );

	/**
	 * Metric timestamps are in milliseconds; integer division by this gives whole seconds, e.g.
	 * 1500 ms becomes 1.
	 */
	private static final int SECOND_AS_MILLI = 1000;

	private final String observerPrefix;
	private final URI observerAddress;
	private final GraphiteNamingConvention namingConvention;
	private final int batchSize;
	/**
	 * Volatile so the unlocked checks in connectionAvailable see a client set by another thread;
	 * null until the first update.
	 */
	private volatile RiemannBatchClient client;

	public RiemannMetricObserver( final String metricPrefix, final String observerAddress,
	                              final GraphiteNamingConvention namingConvention, final int batchSize )
	{
		// The observer name is the class name with the prefix appended directly, with no
		// separator.
		super( RiemannMetricObserver.class.getName() + metricPrefix );
		observerPrefix = metricPrefix;
		// Parsed here so a malformed address fails at construction with IllegalArgumentException,
		// not on the first update.
		this.observerAddress = parseStringAsUri( observerAddress );
		this.namingConvention = namingConvention;
		this.batchSize = batchSize;
	}

	@Override
	public void updateImpl( final List<Metric> metrics )
	{
		try
		{
			// If the client still reports no connection after an attempt, the batch is dropped
			// with only a warning, and the failed count is not raised.
			if ( connectionAvailable() )
			{
				write( metrics );
			}
			else
			{
				LOG.warn( "Cannot establish connection to riemann at " + observerAddress );
			}
		}
		catch ( final IOException e )
		{
			// Any IOException from connecting or sending is logged and counted here, so the poll
			// cycle continues.
			LOG.warn( "Riemann connection failed on write", e );
			incrementFailedCount();
		}
	}

	private void write( final List<Metric> metrics ) throws IOException
	{
		final List<Proto.Event> events = new ArrayList<Proto.Event>();
		for ( Metric metric : metrics )
		{
			events.add( buildEvent( metric ) );
		}
		client.sendEvents( events );

		LOG.debug( "Wrote {} metrics to riemann", events.size() );
	}

	private Proto.Event buildEvent( final Metric metric )
	{
		// Host carries the observer prefix, not a machine name; service is the convention's metric
		// name, and state is always "ok".
		final EventDSL eventBuilder = client.event().host( observerPrefix ).service( namingConvention.getName( metric ) ).state( "ok" )
				.description( null ).time( metric.getTimestamp() / SECOND_AS_MILLI );

		// A numeric value goes into the event's metric field, any other non-null value becomes a
		// string attribute named "value", and a null value sets neither.
		if ( metric.hasNumberValue() )
		{
			eventBuilder.metric( metric.getNumberValue().doubleValue() );
		}
		else if ( metric.getValue() != null )
		{
			eventBuilder.attribute( "value", metric.getValue().toString() );
		}

		// Only tag values become Riemann tags; tag keys are not sent.
		for ( final Tag tag : metric.getConfig().getTags() )
		{
			eventBuilder.tag( tag.getValue() );
		}

		final Proto.Event event = eventBuilder.build();

		LOG.debug( "Creating metric for '{}.{}' with timestamp '{}' and metric '{}' and attributes '{}'", event.getHost(),
			   event.getService(), event.getTime(), event.getMetricD(), event.getAttributesList() );

		return event;
	}

	private boolean connectionAvailable() throws IOException
	{
		// The unlocked test skips the lock when already connected, and the repeat inside the lock
		// stops two threads from each opening a client.
		if ( ( client == null ) || !client.isConnected() )
		{
			synchronized ( this )
			{
				if ( ( client == null ) || !client.isConnected() )
				{
					if ( client != null )
					{
						client.disconnect();
					}
					try
					{
						client = new RiemannBatchClient( batchSize,
								RiemannClient.tcp( observerAddress.getHost(), observerAddress.getPort() ) );
						client.connect();
						LOG.info( "Connected to riemann server: {}", observerAddress );
					}
					catch ( final UnsupportedJVMException e )
					{
						// Wrapped so the single IOException handler in updateImpl logs and counts
						// it.
						throw new IOException( e );
					}
				}
			}
		}
		return client.isConnected();
	}

	private static URI parseStringAsUri( final String ipString )
	{
		final URI uri;
		try
		{
			uri = new URI( "tcp://" + ipString );
			if ( ( uri.getHost() == null ) || ( uri.getPort() == -1 ) )
			{
				throw new URISyntaxException( ipString, "URI must have host and port parts" );
			}
		}
		catch ( final URISyntaxException e )
		{
			throw new IllegalArgumentException( "Riemann server address needs to be defined as {host}:{port}.", e );
		}

		return uri;
	}
}
