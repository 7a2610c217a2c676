package com.sap.cloud.yaas.servicesdk.apiconsole.web;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Redirects a GET at the application root to the API console.
 */
@Path("/")
public class RootApiConsoleEndpoint {

    @GET
    public Response redirectToApiConsole(@Context final UriInfo uriInfo) {
        return Response.temporaryRedirect(uriInfo.getBaseUriBuilder().path("api-console").build()).build();
    }
}
