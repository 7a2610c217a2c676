/*
 * Describes one HTTP call by path, method, headers and optional body. It is built in code through
 * the nested Builder or read from JSON through the private creator constructor, and both paths end
 * in that constructor, which makes the headers read-only. Method and headers go through this
 * package's custom serializers, so they round-trip as an enum name and an object of arrays.
 */
package com.calvitro.cdm.commons.hystrix.collapser.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;
import org.springframework.web.bind.annotation.RequestMethod;

public class SubRequest
{
	@JsonProperty("path") @NotNull private final String path;
	@JsonProperty("method") @JsonDeserialize(using = RequestMethodDeserializer.class) @JsonSerialize(using = RequestMethodSerializer.class)
	private final RequestMethod method;
	@JsonProperty("headers") @JsonDeserialize(using = MultivaluedMapDeserializer.class) @JsonSerialize(using = MultivaluedMapSerializer.class)
	private final MultivaluedMap<String, Object> headers;
	@JsonProperty("body") private final Object body;

	@JsonCreator private SubRequest(@JsonProperty("path") final String path, @JsonProperty("method") final RequestMethod method,
			@JsonProperty("headers") final MultivaluedMap<String, Object> headers, @JsonProperty("body") final Object body)
	{
		this.path = path;
		this.method = method;
		// A missing headers object becomes an empty map, so getHeaders never returns null, and the
		// map is wrapped read-only so callers cannot add headers after construction.
		this.headers = headers == null ? ImmutableMultivaluedMap.empty() : new ImmutableMultivaluedMap<>(headers);
		this.body = body;
	}

	public String getPath()
	{
		return path;
	}

	public RequestMethod getMethod()
	{
		return method;
	}

	public MultivaluedMap<String, Object> getHeaders()
	{
		return headers;
	}

	/**
	 * This getter is ignored by Jackson so that the body field itself is written, not an Optional
	 * wrapper.
	 */
	@JsonIgnore public Optional<Object> getBody()
	{
		return Optional.ofNullable(body);
	}

	public static class Builder
	{
		private String path;
		private RequestMethod method;
		private MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
		private Object body;

		public SubRequest build()
		{
			// A null or empty path throws IllegalArgumentException and a null method throws
			// NullPointerException. These checks apply only to builder use, not to JSON input.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(path));
			Preconditions.checkNotNull(method);
			return new SubRequest(path, method, headers, body);
		}

		public Builder withPath(final String path)
		{
			this.path = path;
			return this;
		}

		public Builder withMethod(final RequestMethod method)
		{
			this.method = method;
			return this;
		}

		/**
		 * Any key given here takes the new list and replaces values from earlier calls, whereas
		 * addHeader appends one value to a key's list.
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
		final SubRequest that = (SubRequest) o;
		// Headers and body take part in equality, so two requests that differ in a single header
		// value are unequal.
		return Objects.equals(path, that.path) && Objects.equals(method, that.method) && Objects.equals(headers, that.headers)
				&& Objects.equals(body, that.body);
	}

	@Override public int hashCode()
	{
		return Objects.hash(path, method, headers, body);
	}
}
