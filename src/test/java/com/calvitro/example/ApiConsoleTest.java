/*
 * Drives the running example over HTTP to check its API console: redirects from the console paths
 * to the index page with a RAML query, serving of the page and its scripts, the app-version
 * document, and RAML rewriting and expansion both under the console and through the RAML rewriter
 * filter in front of meta-data files. All tests but the last share the one service started by
 * RunningExample.service(), whose client does not follow redirects, so 307 answers and their
 * Location can be read directly. The last test builds its own Jetty server with only a default
 * servlet and the filter, to see the filter's trait-mapping parameter on its own.
 */
package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.yaas.servicesdk.ramlrewriter.filter.RamlRewriterFilter;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand.DefaultJsonSchemaExpander;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.junit.jupiter.api.Test;

/**
 * The API console and the RAML rewriter on the example's real host.
 */
class ApiConsoleTest
{
	/**
	 * External base sent in the external-URL header; when it is present the tests expect redirect
	 * locations and the rewritten baseUri to use it instead of the service's own address.
	 */
	private static final String EXTERNAL = "https://gateway.example.com/example";

	/**
	 * GET on a path relative to the service root with the external-URL header set; callers pass
	 * null in the cases where the service's own address is expected in the answer.
	 */
	private static Response get(final String path, final String externalUrl) throws Exception
	{
		return RunningExample.service().path(path).request().header("hybris-external-url", externalUrl).get();
	}

	@Test
	void consoleRedirectsToIndexWithRaml() throws Exception
	{
		// All three console spellings must redirect to the same absolute index URL, with the RAML
		// path percent-encoded in the query, each slash becoming %2F.
		final String console = RunningExample.service().getUri() + "api-console/index.html?raml=raml%2Fapi%2Fexample.raml";
		for (final String path : new String[] { "api-console", "api-console/", "api-console/index.html" })
		{
			final Response response = get(path, null);
			// The client does not follow redirects, so the 307 itself is seen here instead of the
			// target page.
			assertEquals(307, response.getStatus());
			assertEquals(console, response.getLocation().toString());
		}
		// With the external header the redirect lands under the external base with no api-console
		// segment: EXTERNAL + "/index.html?raml=...".
		assertEquals(EXTERNAL + "/index.html?raml=raml%2Fapi%2Fexample.raml", get("api-console", EXTERNAL).getLocation().toString());
		// The service root redirects to the console path, without a trailing slash.
		assertEquals(RunningExample.service().getUri() + "api-console", get("", null).getLocation().toString());
	}

	@Test
	void indexAndStaticFiles() throws Exception
	{
		// queryParam encodes the slashes itself, so this reaches the same page the redirects point
		// to.
		final Response index = RunningExample.service().path("api-console/index.html").queryParam("raml", "raml/api/example.raml")
				.request().get();
		assertEquals(200, index.getStatus());
		assertEquals("text/html", index.getMediaType().toString());
		// The page must reference the console script that the next request fetches.
		assertTrue(index.readEntity(String.class).contains("scripts/console.js"));
		final Response script = get("api-console/scripts/console.js", null);
		assertEquals(200, script.getStatus());
		assertEquals("application/javascript", script.getMediaType().toString());
		// A missing script and an encoded ".." segment both answer 404, so the encoded dot-dot
		// does not climb out of the console's files.
		assertEquals(404, get("api-console/scripts/missing.js", null).getStatus());
		assertEquals(404, get("api-console/scripts/%2E%2E", null).getStatus());
	}

	@Test
	void appVersionFromEnvironment() throws Exception
	{
		// The values come from the APP_NAME and APP_VERSION properties that
		// RunningExample.service() sets: example and 1.2.3.
		final Map<?, ?> info = get("api-console/app-version", null).readEntity(Map.class);
		assertEquals("example", info.get("artifactId"));
		assertEquals("1.2.3", info.get("version"));
	}

	@Test
	void ramlRewrittenAndExpanded() throws Exception
	{
		final String expanded = get("api-console/raml/api/example.raml", null).readEntity(String.class);
		final String base = RunningExample.service().getUri().toString();
		assertTrue(expanded.contains("baseUri: \"" + base.substring(0, base.length() - 1) + "\""), expanded);
		// The schema pulled in through include and $ref must appear inline, so a JSON object
		// member shows in the text.
		assertTrue(expanded.contains("\"key\" : {"), "include and $ref inlined: " + expanded);
		// expand=false keeps the includes but still rewrites baseUri, here unquoted and set to the
		// external base.
		final String plain = RunningExample.service().path("api-console/raml/api/example.raml").queryParam("expand", false)
				.request().header("hybris-external-url", EXTERNAL).get(String.class);
		assertTrue(plain.contains("baseUri: " + EXTERNAL + "\n"), plain);
		assertTrue(plain.contains("!include status-schema.json"));
		assertEquals(404, get("api-console/raml/api/missing.raml", null).getStatus());
		// a reference that names no schema and is no URI stays as it is
		assertTrue(new DefaultJsonSchemaExpander().expand(Collections.singletonList(Collections.singletonMap("a", "{\"$ref\":\"no such\"}")))
				.get(0).get("a").contains("no such"));
		// an include that cannot be expanded goes out with the line rewriting alone
		final Response schema = get("api-console/raml/api/status-schema.json", null);
		// The JSON file named by the include is served with the same text as its classpath copy.
		assertEquals(200, schema.getStatus());
		try (InputStream original = getClass().getResourceAsStream("/api/status-schema.json"))
		{
			assertEquals(IOUtils.toString(original, "UTF-8"), schema.readEntity(String.class));
		}
	}

	@Test
	void filterRewritesContainerRaml() throws Exception
	{
		// expand=full on a meta-data file goes through the rewriter filter: no include is left and
		// the included trait's tenant header appears inline.
		final String expanded = RunningExample.service().path("meta-data/api.raml").queryParam("expand", "full").request()
				.get(String.class);
		assertFalse(expanded.contains("!include"));
		assertTrue(expanded.contains("hybris-tenant"));
		final String rewritten = get("meta-data/api.raml", null).readEntity(String.class);
		assertTrue(rewritten.contains("!include tenant-trait.raml"));
		assertFalse(rewritten.contains("baseUri: http://localhost/\n"));
		// a fragment is no RAML document: its rewrite fails and the original bytes go out
		try (InputStream original = getClass().getResourceAsStream("/webapp/meta-data/tenant-trait.raml"))
		{
			// The served fragment must equal the classpath file exactly, even though expansion was
			// asked for.
			assertEquals(IOUtils.toString(original, "UTF-8"), RunningExample.service().path("meta-data/tenant-trait.raml")
					.queryParam("expand", "full").request().get(String.class));
		}
	}

	@Test
	void filterTraitMappingsRewriteTraitReferences() throws Exception
	{
		// Port 0 lets Jetty pick a free port; server.getURI() later gives the real one.
		final Server server = new Server(0);
		final ServletContextHandler context = new ServletContextHandler();
		// Files come from the webapp folder on the test classpath, the same meta-data files the
		// running example serves.
		context.setBaseResource(Resource.newClassPathResource("/webapp"));
		context.addServlet(DefaultServlet.class, "/");
		// The filter sees only direct requests under /meta-data/, not forwards or includes.
		final FilterHolder filter = context.addFilter(RamlRewriterFilter.class, "/meta-data/*", EnumSet.of(DispatcherType.REQUEST));
		// The mapping pair is one semicolon-separated value; the assertion expects api.raml to
		// come out referencing the trait tenantScoped.
		filter.setInitParameter("traitMappings", "tenantScoped;tenantAware");
		server.setHandler(context);
		server.start();
		try
		{
			final WebTarget target = ClientBuilder.newClient().target(server.getURI());
			assertTrue(target.path("meta-data/api.raml").request().get(String.class).contains("is: [ tenantScoped ]"));
		}
		finally
		{
			// Stopped in finally so the port and threads are released even when the assertion
			// fails.
			server.stop();
		}
	}
}
