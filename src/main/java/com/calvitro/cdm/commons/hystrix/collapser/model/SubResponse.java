/*
 * Holds the outcome of one HTTP call as status code, headers and optional body. It is built with
 * the nested Builder or read from JSON through the private creator constructor. Headers round-trip
 * through the custom map serializers as an object of arrays.
 */
package com.calvitro.cdm.commons.hystrix.collapser.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;

public class SubResponse
{
	@JsonProperty("statusCode") private final int statusCode;
	@JsonProperty("headers") @JsonDeserialize(using = MultivaluedMapDeserializer.class) @JsonSerialize(using = MultivaluedMapSerializer.class)
	private final MultivaluedMap<String, Object> headers;
	@JsonProperty("body") private final Object body;

	@JsonCreator
	private SubResponse(@JsonProperty("statusCode") final int statusCode,
			@JsonProperty("headers") final MultivaluedMap<String, Object> headers, @JsonProperty("body") final Object body)
	{
		this.statusCode = statusCode;
		// Null headers become an empty map, so getHeaders never returns null, and the result is
		// wrapped read-only.
		this.headers = headers == null ? ImmutableMultivaluedMap.empty() : new ImmutableMultivaluedMap<>(headers);
		this.body = body;
	}
	public int getStatusCode()
	{
		return statusCode;
	}
	public MultivaluedMap<String, Object> getHeaders()
	{
		return headers;
	}
	/**
	 * This getter is kept out of Jackson's handling so that the raw body field is written, not an
	 * Optional.
	 */
	@JsonIgnore public Optional<Object> getBody()
	{
		return Optional.ofNullable(body);
	}

	public static class Builder
	{
		/**
		 * The status code stays 0 unless withStatusCode is called, since build() performs no
		 * checks.
		 */
		private int statusCode;
		private MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
		private Object body;

		public SubResponse build()
		{
			return new SubResponse(statusCode, headers, body);
		}

		public Builder withStatusCode(final int statusCode)
		{
			this.statusCode = statusCode;
			return this;
		}

		/**
		 * The value list is replaced for any key the given map contains; use addHeader to append a
		 * single value instead.
		 */
		public Builder withHeaders(final MultivaluedMap<String, Object> headers)
		{
			this.headers.putAll(headers);
			return this;
		}

		public Builder addHeader(final String key, final Object value)
		{
			headers.add(key, value);
			return this;
		}

		public Builder withBody(final Object body)
		{
			this.body = body;
			return this;
		}
	}

	@Override public boolean equals(final Object o)
	{
		if(this == o)
		{
			return true;
		}
		if((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}
		final SubResponse that = (SubResponse) o;
		// Objects.equals compares the boxed status codes by value, so two responses with 200 and
		// equal headers and body are equal.
		return Objects.equals(statusCode, that.statusCode) && Objects.equals(headers, that.headers)
				&& Objects.equals(body, that.body);
	}

	@Override public int hashCode()
	{
		return Objects.hash(statusCode, headers, body);
	}
}
