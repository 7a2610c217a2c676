package com.calvitro.cdm.commons.hystrix.collapser.model;

import java.util.Map;

/**
 * The sub-requests of one batch, by request id.
 */
public class BatchRequest
{
	private final Map<String, SubRequest> requests;

	public BatchRequest(final Map<String, SubRequest> requests)
	{
		this.requests = requests;
	}

	public Map<String, SubRequest> getRequests()
	{
		return requests;
	}
}
