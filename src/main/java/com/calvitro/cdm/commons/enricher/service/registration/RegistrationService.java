/*
 * Registers the enricher with the authorization service. A JSON payload is read from a classpath
 * resource and sent by PUT to a URL built from the base URL, enricher ID and version, with tenant
 * and client headers. The reply status then becomes either one null item or a
 * RegistrationServiceException. registerEnricher chains the three private steps with flatMap, so
 * any failure skips the later steps and reaches the subscriber as an error. All setters have to
 * run before registerEnricher is called.
 */
package com.calvitro.cdm.commons.enricher.service.registration;

import com.calvitro.cdm.commons.hystrix.HystrixContextHelper;
import com.calvitro.cdm.commons.restclient.RestClient;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;

import rx.Observable;

/**
 * {@link RegistrationService} is responsible for handling enricher registration in enricher authorization service.
 * <br> Configurable properties:
 *    - hybrisClient (hybris-client header in requests)
 *    - hybrisTenant (hybris-tenant header in requests)
 *    - enricherAuthorizationUrl (URL location for enricher authorization service)
 *    - enricherVersion (enricher version used for registration)
 *    - enricherId (enricher ID used for registration)
 *    - registrationFile (location for registration parameters for enricher authorization registration PUT request)
 *
 */
public class RegistrationService
{
	private static final Logger LOG = LoggerFactory.getLogger(RegistrationService.class);

	private RestClient restClient;
	private HystrixContextHelper hystrixContextHelper;
	private String hybrisClient;
	private String hybrisTenant;
	private String enricherAuthorizationUrl;
	private String enricherVersion;
	private String enricherId;
	private String registrationFile;
	
	public Observable<Void> registerEnricher()
	{
		LOG.info("Registering enricher ... ");
		
		// This is checked eagerly, so a missing or blank file name throws IllegalArgumentException
		// from this call itself instead of arriving as an error in the returned Observable.
		Assert.hasText(registrationFile, "Registration file have to be configured");
		
		// Nothing is read or sent until the caller subscribes.
		return loadRegistrationData(registrationFile)
				.flatMap(this::registerInEnricherAuthorization)
				.flatMap(this::processResponse);
	}

	private Observable<Map> loadRegistrationData(final String name)
	{
		return Observable.create(subscriber -> {
			// For a missing resource, getResourceAsStream returns null and the reader constructor
			// then throws NullPointerException, which is why that exception is caught below;
			// try-with-resources closes the stream after parsing.
			try (InputStreamReader isr = new InputStreamReader(RegistrationService.class.getClassLoader().getResourceAsStream(name)))
			{
				// The top-level JSON value is used as a Map, so the resource is expected to hold
				// one JSON object.
				subscriber.onNext((Map) new JSONParser().parse(isr));
			}
			catch (NullPointerException | IOException | ParseException e)
			{
				subscriber.onError(new RegistrationServiceException("Unable to load registration data from file " + name, e));
			}
		});
	}

	private Observable<Response> registerInEnricherAuthorization(Map registrationData)
	{
		// The Hystrix request context is opened before the REST call is built and is destroyed in
		// the finally block as soon as this method returns.
		final HystrixRequestContext ctx = hystrixContextHelper.initializeContext();
		try
		{
			return restClient.put(getTarget(), registrationData, getDefaultHeaders(), "post-register-enricher")
							 .map(response -> {
								 return response;
							 });
		}
		finally
		{
			LOG.debug("Destroying hystrix context");
			hystrixContextHelper.destroyContext(ctx);
		}
	}
	
	private Observable<Void> processResponse(Response response)
	{
		// Any 2xx status counts as success; every other family, including redirects, is turned
		// into an error.
		switch (response.getStatusInfo().getFamily())
		{
		case SUCCESSFUL:
			LOG.info("Registration successful");
			response.close();
			// Success emits a single null item, which is what the blocking first() in
			// EnricherRegistrationManager waits for.
			return Observable.just(null);
		default:
			// The status and the body read as text go into the message, so a 409 reply gives
			// "...response 409,<body text>".
			return Observable.error(new RegistrationServiceException("Unable to register enricher: Enricher authorization response " 
					+ response.getStatus() + "," + response.readEntity(String.class)));
		}
	}

	private String getTarget()
	{
		// For base URL "base", ID "e1" and version "2" this yields "base/enrichers/e1/2"; the
		// parts are joined as they are, without any encoding.
		return enricherAuthorizationUrl + "/enrichers/" + enricherId + "/" + enricherVersion;
	}

	private MultivaluedMap<String, Object> getDefaultHeaders()
	{
		// A fresh map is built per call, so requests never share header state; putSingle keeps one
		// value per header name.
		MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
		headers.putSingle("hybris-tenant", hybrisTenant);
		headers.putSingle("hybris-client", hybrisClient);
		return headers;
	}

	@Required
	public void setRestClient(RestClient restClient)
	{
		this.restClient = restClient;
	}

	@Required
	public void setHybrisClient(String hybrisClient)
	{
		this.hybrisClient = hybrisClient;
	}

	@Required
	public void setHybrisTenant(String hybrisTenant)
	{
		this.hybrisTenant = hybrisTenant;
	}

	@Required
	public void setEnricherAuthorizationUrl(final String enricherAuthorizationUrl)
	{
		this.enricherAuthorizationUrl = enricherAuthorizationUrl;
	}

	@Required
	public void setEnricherVersion(String enricherVersion)
	{
		this.enricherVersion = enricherVersion;
	}

	@Required
	public void setEnricherId(String enricherId)
	{
		this.enricherId = enricherId;
	}

	@Required
	public void setRegistrationFile(String registrationFile)
	{
		this.registrationFile = registrationFile;
	}

	@Required
	public void setHystrixContextHelper(HystrixContextHelper hystrixContextHelper)
	{
		this.hystrixContextHelper = hystrixContextHelper;
	}
}
