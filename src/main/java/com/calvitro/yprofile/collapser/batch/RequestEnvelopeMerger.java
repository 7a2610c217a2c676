/*
 * Regroups batch sub-request envelopes: merge yields the envelopes actually forwarded, and split
 * maps one forwarded envelope's response back to string-keyed responses.
 */
package com.calvitro.yprofile.collapser.batch;

import com.calvitro.cdm.commons.hystrix.collapser.RequestEnvelope;
import com.calvitro.cdm.commons.hystrix.collapser.model.SubResponse;

import java.util.Map;
import java.util.Set;

public interface RequestEnvelopeMerger {

    Set<RequestEnvelope> merge(Set<RequestEnvelope> requestEnvelopes);

    Map<String, SubResponse> split(RequestEnvelope requestEnvelope, SubResponse subResponse);
}
