/*
 * Writes a RequestMethod as its enum constant name, for example POST as "POST", which
 * RequestMethodDeserializer reads back.
 */
package com.calvitro.cdm.commons.hystrix.collapser.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.springframework.web.bind.annotation.RequestMethod;

public class RequestMethodSerializer extends JsonSerializer<RequestMethod>
{
	@Override public void serialize(final RequestMethod requestMethod, final JsonGenerator jsonGenerator,
			final SerializerProvider serializerProvider)
			throws IOException, JsonProcessingException
	{
		// name() gives the exact constant name, so the written string is always upper case.
		jsonGenerator.writeString(requestMethod.name());
	}
}
