/*
 * Applies the line mutators from LineMutatorsFactory to single RAML lines in turn, each one taking
 * the previous one's output. The test checks that the baseUri line is rewritten with the given URI
 * and listing path, and that trait names are renamed inside "is" lists only.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.line;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.mappings.TraitMappings;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.LineMutator;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineMutatorsFactoryTest
{
	private static String apply(final List<LineMutator> mutators, String line)
	{
		for (final LineMutator mutator : mutators)
		{
			// Each mutator gets the previous one's output, so the result depends on the order of
			// the list.
			line = mutator.mutate(line);
		}
		return line;
	}

	@Test
	void baseUriGetsListingPathAndTraitsAreMappedInUsesOnly()
	{
		final List<LineMutator> mutators = new LineMutatorsFactory().create(TraitMappings.builder().fromTrait("a", "b").build(),
				URI.create("http://localhost:8080/"), null, "/v1");
		// The base URI's trailing slash and the leading slash of "/v1" join into one slash.
		assertEquals("baseUri: http://localhost:8080/v1", apply(mutators, "baseUri: http://x/"));
		// Only the whole name a is replaced, so ab stays as it is.
		assertEquals("    is: [ b, ab ]", apply(mutators, "    is: [ a, ab ]"));
		// A trait declaration line outside "is:" keeps its name.
		assertEquals("  - a:", apply(mutators, "  - a:"));
	}
}
