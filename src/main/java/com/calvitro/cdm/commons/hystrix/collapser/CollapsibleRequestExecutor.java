/*
 * Sends one REST call through request collapsing and returns an Observable of that call's own
 * Response. An implementation turns the target, method, headers and optional body into a
 * sub-request that is batched according to the config. A present cache key allows an earlier
 * Response to be reused.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.restclient.CollapsibleCommandConfig;

import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.springframework.web.bind.annotation.RequestMethod;

import rx.Observable;

public interface CollapsibleRequestExecutor {

    Observable<Response> call(Client client,
                              String target,
                              RequestMethod requestMethod,
                              MultivaluedMap<String, Object> headers,
                              Optional<Object> body,
                              CollapsibleCommandConfig collapsibleCommandConfig,
                              Optional<String> uniqueCacheKey);

}
