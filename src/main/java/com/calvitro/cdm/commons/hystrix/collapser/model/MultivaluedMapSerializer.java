/*
 * Writes a MultivaluedMap as a JSON object mapping each key to an array of its values, the form
 * MultivaluedMapDeserializer reads back.
 */
package com.calvitro.cdm.commons.hystrix.collapser.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

public class MultivaluedMapSerializer extends JsonSerializer<MultivaluedMap<String, Object>>
{
	@Override
	public void serialize(final MultivaluedMap<String, Object> multivaluedMap, final JsonGenerator jsonGenerator,
			final SerializerProvider serializerProvider) throws IOException, JsonProcessingException
	{
		// The entries are copied into a plain Map of lists so Jackson writes them with its
		// ordinary map handling; a key with values x and y comes out as "key":["x","y"].
		final Map<String, List<Object>> toSerialize = multivaluedMap.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		jsonGenerator.writeObject(toSerialize);
	}
}
