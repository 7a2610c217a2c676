/*
 * Exposes the same push event handling at the fixed path /pubsubpush, which has no tenant segment.
 */
package com.calvitro.cdm.commons.events.web;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

@Component
@Path("/pubsubpush")
public class PubSubPushEventEndpoint extends AbstractPushEventEndpoint {

}
