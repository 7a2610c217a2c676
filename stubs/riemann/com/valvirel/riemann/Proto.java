/*
 * Replacement for the Riemann client library (not served by the package registry): the protocol
 * messages that the monitoring code builds, encoded with protobuf-java's coded streams.
 */
package com.valvirel.riemann;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Riemann's protocol messages. Field numbers: Msg ok=2, error=3, events=6; Event time=1, state=2,
 * service=3, host=4, description=5, tags=7, attributes=9, metric_d=14; Attribute key=1, value=2.
 */
public final class Proto
{
	private Proto()
	{
	}

	/** A key/value attribute of an event. */
	public static final class Attribute
	{
		private final String key;
		private final String value;

		public Attribute(final String key, final String value)
		{
			this.key = key;
			this.value = value;
		}

		public String getKey()
		{
			return key;
		}

		public String getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return key + "=" + value;
		}
	}

	/** An immutable event, built through {@link com.valvirel.riemann.client.EventDSL}. */
	public static final class Event
	{
		private final long time;
		private final String state;
		private final String service;
		private final String host;
		private final String description;
		private final List<String> tags;
		private final List<Attribute> attributes;
		private final Double metricD;

		public Event(final long time, final String state, final String service, final String host, final String description,
				final List<String> tags, final List<Attribute> attributes, final Double metricD)
		{
			this.time = time;
			this.state = state;
			this.service = service;
			this.host = host;
			this.description = description;
			this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
			this.attributes = Collections.unmodifiableList(new ArrayList<>(attributes));
			this.metricD = metricD;
		}

		public long getTime()
		{
			return time;
		}

		public String getHost()
		{
			return host;
		}

		public String getService()
		{
			return service;
		}

		public double getMetricD()
		{
			return metricD == null ? 0d : metricD;
		}

		public List<Attribute> getAttributesList()
		{
			return attributes;
		}

		/**
		 * Writes only time, state, service, host, description, tags, attributes and metric_d.
		 * Riemann's Event message also has fields such as ttl, metric_sint64 and metric_f that
		 * this stub cannot encode. Time is written even when it is zero, unlike generated protobuf
		 * code, which omits unset optional fields.
		 */
		byte[] toByteArray() throws IOException
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final CodedOutputStream out = CodedOutputStream.newInstance(bytes);
			out.writeInt64(1, time);
			writeString(out, 2, state);
			writeString(out, 3, service);
			writeString(out, 4, host);
			writeString(out, 5, description);
			for (final String tag : tags)
			{
				out.writeString(7, tag);
			}
			for (final Attribute attribute : attributes)
			{
				final ByteArrayOutputStream attributeBytes = new ByteArrayOutputStream();
				final CodedOutputStream attributeOut = CodedOutputStream.newInstance(attributeBytes);
				writeString(attributeOut, 1, attribute.getKey());
				writeString(attributeOut, 2, attribute.getValue());
				attributeOut.flush();
				out.writeByteArray(9, attributeBytes.toByteArray());
			}
			if (metricD != null)
			{
				out.writeDouble(14, metricD);
			}
			out.flush();
			return bytes.toByteArray();
		}

		private static void writeString(final CodedOutputStream out, final int field, final String value) throws IOException
		{
			if (value != null)
			{
				out.writeString(field, value);
			}
		}
	}

	/**
	 * Encodes a Msg holding the given events.
	 */
	public static byte[] encodeMsg(final List<Event> events) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final CodedOutputStream out = CodedOutputStream.newInstance(bytes);
		for (final Event event : events)
		{
			out.writeByteArray(6, event.toByteArray());
		}
		out.flush();
		return bytes.toByteArray();
	}
}
