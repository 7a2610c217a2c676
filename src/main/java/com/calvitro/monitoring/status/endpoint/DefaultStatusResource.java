/*
 * Answers the status GET by asking the status service for data on the current servlet context,
 * translating it into a StatusEntity and returning it in a 200 response. The service and
 * translator come from injection or from the setters.
 */
package com.calvitro.monitoring.status.endpoint;

import com.calvitro.monitoring.status.service.StatusData;
import com.calvitro.monitoring.status.service.StatusService;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class DefaultStatusResource implements StatusResource
{
	@Context
	private ServletContext context;
	@Inject
	private StatusService statusService;

	@Inject
	private StatusDataTranslator statusDataTranslator;

	@Override
	public Response get()
	{
		// When the service returns null, the translator returns null too, and the response is a
		// 200 with no entity.
		final StatusData statusData = statusService.getStatusData( context );
		final StatusEntity statusEntity = statusDataTranslator.translateStatusEntityToStatusData( statusData );
		return Response.ok( statusEntity ).build();
	}

	public void setStatusDataTranslator( final StatusDataTranslator statusDataTranslator )
	{
		this.statusDataTranslator = statusDataTranslator;
	}

	public void setStatusService( final StatusService statusService )
	{
		this.statusService = statusService;
	}
}
