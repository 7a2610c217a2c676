package com.calvitro.cdm.commons.hystrix.collapser.model;

import java.util.Map;

/**
 * The sub-responses of one batch, by request id.
 */
public class BatchResponse
{
	private final Map<String, SubResponse> responses;

	public BatchResponse(final Map<String, SubResponse> responses)
	{
		this.responses = responses;
	}

	public Map<String, SubResponse> getResponses()
	{
		return responses;
	}
}
