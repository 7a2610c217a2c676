/*
 * Declares the JSON GET endpoint at /status, which DefaultStatusResource implements.
 */
package com.calvitro.monitoring.status.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path( "/status" )
public interface StatusResource
{
	@GET
	@Produces( { "application/json" } )
	public Response get();
}
