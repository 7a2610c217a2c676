/*
 * Reads a Spring RequestMethod from a JSON string, matching the enum constant name regardless of
 * case.
 */
package com.calvitro.cdm.commons.hystrix.collapser.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.springframework.web.bind.annotation.RequestMethod;

public class RequestMethodDeserializer extends JsonDeserializer<RequestMethod>
{
	private static final TypeReference<String> typeRef = new TypeReference<String>()
	{
	};

	@Override
	public RequestMethod deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext)
			throws IOException, JsonProcessingException
	{
		final String methodName = jsonParser.readValueAs(typeRef);
		// Upper-casing lets "get" and "Get" both map to GET. A name matching no constant makes
		// valueOf throw IllegalArgumentException, and a null string yields a null method.
		return methodName != null ? RequestMethod.valueOf(methodName.toUpperCase()) : null;
	}
}
