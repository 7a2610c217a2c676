/*
 * Builds the Hystrix command that runs a batch call. Collapser passes it the config, the batch URL
 * and the function that performs the HTTP POST.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.collapser.model.BatchResponse;
import com.calvitro.cdm.commons.restclient.CollapsibleCommandConfig;
import com.netflix.hystrix.HystrixCommand;

import rx.functions.Func0;

public interface CollapserHystrixCommandProvider {

    HystrixCommand<BatchResponse> createCommand(CollapsibleCommandConfig config, String batchedCall, Func0<BatchResponse> run);

}
