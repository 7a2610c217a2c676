/*
 * Replacement for the Riemann client library (not served by the package registry): the event
 * builder.
 */
package com.valvirel.riemann.client;

import com.valvirel.riemann.Proto;

import java.util.ArrayList;
import java.util.List;

/**
 * Chainable builder of one {@link Proto.Event}.
 */
public class EventDSL
{
	private long time;
	private String state;
	private String service;
	private String host;
	private String description;
	private Double metric;
	private final List<String> tags = new ArrayList<>();
	private final List<Proto.Attribute> attributes = new ArrayList<>();

	public EventDSL host(final String host)
	{
		this.host = host;
		return this;
	}

	public EventDSL service(final String service)
	{
		this.service = service;
		return this;
	}

	public EventDSL state(final String state)
	{
		this.state = state;
		return this;
	}

	/** A null description clears it. */
	public EventDSL description(final String description)
	{
		this.description = description;
		return this;
	}

	/** Time in seconds. */
	public EventDSL time(final long time)
	{
		this.time = time;
		return this;
	}

	public EventDSL metric(final double metric)
	{
		this.metric = metric;
		return this;
	}

	public EventDSL attribute(final String key, final String value)
	{
		attributes.add(new Proto.Attribute(key, value));
		return this;
	}

	public EventDSL tag(final String tag)
	{
		tags.add(tag);
		return this;
	}

	public Proto.Event build()
	{
		return new Proto.Event(time, state, service, host, description, tags, attributes, metric);
	}
}
