/*
 * Serves POST requests on the tenant's batch path. It takes a JSON map of named sub-requests and
 * checks the caller's scope and the number of entries. It then hands the wrapped BatchRequest, the
 * tenant and the base URI to BatchService, and resumes the suspended AsyncResponse when the
 * returned observable emits. Success writes the BatchResponse's responses as a 200 body, and any
 * error in the observable, including an oversized batch, goes to ErrorCallback with the same
 * AsyncResponse.
 */
package com.calvitro.yprofile.collapser.batch.web;

import com.calvitro.cdm.commons.hystrix.collapser.model.BatchRequest;
import com.calvitro.cdm.commons.hystrix.collapser.model.BatchResponse;
import com.calvitro.cdm.commons.hystrix.collapser.model.SubRequest;
import com.calvitro.cdm.commons.service.exceptions.UnauthorizedException;
import com.calvitro.cdm.commons.web.ErrorCallback;
import com.calvitro.cdm.commons.web.models.YaaSAware;
import com.calvitro.yprofile.collapser.batch.service.BatchService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;
import javax.validation.ValidationException;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import rx.Observable;
import rx.Scheduler;

/**
 * Endpoint to execute batch queries. Its main responsibilities are parsing HTTP payload into {@link BatchRequest}
 * triggering {@link BatchService#process(String, BatchRequest, URI)} and push back {@link BatchResponse}
 */
@Component
@Path("/{tenant}/batch")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class BatchEndpoint {

    /**
     * Scheduler on which the response observable is subscribed, so the subscription side effects
     * happen on it rather than on the request thread.
     */
    @Autowired
    @Qualifier("httpResumeScheduler")
    protected Scheduler resumeScheduler;

    /**
     * Milliseconds the suspended response may wait before the container times it out; 10000 when
     * the property is unset.
     */
    @Value("${batch.endpoint.timeoutMS:10000}")
    private int timeout;

    /**
     * Largest accepted number of map entries; the bound is inclusive, so with 10 a batch of 10
     * passes and one of 11 fails.
     */
    @Value("${batch.endpoint.maxBatchSize:10}")
    private int maxBatchSize;

    /**
     * Scope the caller must hold; a blank value turns the check in assureCorrectRights off.
     */
    @Value("${batch.endpoint.requiredScope:}")
    private String requiredScope;

    @Autowired
    private BatchService batchService;

    @POST
    public void batch(@Valid @BeanParam YaaSAware yaasAware, @Suspended final AsyncResponse asyncResponse,
            @Valid @NotNull Map<String, SubRequest> batchRequest, @Context UriInfo uriInfo) {

        // Set first so the timeout covers the whole asynchronous wait.
        asyncResponse.setTimeout(timeout, TimeUnit.MILLISECONDS);
        // Runs before any work, so a missing scope throws out of this method instead of travelling
        // through the error callback.
        assureCorrectRights(yaasAware);

        Observable<BatchResponse> responseObservable;

        if (validateBatchRequestSize(batchRequest)) {
            responseObservable = batchService.process(yaasAware.getTenant(),
                                                      new BatchRequest(batchRequest),
                                                      uriInfo.getBaseUri());
        } else {
            // An oversized batch becomes an error observable, so it reaches the client through the
            // same ErrorCallback path as service failures.
            responseObservable = Observable.error(new ValidationException("Maximum allowed batch size is " + maxBatchSize));
        }

        responseObservable.subscribeOn(resumeScheduler)
                          .subscribe(batchResponse -> asyncResponse.resume(Response.ok(batchResponse.getResponses())
                                                                                   .build()),
                                     new ErrorCallback(asyncResponse));
    }

    private void assureCorrectRights(YaaSAware yaasAware) {
        // Rejects only when a scope is configured and the caller either has no scope set or lacks
        // that exact entry.
        if (StringUtils.isNotBlank(requiredScope)
                && (yaasAware.getHybrisScopes() == null || !yaasAware.getHybrisScopes().contains(requiredScope))) {
            throw new UnauthorizedException(
                "Request doesn't contains necessary scope " + requiredScope);
        }
    }

    private Boolean validateBatchRequestSize(Map<String, SubRequest> batchRequest) {
        return batchRequest.size() <= maxBatchSize;
    }
}
