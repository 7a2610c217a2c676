/*
 * Exposes the shared push event handling under the tenant-scoped path /{tenant}/events.
 */
package com.calvitro.cdm.commons.events.web;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Path("/{tenant}/events")
public class ManualPushEventEndpoint extends AbstractPushEventEndpoint {

}
