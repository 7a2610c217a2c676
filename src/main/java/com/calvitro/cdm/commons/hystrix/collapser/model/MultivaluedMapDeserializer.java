/*
 * Turns a JSON object whose values are arrays into a MultivaluedMap. It is used by fields
 * annotated for it, such as the headers of SubRequest and SubResponse, and reads back what
 * MultivaluedMapSerializer writes.
 */
package com.calvitro.cdm.commons.hystrix.collapser.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class MultivaluedMapDeserializer extends JsonDeserializer<MultivaluedMap<String, Object>>
{
	private static final TypeReference<Map<String, List<Object>>> typeRef = new TypeReference<Map<String, List<Object>>>()
	{
	};

	@Override public MultivaluedMap deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext)
			throws IOException
	{
		// The whole object is read as a plain map of lists first; for example {"Accept":["a","b"]}
		// gives key Accept with two values, added in that order.
		final Map<String, List<Object>> map = jsonParser.readValueAs(typeRef);
		final MultivaluedMap multivaluedMap = new MultivaluedHashMap();
		map.entrySet().stream().forEach(e -> multivaluedMap.addAll(e.getKey(), e.getValue()));
		return multivaluedMap;
	}
}
